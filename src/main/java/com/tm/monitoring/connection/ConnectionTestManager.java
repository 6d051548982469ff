/*
 * Decides on each trigger whether a connection test is due and, if so, runs a ConnectionTestTask
 * on its own thread; the task reports back through onTestComplete, which calls stopTest. onTrigger
 * stores the connectivity flags, pre-test direction, trigger source and timing deltas in fields
 * that stopTest later reads to build the "conn{...}" metadata report and the stored
 * ConnectionRecord. While a test runs, the manager listens for cell signals so lastSignal holds
 * the latest data-capable reading. PRE and POST events collect in a time-ordered map that each
 * report drains.
 */
package com.tm.monitoring.connection;

import android.location.Location;

import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.consent.DataCodec;
import com.tm.consent.DeviceNetworkState;
import com.tm.consent.Logger;
import com.tm.consent.TrafficDatabase;
import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.EventLogger;
import com.tm.monitoring.EventLogger.EventType;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.ReportSource;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.network.NetworkTypes.NetworkType2;
import com.evrezo.observer.CellSignalListener;
import com.tm.qos.ServiceStateInfo;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.jobs.TaskScheduler;
import com.tm.task.config.ConnTestTaskConfig;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ConnectionTestManager implements CellSignalListener, ReportSource {
	private final NetPerformMonitor mediator;
	/** Trigger time of the last test run */
	private long lastRunTs;
	/** Stats time taken at the last test run */
	private long lastPollTs;
	private com.tm.t.signal.SignalStrengthInfo lastSignal = null;
	private int atPre;
	private int atPost;
	private String	trigger = null;
	private boolean	previousDataState = false;
	private TreeMap<Long,String> events = new TreeMap<>();
	private int backgroundRestricted;
	private long elapsedSinceLast;
	private long dataDelta;
	private int mobileFlag;
	private int wifiFlag;
	private final String tag;
	private int networkMode;

	public ConnectionTestManager(NetPerformMonitor tmCoreMediator) {
		mediator = tmCoreMediator;
		// Dates the last run half the default interval back: with the one-hour default that is
		// 1,800,000 ms, so without a task interval the first test becomes due about thirty minutes
		// after construction.
		lastRunTs = com.tm.location.SystemInfo.elapsedRealtime() - getDefaultInterval() / 2;
		lastPollTs = com.tm.location.SystemInfo.uptimeMillis() - getDefaultInterval() / 2;
		tag = "v{11}url{"+getServerUrl()+"}";
		mediator.addTagHeader(this);
	}

	public void startTest(long initTs)
	{
		this.mediator.getMonitoringListeners()
				.addCellSignalListener(this);
		// Cleared so the record only carries a signal seen after this test started; otherwise its
		// level stays -1.
		this.lastSignal = null;
		// A selected task with GPS location enabled forces location request mode 3; otherwise the
		// configured conntest mode is used if there is one, and with neither no update is
		// requested.
		if (isTaskComplete(com.tm.location.SystemInfo.getCurrentTime(),mobileFlag,wifiFlag))
			this.mediator.requestLocationUpdate(3);
		else if (NetPerformMonitor.getFlagConfig().hasConntestMode())
			{
				this.mediator.requestLocationUpdate(
						NetPerformMonitor.getFlagConfig().getConntestMode());
		}
		ConnectionTestTask testTask = new ConnectionTestTask(this,
				getServerUrl(),initTs);
		// The probe runs off the caller's thread; its result arrives later through onTestComplete.
		Thread taskThread = new Thread(testTask);
		taskThread.start();
	}

	public void stopTest(long initTs, ConnectionResult connectionResult)
	{
		try
		{
			Logger.log("RO.ConnSetups", "Stop connection test");
			logEvent(EventType.POST, initTs);
			// atPost is computed after the test, so comparing it with atPre shows whether
			// connectivity changed while the test ran.
			updateDirection();
			this.mediator.getMonitoringListeners()
					.removeCellSignalListener(this);
			// The report goes out before the record is stored; if building it throws, the catch
			// reports the error and no record is saved.
			sendReport(connectionResult,initTs);
			recordLocation(connectionResult,initTs);
			
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	private void sendReport(ConnectionResult connectionResult, long initTs) {
		StringBuilder reportBuilder = new StringBuilder();
		// Segments go into one conn{...} block in a fixed order, for example conn{<result
		// json>atpre{1}atpost{1}...dm{0}ldm{0}}, written as metadata under the title ConnSetups.
		reportBuilder.append("conn{");
		reportBuilder.append(connectionResult.toJson());
		appendPrePost(reportBuilder);
		appendEvents(reportBuilder);
		appendNetworkInfo(reportBuilder);
		appendPlatformInfo(reportBuilder);
		appendRoss(reportBuilder);
		appendDataState(reportBuilder);
		appendTask(reportBuilder,initTs);
		appendMode(reportBuilder);

		StringBuilder append = reportBuilder.append("}");
		this.mediator.writeMetadata(getTitle(), append.toString());

	}
	private void appendDataState(StringBuilder reportBuilder) {
		reportBuilder.append("dp{");
		reportBuilder.append(mediator.getSdkState().isActive()?"1":"0");
		reportBuilder.append("}");
		if (trigger != null)
			reportBuilder.append("tg{")
					.append(trigger)
					.append("}");
		// tt carries the time since the previous run and the uptime delta, for example
		// tt{3600000|3599850}.
		reportBuilder.append("tt{")
				.append(elapsedSinceLast)
				.append("|")
				.append(dataDelta)
				.append("}");
	}

	private void appendRoss(StringBuilder reportBuilder) {
		ServiceStateInfo ross = mediator.getServiceState();
		if (ross != null && ross.getState()!=0) {
			JsonBuilder jsonBuilder = new JsonBuilder();
			ross.writeJson(jsonBuilder);
			reportBuilder.append("ross{")
					.append(jsonBuilder.toString())
					.append("}");
		}
	}

	private void appendNetworkInfo(StringBuilder reportBuilder) {
		reportBuilder.append(mediator.getBatteryInfo().summarize());
	}
	private void appendPlatformInfo(StringBuilder reportBuilder) {
		reportBuilder.append(NetPerformMonitor.getInstance().getDeviceStats().toTextSummary());
	}
	private void updateDirection() {
		// Later checks win: mobile overrides Wi-Fi and the networkMode stored by onTrigger
		// overrides both, so with Wi-Fi and mobile both connected atPost is 1, and with neither it
		// stays 2.
		boolean wifiConnected = NetworkUtils.isWifiConnected();
		boolean mobileConnected = NetworkUtils.isMobileConnected();
		atPost = 2;
		if (wifiConnected)
			atPost = 0;
		if (mobileConnected)
			atPost = 1;
		if (networkMode ==1)
			atPost=-1;
	}

	private void appendMode(StringBuilder oss)
	{
		oss.append("dm{");
		oss.append(previousDataState?"1":"0");
		oss.append("}");
		oss.append("ldm{");
		oss.append(DeviceNetworkState.isDataSaverEnabled() ? "1" : "0");
		oss.append("}");

	}

	private void appendTask(StringBuilder oss, long initTs)
	{
		// Uses the flags from the last onTrigger; task 7 with a 15-minute interval and GPS on
		// gives tsk{7#900000#3600000#1}, the third value being the default interval.
		ConnTestTaskConfig task = selectTask(initTs,mobileFlag,wifiFlag);
			if (task!=null)
			{
				oss.append("tsk{");
				oss.append(task.getTaskId());
				oss.append("#");
				oss.append(task.getConnTestInterval());
				oss.append("#");
				oss.append(getDefaultInterval());
				oss.append("#");
				oss.append(task.isGpsLocationEnabled()?1:0);
				oss.append("}");
			}
	}

	private void recordLocation(ConnectionResult connectionResult, long initTs)
	{
		TelephonyProvider telephonyManager = RuntimeHub.getNetworkProvider();
		com.tm.cell.CellData cellInfo=null;
		// Without the data-cell flag the record has no cell, an empty operator name and cell type
		// code 0.
		if (NetPerformMonitor.getFlagConfig().isDataCell())
			cellInfo = NetPerformMonitor.getCellData(telephonyManager);
		Location location = NetPerformMonitor.getTrackedLocation();
		long geoHash = 0;
		int accuracy = -1;		
		String provider = "";
		// Only use a location fix that is at most two minutes old
		if (location != null && com.tm.location.SystemInfo.getCurrentTime() - location.getTime() < 120000)
		{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			float fAccuracy = location.getAccuracy();
			geoHash = DataCodec.toCellKey(latitude, longitude);
			if (location.hasAccuracy() && fAccuracy > 0)
				accuracy = (int) fAccuracy;
			provider = location.getProvider();
			}
		int level = -1;
		if (lastSignal != null)
		{
				level = lastSignal.getSignalLevel();
		}
		ConnectionRecord record = new ConnectionRecord();
		record.initTs=initTs;
		record.operatorName=cellInfo!=null?cellInfo.getOperator().getOperatorName():"";
		record.cellInfo = cellInfo;
		record.cellTypeCode=cellInfo==null?0:cellInfo.getTypeCode();
		record.signalStrength=level;
		record.locationKey=geoHash;
		record.accuracy = accuracy;
		record.provider = provider;
		record.tcpDurationMs=connectionResult.getTcpDuration();
		record.totalDurationMs =connectionResult.getTotalDuration();
		record.errorCode=connectionResult.getErrorCode();
		record.atPre=atPre;
		record.atPost=atPost;
		record.httpCode=connectionResult.getHttpCode();
		record.contentLength=connectionResult.getContentLength();
		record.errorMessage=connectionResult.getErrorMessage();
		// When the test started on Wi-Fi the Wi-Fi code is stored; otherwise the type current at
		// the end of the test.
		record.networkType=atPre==0?NetworkType2.WIFI.getCode():
				NetworkUtils.getCurrentNetworkType().getType().getCode();
		TrafficDatabase store = NetPerformMonitor.getTrafficDatabase();
		if (store!=null)
		{
			store.insertConnectTest(record);
			// After each insert older connection tests are pruned; without a database the record
			// is dropped.
			store.deleteOldConnectTests(60);

		}
	}

	private void appendPrePost(StringBuilder reportBuilder) {
		reportBuilder.append("atpre{");
		reportBuilder.append(atPre);
		reportBuilder.append("}");
		reportBuilder.append("atpost{");
		reportBuilder.append(atPost);
		reportBuilder.append("}");
	}

	private void appendEvents(StringBuilder metaInfo)
	{
		if (events != null)
		{
			long last = 0;
			// Skip events logged within one second of the previously appended one
			for (Map.Entry<Long, String> entry : events.entrySet())
			{
				// Keys are the times logEvent ran, so iteration is in time order; for events at t,
				// t+500 and t+1600 ms the second is skipped.
				if (entry.getKey() - last > 1000)
				{
					last = entry.getKey();
					metaInfo.append(entry.getValue());
				}
			}
			events.clear();
		}
	}
	@Override
	public void onCellLocationChanged(com.tm.cell.CellData roCellLocation, int subscriptionId) {
		
	}

	@Override
	public ReportSource.ReportPayload getSender() {
		return null;
	}

	@Override
	public void onSignalStrengthChanged(com.tm.t.signal.SignalStrengthInfo roSignalStrength, int subscriptionId) {
		try
		{
			if (roSignalStrength
					.supportsService(DataType.DATA))
				this.lastSignal = roSignalStrength;
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	
	}

	@Override
	public String getSummary()
	{
		return tag;
	}
	public synchronized void onTrigger(long trigger, String source)
	{
		this.trigger = source;
		// For example, with lastRunTs 1,000,000, a trigger at 4,000,000 and a one-hour interval,
		// only 3,000,000 ms have passed, so no test runs unless the device just left idle mode.
		long timeDiff = trigger - this.lastRunTs;
		long ts = com.tm.location.SystemInfo.getCurrentTime();
		wifiFlag = NetworkUtils.isWifiConnected() ? 1:0;
		mobileFlag = NetworkUtils.isMobileConnection(true) ? 1:0;
		backgroundRestricted = NetworkUtils.isRoaming()?1:0;
		boolean previousState = this.previousDataState;
		// On API 24 and later, leaving idle mode since the last trigger forces a run regardless of
		// the interval.
		this.previousDataState = DeviceNetworkState.isDeviceIdleMode();
		boolean transitioning = false;
		if (RuntimeHub.getSdkVersion() >= 24 && previousState && !this.previousDataState)
			transitioning = true;
		if (transitioning || timeDiff >= selectInterval(this,ts,mobileFlag,wifiFlag))
		{
			// Timing fields advance as soon as a run is due, even if canRun turns false below, so
			// the next attempt waits a full interval again.
			this.lastRunTs = trigger;
			this.elapsedSinceLast = timeDiff;
			long statsTime = com.tm.location.SystemInfo.uptimeMillis();
			this.dataDelta = statsTime-this.lastPollTs;
			this.lastPollTs = statsTime;
			ServiceStateInfo ross = this.mediator.getServiceState();
			this.networkMode = 0;
			if (ross != null)
			{
				this.networkMode = ross.getState();
			}
			// With Wi-Fi and mobile both connected, both test flags must be enabled; atPre uses
			// the same precedence as updateDirection.
			boolean canRun = true;
			atPre = 2;
			if (wifiFlag >0)
				{
				canRun = canRun	&& shouldTestWifi();
				atPre = 0;
				}
			if (mobileFlag >0)
			{
				canRun &= shouldTestMobile();
				atPre = 1;
			}
			if (networkMode ==1)
				atPre =-1;
			// Blocks a real test only when off Wi-Fi, roaming, and roaming tests are disabled.
			boolean backgroundDataDisabled = wifiFlag == 0 && backgroundRestricted >0
					&& !shouldTestData();
			if (canRun)
			{
				logEvent(EventType.PRE, ts);
				// A real test needs Wi-Fi, or mobile with service state 0, no idle mode and no
				// roaming block; otherwise stopTest runs at once with an empty result, so a report
				// and record are still written.
				if (((mobileFlag >0 && networkMode == 0) || wifiFlag >0) && !this.previousDataState && !backgroundDataDisabled)
					startTest(ts);
				else
				{
					stopTest(ts,new ConnectionResult());
				}
			}
		}

	}

	private void logEvent(EventType type, long ts)
	{
		// Keyed by the current time, so two events in the same millisecond keep only the later
		// one.
		final String event = EventLogger.formatEvent(type, ts,
				lastSignal).toString();
		events
				.put(com.tm.location.SystemInfo.getCurrentTime(),event);

	}

	/**
	 * Mobile takes precedence: when mobile is connected the mobile task is used, or null if it is
	 * not a connection test task, even if a Wi-Fi task exists.
	 */
	private static ConnTestTaskConfig selectTask(long ts, int mobileFlag, int wifiFlag) {
		TaskScheduler scheduler = NetPerformMonitor.getInstance().getTaskScheduler();
		ConnTestTaskConfig wifiTask = null;
		if (wifiFlag >0 && scheduler.getWifiTask(ts) instanceof ConnTestTaskConfig)
			{
				wifiTask=(ConnTestTaskConfig) scheduler.getWifiTask(ts);
			}
		if (mobileFlag >0)
			if (scheduler.getMobileTask(ts) instanceof ConnTestTaskConfig) {
				ConnTestTaskConfig cTTC = (ConnTestTaskConfig) scheduler.getMobileTask(ts);
				return cTTC;
			}
			else
			{
				return null;
			}
		return wifiTask;
	}
	private static long selectInterval(ConnectionTestManager mgr,long ts, int mobileFlag, int wifiFlag) {
		long interval = mgr.getDefaultInterval();
		ConnTestTaskConfig config = selectTask(ts,mobileFlag,wifiFlag);
		if (config!=null && config.hasConnTestInterval())
		{
				interval = config.getConnTestInterval();
			}
		return interval;
	}
	private static boolean isTaskComplete(long ts, int mobileFlag, int wifiFlag) {
		ConnTestTaskConfig config = selectTask(ts,mobileFlag,wifiFlag);
		boolean result = false;
		if (config!=null)
		{
				// True only when a task is selected and it enables GPS location.
				result = config.isGpsLocationEnabled();
			}
		return result;
	}

	private boolean shouldTestMobile() {
		return NetPerformMonitor.getFlagConfig().isConntestMobile();
	}
	private boolean shouldTestWifi() {
		return NetPerformMonitor.getFlagConfig().isConntestWifi();
	}
	private boolean shouldTestData() {
		return NetPerformMonitor.getFlagConfig().isConntestRoam();
	}
	private String getServerUrl() {
		return NetPerformMonitor.getConfig().getConntestUrl();
	}
	void onTestComplete(long initTs,ConnectionResult connectionResult)
	{
		// Reached from ConnectionTestTask on its executor thread about three seconds after the
		// probe ends.
		stopTest(initTs,connectionResult);
	}
	private int getDefaultInterval()
	{
		return (int)TimeUnit.HOURS.toMillis(1);
	}

	@Override
	public String getTitle() {
		return "ConnSetups";
	}
}
