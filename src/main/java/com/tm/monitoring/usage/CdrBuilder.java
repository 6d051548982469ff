/*
 * Turns call traces into CdrData records, created as CdrData(type, direction) with type 0 a count,
 * 1 seconds and 2 the type-3 events. buildRecords picks one of two paths by the reported SDK
 * version: per-call records from log entries and cell events, or per-day sums over a time window.
 * Both paths end in filterNonEmpty, so no record with a zero value or zero timestamp is returned.
 */
package com.tm.monitoring.usage;

import com.tm.timeutil.DateUtil;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.calllog.CallLogEntry;
import com.tm.monitoring.calllog.CallTrace;
import com.lanberio.runtime.RuntimeHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class CdrBuilder {

	CdrData[] buildRecords(CallTrace[] callTraces, long fromTimestamp, long toTimestamp) {
		CdrData[] cdrRecords;
		// At version 16 or above the time window is ignored and every non-null trace is converted.
		if (RuntimeHub.getSdkVersion() >= 16) {
			cdrRecords = buildFromTickets(callTraces);
		} else {
			cdrRecords = buildByTimeWindow(callTraces, fromTimestamp, toTimestamp);
		}
		return cdrRecords;
	}

	CdrData[] buildFromTickets(CallTrace[] callTraces){
		ArrayList<CdrData> cdrDataList = new ArrayList<>();
		for (CallTrace callTrace : callTraces){
			if (callTrace == null){
				continue;
			}
			CallLogEntry callLogEntry = callTrace.getCallLogEntry();
			long timestamp;
			int duration;
			int callEntryCode;
			if (callLogEntry == null){
				timestamp = callTrace.getCallTimestamp();
				duration = callTrace.getCallDurationSeconds();
				callEntryCode = callTrace.getCallState();
			}
			else{
				timestamp = callLogEntry.getTimestamp();
				duration = callLogEntry.getDuration();
				callEntryCode = callLogEntry.getType();
				// Log types above 7 are replaced by the trace's call state before makeCallRecords
				// maps them.
				if (callEntryCode > 7){
					callEntryCode = callTrace.getCallState();
				}
			}
			// A zero duration or timestamp yields no main records, but the cell events are still
			// scanned.
			if (duration > 0 && timestamp > 0 ){
				cdrDataList.addAll(makeCallRecords(timestamp, duration, callEntryCode));
			}
			TreeMap<Long, CallLogEntry> logEntries = callTrace.getCellEvents();
			// At least three events are needed, since the first and last are dropped and one must
			// remain.
			if (logEntries == null || logEntries.isEmpty() || logEntries.size() <= 2){
				continue;
			}

			//skip first and last events.
			logEntries.pollFirstEntry();	//used to skip first entry
			logEntries.pollLastEntry();		//used to skip last entry

			for (Map.Entry<Long, CallLogEntry> entry : logEntries.entrySet()){
				CallLogEntry cellEntry = entry.getValue();
				if (cellEntry == null || cellEntry.getDuration() <= 0 || cellEntry.getTimestamp() <= 0){
					continue;
				}
				cdrDataList.addAll(makeCallRecords(cellEntry.getTimestamp(), cellEntry.getDuration(), cellEntry.getType()));
			}
		}

		CdrData[] cdrDatas = new CdrData[cdrDataList.size()];
		cdrDataList.toArray(cdrDatas);
		return cdrDatas;
	}

	/**
	 * Type 1 gives a count and seconds pair with direction 1, type 2 the same pair with direction
	 * 0, type 3 one type-2 count with direction 1; any other type yields an empty list, and an
	 * exception is swallowed, returning whatever was added.
	 */
	List<CdrData> makeCallRecords(long dateTimeMillis, int callDurationSeconds, int callType) {
		ArrayList<CdrData> cdrDataList = new ArrayList<CdrData>();
		try {
			CdrData cdrCount = null;
			CdrData cdrDuration = null;
			CdrData cdrSms = null;

			// records are created as CdrData(type, direction)
			if (callType == 1) {
				cdrCount = new CdrData(0, 1);
				cdrCount.value++;
				cdrDuration = new CdrData(1, 1);
				cdrDuration.value = callDurationSeconds;
			} else if (callType == 2) {
				cdrCount = new CdrData(0, 0);
				cdrCount.value++;
				cdrDuration = new CdrData(1, 0);
				cdrDuration.value = callDurationSeconds;
			} else if (callType == 3) {
				cdrSms = new CdrData(2, 1);
				cdrSms.value++;
			}

			if (cdrCount != null) {
				cdrCount.setTimestamp(dateTimeMillis);
				cdrDataList.add(cdrCount);
			}

			if (cdrDuration != null) {
				cdrDuration.setTimestamp(dateTimeMillis);
				cdrDataList.add(cdrDuration);
			}

			if (cdrSms != null) {
				cdrSms.setTimestamp(dateTimeMillis);
				cdrDataList.add(cdrSms);
			}

		} catch (Exception e) {
		}

		return filterNonEmpty(cdrDataList);
	}

	/**
	 * Sums traces whose in-call timestamp lies strictly between the bounds into six day
	 * accumulators: count, seconds and type-2 per direction. Each accumulator's timestamp is the
	 * last trace it absorbed.
	 */
	CdrData[] buildByTimeWindow(CallTrace[] callTraces, long fromTimestamp, long toTimestamp){
		CdrData[] cdrData = new CdrData[0];
		if (callTraces.length == 0)
			return cdrData;

		ArrayList<CdrData> cdrDataList = new ArrayList<>();

		CdrData cdrCountMt = new CdrData(0, 1);
		CdrData cdrSecMt = new CdrData(1, 1);
		CdrData cdrSmsMt = new CdrData(2, 1);
		CdrData cdrCountMo = new CdrData(0, 0);
		CdrData cdrSecMo = new CdrData(1, 0);
		CdrData cdrSmsMo = new CdrData(2, 0);

		cdrDataList.add(cdrCountMt);
		cdrDataList.add(cdrSecMt);
		cdrDataList.add(cdrSmsMt);
		cdrDataList.add(cdrCountMo);
		cdrDataList.add(cdrSecMo);
		cdrDataList.add(cdrSmsMo);

		// tsDay starts at 0, so the first in-window trace with a nonzero day start opens a fresh
		// set of six; the initial set then keeps timestamp 0 and is filtered out.
		long ts, day, tsDay = 0;
		for (CallTrace callTrace : callTraces) {
			ts = callTrace.getInCallTimestamp();
			if (fromTimestamp < ts && ts < toTimestamp) {
				day = DateUtil.startOfDay(ts);
				// A new set opens whenever the day differs from the previous in-window trace, so
				// unsorted traces can give several sets for one day.
				if (tsDay != day) {
					tsDay = day;
					cdrCountMt = new CdrData(0, 1);
					cdrSecMt = new CdrData(1, 1);
					cdrSmsMt = new CdrData(2, 1);
					cdrCountMo = new CdrData(0, 0);
					cdrSecMo = new CdrData(1, 0);
					cdrSmsMo = new CdrData(2, 0);
					cdrDataList.add(cdrCountMt);
					cdrDataList.add(cdrSecMt);
					cdrDataList.add(cdrSmsMt);
					cdrDataList.add(cdrCountMo);
					cdrDataList.add(cdrSecMo);
					cdrDataList.add(cdrSmsMo);
				}

				// getCallLogEntryCode is read as the duration first, with call seconds only as the
				// fallback when it is 0.
				int duration = callTrace.getCallLogEntryCode();
				if (duration == 0) {
					duration = callTrace.getCallDurationSeconds();
				}

				boolean logEntryCode = callTrace.isReady();

				// Traces with a pre-call go to direction 1, in-call-only ones to direction 0; zero
				// duration or neither flag adds nothing.
				if (callTrace.hasPreCall() && duration > 0) {
					cdrCountMt.value++;
					cdrSecMt.value += duration;
					if (logEntryCode) {
						cdrSmsMt.value++;
					}
					cdrCountMt.timestamp = ts;
					cdrSecMt.timestamp = ts;
					cdrSmsMt.timestamp = ts;
				} else if (callTrace.isInCallOnly() && duration > 0) {
					cdrCountMo.value++;
					cdrSecMo.value += duration;
					if (logEntryCode) {
						cdrSmsMo.value++;
					}
					cdrCountMo.timestamp = ts;
					cdrSecMo.timestamp = ts;
					cdrSmsMo.timestamp = ts;
				}
			}
		}

		return filterNonEmpty(cdrDataList).toArray(new CdrData[0]);
	}

	private ArrayList<CdrData> filterNonEmpty(ArrayList<CdrData> cdrDataList) {
		ArrayList<CdrData> result = new ArrayList<>();
		for (CdrData cdrData : cdrDataList){
			if (cdrData.value > 0 && cdrData.timestamp > 0){
				result.add(cdrData);
			}
		}
		return result;
	}
}
