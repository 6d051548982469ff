package com.tm.monitoring.calllog;

import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.util.Base64;

import com.tm.autotest.AutoTestManager;
import com.tm.autotest.CallGenerator;
import com.tm.autotest.CallTicket;
import com.tm.autotest.TestEvent;
import com.tm.cell.CellData;
import com.tm.cell.identity.CellIdentity2;
import com.tm.concurrent.Cancellable;
import com.tm.concurrent.TaskExecutor;
import com.tm.config2.FlagConfig;
import com.tm.consent.Logger;
import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.message.MessageEncoder;
import com.tm.monitoring.EventLogger;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.ReportSource;
import com.tm.monitoring.TmEvent;
import com.tm.monitoring.TelephonyMonitor;
import com.tm.monitoring.call.diag.RilLogCollector;
import com.tm.monitoring.call.diag.TimeStampLog;
import com.tm.observer.AudioModeListener;
import com.evrezo.observer.CellSignalListener;
import com.evrezo.observer.DataActivityListener;
import com.evrezo.observer.CallStateListener;
import com.evrezo.observer.MonitoringListeners;
import com.evrezo.observer.ServiceStateListener;
import com.tm.qos.ServiceStateInfo;
import com.tm.t.signal.SignalStrengthInfo;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.prefs.AppPrefs;
import com.tm.wifi.WifiCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Accumulates all relevant data while a call is in progress.
 */
