/*
 * Stores the app's monitoring data in one SQLite database: per-app traffic traces, speed tests
 * with optional IAD query results, queued upload messages, connection tests, QOS day totals, total
 * traffic, CDR counters, scheduled tasks, signal histograms, battery samples, RAT durations, app
 * data buckets, remote task ids and network service states. The nested open helper builds the
 * schema at version 39 for a new file and steps an older file up one version at a time. The
 * constructor opens the database and compiles reusable statements into fields, so those statements
 * belong to the connection that prepareStatements last saw open. Many save methods run a delete
 * followed by inserts in one transaction, and most methods catch failures, report them to
 * NetPerformMonitor and return a neutral value such as -1, false or an empty collection.
 */
package com.tm.consent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

import com.tm.config.CoreConfig;
import com.tm.timeutil.DateUtil;
import com.tm.location.SystemInfo;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.monitoring.battery.BatteryStates;
import com.tm.monitoring.connection.ConnectionRecord;
import com.tm.p.servicestate.ServiceStateTrace;
import com.tm.physicalchannel.SignalHistogram;
import com.tm.physicalchannel.SignalRecord;
import com.tm.qos.DailyStats;
import com.tm.message.TxFlags;
import com.tm.message.UploadParams;
import com.tm.service.TrafficCounters;
import com.tm.service.TrafficKey;
import com.tm.service.usage.UidTraceEntries;
import com.tm.service.usage.UsageStatsQuery;
import com.tm.speedtest.trigger.MeasurementResult;
import com.tm.speedtest.result.QueryResult;
import com.tm.speedtest.trigger.TestTrigger;
import com.tm.task.TaskParser;
import com.tm.task.config.TaskConfig;
import com.tm.v.remote.RemoteTaskId;
import com.tm.prefs.PrefsEditor;

/**
 * this class is responsible for managing the database
 */
public class TrafficDatabase {

	/**
	 * Tells the two kinds of AppDataBuckets rows apart; value is written to and matched against
	 * the technology column (MOBILE 0, WIFI 1), so changing a number would leave rows already
	 * stored under the old number unread.
	 */
	public enum TechnologyType
	{
		MOBILE (0),
		WIFI (1);

		private final int value;

		private TechnologyType(final int value)
		{
			this.value = value;
		}
	}

	/**
	 * Creates and migrates the schema; getWritableDatabase calls onCreate for a new file or
	 * onUpgrade for an older one, depending on the version given to the super constructor.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper {

		DbOpenHelper(final Context _context, final String dbName) {
			// Raising this number needs a new case in onUpgrade, because the upgrade chain stops
			// at the default branch, and the same schema change in onCreate, which builds the
			// current layout directly for a new install.
			super(_context, dbName, null, 39);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate must hold the latest schema: a new install never runs onUpgrade, so every
			// column a migration case adds has to appear here as well.
			db.execSQL("CREATE TABLE IF NOT EXISTS Trace(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceEntries(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceAggregations(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");
			db.execSQL("CREATE TABLE IF NOT EXISTS Speedtest(id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING, networktype INTEGER, networksubtype INTEGER, networkprovider STRING,videotitle TEXT,videoqual TEXT,videores TEXT,videolength INTEGER,videoloadtime INTEGER,videothroughput REAL,videodata INTEGER,videostallcnt INTEGER,videostalltime INTEGER,videofbstalltime INTEGER,videofbloadtime INTEGER, config INTEGER,videofbthroughput INTEGER,throughputcalc INTEGER, type INTEGER)");
			// loadTxMessage reads these columns by position, so their order here matters.
			db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER, iResponseCode INTEGER, iErrorCode INTEGER, iNwTypePre INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)");
			// Keyed by (iDay, iType) so several counter types can share a day; loadTotalTraffic
			// and saveTotalTraffic touch only iType 1 rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))");
			// One row per day, type and direction; insertCdr relies on this by updating first and
			// inserting only when no row matched.
			db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
			db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING, iState INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, PRIMARY KEY (date,name) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS Battery(ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, temperature INTEGER, display INTEGER, dozemode INTEGER, powersavemode INTEGER, batteryoptimization INTEGER, PRIMARY KEY (ts) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration(ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, PRIMARY KEY (ts,rat,display) )");
			// synthetic is part of the key, so a synthetic and a non-synthetic bucket with the
			// same uid, start, roaming, state and technology can coexist.
			db.execSQL("CREATE TABLE IF NOT EXISTS AppDataBuckets(uid INTEGER, startTs INTEGER, endTs INTEGER, rxBytes INTEGER, txBytes INTEGER, roaming INTEGER, state INTEGER, technology INTEGER, synthetic INTEGER, PRIMARY KEY (uid,startTs,roaming,state,technology,synthetic) )");
			// One IAD result per speed test, keyed by the speed test's timestamp as
			// insertSpeedtest passes it.
			db.execSQL("CREATE TABLE IF NOT EXISTS IADQueryResults(speedtest_id INTEGER, device_model STRING, downlink_bitrate INTEGER, uplink_bitrate INTEGER, query_type INTEGER, PRIMARY KEY (speedtest_id) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS RemoteTaskIds(id LONG, maxAgeInSec LONG, lastRunTsMs LONG, PRIMARY KEY (id) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS NetworkServiceStates(ts LONG, state INTEGER, subscriptionId INTEGER, mcc INTEGER, mnc INTEGER, nwtype INTEGER, PRIMARY KEY (ts, subscriptionId) )");
		}

		private boolean tableExists(SQLiteDatabase _db, String _table){
			// Looks the name up in sqlite_master; any matching row means the table exists. The
			// cursor is closed on both return paths.
			Cursor cur = _db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + _table + "'", null);
			if (cur.getCount() > 0) {
				cur.close();
				return true;
			}
			cur.close();
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			/*
			 * Upgrade the database incrementally, one version at a time.
			 */
			switch (_oldVersion) {
			// Each case performs only the step from version N to N+1 and breaks to the recursive
			// call at the end, so an old file passes through every later case in order. Example:
			// from 36 the chain runs cases 36, 37 and 38, then the call with 39 hits default and
			// returns.
			case 1:
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
				break;
			case 2:
				// Creates TxMessages without iZone and iType; case 14 appends them, which ends in
				// the same column order as onCreate.
				_db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
				break;
			case 3:
				_db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
				// Turns the old boolean into the type column: rows whose ismobile holds the text
				// 'false' become type 1, 'true' become type 3, and any other row keeps the default
				// 0.
				_db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
				_db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");
				break;
			case 4:
				PrefsEditor prefsEditor = new PrefsEditor(); 
				Cursor cursor = null;
				// Each of the three Configuration reads has its own try, so a missing table, a
				// missing row or an unparsable value is swallowed and the step still reaches the
				// DROP of Configuration.
				try {
					cursor = _db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);
					if (cursor.moveToFirst()) {
						Long.parseLong(cursor.getString(0));
					}
				} catch (Exception e) {
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				try {
					cursor = _db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);
					if (cursor.moveToFirst()) {
						Integer.parseInt(cursor.getString(0));
					}
				} catch (Exception e) {
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				try {
					cursor = _db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'", null);
					if (cursor.moveToFirst()) {
						Boolean.parseBoolean(cursor.getString(0));
					}
				} catch (Exception e) {
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				// The preference editor is applied before the Configuration table is dropped.
				prefsEditor.apply();
				_db.execSQL("DROP TABLE IF EXISTS Configuration");
				break;
			case 5:
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
				break;
			case 6:
				// Rows from before this step get usagetime -1, transfercounter 0 and lasttransfer
				// false.
				_db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
				_db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
				break;
			case 7:
				_db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
				break;
			case 8:
				_db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)");
				break;
			case 9:
				_db.execSQL("ALTER TABLE QOS ADD COLUMN iPowerOff INTEGER DEFAULT 0");
				break;
			case 10:
				_db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
				break;
			case 11:
				// SQLite cannot change a primary key in place, so after adding iType (old rows get
				// 1) the table is copied into a temporary table with the composite key, dropped,
				// recreated and refilled. SELECT * relies on both tables listing the same six
				// columns in the same order.
				_db.execSQL("ALTER TABLE TotalTraffic ADD COLUMN iType INTEGER DEFAULT 1; ");
				
				//Erzeuge Tabelle + Setze den PrimaryKey durch Kopieren
				_db.execSQL("CREATE TABLE TotalTraffic_temp (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType)); ");
				_db.execSQL("INSERT INTO TotalTraffic_temp SELECT * FROM TotalTraffic;");
				_db.execSQL("DROP TABLE TotalTraffic;");
				_db.execSQL("CREATE TABLE TotalTraffic (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, PRIMARY KEY(iDay,iType));");
				_db.execSQL("INSERT INTO TotalTraffic SELECT * FROM TotalTraffic_temp;");
				_db.execSQL("DROP TABLE TotalTraffic_temp;");
				break;
			case 12:
				_db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");	
				break;
			case 13:
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");								
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");
				break;
			case 14:
				_db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
				_db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");
				break;
			// Versions 15, 17, 21 and 37 change nothing; their cases still break so the chain
			// moves on to the next version.
			case 15:
				break;
			case 16:
				_db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)");			
				break;
			case 17:
				break;
			case 18:
				_db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");		
				break;
			case 19:
				_db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, PRIMARY KEY (date, name) )");				
				break;
			case 20:
				_db.execSQL("ALTER TABLE SchedTasks ADD COLUMN iState INTEGER");
				break;
			case 21:
				break;
			case 22:
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN networktype INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN networksubtype INTEGER DEFAULT 0");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkprovider STRING");
				break;
			case 23:
				_db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iResponseCode INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iErrorCode INTEGER DEFAULT 0");
				break;
			case 24:
				_db.execSQL("CREATE TABLE IF NOT EXISTS Battery(ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, temperature INTEGER, display INTEGER, dozemode INTEGER, powersavemode INTEGER, PRIMARY KEY (ts) )");
				break;
			case 25:
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videotitle TEXT");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoqual TEXT");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videores TEXT");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videolength INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoloadtime INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videothroughput REAL DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videodata INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostallcnt INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostalltime INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbstalltime INTEGER DEFAULT -1");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbloadtime INTEGER DEFAULT -1");
				// Rows from before this step get config 31 while the video columns default to -1.
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN config INTEGER DEFAULT 31");
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbthroughput INTEGER DEFAULT -1");
				break;
			case 26:
				_db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration(ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, PRIMARY KEY (ts,rat,display) )");
				break;
			case 27:
				_db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iNwTypePre INTEGER DEFAULT 0");
				break;
			case 28:		
				_db.execSQL("DROP TABLE IF EXISTS TraceApps");
				break;
			case 29:
				_db.execSQL("ALTER TABLE Battery ADD COLUMN batteryoptimization INTEGER DEFAULT 0");
				break;
			case 30:
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN throughputcalc INTEGER DEFAULT 0");
				break;
			case 31:
				_db.execSQL("CREATE TABLE IF NOT EXISTS AppDataBuckets(uid INTEGER, startTs INTEGER, endTs INTEGER, rxBytes INTEGER, txBytes INTEGER, roaming INTEGER, state INTEGER, technology INTEGER, PRIMARY KEY (uid,startTs,roaming,state,technology) )");
				break;
			case 32:
				// Buckets stored before this step are marked synthetic 1.
				_db.execSQL("ALTER TABLE AppDataBuckets ADD COLUMN synthetic INTEGER DEFAULT 1");
				break;
			case 33:
				_db.execSQL("CREATE TABLE IF NOT EXISTS IADQueryResults(speedtest_id INTEGER, device_model STRING, downlink_bitrate INTEGER, uplink_bitrate INTEGER, query_type INTEGER, PRIMARY KEY (speedtest_id) )");
				break;
			case 34:
				// Empties FeedbackTickets but leaves the table itself in place.
				_db.delete("FeedbackTickets", null, null);
				break;
			case 35:
				_db.execSQL("CREATE TABLE IF NOT EXISTS RemoteTaskIds(id LONG, maxAgeInSec LONG, lastRunTsMs LONG, PRIMARY KEY (id) )");
				break;
			case 36:
				// Rows that existed before this step get the code of TestTrigger.USER_INITIATED as
				// their type.
				_db.execSQL("ALTER TABLE Speedtest ADD COLUMN type INTEGER DEFAULT " + TestTrigger.USER_INITIATED.getCode());
				break;
			case 37:
				break;
			case 38:
				// Any earlier NetworkServiceStates table is emptied first; CREATE IF NOT EXISTS
				// then keeps that table rather than replacing it.
				if(tableExists(_db, "NetworkServiceStates")) {
					_db.delete("NetworkServiceStates", null, null);
				}
				_db.execSQL("CREATE TABLE IF NOT EXISTS NetworkServiceStates(ts LONG, state INTEGER, subscriptionId INTEGER, mcc INTEGER, mnc INTEGER, nwtype INTEGER, PRIMARY KEY (ts, subscriptionId) )");
				break;
			// Reached for 39 and any higher number, ending the recursion; _newVersion is never
			// compared, so the chain always runs until it gets here.
			default:
				return;
			}
			// Recurses for the next step; the depth equals the number of versions being crossed.
			onUpgrade(_db, _oldVersion + 1, _newVersion);
		}
	}

	private final Context context;
	/**
	 * Supplies the database file name and the reset policy whose DB size caps the Speedtest table.
	 */
	private final CoreConfig config;

	/**
	 * Public, so other code can bind and execute it directly; it is compiled against the current
	 * connection and is replaced whenever prepareStatements runs against a newly opened database.
	 */
	public SQLiteStatement insertTraceAggregationStatement;
	private SQLiteDatabase database;
	public SQLiteStatement insertTraceEntryStatement;
	/**
	 * Trace lookups are bound with the row id as a string and read through simpleQuery calls;
	 * bindings stay on a statement between calls, so every use binds again before executing.
	 */
	private SQLiteStatement countTraceStatement, insertTraceStatement,
			packageNameStatement, applicationNameStatement,
			flagsStatement, uidStatement;
	private SQLiteStatement updateTraceAggregationsUidStatement;
	private SQLiteStatement updateTraceEntriesUidStatement;
	private SQLiteStatement updateTraceUidStatement;
	// speedometer
	private SQLiteStatement insertSpeedtestStatement;
	private SQLiteStatement countSpeedtestStatement;
	private SQLiteStatement insertIadQueryStatement;
	private SQLiteStatement countTxMessagesStatement;
	private SQLiteStatement insertTxMessageStatement;
	private SQLiteStatement insertConnectTestStatement;
	private SQLiteStatement insertQosStatement;
	private SQLiteStatement insertTotalTrafficStatement;
	private SQLiteStatement insertSignalStrengthStatement;
	private SQLiteStatement insertFtStatement;
	private SQLiteStatement insertBatteryStatement;
	private SQLiteStatement insertRatDurationStatement;
	private SQLiteStatement insertRemoteTaskIdStatement;
	private SQLiteStatement insertAppDataBucketStatement;
	private SQLiteStatement insertNetworkServiceStatement;

	/**
	 * Opens the database and compiles all statements right away, so the object is usable as soon
	 * as it is constructed.
	 */
	public TrafficDatabase(final Context _context, final CoreConfig _config) {
		context = _context;
		config = _config;
		prepareStatements();
	}

	public void prepareStatements() {
		// Compiles only when there is no open connection; calling this again while the database is
		// open leaves the existing statements as they are.
		if (database == null || !database.isOpen()) {
			openDatabase();
			// Save statements for later use
			insertTraceEntryStatement = database
					.compileStatement("insert into TraceEntries"
							+ "(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,"
							+ "type"
							+",usagetime"
							+ ",transfercounter"
							+ ",lasttransfer"
							+ ") values (?,?,?,?,?,?,?,?,?,?,?)");
		
			insertTraceAggregationStatement = database
					.compileStatement("insert into TraceAggregations(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)");

			countTraceStatement = database
					.compileStatement("SELECT COUNT(id) FROM Trace");
			insertTraceStatement = database
					.compileStatement("insert into Trace(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)");
			packageNameStatement = database
					.compileStatement("SELECT PackageName FROM Trace where id = ?");
			applicationNameStatement = database
					.compileStatement("SELECT ApplicationName FROM Trace where id = ?");
			flagsStatement = database
					.compileStatement("SELECT iFlags FROM Trace where id = ?");
			uidStatement = database
					.compileStatement("SELECT uid FROM Trace where id = ?");
			
			updateTraceAggregationsUidStatement = database
					.compileStatement("UPDATE TraceAggregations SET uid = ? where uid = ?");	
			updateTraceEntriesUidStatement = database
					.compileStatement("UPDATE TraceEntries SET uid = ? where uid = ?");
			// Besides moving the uid, this sets iFlags to 5, which loadTraceEntry decodes as bits
			// 1 and 4 set and bits 2 and 8 clear.
			updateTraceUidStatement = database
					.compileStatement("UPDATE Trace SET uid = ?,iFLags = 5 where uid = ?");
			// speedometer
			insertSpeedtestStatement = database
					.compileStatement("INSERT INTO Speedtest(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,filesize_upload,speed_upload,website,website_size,website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail,networktype,networksubtype,networkprovider,videotitle,videoqual,videores,videolength,videoloadtime,videothroughput,videodata,videostallcnt,videostalltime,videofbstalltime,videofbloadtime,config,videofbthroughput,throughputcalc,type) values "
							+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// The Speedtest insert compiled just above lists 37 columns and 37 placeholders filled
			// by position in bindSpeedtest, so adding a column means changing the column list, the
			// placeholder count and the bind indexes together.
			countSpeedtestStatement = database
					.compileStatement("select count(*) from Speedtest");
			insertIadQueryStatement = database
					.compileStatement("INSERT INTO IADQueryResults(speedtest_id, device_model, downlink_bitrate, uplink_bitrate, query_type)" +
							" values (?,?,?,?,?)");
			countTxMessagesStatement = database
					.compileStatement("SELECT COUNT(id) FROM TxMessages");
			insertTxMessageStatement = database
					.compileStatement("insert into TxMessages"
							+ "(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) values "
							+ "(?,?,?,?,?,?)");
			insertConnectTestStatement = database
					.compileStatement("insert into ConnectTest"
							+ "(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay,iResponseCode, iErrorCode, iNwTypePre) values "
							+ "(?,?,?,?,?,?,?,?,?,?)");
			// QOS has its own integer id, so nothing in the schema stops two rows for one dtDay;
			// saveQosEntry deletes the day before inserting it.
			insertQosStatement = database
					.compileStatement("insert into QOS"
							+ "(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff) values "
							+ "(?,?,?,?,?)");
			insertTotalTrafficStatement= database
					.compileStatement("insert into TotalTraffic"
							+ "(iDay, rxmobile, txmobile, rxwifi, txwifi, iType) values "
							+ "(?,?,?,?,?,?)");
			insertSignalStrengthStatement = database
					.compileStatement("INSERT INTO SignalStrength(date, id, dBm_value, count) values (?,?,?,?)");
			insertFtStatement = database
					.compileStatement("INSERT INTO FT(date, starts, duration, name, uid ) values (?,?,?,?,? )");
			insertBatteryStatement = database
					.compileStatement("INSERT INTO Battery(ts, level, status, voltage, temperature, display, dozemode, powersavemode, batteryoptimization ) values (?,?,?,?,?,?,?,?,? )");
			// INSERT OR REPLACE lets saveRatDurations overwrite a row with the same (ts, rat,
			// display) key; the other inserts compiled here are plain and fail on a duplicate key.
			insertRatDurationStatement = database
					.compileStatement("INSERT OR REPLACE INTO RATDuration(ts, rat, display, duration) values (?,?,?,?)");
			insertAppDataBucketStatement = database
					.compileStatement("INSERT INTO AppDataBuckets(uid, startTs, endTs, rxBytes, txBytes, roaming, state, technology, synthetic ) values (?,?,?,?,?,?,?,?,?)");
			insertRemoteTaskIdStatement = database
					.compileStatement("INSERT INTO RemoteTaskIds(id, maxAgeInSec, lastRunTsMs) values (?,?,?)");
			insertNetworkServiceStatement = database
					.compileStatement("INSERT INTO NetworkServiceStates(ts, state, subscriptionId, mcc, mnc, nwtype) values (?,?,?,?,?,?)");
		}
	}

	/**
	 * Returns at once when a connection is already open. getWritableDatabase is where the helper
	 * runs onCreate or onUpgrade; a failure is reported and the field keeps its previous value.
	 */
	public void openDatabase() {
		try {
			if (database != null && database.isOpen()) {
				return;
			}
			database = new DbOpenHelper(context, config.getDbName())
					.getWritableDatabase();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	/**
	 * False when the database was never opened or is read-only.
	 */
	public boolean isWritable() {
		if (database != null && !database.isReadOnly()){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passes straight through to SQLiteDatabase.query; the caller owns the returned cursor and
	 * must close it.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		return database.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	/**
	 * Returns the new row id, or -1 when binding or inserting threw; uid and iFlags are bound as
	 * strings.
	 */
	public long insertTrace(int uid, String packagename, String applicationname,
			boolean _isDebug, boolean _isPackageNamevalid,
			boolean _isApplicationNamevalid, boolean _isUnistalledPkg) {

		long res = -1;
		int debug = 0;
		int iFlags = 0;
		if (_isDebug){
			debug = 1;
		}

		try {

			insertTraceStatement.bindString(1, Integer.toString(uid));
			insertTraceStatement.bindString(2, packagename);
			insertTraceStatement.bindString(3, applicationname);

			// flag bits: 1 = debug, 2 = package name valid, 4 = application name valid, 8 = uninstalled
			iFlags = debug;
			// Example: a debug entry with a valid package name that is uninstalled gives 1 | 2 | 8
			// = 11.
			if (_isPackageNamevalid)
				iFlags |= 2;
			if (_isApplicationNamevalid)
				iFlags |= 4;
			if (_isUnistalledPkg)
				iFlags |= 8;
			insertTraceStatement.bindString(4, Integer.toString(iFlags));

			res = insertTraceStatement.executeInsert();

		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return res;
	}

	/**
	 * Fills _be from the Trace row with id _id and returns that row's uid, or -1 when any lookup
	 * throws, for example when no row has that id and simpleQueryForString finds nothing. Flags
	 * are read at the same bit positions insertTrace writes them.
	 */
	public int loadTraceEntry(UidTraceEntries _be, int _id) {
		int result = -1;
		try {
			String sId = Integer.toString(_id);
			packageNameStatement.bindString(1, sId);
			String sPackageName = packageNameStatement.simpleQueryForString();
			applicationNameStatement.bindString(1, sId);
			String sAppName = applicationNameStatement.simpleQueryForString();

			_be.setNames(sPackageName, sAppName);

			flagsStatement.bindString(1, sId);
			String sFlags = flagsStatement.simpleQueryForString();
			int iFlags = Integer.parseInt(sFlags);
			// Bit 1, written from _isDebug, is exposed as monitored, and bit 8, written from
			// _isUnistalledPkg, as blocked.
			_be.monitored = (iFlags & 1) > 0;
			_be.packageResolved = (iFlags & 2) > 0;
			_be.appNameResolved = (iFlags & 4) > 0;
			_be.blocked = (iFlags & 8) > 0;
			
			uidStatement.bindString(1, sId);
			result	= (int) uidStatement.simpleQueryForLong();
			
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}

	/**
	 * Counts Trace rows; -1 means the query threw.
	 */
	public int countTraceEntries() {
		int result = -1;
		try {
			result = (int) (countTraceStatement.simpleQueryForLong());
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}
	
	/**
	 * Moves every row of the three trace tables from _old to _new in one transaction; if any
	 * update throws, setTransactionSuccessful is skipped and endTransaction rolls back all three.
	 */
	public void updateUid(int _old, int _new){
		try{
			database.beginTransaction();
			updateTraceAggregationsUidStatement.bindLong(1, _new); 
			updateTraceAggregationsUidStatement.bindLong(2, _old); 
			updateTraceAggregationsUidStatement.execute();

			
			updateTraceEntriesUidStatement.bindLong(1, _new);
			updateTraceEntriesUidStatement.bindLong(2, _old); 
			updateTraceEntriesUidStatement.execute();
			
			updateTraceUidStatement.bindLong(1, _new);
			updateTraceUidStatement.bindLong(2, _old); 
			updateTraceUidStatement.execute();
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally{
			database.endTransaction();
		}
	}
	

	/**
	 * Does nothing for a missing or read-only database or a null table name; delete errors are
	 * reported, not thrown.
	 */
	private void clearTable(String _sTable){
		if (database != null && !database.isReadOnly() &&  _sTable != null){
			try {
				database.delete(_sTable, null, null);
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			}
		}
	}
	
	/**
	 * Unlike clearTable this does not catch delete errors; inside saveTraceEntries such an
	 * exception reaches that method's catch, so its transaction is rolled back.
	 */
	public void clearTraces(){
		if (database != null && !database.isReadOnly() ){
			database.delete("Trace", null, null);
			database.delete("TraceEntries", null, null);
			database.delete("TraceAggregations", null, null);
		}
	}
	
	public void clearTotalTraffic(){
		clearTable("TotalTraffic");
	}
	
	public void clearTaskTables() {
		clearTable( "SchedTasks");
		clearTable( "RemoteTaskIds");
	}
	
	public void clearFt(){
		clearTable("FT");
	}
	
	public void clearSignalStrength(){
		clearTable("SignalStrength");
	}

	public void clearNetworkServiceStates(){
		clearTable("NetworkServiceStates");
	}

	/**
	 * Deletes only types 0, 1 and 2, the same filter loadCdrStatistics reads with; rows of other
	 * types stay.
	 */
	public void clearCdrStatistics(){
		try {
			if (database != null && !database.isReadOnly() ){
				database.delete("CdrStatistics", "iType = 0 or iType = 1 or iType = 2", null);
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}
	
	public void clearQos(){
		clearTable("QOS");
	}	

	public void clearBattery(){
		clearTable("Battery");
	}

	public void clearRatDurations(){
		clearTable("RATDuration");
	}		
	
	/**
	 * IADQueryResults is cleared together with Speedtest because its rows are tied to speed test
	 * timestamps.
	 */
	public void clearSpeedtests() {
		clearTable("Speedtest");
		clearTable("IADQueryResults");
	}

	/**
	 * get the number of datasets in db
	 * 
	 * @return int > number of datasets, -1 is an error
	 */
	private int countSpeedtests() {
		int result = -1;
		try {
			result = (int) (countSpeedtestStatement.simpleQueryForLong());
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}

	/**
	 * Remove old datasets
	 * 
	 */
	private int trimSpeedtests() {
		// Keeps the iMax rows with the highest ids and deletes the rest. Example: a limit of 100
		// with 105 rows deletes the 5 lowest ids; with 100 rows or fewer nothing happens. Returns
		// the number deleted, 0 when no trim ran or on failure.
		int iReturn = 0;
		try {
			int iMax = config.getResetPolicy().getDbSize();
			if (countSpeedtests() > iMax) {
				iReturn = database
						.delete("Speedtest",
								"id not in ( select id from Speedtest order by id desc limit ? )",
								new String[] { String.valueOf(iMax) });
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return iReturn;

	}

	/**
	 * Inserts the speed test and then its IAD query result if one is present; if the speed test
	 * insert throws, the IAD insert is skipped and the error reported. trimSpeedtests runs
	 * afterwards in every case.
	 */
	public void insertSpeedtest(final MeasurementResult entry) {
		try {
			bindSpeedtest(entry);
			insertSpeedtestStatement.executeInsert();
			if(entry.getQueryResult() != null) {
				// The IAD row is keyed by the speed test's timestamp, not the Speedtest row id;
				// speedtest_id is the primary key, so a second result with the same timestamp
				// makes the insert throw.
				insertIadQueryResult(entry.getTimestamp(), entry.getQueryResult());
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		trimSpeedtests();
	}

	/**
	 * Package-private and without its own try, so binding or insert errors reach the caller, which
	 * in insertSpeedtest is the surrounding catch.
	 */
	long insertIadQueryResult(long speedTestId, QueryResult iadQueryResult) {
		bindIadQueryResult(speedTestId, iadQueryResult);
		return insertIadQueryStatement.executeInsert();
	}

	/**
	 * Binds by position in the insert's column order; indexes 5 to 8 take the combined HTTP and
	 * ICMP ping values, and null strings are bound as empty strings since bindString rejects null.
	 */
	private void bindSpeedtest(final MeasurementResult entry) {
		insertSpeedtestStatement.bindString(1,
				String.valueOf(entry.getFilesize()));
		insertSpeedtestStatement.bindString(2,
				String.valueOf(entry.getSpeedDownlink()));
		insertSpeedtestStatement.bindLong(4, entry.getTimestamp());

		insertSpeedtestStatement.bindDouble(5,combinePings(entry.getHttpPingMin(), entry.getIcmpPingMin()));
		insertSpeedtestStatement.bindDouble(6,combinePings(entry.getHttpPingAvg(), entry.getIcmpPingAvg()));
		insertSpeedtestStatement.bindDouble(7,combinePings(entry.getHttpPingMax(), entry.getIcmpPingMax()));
		insertSpeedtestStatement.bindDouble(8,combinePings(entry.getHttpPingStddev(), entry.getIcmpPingStddev()));
		insertSpeedtestStatement.bindDouble(9,
				entry.getLongitude());
		insertSpeedtestStatement.bindDouble(10,
				entry.getLatitude());
		insertSpeedtestStatement.bindString(11,
				String.valueOf(entry.getFilesizeUpload()));
		insertSpeedtestStatement.bindString(12,
				String.valueOf(entry.getSpeedUplink()));
		insertSpeedtestStatement
				.bindString(13, entry.getWebsite() != null ? entry.getWebsite() : "");
		insertSpeedtestStatement.bindString(14, String.valueOf(entry.getWebsiteSize()));
		insertSpeedtestStatement.bindString(15, String.valueOf(entry.getWebsiteTime()));
		insertSpeedtestStatement.bindString(16, String.valueOf(entry.getFbDownload()));
		insertSpeedtestStatement.bindString(17, String.valueOf(entry.getFbUpload()));
		insertSpeedtestStatement.bindString(18, String.valueOf(entry.getFbPing()));
		insertSpeedtestStatement.bindLong(20, entry.getNetworkType());
		insertSpeedtestStatement.bindLong(21, entry.getNetworkSubtype());
		insertSpeedtestStatement
				.bindString(22, entry.getNetworkName() != null ? entry.getNetworkName() : "");
		insertSpeedtestStatement
				.bindString(23, entry.getVideoTitle() != null ? entry.getVideoTitle() : "");
		insertSpeedtestStatement
				.bindString(24, entry.getVideoQuality() != null ? entry.getVideoQuality() : "");
		insertSpeedtestStatement
				.bindString(25, entry.getVideoResolution() != null ? entry.getVideoResolution() : "");
		insertSpeedtestStatement.bindLong(26, entry.getVideoLength());
		insertSpeedtestStatement.bindLong(27, entry.getLoadTime());
		insertSpeedtestStatement.bindDouble(28, entry.getThroughput());
		insertSpeedtestStatement.bindLong(29, entry.getDataVolume());
		insertSpeedtestStatement.bindLong(30, entry.getStallCount());
		insertSpeedtestStatement.bindLong(31, entry.getStallTime());
		insertSpeedtestStatement.bindLong(32, entry.getFbVideoStallTime());
		insertSpeedtestStatement.bindLong(33, entry.getFbVideoLoadTime());
		insertSpeedtestStatement.bindLong(34, entry.getContainsFlags());
		insertSpeedtestStatement.bindLong(35, entry.getFbVideoThroughput());
		// throughputcalc and type are stored as the numeric values of their enums.
		insertSpeedtestStatement.bindLong(36, entry.getThroughputMethod().getValue());
		insertSpeedtestStatement.bindLong(37, entry.getType().getCode());
	}

	private void bindIadQueryResult(long speedTestId, QueryResult result) {
		insertIadQueryStatement.bindLong(1, speedTestId);
		insertIadQueryStatement.bindString(2, result.getDeviceModel());
		insertIadQueryStatement.bindLong(3, result.getDownlinkBitrate());
		insertIadQueryStatement.bindLong(4, result.getUplinkBitrate());
		insertIadQueryStatement.bindLong(5, result.getQueryType().getId());
	}

	/**
	 * Packs two pings into one REAL column: the HTTP value times 100000 plus the ICMP value.
	 * Example: HTTP 12.5 and ICMP 30 give 1250000 + 30 = 1250030. The two parts only stay apart
	 * while the ICMP value is below 100000.
	 */
	private Double combinePings(double _ping_http, double _ping_icmp ){
		return (_ping_http * 100000) + _ping_icmp;
	}


	// END speedometer

	// Rules txmessage
	public int countTxMessages() {
		// Counts queued messages; -1 means the query threw.
		int result = -1;
		try {
			result = (int) (countTxMessagesStatement.simpleQueryForLong());
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}

	public boolean deleteTxMessage(final int id) {
		// True whenever no exception occurs, including when no row had this id.
		boolean result = true;
		try {
			database.delete("TxMessages", "id=" + id, null);
		} catch (Exception e) {
			result = false;
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	public boolean updateTxFlags(final int id, final int txFlags) {
		// True whenever no exception occurs, even if no row matched the id.
		boolean result = true;
		try {

			ContentValues args = new ContentValues();
			args.put("iTxFlags", txFlags);
			database.update("TxMessages", args, "id=" + id, null);
		} catch (Exception e) {
			result = false;
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	/**
	 * delete messages whose creation time differs from now by more than maxTime
	 * 
	 * @param maxTime maximum time difference in milliseconds
	 */
	public int deleteOldTxMessages(final long maxTime) {
		// Removes messages outside the window from now minus maxTime to now plus maxTime, so rows
		// dated in the future go too. Example: maxTime 3600000 keeps only rows created within one
		// hour either side of now. Returns the sum of both deletes, or -1 on failure.
		int result = -1;
		try {
			long timeInMillisNow = SystemInfo.getCurrentTime();
			result = 0;
			result += database.delete("TxMessages", "dtCreated < "
					+ (timeInMillisNow - maxTime), null);
			result += database.delete("TxMessages", "dtCreated > "
					+ (timeInMillisNow + maxTime), null);
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}

	public boolean loadTxMessage(final UploadParams _params) {
		boolean result = true;
		// Loads one row with LIMIT 1 and no ORDER BY, so which row comes first is up to SQLite;
		// returns false when the table is empty. Cursor indexes follow the column order id,
		// dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType, which created and
		// upgraded databases share.
		Cursor cur = query("TxMessages", null, null, null, null, null, null,
			"1");
		if (cur.moveToFirst()) {
			// The row id goes into setRemoteTaskId; deleteTxMessage and updateTxFlags take that
			// same id.
			_params.setRemoteTaskId(cur.getInt(0))
				.setTimestampCreated(cur.getLong(1))
				.setTxFlags(TxFlags.unpack(cur.getInt(2)))
				.setServiceId(cur.getInt(3))
				.setMessageBody(cur.getString(4))
				.setLandingZoneId(cur.getInt(5))
				.setMessageType(UploadParams.MessageType.fromId(cur.getInt(6)));
		} else {
			result = false;
		}
		cur.close();
		return result;
	}

	public long insertTxMessage(final UploadParams _params) {
		// Every value is bound as a string; returns the new row id, or -1 when a getter or the
		// insert threw.
		long result = -1;
		try {
			insertTxMessageStatement.bindString(1, Long.toString(_params.getTimestampCreated()));
			insertTxMessageStatement.bindString(2, String.valueOf(_params.getTxFlags()
					.pack()));
			insertTxMessageStatement.bindString(3,
					Integer.toString(_params.getServiceId()));
			insertTxMessageStatement.bindString(4, _params.getMessageBody());
			insertTxMessageStatement.bindString(5,
					Integer.toString(_params.getLandingZoneId()));
			insertTxMessageStatement.bindString(6,
					Integer.toString(_params.getMessageType().getId()));
			result = insertTxMessageStatement.executeInsert();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}
	

	// END Rules txmessage

	// table CdrStatistics
	private final static String QTAG_TS = "dtTs";
	private final static String QTAG_TYPE = "iType";
	private final static String QTAG_DIR = "iDir";
	private final static String QTAG_VALUE = "iValue";

	public CdrData[] loadCdrStatistics() {
		// Returns an empty array when nothing matches or the query throws.
		CdrData[] result = new CdrData[0];
		Cursor cur = null;
		try {
			cur = query("CdrStatistics", null, "iType = 0 or iType = 1 or iType = 2",
											   null, null, null, null, null);

			int count = cur.getCount();
			if (count > 0) {
				result = new CdrData[count];
				if (cur.moveToFirst()) {
					// Fills the array from the end, so it holds rows in reverse cursor order.
					// Example: cursor rows r0, r1, r2 end up as [r2, r1, r0].
					int index = count;
					do {
						CdrData p = new CdrData();
						p.setTimestamp(cur.getLong(0));
						p.setType(cur.getInt(1));
						p.setDir(cur.getInt(2));
						p.setValue(cur.getInt(3));
						result[--index] = p;
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return result;
	}

	// end table CdrStatistics

	// begin table QOS

	public TreeMap<Integer, DailyStats> loadQosEntries() {
		// Keyed by dtDay; the TreeMap sorts days ascending and a later row for the same day
		// replaces an earlier one.
		TreeMap<Integer, DailyStats> result = new TreeMap<Integer, DailyStats>();
		Cursor cur = null;
		try {
			cur = query("QOS", null, null, null, null, null, null, null);
			int count = cur.getCount();
			if (count > 0) {
				if (cur.moveToFirst()) {
					do {
						int dtday = cur.getInt(1);
						int inservice = cur.getInt(2);
						int outofservice = cur.getInt(3);
						int emergencyonly = cur.getInt(4);
						int iPowerOff = cur.getInt(5);
						// The constructor takes emergency-only time before out-of-service time,
						// unlike the column order.
						DailyStats p = new DailyStats(inservice, emergencyonly,
								outofservice, iPowerOff);
						result.put(dtday, p);
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return result;
	}

	public boolean saveQosEntry(final DailyStats qosEntry,
			final int QosEntryKeyS, final int QosHistoryMaxDays) {
		// Replaces the row for day QosEntryKeyS and, in the same transaction, deletes days older
		// than the QosHistoryMaxDays window. Returns false for a null entry or when the
		// transaction throws and is rolled back.
		boolean result = false;
		if (qosEntry == null) {
			return result;
		}
		long timeToClear = QosEntryKeyS - QosHistoryMaxDays;
		try {
			database.beginTransaction();
			try {
				String timeWhere = null;
				// A result below 1 means the window reaches into the previous year, so 365 is
				// added and only days after the current key up to the shifted limit are deleted.
				// Example: key 10 with 30 days gives -20 + 365 = 345, deleting days 11 to 345 and
				// keeping 1 to 10 and 346 onward.
				if (timeToClear < 1) {
					timeToClear = timeToClear + 365; // 31.12 des Vorjahres
					timeWhere = "(" + "dtDay" + " <= " + timeToClear + " and "
							+ "dtDay" + " > " + QosEntryKeyS + ")";
				} else {
					// Example: key 100 with 30 days deletes every day up to 70 and keeps 71 to
					// 100.
					timeWhere = "(" + "dtDay" + " <= " + timeToClear + ")";
				}
				if (timeWhere != null) {
					// The current day is deleted as well, so after the insert that day has exactly
					// one row.
					timeWhere += " or " + "( dtDay" + " = " + QosEntryKeyS
							+ ")";
				}
				database.delete("QOS", timeWhere, null);
				insertQosStatement.bindLong(1, QosEntryKeyS);
				insertQosStatement.bindLong(2, qosEntry.getInServiceSeconds());
				insertQosStatement.bindLong(3, qosEntry.getOutOfServiceSeconds());
				insertQosStatement.bindLong(4, qosEntry.getEmergencyOnlySeconds());
				insertQosStatement.bindLong(5, qosEntry.getPowerOffSeconds());
				insertQosStatement.execute();
				database.setTransactionSuccessful();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
				return result;
			} finally {
				database.endTransaction();
			}
			result = true;
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	public void loadTotalTraffic(Map<Integer, TrafficCounters> _traceMapTotalTraffic){
		// Adds or overwrites entries in the caller's map keyed by day; only iType 1 rows are read,
		// and map entries for other days stay.
		Integer dtday = 0;
		Cursor cur = null;
		try {
			cur = query("TotalTraffic", null, "iType = 1", null, null, null, null, null);
			int count = cur.getCount();
			if (count > 0) {
				if (cur.moveToFirst()) {
					do {
						dtday = cur.getInt(0);
						TrafficCounters trafficcounters = new TrafficCounters();
						trafficcounters.mobileRx = cur.getLong(1); 
						trafficcounters.mobileTx = cur.getLong(2); 
						trafficcounters.wifiRx = cur.getLong(3); 
						trafficcounters.wifiTx = cur.getLong(4); 
						_traceMapTotalTraffic.put(dtday, trafficcounters);
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
	}

	public void saveTotalTraffic(TreeMap<Integer, TrafficCounters> _totaltraffic_perday) {
		
		// A null map returns without touching the table. Otherwise all iType 1 rows are replaced
		// by the map's contents in one transaction; rows of other types stay, and a failing insert
		// rolls back the delete too.
		if (_totaltraffic_perday == null) {
			return ;
		}
		try {
			database.beginTransaction();
			try {
				// delete all, then write all
				database.delete("TotalTraffic", "iType = 1", null);

				Iterator<Map.Entry<Integer, TrafficCounters>> itTotaltraffic = _totaltraffic_perday.entrySet().iterator();
				while (itTotaltraffic.hasNext()) {
					Map.Entry<Integer, TrafficCounters> entry = itTotaltraffic.next();
					TrafficCounters entryValues = entry.getValue();
					// The day key is bound as a string, and each row is tagged iType 1 so
					// loadTotalTraffic finds it again.
					insertTotalTrafficStatement.bindString(1, entry.getKey().toString());
					insertTotalTrafficStatement.bindLong(2, entryValues.mobileRx);
					insertTotalTrafficStatement.bindLong(3, entryValues.mobileTx);
					insertTotalTrafficStatement.bindLong(4,	entryValues.wifiRx);
					insertTotalTrafficStatement.bindLong(5, entryValues.wifiTx);
					insertTotalTrafficStatement.bindLong(6, 1L);
					insertTotalTrafficStatement.execute();
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}


	// begin table Trace
	public boolean saveTraceEntries(
			final Hashtable<Integer, UidTraceEntries> _clonedEntries) {
		// Clears the three trace tables and lets each UidTraceEntries write itself back through
		// this object, all in one transaction, so a failure restores the previous contents and
		// returns false. Hashtable enumeration order is unspecified, so the order in which uids
		// are written is not fixed.
		boolean result = false;
		try {
			database.beginTransaction();
			try {
				clearTraces(); // we "overwrite" all data
				if (_clonedEntries != null) {
					Enumeration<Integer> en = _clonedEntries.keys();
					while (en.hasMoreElements()) {
						UidTraceEntries be = _clonedEntries.get((Integer) en
								.nextElement());
						if (be != null) {
							// saveTo gets this instance and runs inside the open transaction.
							be.saveTo(this);
						}
					}
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
				return result;
			} finally {
				database.endTransaction();
			}
			result = true;
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	public void insertConnectTest(final ConnectionRecord conn) {
		// Inserts one row with ten positional values; any error from a getter or the insert is
		// reported and nothing is stored.
		try {
			// bindStatement: Index starts with 1
			insertConnectTestStatement.bindLong(1, conn.getTimestamp());
			insertConnectTestStatement.bindString(2, conn.getOperatorName());
			insertConnectTestStatement.bindLong(3, conn.getNetworkType());
			insertConnectTestStatement.bindString(4, conn.getCell().toString());
			insertConnectTestStatement.bindLong(5, conn.getGeoHash());
			insertConnectTestStatement.bindLong(6, conn.getSignal());
			insertConnectTestStatement.bindLong(7, conn.getDelay());
			insertConnectTestStatement.bindLong(8, conn.getResponseCode());
			insertConnectTestStatement.bindLong(9, conn.getErrorCode());
			insertConnectTestStatement.bindLong(10, conn.getPreviousNetworkType());
			
			insertConnectTestStatement.executeInsert();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	public void clearConnectTest() {
		clearTable("ConnectTest");
	}

	/**
	 * delete old connect test records 
	 * 
	 */
	public int deleteOldConnectTests(final int _maxTime) {
		// Deletes tests older than local midnight _maxTime days back: now is shifted by the zone
		// offset, floored to a whole day, then moved back. Example: now 1000000000 ms with offset
		// 7200000 gives 1007200000, floored to 950400000; with _maxTime 7 the limit is 950400000 -
		// 604800000 = 345600000. Returns the count deleted or -1.
		int result = -1;
		try {
			long timeInMillisNow = SystemInfo.getCurrentTime(); 
			// add offset since GMT
			timeInMillisNow += TimeZone.getDefault().getOffset(timeInMillisNow);
			// remove hours, minutes and so on from the ts ...
			long timeInMillis = timeInMillisNow
					- (timeInMillisNow % 86400000L);
			// ... and subtract the given number of days
			long dateInMillis = timeInMillis - (_maxTime * 86400000L);
			
			result = 0;
			result += database.delete("ConnectTest", "dtTs < ? ",
					new String[]{String.valueOf(dateInMillis)});
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}
	
	/**
	 * store a type/dir pair for one day at once
	 * 
	 * @param _cdrData records to store; only records with a value > 0 are stored
	 */
	public void saveCdrStatistics(final CdrData[] _cdrData) {
		// Entries with a value of 0 or less are skipped; each other entry is added on its own,
		// with no shared transaction.
		if(_cdrData != null && _cdrData.length > 0) {
			for(CdrData entry : _cdrData) {
				if(entry.getValue() > 0) {
					saveCdr(entry);
				}
			}
		}
	}

	/**
	 * Updates cdr data in the database, if there is a record with matching type & direction and
	 * timestamp (rounded to day).
	 *
	 * @param _cdrData the values (valid values are > 0)
	 * @return number of updated rows
	 */
	private int updateCdr(final CdrData _cdrData) {
		// Adds the value to the matching day row and returns the number of rows changed, 0 when no
		// row matched or an SQLException was caught. The value is concatenated into the SQL while
		// the key columns are bound.
		int ret = 0;
		try
		{
			// Build query.
			final String sql =
					"UPDATE OR ABORT CdrStatistics " +
							"SET iValue = iValue + " + _cdrData.getValue() + " " +
							"WHERE " +
							"dtTs = ? AND " +
							"iType = ? AND " +
							"iDir = ?";

			// A new statement is compiled on every call.
			final SQLiteStatement statement = database.compileStatement(sql);
			statement.bindLong(1, DateUtil.startOfDay(_cdrData.getTimestamp())); // day
			statement.bindLong(2, _cdrData.getType()); // type
			statement.bindLong(3, _cdrData.getDir()); // direction

			// Execute statement.
			ret = statement.executeUpdateDelete();
		}
		// SQLite error.
		catch (final SQLException e) {
			NetPerformMonitor.reportError(e);
		}

		// Return.
		return ret;
	}

	/**
	 * Adds cdr data to the database.
	 */
	public void saveCdr(final CdrData _cdrData){

		// Delegates to insertCdr, which tries an update before inserting.
		insertCdr(_cdrData);
	}

	/**
	 * Adds the value to the row with the same day, type and direction, or inserts a new row
	 * when no row was updated.
	 */
	@Deprecated
	public void insertCdr(final CdrData _cdrData) {
		// Try update.
		final int updated = updateCdr(_cdrData);

		// Nothing was saved -> insert the data.
		if(updated <= 0) {
			// Reached only when no row was updated; the timestamp is cut to the start of its day
			// so the next call for the same day, type and direction becomes an update. Example:
			// values 3 and then 4 on one day leave a single row holding 7.
			final ContentValues args = new ContentValues(4);
			args.put(QTAG_TS, DateUtil.startOfDay(_cdrData.getTimestamp())); // store just the day
			args.put(QTAG_TYPE, _cdrData.getType());
			args.put(QTAG_DIR, _cdrData.getDir());
			args.put(QTAG_VALUE, _cdrData.getValue());

			try {
				database.insert("CdrStatistics", null, args);
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			}
		}
	}

	/**
	 * @param _numberOfDays days to keep
	 * @return count of removed dataitems
	 */
	public int deleteOldCdrStatistics(int _numberOfDays) {
		// Same day arithmetic as deleteOldConnectTests: the zone-shifted now, floored to a day,
		// minus _numberOfDays days; rows with dtTs below it go. Returns the count or -1.
		int result = -1;
		try {
			long timeInMillisNow = SystemInfo.getCurrentTime();
			long timeInMillis = timeInMillisNow
					+ TimeZone.getDefault().getOffset(timeInMillisNow);
			long midnight = timeInMillis - (timeInMillis % 86400000L)
					- (_numberOfDays * 86400000L);
			
			result = 0;
			result += database.delete("CdrStatistics", QTAG_TS + " < ? ", new String[]{String.valueOf(midnight)});
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			result = -1;
		}
		return result;
	}

	/**
	 * SchedTasks column names used in ContentValues and in where clauses.
	 */
	private final static String QTAG_TERMS = "sType";
	private final static String QTAG_NAME = "sName";
	private final static String QTAG_IDENTIFIER = "sIdentifier";
	private final static String QTAG_STATE = "iState";
	private final static String QTAG_START = "dtStart";
	private final static String QTAG_END = "dtEnd";
	private final static String QTAG_DATA = "sData";

	public List<TaskConfig> loadSchedTasks(final long from, final long to) {
		// Returns tasks whose span overlaps [from, to): dtEnd at or after from and dtStart before
		// to. Example: from 100 to 200 includes a task 50 to 100 but not one starting at 200. If
		// one row cannot be decoded the loop stops and the tasks read so far are returned.
		List<TaskConfig> ret = new ArrayList<>();
		Cursor cur = null;
		try {

			String stmt = "SELECT * FROM SchedTasks WHERE " +
					"dtEnd >= " + from + " AND " +
					"dtStart < " + to;

			cur = database.rawQuery( stmt, null );

			int count = cur.getCount();
			if(count > 0 && cur.moveToFirst()){
				do {
					ret.add(readSchedTask(cur));
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return ret;
	}

	private TaskConfig readSchedTask(Cursor _cur) throws Exception {
		// Column 6 is sData and column 7 iState. The text is Base64 decoded, passed through
		// DataCodec.xorBytes with the same constant saveSchedTaskWithState uses, and parsed as
		// JSON; both methods have to keep that constant and the default charset in step.
		byte[] bytesBody = Base64.decode(_cur.getString(6).getBytes(), Base64.NO_WRAP);
		DataCodec.xorBytes(bytesBody,0,bytesBody.length,-8526607216885045059L);
		String ret = new String(bytesBody);

		JSONObject json = new JSONObject(ret);
		TaskConfig config = new TaskParser().parseTask(json);
		// The state comes from the iState column, not from the JSON.
		config.setState(_cur.getInt(7));

		return config;
	}

	public void saveSchedTask(final String _sParamType, final String _sParamName, final String _sParamID, final long _dtStartMillis, final long _dtEndMillis, final String _sData ){
		// Stores the task with state 0.
		saveSchedTaskWithState(_sParamType, _sParamName, _sParamID, _dtStartMillis, _dtEndMillis, _sData, 0);
	}

	public void saveSchedTaskWithState(final String _sParamType, final String _sParamName, final String _sParamID, final long _dtStartMillis, final long _dtEndMillis, final String _sData, final int _iState) {
		// Upserts by identifier: rows whose sIdentifier matches are updated, and a new row is
		// inserted when none were updated or the update threw. _sData must not be null, since
		// getBytes runs outside any try.
		ContentValues args = new ContentValues(7);
		args.put(QTAG_TERMS, _sParamType);
		args.put(QTAG_NAME, _sParamName);
		args.put(QTAG_IDENTIFIER, _sParamID);
		args.put(QTAG_START, _dtStartMillis);
		args.put(QTAG_END, _dtEndMillis);

		// scramble the task data and store it Base64 encoded
		byte[] bytesFinal;
		byte[] bytesBody = _sData.getBytes();
		// Transforms the bytes in place with the constant readSchedTask applies after decoding;
		// NO_WRAP keeps the Base64 text on one line.
		DataCodec.xorBytes(bytesBody,0,bytesBody.length,-8526607216885045059L);
		bytesFinal = Base64.encode(bytesBody, Base64.NO_WRAP);
		
		args.put(QTAG_DATA, new String(bytesFinal));
		args.put(QTAG_STATE, _iState);

		boolean update = false;
		try {
			// Every row sharing the identifier is updated, so duplicates are overwritten together.
			if (updateSchedTask(_sParamID, args) > 0) {
				update = true;
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		if (!update) {
			try {
				database.insert("SchedTasks", null, args);
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			}
		}
	}

	public int updateSchedTask(String _sIdentifier, ContentValues _contentValues) {

		// Returns the number of rows updated; exceptions are not caught here.
		return database.update("SchedTasks", _contentValues, QTAG_IDENTIFIER + " = ?",
				new String[] { _sIdentifier });
	}

	public int deleteExpiredSchedTasks(final long _dateInMillis){
		// Removes tasks whose dtEnd is before the given time; returns 0 on failure.
		int result = 0;
		try {
			result += database.delete("SchedTasks", QTAG_END + " < ? ", new String[]{String.valueOf(_dateInMillis)});
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	public int deleteSchedTasks(final String _sType_del, final String _sName_del, final String _sIdentifier_del, final long _dtStart_del, final long _dtEnd_del, final int _iState){
		// ANDs only the filters that are set: an empty string, a start or end of 0 or less, or
		// state -1 means no filter. Start matches dtStart after the given time and end matches
		// dtEnd before it. None of the string arguments may be null.
		int result = 0;
		int count = 0;

		List<String[]> args = new ArrayList<String[]>();
		if(_sType_del.length() > 0) { args.add( new String[]{QTAG_TERMS + " = ?", _sType_del } ); }
		if(_sName_del.length() > 0) { args.add( new String[]{QTAG_NAME + " = ?", _sName_del } ); }
		if(_sIdentifier_del.length() > 0) { args.add( new String[]{QTAG_IDENTIFIER + " = ?", _sIdentifier_del } ); }
		if(_dtStart_del > 0) { args.add( new String[]{QTAG_START + " > ?", String.valueOf(_dtStart_del) } ); }
		if(_dtEnd_del > 0) { args.add( new String[]{QTAG_END + " < ?", String.valueOf(_dtEnd_del) } ); }
		if(_iState != -1) { args.add( new String[]{QTAG_STATE + " = ?", String.valueOf(_iState) } ); }

		String where = "";
		count = args.size();
		String[] whereargs = new String[count];
		String[] tmp;

		// Example: type "a" and state 2 with the rest unset give where "sType = ? AND iState = ?"
		// and args {"a", "2"}. With no filter set, where stays empty, which SQLiteDatabase treats
		// like null, so every row is deleted.
		for(int i=0; i<count; i++) {
			tmp = args.get(i);
			if(i == 0) {
				where = tmp[0];
			} else {
				where += " AND " + tmp[0];				
			}
			whereargs[i] = tmp[1];
		}

		try {
			result += database.delete("SchedTasks", where, whereargs);
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	public void saveSignalStrengths(List<SignalRecord> _listSignalRecords) {
		// Inserts all records in one transaction; each record has its own try, so a failing row,
		// such as a repeated date, id and dBm key, is reported and skipped while the others are
		// committed.
		try {
			database.beginTransaction();
			try {
				// Add Signaldata
				for(SignalRecord record : _listSignalRecords ){
					try {
						insertSignalStrengthStatement.bindLong(1, record.getTimestamp());
						insertSignalStrengthStatement.bindLong(2, record.getId());
						insertSignalStrengthStatement.bindLong(3, record.getStrength());
						insertSignalStrengthStatement.bindLong(4, record.getCount());
						insertSignalStrengthStatement.executeInsert();
					} catch (Exception e) {
						NetPerformMonitor.reportError(e);
					}
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	public void loadSignalStrengths(HashMap<String, SignalHistogram> CellsStates, long date){

		Cursor cur = null;
		try {
			
			// Reads rows dated at or after date and folds them into the caller's histograms, keyed
			// by a label derived from the row id; existing histograms are added to, not replaced.
			cur = query("SignalStrength", null, "date >= ?",
					new String[] { String.valueOf(date) }, null, null, null, null);
			if (cur.moveToFirst()) {
				do {
					SignalRecord record = new SignalRecord(
							Long.parseLong(cur.getString(0)),
							Integer.parseInt(cur.getString(1)),
							Integer.parseInt(cur.getString(2)),
							Integer.parseInt(cur.getString(3)));

					// Ids 1 to 4 map to four labels; any other id is grouped under "off".
					String typeId = "off";
				    if(record.getId() == 1 ){
				    	typeId = "mobile GSM";
				    }else if (record.getId() == 2 ){
				    	typeId = "mobile LTE";
				    }else if (record.getId() == 3 ){
				    	typeId = "wifi GSM";
				    }else if (record.getId() == 4 ){
				    	typeId = "wifi LTE";
				    }

					SignalHistogram hist = CellsStates.get(typeId);
					if (hist == null) {
						hist = new SignalHistogram();
						// The third argument of addSample is always 0 here.
						hist.addSample(record.getStrength(), record.getCount(), 0);
						CellsStates.put(typeId, hist);					    
					} else {
						hist.addSample(record.getStrength(), record.getCount(), 0);
					}					
				} while (cur.moveToNext());
			}
		}catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
	}

	/**
	 * Not wrapped in a try, so delete errors reach the caller; rows with date strictly below the
	 * given value are removed.
	 */
	public void deleteOldSignalStrengths(long _maxTimeInMillis) {
		// Delete old
		database.delete("SignalStrength", "date < ?",
				new String[] { String.valueOf(_maxTimeInMillis) });
	}

	public boolean saveBatteryInfo(TreeMap<Long, BatteryInfo> _batteryInfoContainerTreeMap, int _maximumNumberOfDays) {
		// Deletes samples with ts at or before now minus the given days, then inserts every map
		// entry, in one transaction. Example: 7 days removes ts up to now - 604800000. ts is the
		// primary key and the insert is plain, so an entry whose ts is already stored makes
		// execute throw; the whole transaction, delete included, then rolls back and false is
		// returned.
		boolean result = false;
		if (_batteryInfoContainerTreeMap == null) {
			return result;
		}
		long timeToClear = SystemInfo.getCurrentTime() -  _maximumNumberOfDays * 86400000L;
		try {
			database.beginTransaction();
			try {
				String timeWhere = null;
				timeWhere = "(" + QTAG_TS_STARTTIME + " <= " + timeToClear + ")";

				database.delete("Battery", timeWhere, null);
				for (BatteryInfo info : _batteryInfoContainerTreeMap.values()) {
					insertBatteryStatement.bindLong(1, info.getTimestamp());
					insertBatteryStatement.bindLong(2, info.getLevel());
					insertBatteryStatement.bindLong(3, info.getStatus());
					insertBatteryStatement.bindLong(4, info.getVoltage());
					insertBatteryStatement.bindLong(5, info.getTemperature());
					insertBatteryStatement.bindLong(6, info.getDisplayState());
					insertBatteryStatement.bindLong(7, info.getDozeMode().getValue());
					insertBatteryStatement.bindLong(8, info.getPowerSaveMode().getValue());
					insertBatteryStatement.bindLong(9, info.getBatteryOptimization().getValue());
					insertBatteryStatement.execute();
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
				return result;
			} finally {
				database.endTransaction();
			}
			result = true;
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	public TreeMap<Long, BatteryInfo> loadBatteryInfo() {
		long k = 0;
		int level = 0;
		int maxlevel = 0;
		int voltage = 0;
		int temperature = 0;
		int iDisplayState = 0;
		BatteryStates.DozeMode dozeMode;
		BatteryStates.PowerSaveMode powerSaveMode;
		BatteryStates.BatteryOptimization batteryOptimization;

		// Keyed by ts in ascending order; on failure the rows read so far are returned.
		TreeMap<Long, BatteryInfo> result = new TreeMap<Long, BatteryInfo>();
		Cursor cur = null;
		try {
			cur = query("Battery", null, null, null, null, null, null, null);
			int count = cur.getCount();
			if (count > 0) {
				if (cur.moveToFirst()) {
					do {
							k = cur.getLong(0);
							level = cur.getInt(1);
							// Column 2 is the status column; it is passed as the third BatteryInfo
							// argument.
							maxlevel = cur.getInt(2);
							voltage = cur.getInt(3);
							temperature = cur.getInt(4);
							iDisplayState = cur.getInt(5);
							dozeMode = BatteryStates.DozeMode.fromValue(cur.getInt(6));
							powerSaveMode = BatteryStates.PowerSaveMode.fromValue(cur.getInt(7));
							batteryOptimization = BatteryStates.BatteryOptimization.fromValue(cur.getInt(8));
							BatteryInfo p = new BatteryInfo(k, level, maxlevel, voltage, temperature, iDisplayState, dozeMode, powerSaveMode, batteryOptimization);
							result.put(k, p);
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return result;
	}

	/**
	 * Column name ts, shared by Battery and RATDuration; Java allows the methods above to use it
	 * before this declaration.
	 */
	private final static String QTAG_TS_STARTTIME = "ts";

	public List<TrafficKey> loadRatDurations(int _numberOfDays) {
		// Returns rows from the start of today back through _numberOfDays - 1 earlier days.
		// Example: 1 gives only today, 7 gives today and the six days before. Columns map by
		// position: ts to startTime, rat to type, display above 0 to isMobile, duration to
		// totalBytes.
		long timeToClear = DateUtil.startOfDay(SystemInfo.getCurrentTime()) - ((_numberOfDays - 1) * 86400000L);
		String timeWhere = "(" + QTAG_TS_STARTTIME  + " >= " + timeToClear + ")";

		List<TrafficKey> result = new ArrayList<>();
		Cursor cur = null;
		try {
			cur = query("RATDuration", null, timeWhere, null, null, null, null, null);
			int count = cur.getCount();
			if (count > 0) {
				if (cur.moveToFirst()) {
					do {
						TrafficKey trkey = new TrafficKey();
						trkey.startTime = cur.getLong(0);
						trkey.type = cur.getInt(1);
						trkey.isMobile = cur.getInt(2) > 0;
						trkey.totalBytes = cur.getLong(3);
						result.add(trkey);
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return result;
	}


	public boolean saveRatDurations(List<TrafficKey> _ratTraces, int _maximumNumberOfDays) {
		// Deletes rows at or before start of today minus the given days, then writes each entry
		// with INSERT OR REPLACE, so an entry with an existing (ts, rat, display) key overwrites
		// it. All in one transaction; false for null input or after a rollback.
		boolean result = false;

		if (_ratTraces == null) {
			return result;
		}
		long timeToClear = DateUtil.startOfDay(SystemInfo.getCurrentTime()) - _maximumNumberOfDays * 86400000L;
		try {
			database.beginTransaction();
			try {
				String timeWhere = "(" + QTAG_TS_STARTTIME + " <= " + timeToClear + ")";
				database.delete("RATDuration", timeWhere, null);

				for(TrafficKey rawEntry : _ratTraces) {
					insertRatDurationStatement.bindLong(1,rawEntry.startTime);
					insertRatDurationStatement.bindLong(2,rawEntry.type);
					insertRatDurationStatement.bindLong(3,rawEntry.isMobile ? 1 : 0);
					insertRatDurationStatement.bindLong(4,rawEntry.totalBytes);
					insertRatDurationStatement.execute();
				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
				return result;
			} finally {
				database.endTransaction();
			}
			result = true;
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	/**
	 * Save usage buckets.
	 *
	 * @param buckets The buckets to persist in db.
	 * @param technology Mobile/Wifi
	 * @return True if persisted successfully in db.
	 */
	public boolean saveAppDataBuckets(List<UsageStatsQuery.UsageBucket> buckets, TechnologyType technology) {
		// Validate
		if(buckets == null) {
			// A null list returns before any delete, so stored buckets stay.
			return false;
		}

		// The delete and all inserts for this technology share one transaction; any failure
		// returns false and endTransaction in finally rolls back, leaving that technology's
		// previous buckets. Rows of the other technology are never touched.
		try {
			// Init transaction
			database.beginTransaction();

			// Clean up existing buckets with this technology.
			database.delete("AppDataBuckets", "technology = " + technology.value, null);

			// Store buckets.
			for(final UsageStatsQuery.UsageBucket bucket : buckets) {
				insertAppDataBucketStatement.bindLong(1, bucket.getUid());
				insertAppDataBucketStatement.bindLong(2, bucket.getStartTs());
				insertAppDataBucketStatement.bindLong(3, bucket.getEndTs());
				insertAppDataBucketStatement.bindLong(4, bucket.getRxBytes());
				insertAppDataBucketStatement.bindLong(5, bucket.getTxBytes());
				insertAppDataBucketStatement.bindLong(6, bucket.getRoaming());
				insertAppDataBucketStatement.bindLong(7, bucket.getState());
				insertAppDataBucketStatement.bindLong(8, technology.value);
				// Stored as 1 or 0; loadAppDataBuckets treats only 1 as true.
				insertAppDataBucketStatement.bindLong(9, bucket.isSynthetic() ? 1 : 0);
				insertAppDataBucketStatement.execute();
			}

			// Finish transaction.
			database.setTransactionSuccessful();
		}
		catch(final Exception e) {
			NetPerformMonitor.reportError(e);
			return false;
		}
		finally
		{
			// End transaction
			database.endTransaction();
		}
		// Return;
		return true;
	}

	/**
	 * Loads remote task ids.
	 *
	 * @return Existing ids from DB.
	 */
	public List<RemoteTaskId> loadRemoteTaskIds()
	{
		// Init list.
		final List<RemoteTaskId> ret = new ArrayList<>();

		// Initialize cursor.
		Cursor cursor = null;
		try
		{
			// Query.
			cursor = query("RemoteTaskIds", null, null, null, null, null, null, null);

			// Process.
			final int size = cursor.getCount();
			// getCount above 0 already guarantees a first row, so the result of moveToFirst is not
			// checked. Columns are read by position as id, maxAgeInSec and lastRunTsMs.
			if(size > 0) {
				cursor.moveToFirst();
				do {
					final RemoteTaskId entry = new RemoteTaskId(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2));
					ret.add(entry);
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e) {
			NetPerformMonitor.reportError(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// Return.
		return ret;
	}

	/**
	 * Persists remote task ids. Existing ids are deleted by this method.
	 *
	 * @param remoteTaskIds List of ids.
	 */
	public void saveRemoteTaskIds(final List<RemoteTaskId> remoteTaskIds)
	{
		// Validate.
		if(remoteTaskIds == null || remoteTaskIds.isEmpty())
		{
			// A null or empty list returns here without deleting, so an empty list keeps the
			// stored ids.
			return;
		}

		// Handle exception.
		try
		{
			// Init transaction.
			database.beginTransaction();

			// Handle exception.
			try
			{
				// Delete old ids.
				database.delete("RemoteTaskIds", null, null);

				// Store ids.
				for(final RemoteTaskId entry : remoteTaskIds)
				{
					// Runs after the table was emptied in the same transaction; if an insert
					// throws, for example on a repeated id, the delete is rolled back as well.
					insertRemoteTaskIdStatement.bindLong(1, entry.getTaskId());
					insertRemoteTaskIdStatement.bindLong(2, entry.getMaxAgeSec());
					insertRemoteTaskIdStatement.bindLong(3, entry.getLastTimeProcessed());
					insertRemoteTaskIdStatement.execute();
				}

				// Finish transaction.
				database.setTransactionSuccessful();
			}
			catch(final Exception e)
			{
				NetPerformMonitor.reportError(e);
			}
			// Clean up.
			finally
			{
				// End transaction
				database.endTransaction();
			}
		}
		catch(final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}

	}

	public void deleteOldNetworkServiceStates(final int numberOfDaysInBacklog) {
		try {
			database.beginTransaction();
			// Deletes records with ts at or before midnight starting today minus the given days.
			// Example: 3 keeps everything after the midnight three days before today's.
			final long beginOfNeededDays = DateUtil.startOfDay(SystemInfo.getCurrentTime()) - (numberOfDaysInBacklog * 86400000L);
			database.delete("NetworkServiceStates", "ts <= ?", new String[] {String.valueOf(beginOfNeededDays)});
			database.setTransactionSuccessful();
		} catch(final Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Appends records without clearing the table, in one transaction; null or empty lists return
	 * at once. The key is (ts, subscriptionId), so a record repeating a stored pair makes execute
	 * throw and the whole batch rolls back.
	 */
	public void saveNetworkServiceStates(final List<? extends ServiceStateTrace.BaseRecord> serviceStateRecords)
	{
		// Validate.
		if(serviceStateRecords == null || serviceStateRecords.isEmpty())
		{
			return;
		}

		// Handle exception.
		try
		{
			// Init transaction.
			database.beginTransaction();

			// Handle exception.
			try
			{

				for(final ServiceStateTrace.BaseRecord entry : serviceStateRecords)
				{
					insertNetworkServiceStatement.bindLong(1, entry.getTs());
					insertNetworkServiceStatement.bindLong(2, entry.getServiceStateInt());
					insertNetworkServiceStatement.bindLong(3, entry.getSubscriptionId());
					insertNetworkServiceStatement.bindLong(4, entry.getMcc());
					insertNetworkServiceStatement.bindLong(5, entry.getMnc());
					insertNetworkServiceStatement.bindLong(6, entry.getNetworkType());
					insertNetworkServiceStatement.execute();
				}

				database.setTransactionSuccessful();
			}
			catch(final Exception e)
			{
				NetPerformMonitor.reportError(e);
			}
			// Clean up.
			finally
			{
				database.endTransaction();
			}
		}
		catch(final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	/**
	 * Load buckets from DB.
	 *
	 * @param technology Mobile/Wifi.
	 * @return Existing buckets from DB.
	 */
	public List<UsageStatsQuery.UsageBucket> loadAppDataBuckets(TechnologyType technology)
	{
		// Initialize list.
		final List<UsageStatsQuery.UsageBucket> ret = new ArrayList<>();

		// Initialize cursor.
		Cursor cursor = null;
		try
		{
			// Query.
			cursor = query("AppDataBuckets", null, "technology = ?", new String[]{String.valueOf(technology.value)}, null, null, null, null);

			// Process.
			final int size = cursor.getCount();
			if(size > 0)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						// Column 7, technology, is skipped because the query already filters on
						// it; column 8 is synthetic and counts as true only when it is 1.
						final UsageStatsQuery.UsageBucket entry = new UsageStatsQuery.UsageBucket(cursor.getInt(0), cursor.getLong(1),
								cursor.getLong(2), cursor.getLong(3),
								cursor.getLong(4), cursor.getInt(5),
								cursor.getInt(6), cursor.getInt(8) == 1);
						ret.add(entry);
					}
					while(cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		// Return.
		return ret;
	}
}