public class CallMonitor implements ServiceStateListener, AudioModeListener, CallStateListener,
        CellSignalListener, DataActivityListener, ReportSource {

    enum CallState {
        CALL_STATE_IDLE,
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK,
    }

    enum CallPhase {
        UNKNOWN(-1),
        PRECALL(0),
        INCALL(1),
        POSTCALL(2),
        CLOSED(3),
        ;

        private final int code;

        CallPhase(int code) {
            this.code = code;
        }
    }

    private final Object lockTickets = new Object();
    private final Object lockSignal = new Object();
    private final Object lockCell = new Object();
    
    private final NetPerformMonitor mediator;
    private final TelephonyMonitor monitorCore;
    private final WifiCollector wifiInfo;
    private final RilLogCollector callLog;
    private final CallLogCollector dataTracker;

    private Cancellable refreshTask;
    private CallTrace currentTicket = new CallTrace();
    private TreeMap<Long, CallTrace> ticketsByTime = new TreeMap<>(); // FIXME TreeMap is not thread safe
    private List<CallTrace> completedTickets = new ArrayList<>();
    private SignalStrengthInfo signalStrength = null;
    private int previousState;
    private int serviceState;
    private String lastLocation = null;
    private ImsHandler imsHandler;
    private long lastTimeStamp = -1;
    private int lastNetworkType = 0;


    public CallMonitor(NetPerformMonitor tmCoreMediator,
                       TelephonyProvider telephony,
                       TelephonyMonitor monitor,
                       WifiCollector wifi) {
        this.mediator = tmCoreMediator;
        previousState = TelephonyManager.CALL_STATE_IDLE;
        serviceState = telephony.getServiceState().getStateOrDefault(ServiceState.STATE_IN_SERVICE);
        monitorCore = monitor;
        wifiInfo = wifi;
        lastTimeStamp = AppPrefs.getLastNrHashTimestamp();
        lastLocation = AppPrefs.getLastNrHash();
        lastNetworkType = AppPrefs.getDurationLastCall();

        MonitoringListeners listeners = tmCoreMediator.getMonitoringListeners();
        listeners.addListener((CellSignalListener) this);
        listeners.addListener((CallStateListener) this);
        listeners.addListener((DataActivityListener) this);
        listeners.addListener((ServiceStateListener) this);
        callLog = new RilLogCollector();
        dataTracker = new CallLogCollector();
        initIms();

        TaskExecutor.getInstance().execute(() -> {
            archiveTicket();
            callLog.reset();
        });
        tmCoreMediator.addTagHeader(this);
    }


    private void scheduleRefresh(long updateInterval) {
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            updateCellInfos(RuntimeHub.getNetworkProvider().getRegisteredCellInfo());
        } else {
            updateCellIdentity(CellIdentity2.fromLocation(RuntimeHub.getNetworkProvider().getServingCellData().getLocation()));
        }
        rescheduleRefresh(Math.min(updateInterval * 2, 3000));
    }

    /**
     * Triggers data collection and copies relevant data to a new ticket.
     * Makes this ticket available via {@link #drainTickets()}.
     */
    private void archiveTicket() {
        dataTracker.collectCallLog(true);

        TreeMap<Long, CallLogEntry> map = dataTracker.getEntries();
        if (map != null && map.size() > 1) {
            CallLogEntry value = map.lastEntry().getValue();
            CallTrace ticket = new CallTrace();
            ticket.setCellEvents(map);
            ticket.setCallLogEntry(value);
            if (completedTickets != null) {
                completedTickets.add(ticket);
            }
            monitorCore.triggerStatusCheck();
        }
    }

    public void cleanupTickets() {
        if (ticketsByTime == null) {
            return;
        }

        synchronized (lockTickets) {
            List<Long> removedTickets = new ArrayList<>();
            long now = SystemInfo.elapsedRealtime();
            for (Long ts : ticketsByTime.keySet()) {
                if (ts == null) continue;

                long delta = Math.abs(now - ts);
                if (delta >= 1000) {
                    CallTrace ticket = ticketsByTime.get(ts);
                    if (ticket == null) continue;

                    // Only tickets that have not been filled yet.
                    if (ticket.getCallLogEntry() == null && ticket.getRadioLocation() == null) {
                        long startTime = ticket.getStartTime();
                        // Don't collect data for calls that did not start correctly.
                        if (startTime == -1) {
                            continue;
                        }

                        long lastEventTime = ticket.getLastEventTime();
                        long postCallStart = ticket.toAbsoluteTime(ts);
                        fillTicket(ticket, startTime, postCallStart, lastEventTime);
                        if (completedTickets != null) {
                            completedTickets.add(ticket);
                        }

                        if (monitorCore != null) monitorCore.triggerStatusCheck();
                        logTicketAt(postCallStart, ticket);
                    }
                }
                if (delta >= 60000) {
                    CallTrace ticket = ticketsByTime.get(ts);
                    if (ticket != null) {
                        finishTicket(ticket);
                        cancelRefresh();
                        logTicket(ticket);
                        removedTickets.add(ts);
                    }
                }
            }

            for (Long ts : removedTickets) {
                if (ticketsByTime.containsKey(ts)) {
                    ticketsByTime.remove(ts);
                }
            }
        }
    }

    private void finishTicket(CallTrace tempCallTicket) {
        long tsCallEnded = tempCallTicket.toAbsoluteTime(SystemInfo.elapsedRealtime());

        tempCallTicket.getPostCall().setEndTimestamp(tsCallEnded);
        tempCallTicket.getPostCall().setEndRbs(TrafficStats.getMobileRxBytes());
        tempCallTicket.getPostCall().setEndTbs(TrafficStats.getMobileTxBytes());
        tempCallTicket.getPostCall().setEndState(serviceState);
        tempCallTicket.getPostCall().setEndExtras(EventLogger.buildExtras(EventLogger.Phase.POST, SystemInfo.getCurrentTime(),
                signalStrength, NetPerformMonitor.getTrackedLocation()));

        tempCallTicket.setState(CallPhase.CLOSED);
    }


    private void rescheduleRefresh(final long updateIntervalMs) {
        cancelRefresh();
        refreshTask = TaskExecutor.getInstance().schedule(updateIntervalMs, TimeUnit.MILLISECONDS, () -> {
            scheduleRefresh(updateIntervalMs);
        });
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    private void updateCellInfos(List<CellInfo> cellInfos) {
        for (CellInfo cellInfo : cellInfos) {
            updateCellIdentity(CellIdentity2.fromCellInfo(cellInfo));
        }
    }

    private void updateCellIdentity(CellIdentity2 cellIdentity) {
        if (currentTicket != null) {
            currentTicket.addCellIdentity(cellIdentity);
        }
        if (ticketsByTime != null) {
            for (CallTrace ticket : ticketsByTime.values()) {
                ticket.addCellIdentity(cellIdentity);
            }
        }
    }

    private void fillTicket(CallTrace tempCallTicket, long tsStart, long tsStartOfPostCallPhase, long tsEnd) {
        dataTracker.collectCallLog(true);

        CallLogEntry callLogEntry = dataTracker.findClosestEntry(tsStart, tsEnd);
        if (callLogEntry != null) {
            callLogEntry.setTsCallEnded(tsStartOfPostCallPhase);
        }
        tempCallTicket.setCallLogEntry(callLogEntry);
        tempCallTicket.setCellEvents(dataTracker.getEntries());

        String sLog = callLog.getLogs();
        if (sLog != null) {
            tempCallTicket.setDebugDump(Base64.encodeToString(sLog.getBytes(), Base64.NO_WRAP));
        }

        TimeStampLog rilTimes = callLog.snapshot(tsStart, tsStartOfPostCallPhase);
        tempCallTicket.setRadioLocation(rilTimes);

        tempCallTicket.checkRedial(lastLocation, lastTimeStamp);
        lastLocation = tempCallTicket.getMsisdn();
        lastTimeStamp = tempCallTicket.getLastEventTime();

        sendRedialingEvent(lastNetworkType, tempCallTicket.getRedialDelta());
        lastNetworkType = tempCallTicket.getCallLogEntryCode();
        AppPrefs.setDurationLastCall(lastNetworkType);

        notifyRilTimes(rilTimes);
    }

    @Override
    public void onAudioModeChanged(int mode) {
        if (mode == AudioManager.MODE_IN_CALL) {
            if (currentTicket != null && currentTicket.getState() == CallPhase.INCALL) {
                mediator.getMonitoringListeners().removeListener((AudioModeListener) this);
            }
        }
    }

    @Override
    public void onMessage(int state, String phoneNumber, int subId) {
        try {
            endIms();
            if (currentTicket.getState() == CallPhase.UNKNOWN) {
                currentTicket = new CallTrace();
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    // Anonymize the phone number.
                    phoneNumber = Long.toHexString(MessageEncoder.hashToLong(
                            phoneNumber.substring(Math.max(0, phoneNumber.length() - 6))));
                }
            }

            if ((previousState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_OFFHOOK)
                    || (previousState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK)) {

                notifyCallState(state);

                if (previousState == TelephonyManager.CALL_STATE_IDLE) {
                    // We started dialing without a ringing phase.
                    updatePostCallTickets();
                }
                previousState = state;
                if (currentTicket.getInCall() == null) {
                    startPhase(CallPhase.INCALL, phoneNumber, subId);
                }
            }

            else if (previousState == TelephonyManager.CALL_STATE_IDLE
                    && state == TelephonyManager.CALL_STATE_RINGING) {
                previousState = state;
                if (currentTicket.getPreCall() == null) {
                    startPhase(CallPhase.PRECALL, phoneNumber, subId);
                }
                updatePostCallTickets();
            }

            else if (previousState == TelephonyManager.CALL_STATE_OFFHOOK
                    && state == TelephonyManager.CALL_STATE_RINGING) {

                previousState = state;
                long tsCallStartAbs = currentTicket.toAbsoluteTime( SystemInfo.elapsedRealtime());
                if (currentTicket.getState() == CallPhase.INCALL) {
                    currentTicket.getInCall().addCct(tsCallStartAbs);
                }
                updatePostCallTickets();
            }

            else if ((previousState == TelephonyManager.CALL_STATE_OFFHOOK
                        && state == TelephonyManager.CALL_STATE_IDLE)
                    || (previousState == TelephonyManager.CALL_STATE_RINGING
                    && state == TelephonyManager.CALL_STATE_IDLE)) {

                notifyCallState(state);

                previousState = state;
                if (currentTicket.getPostCall() == null) {
                    startPhase(CallPhase.POSTCALL, phoneNumber, subId);
                }
                long now = SystemInfo.elapsedRealtime();
                ticketsByTime.put(now, currentTicket);
                currentTicket.setImsTrace(createImsRecord());

                logTicket(currentTicket);
                finishIms();
                TaskExecutor.getInstance().schedule(1, TimeUnit.SECONDS, this::cleanupTickets);
                currentTicket = new CallTrace();
                TaskExecutor.getInstance().schedule(60, TimeUnit.SECONDS, this::cleanupTickets);
            }
            reportState(state);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    @Override
    public void onReason(ImsReasonInfo reasonInfo, int subId) {
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R) {
            if (imsHandler != null) {
                imsHandler.onReason(SystemInfo.getCurrentTime(), reasonInfo, subId);
            }
        }
    }


    private void reportState(int state) {
        try {
            FlagConfig flags = NetPerformMonitor.getFlagConfig();

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (flags.hasIncallMode()) {
                        mediator.requestLocationUpdate(flags.getIncallMode());
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (flags.hasPostcallMode()) {
                        mediator.requestLocationUpdate(flags.getPostcallMode());
                    }
                    break;
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }


    private void updatePostCallTickets() {
        for (Long ts : ticketsByTime.keySet()) {
            CallTrace ticket = ticketsByTime.get(ts);
            if (ticket != null && ticket.getState() == CallPhase.POSTCALL) {
                long tsCallSuspendedAbs = ticket.toAbsoluteTime(SystemInfo.elapsedRealtime());
                if (ticket.getPostCall() != null) {
                    ticket.getPostCall().addCct(tsCallSuspendedAbs);
                }
            }
        }
    }

    @Override
    public void onServiceStateChanged(ServiceStateInfo info, int subId) {
        try {
            if (currentTicket == null || currentTicket.getCallIndex() != subId) return;
            serviceState = info.getState();
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    @Override
    public void onCellLocationChanged(CellData cellData, int subId) {
        try {
            if (currentTicket == null || currentTicket.getCallIndex() != subId) return;
            updateCellIdentity(CellIdentity2.fromLocation(cellData.getLocation()));
            rescheduleRefresh(100);

            CallHandoverEvent he;
            boolean isRoaming = NetworkUtils.isRoaming();
            synchronized (lockCell) {
                long timeStamp = currentTicket.toAbsoluteTime(SystemInfo.elapsedRealtime());
                he = new CallHandoverEvent(timeStamp, isRoaming, cellData, signalStrength);
            }

            if (currentTicket.getState() != CallPhase.UNKNOWN) {
                if (currentTicket.getState() == CallPhase.PRECALL) {
                    currentTicket.getPreCall().addHandover(he);
                }
                if (currentTicket.getState() == CallPhase.INCALL) {
                    currentTicket.getInCall().addHandover(he);
                }
            }

            for (Long ts : ticketsByTime.keySet()) {
                CallTrace ticket = ticketsByTime.get(ts);
                if (ticket.getState() == CallPhase.POSTCALL) {
                    long tsCallSuspendedAbs = ticket.toAbsoluteTime(SystemInfo.elapsedRealtime());
                    CallHandoverEvent herc = new CallHandoverEvent(tsCallSuspendedAbs, isRoaming, cellData, signalStrength);
                    ticket.getPostCall().addHandover(herc);
                }
            }
            cleanupTickets();
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalStrengthInfo signalStrengthInfo, int subId) {
        try {
            if (currentTicket == null || currentTicket.getCallIndex() != subId) return;
            synchronized (lockSignal) {
                signalStrength = signalStrengthInfo;
                if (currentTicket.getState() == CallPhase.INCALL) {
                    currentTicket.getInCall().getStats().addSample(signalStrength);
                }
            }
            cleanupTickets();
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    @Override
    public void onDataActivity(int direction, int subId) {
        try {
            if (currentTicket == null || currentTicket.getCallIndex() != subId) return;
            if (currentTicket.getState() == CallPhase.PRECALL
                    && currentTicket.getPreCall() != null) {
                currentTicket.getPreCall().setMrab(true);
            }
            if (currentTicket.getState() == CallPhase.INCALL
                    && currentTicket.getInCall() != null) {
                currentTicket.getInCall().setMrab(true);
            }
            if (ticketsByTime != null) {
                for (Long ts : ticketsByTime.keySet()) {
                    CallTrace ct = ticketsByTime.get(ts);
                    if (ct.getState() == CallPhase.POSTCALL && ct.getPostCall() != null) {
                        ct.getPostCall().setMrab(true);
                    }
                }
            }
            cleanupTickets();
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    @Override
    public void onStateChanged(int disconnectCause, int preciseDisconnectCause, int subId) {
        if (currentTicket != null && currentTicket.getCallIndex() == subId) {
            currentTicket.setDisconnectCause(disconnectCause);
            currentTicket.setPreciseDisconnectCause(preciseDisconnectCause);
        }
    }

    private void startPhase(CallPhase callstate, String otherNumber, int callIndex) {
        CallHandoverEvent ho = createCallEntry(callIndex);
        long rxBytes = TrafficStats.getMobileRxBytes();
        long txBytes = TrafficStats.getMobileTxBytes();
        int networkType = wifiInfo.getWifiState();

        switch (callstate) {
            case PRECALL: {
                IncomingCallSession preCall = new IncomingCallSession(rxBytes, txBytes, ho, serviceState,
                        networkType, callIndex, otherNumber);
                currentTicket.setPreCall(preCall);
                currentTicket.getPreCall().setStartExtras(EventLogger.buildExtras(EventLogger.Phase.PRE,
                        SystemInfo.getCurrentTime(),
                        signalStrength,
                        NetPerformMonitor.getTrackedLocation()));
                mediator.getMonitoringListeners().addListener((AudioModeListener) this);
                break;
            }
            case INCALL: {
                SitCallSession inCall = new SitCallSession(rxBytes, txBytes, ho, serviceState,
                        networkType, callIndex);
                currentTicket.setInCall(inCall);
                currentTicket.getInCall().setStartExtras(EventLogger.buildExtras(EventLogger.Phase.PRE,
                        SystemInfo.getCurrentTime(),
                        signalStrength,
                        NetPerformMonitor.getTrackedLocation()));
                currentTicket.getInCall().getStats().addSample(signalStrength);
                mediator.getMonitoringListeners().addListener((AudioModeListener) this);
                break;
            }
            case POSTCALL: {
                PlainCallSession postCall = new PlainCallSession(rxBytes, txBytes, ho, serviceState,
                        networkType, callIndex);
                currentTicket.setPostCall(postCall);
                currentTicket.getPostCall().setStartExtras(EventLogger.buildExtras(EventLogger.Phase.PRE,
                        SystemInfo.getCurrentTime(),
                        signalStrength,
                        NetPerformMonitor.getTrackedLocation()));
                mediator.getMonitoringListeners().removeListener((AudioModeListener) this);
                break;
            }
            default:
        }

        currentTicket.setState(callstate);
        if (callstate == CallPhase.PRECALL || callstate == CallPhase.INCALL) {
            mediator.refreshIfStale();
        }

        rescheduleRefresh(100);
    }

    private CallHandoverEvent createCallEntry(int subId) {
        long timeStamp = currentTicket.toAbsoluteTime(SystemInfo.elapsedRealtime());
        boolean isRoam = NetworkUtils.isRoaming();

        TelephonyProvider info = RuntimeHub.getDataNetwork();
        if (info.getSubscriptionId() == subId) {
            return new CallHandoverEvent(timeStamp, isRoam,
                    NetPerformMonitor.getCellData(info),
                    signalStrength);
        }

        info = RuntimeHub.getVoiceNetwork();
        if (info.getSubscriptionId() == subId) {
            return new CallHandoverEvent(timeStamp, isRoam,
                    NetPerformMonitor.getCellData(info),
                    signalStrength);
        }

        info = RuntimeHub.getNetworkProvider();
        return new CallHandoverEvent(timeStamp, isRoam,
                NetPerformMonitor.getCellData(info),
                signalStrength);
    }

    private void logTicket(CallTrace callTicket) {
        if (NetPerformMonitor.getFlagConfig().isCalls()) {
            StringBuilder builder = new StringBuilder();
            callTicket.appendFullTrace(builder, callLog.getState());
            mediator.writeMetadata(getTitle(), builder.toString());
        }
    }

    private void logTicketAt(long ts, CallTrace callTicket) {
        if (NetPerformMonitor.getFlagConfig().isCalls()) {
            StringBuilder builder = new StringBuilder();
            callLog.appendLogs(builder, ts);
            callTicket.appendSummary(builder);
            mediator.writeMetadata(getTitle(), builder.toString());
        }
    }

    private void sendRedialingEvent(int previousCallDuration, int callDelay) {
        Logger.log("TAG_ON_REDIALING", "Call duration previous call: " + previousCallDuration + " Timespan to previous call: " + callDelay);
        if (callDelay == -1) {
            Logger.log("TAG_ON_REDIALING", "There was no redialing call. RETURN!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("CALL_DUR", previousCallDuration);
        bundle.putInt("CALL_TIMESPAN", callDelay);

        TmEvent event = new TmEvent(TmEvent.EventType.REDIALING_EVENT, bundle);
        mediator.onTimedEvent(event);
    }


    public void clearTickets() {
        if (ticketsByTime != null) {
            ticketsByTime.clear();
        }
    }

    public CallTrace[] drainTickets() {
        synchronized (lockTickets) {
            if(completedTickets != null) {
                CallTrace[] result = new CallTrace[completedTickets.size()];
                result = completedTickets.toArray(result);
                completedTickets.clear();
                return result;
            }
        }
        return new CallTrace[0];
    }

    private void notifyCallState(int state) {
        CallState callState = CallState.values()[state];
        TelephonyMonitor monitor = NetPerformMonitor.getSession();
        if (monitor == null || monitor.getAutoTestManager() == null) return;

        CallTicket lastCall = CallGenerator.getLastCallInfo();
        monitor.getAutoTestManager().notifyEvent(new TestEvent(TestEvent.Type.CALL_STATE_CHANGED,
                SystemInfo.getCurrentTime(),
                callState.toString(),
                lastCall));
    }


    private void notifyRilTimes(TimeStampLog logEntry) {
        if (logEntry == null) return;

        TelephonyMonitor monitor = NetPerformMonitor.getSession();
        if (monitor == null || monitor.getAutoTestManager() == null) return;

        Long connectTs = logEntry.getMinSecondary();
        Long alertTs = logEntry.getMinPrimary();
        AutoTestManager autoTest = monitor.getAutoTestManager();
        CallTicket lastCall = CallGenerator.getLastCallInfo();

        if (connectTs != null) {
            autoTest.notifyEvent(new TestEvent(TestEvent.Type.CALL_RIL_CONNECT, connectTs,  lastCall));
        }

        if (alertTs != null) {
            autoTest.notifyEvent(new TestEvent(TestEvent.Type.CALL_RIL_ALERT, alertTs,  lastCall));
        }
    }

    public void dump(StringBuilder sbBody) {
        callLog.getLogs();
        callLog.appendLogs(sbBody, SystemInfo.getCurrentTime());
        dataTracker.collectCallLog(false);
        dataTracker.appendEntries(sbBody, null);
    }



    public void flushLog() {
        callLog.reset();
    }

    private void initIms() {
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R) {
            imsHandler = new ImsHandler();
        }
    }

    private void endIms() {
        if (imsHandler != null) {
          imsHandler.stop();
        }
    }

    private void finishIms() {
        if (imsHandler != null) {
            imsHandler.flush();
            imsHandler.release();
        }
    }

    private JsonBuilder createImsRecord() {
        JsonBuilder json = new JsonBuilder();
        if (imsHandler != null) {
            imsHandler.fillRecord(json);
        }
        return json;
    }

    @Override
    public String getTitle() {
        return "CaTv2";
    }
    @Override
    public String getSummary() {
        return "v{14}";
    }
    @Override
    public ReportSource.ReportPayload getSender() {
        return null;
    }
}
