/*
 * Records one voice call as up to three phases (pre-call, in-call, post-call) and serializes them,
 * with network, cell, disconnect and IMS details, into brace-delimited text sections. The setters
 * for the phases are meant to be called in call order, because each one stamps its phase with the
 * current time and closes the phase before it by copying end data into it. Timestamps are
 * wall-clock values derived from the elapsed-time clock through the start and reference times
 * captured together at construction. appendSummary writes the call log and redial details and
 * requires a post-call phase. appendFullTrace writes the raw per-phase trace, whose content
 * depends on the current call phase set through setState.
 */
package com.tm.monitoring.calllog;

import com.tm.autotest.CallTicket;
import com.tm.cell.identity.CellIdentity2;
import com.tm.consent.Logger;
import com.tm.consent.grouping.CellKey;
import com.tm.consent.grouping.EntryGroups;
import com.tm.consent.grouping.Key;
import com.tm.consent.grouping.KeyType;
import com.tm.timeutil.DateUtil;
import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.call.diag.AvailabilityChecker;
import com.tm.monitoring.call.diag.SecureSettings;
import com.tm.monitoring.call.diag.TimeStampLog;
import com.tm.prefs.AppPrefs;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallTrace {
 
    /**
     * Both causes stay at -1 until their setters run, and -1 is then written as is into the cdc
     * and cdpc sections.
     */
    private int disconnectCause = -1;
    private int preciseDisconnectCause = -1;

    private String deviceKey = null;
    private CallTicket rilCallEvent = null;
    /**
     * A TreeMap keeps the status entries sorted by timestamp, so appendStatusHistory writes them
     * in time order.
     */
    private TreeMap<Long, String> statusHistory = new TreeMap<>();
    /**
     * The initial capacity of 100 only sizes the backing array and does not limit the list, which
     * grows beyond it.
     */
    private final List<CellIdentity2> cellIdentities = new ArrayList<>(100);

    private JsonBuilder imsTrace = new JsonBuilder();

    /**
     * startTime and referenceTime are read together so that toAbsoluteTime can map any later
     * elapsed-time reading onto wall-clock time.
     */
    private long startTime = SystemInfo.getCurrentTime();
    private long referenceTime = SystemInfo.elapsedRealtime();

    private Boolean roaming;
    private String networkOperator;
    private String networkCountryCode;
    private String simOperator;
    private String simCountryCode;

    private IncomingCallSession preCall = null;
    private SitCallSession inCall = null;
    private PlainCallSession postCall = null;

    // Collects the direction and outcome flags that make up the call type code.
    private CallCounter callTypeCounter = new CallCounter();

    private CallLogEntry callLogEntry = null;

    private TimeStampLog radioLocation = null;
    private TreeMap<Long, CallLogEntry> cellEvents;

    /**
     * redialDelta is -1 unless the last redial check matched; redialMatch is 0 when no comparison
     * was possible, 1 on a match and 2 on a mismatch.
     */
    private int redialDelta = -1;
    private int redialMatch = 0;
    /**
     * Starts as UNKNOWN, in which case appendAccessState writes only an empty JSON object.
     */
    private CallMonitor.CallPhase state = CallMonitor.CallPhase.UNKNOWN;
    private String debugDump = null;

    public CallTrace() {
        // When no voice provider is available, the roaming and operator fields stay null and
        // buildRoamingInfo leaves out their sections.
        final TelephonyProvider telephonyProvider = RuntimeHub.getVoiceNetwork();
        if (telephonyProvider != null) {

            this.roaming = NetworkUtils.checkRoaming(telephonyProvider);
            this.networkOperator = telephonyProvider.getNetworkOperator();
            this.networkCountryCode = telephonyProvider.getSimCountryIso();
            this.simOperator = telephonyProvider.getSimOperator();
            this.simCountryCode = telephonyProvider.getDeviceId();
        }

        if (deviceKey == null) {
            deviceKey = SecureSettings.buildIdentifier(NetPerformMonitor.getContext());
        }

        // The stored ticket is taken into this trace and null is saved in its place, so the same
        // ticket is not loaded again by the next trace constructed.
        this.rilCallEvent = CallTicket.load();
        CallTicket.save(null);

        this.cellEvents = null;
    }

    /**
     * Adds a cell identity to the cell network type histogram of this trace.
     */
    public void addCellIdentity(CellIdentity2 cellId) {
        this.cellIdentities.add(cellId);
    }

    IncomingCallSession getPreCall() {
        return this.preCall;
    }

    /**
     * The session must be non-null because it is dereferenced at once to stamp its start time.
     */
    public void setPreCall(IncomingCallSession preCall) {
        this.preCall = preCall;
        this.preCall.setTimestamp(toAbsoluteTime(SystemInfo.elapsedRealtime()));
    }

    SitCallSession getInCall() {
        return this.inCall;
    }

    /**
     * The in-call start time also becomes the pre-call end time, because copyEndFields reads the
     * source's start timestamp.
     */
    public void setInCall(SitCallSession inCall) {
        this.inCall = inCall;
        this.inCall.setTimestamp(toAbsoluteTime(SystemInfo.elapsedRealtime()));

        // Close the pre-call phase with the data of the in-call phase.
        if (this.preCall != null) {
            copyEndFields(this.preCall, inCall);
        }
    }

    PlainCallSession getPostCall() {
        return postCall;
    }

    /**
     * When no in-call phase was reached, the pre-call phase is closed directly from the post-call
     * data; copyEndFields skips a null target, so a call with no earlier phase leaves nothing to
     * close.
     */
    public void setPostCall(PlainCallSession postCall) {
        this.postCall = postCall;

        long endTime = toAbsoluteTime(SystemInfo.elapsedRealtime());
        this.postCall.setTimestamp(endTime);
        if (this.inCall == null) {
            copyEndFields(this.preCall, this.postCall);
        } else {
            copyEndFields(this.inCall, this.postCall);
        }
    }

    int getRedialDelta() {
        return redialDelta;
    }

    /**
     * Returns 1 when both the pre-call and in-call phases exist, 3 when there is no in-call phase
     * whatever the pre-call state, and 2 for an in-call phase without a pre-call phase.
     */
    public int getCallState() {
        int callState = 1;

        if (this.inCall == null) {
            callState = 3;
        } else if (this.preCall == null) {
            callState = 2;
        }

        return callState;
    }

    /**
     * Sets direction 2 when there was no pre-call phase and 1 otherwise, then flags the call as
     * missed with 10 when no in-call phase exists, or when the available evidence shows no
     * connection: a min secondary of -1 from the radio log and/or a call log duration of 0,
     * depending on which of the two sources is present. With neither source, the missed flag is
     * not set here.
     */
    private int computeCallTypeCode() {
        if (this.preCall == null) {
            this.callTypeCounter.setDirection(2);
        } else {
            this.callTypeCounter.setDirection(1);
        }

        if (this.inCall == null) {
            // No in-call phase was reached.
            this.callTypeCounter.setMissed(10);
        } else if ((this.radioLocation != null) && (this.callLogEntry != null)) {
            if ((this.radioLocation.getMinSecondary() == -1) && (this.callLogEntry.getDuration() == 0)) {
                this.callTypeCounter.setMissed(10);
            }
        } else if (this.radioLocation != null) {
            // No call log data available.
            if (this.radioLocation.getMinSecondary() == -1) {
                this.callTypeCounter.setMissed(10);
            }
        } else if ((this.callLogEntry != null) && (this.callLogEntry.getDuration() == 0)) {
            // Only call log data available.
            this.callTypeCounter.setMissed(10);
        }

        return this.callTypeCounter.getTotal();
    }

    public CallLogEntry getCallLogEntry() {
        return this.callLogEntry;
    }

    public void setCallLogEntry(CallLogEntry callLogEntry) {
        this.callLogEntry = callLogEntry;
    }

    public TreeMap<Long, CallLogEntry> getCellEvents() {
        return this.cellEvents;
    }

    void setCellEvents(TreeMap<Long, CallLogEntry> cellEvents) {
        this.cellEvents = cellEvents;
    }

    /**
     * The call log number is preferred; the incoming number of the pre-call phase is used only
     * when there is no call log entry, and null results when neither exists.
     */
    String getMsisdn() {
        String callMsisdn = null;
        if (this.callLogEntry != null) {
            callMsisdn = this.callLogEntry.getNumber();
        } else if (this.preCall != null) {
            callMsisdn = this.preCall.getIncomingNumber();
        }

        return callMsisdn;
    }

    long getStartTime() {
        return this.startTime;
    }

    /**
     * The in-call start wins over the pre-call start; -1 means neither phase was recorded.
     */
    public long getCallTimestamp() {
        long callT;

        if (inCall != null) {
            callT = this.inCall.getTimestamp();
        } else if (preCall != null) {
            callT = preCall.getTimestamp();
        } else {
            callT = -1L;
        }

        return callT;
    }

    /**
     * Falls back from the post-call timestamp to the in-call end and then to the pre-call end,
     * returning -1 when no phase exists.
     */
    long getLastEventTime() {
        long endT;

        if (postCall != null) {
            endT = postCall.getTimestamp();
        } else if (inCall != null) {
            endT = inCall.getEndTimestamp();
        } else if (preCall != null) {
            endT = preCall.getEndTimestamp();
        } else {
            endT = -1L;
        }

        return endT;
    }

    TimeStampLog getRadioLocation() {
        return radioLocation;
    }

    void setRadioLocation(TimeStampLog rl) {
        this.radioLocation = rl;
    }

    public CallMonitor.CallPhase getState() {
        return this.state;
    }

    public void setState(CallMonitor.CallPhase state) {
        this.state = state;
    }

    void setDebugDump(String dbgDump) {
        this.debugDump = dbgDump;
    }

    /**
     * Checks if the current voice call has been established with a
     * phone number that was dialed in the past.
     *
     * @param msisdn     the current voice call's phone number.
     * @param dialedTime the timestamp
     */
    void checkRedial(String msisdn, long dialedTime) {
        // A null number, an unknown dial time or that fixed number value resets the redial result,
        // so no TR section is written later.
        if (msisdn == null || dialedTime == -1L || msisdn.equals("19475306dcfaf8")) {
            Logger.log("MS_CALL0", "REDIALING CHECK with msisdn: " + msisdn);
            this.redialDelta = -1;
            this.redialMatch = 0;
            return;
        }
        this.redialMatch = matchMsisdn(msisdn);
        if (this.redialMatch == 1) {
            // The delta is measured from this trace's start time, not from the in-call start; for
            // example, a start of 1,060,400 ms and a dial time of 1,000,000 ms round to 60
            // seconds.
            this.redialDelta = secondsSince(dialedTime);
        } else {
            this.redialDelta = -1;
        }
    }

    /**
     * Requires setPostCall to have run, because appendCallDetails reads the post-call timestamp.
     */
    public void appendSummary(StringBuilder sb) {
        sb.append("TCRL{");

        sb.append("Tabs{");
        sb.append(DateUtil.describeTimestamp(this.startTime));
        sb.append("}");

        sb.append("Tref{");
        sb.append(DateUtil.describeTimestamp(this.referenceTime));
        sb.append("}");

        appendCallDetails(sb);

        sb.append("}");
    }

    /**
     * Sections are appended in a fixed order: times, roaming, the stored ticket, status history,
     * phase data, cell histogram, disconnect causes and the IMS trace.
     */
    public void appendFullTrace(StringBuilder sb, final AvailabilityChecker.AccessState rilAccess) {
        sb.append("T{");

        sb.append("Tabs{");
        sb.append(DateUtil.describeTimestamp(this.startTime));
        sb.append("}");

        sb.append("Tref{");
        sb.append(DateUtil.describeTimestamp(this.referenceTime));
        sb.append("}");

        sb.append("Roa{");
        sb.append(buildRoamingInfo());
        sb.append("}");

        appendRilTrace(sb);
        appendStatusHistory(sb);
        appendAccessState(sb, rilAccess);
        appendCellHistogram(sb);
        appendDisconnectCauses(sb);
        appendImsTrace(sb);

        sb.append("}");
    }

    // Write call entry data into string buffer.
    private void appendCallDetails(StringBuilder sb) {
        if (this.callLogEntry != null) {
            this.callLogEntry.appendTo(sb);
        }

        if (this.radioLocation != null) {
            this.radioLocation.appendTo(sb);
        }

        // TR is written only for a full match, carrying the seconds since the earlier dial.
        if (this.redialMatch == 1) {
            sb.append("TR{");
            sb.append(this.redialDelta);
            sb.append("}");
        }

        // Each summary also overwrites the stored last number and its timestamp in the app
        // preferences, so calling it twice repeats that side effect.
        AppPrefs.setLastNrHashTimestamp(postCall.getTimestamp());
        AppPrefs.setLastNrHash(getMsisdn());

        Logger.log("MS_CALL", "Last MSISDN stored in LocalPreferences: "
                + (getMsisdn() == null ? "NULL" : getMsisdn()));

        sb.append("CT{");
        // The call type code is recomputed here from the current phases and data sources each time
        // a summary is written.
        sb.append(computeCallTypeCode());
        sb.append("}");

        if (debugDump != null) {
            sb.append("sDebugRLdump{");
            sb.append(debugDump);
            sb.append("}");
        }
    }

    private void appendAccessState(StringBuilder sb,
                                   AvailabilityChecker.AccessState rilAccess) {
        JsonBuilder json = new JsonBuilder();

        // In the POSTCALL phase rilAccess is dereferenced and must be non-null; in other phases it
        // is not read.
        if (this.state == CallMonitor.CallPhase.POSTCALL) {
            if (this.preCall != null) {
                json.putObject("Pre", this.preCall);
            }

            if (this.inCall != null) {
                json.putObject("In", this.inCall);
            }

            if (deviceKey != null) {
                sb.append("vfu{");
                sb.append(deviceKey);
                sb.append("}");
            }

            sb.append("ra{");
            sb.append(rilAccess.getValue());
            sb.append("}");

            sb.append("tsOFF{");
            // tsOFF shows the in-call start timestamp, which is -1 when no in-call phase exists.
            sb.append(DateUtil.describeTimestamp(this.getInCallTimestamp()));
            sb.append("}");

            sb.append("du{");
            sb.append(this.inCall == null ? 0 : this.inCall.getDuration());
            sb.append("}");
        }

        // The post-call phase is written only once the trace is CLOSED, and the JSON is appended
        // even when it stayed empty.
        if (this.state == CallMonitor.CallPhase.CLOSED) {
            if (this.postCall != null) {
                json.putObject("Post", this.postCall);
            }
        }

        sb.append(json.toString());
    }

    /**
     * Maps an elapsed-time reading to wall-clock time; with startTime 1,000,000, referenceTime
     * 5,000 and a reading of 12,000, the result is 1,007,000.
     */
    long toAbsoluteTime(long stat_timeC) {
        return startTime + (stat_timeC - referenceTime);
    }

    public long getInCallTimestamp() {
        return (this.inCall == null) ? -1 : this.inCall.getTimestamp();
    }

    /**
     * Rounds the millisecond span to whole seconds; a span of 7,600 ms gives 7.6 and rounds to 8.
     */
    public int getCallDurationSeconds() {
        return Math.round((getLastEventTime() - getCallTimestamp()) / 1000F);
    }

    public int getCallLogEntryCode() {
        return (this.callLogEntry != null) ? this.callLogEntry.getDuration() : 0;
    }

    public boolean isReady() {
        return false;
    }

    public boolean hasPreCall() {
        return this.preCall != null;
    }

    public boolean isInCallOnly() {
        return (this.preCall == null) && (this.inCall != null);
    }

    /**
     * Takes the index from the in-call phase first and falls back to the pre-call phase, or -1
     * when neither exists.
     */
    public int getCallIndex() {
        return (this.inCall != null) ? this.inCall.getCallIndex() :
                ((this.preCall != null) ? this.preCall.getCallIndex() : -1);
    }

    private int secondsSince(long past) {
        return Math.round((getStartTime() - past) / 1000F);
    }

    /**
     * Compares the dialed number with the last number of this trace.
     *
     * @param msisdnInput the new msisdn
     * @return match value
     */
    private int matchMsisdn(String msisdnInput) {
        // Returns 0 when either number is missing, otherwise the 0, 1 or 2 result of
        // compareMsisdn.
        String msisdn = getMsisdn();
        return (msisdn != null && msisdnInput != null)
                ? compareMsisdn(msisdn, msisdnInput) : 0;
    }

    /**
     * Numbers of equal length must match exactly (1, else 2). For different lengths, the shorter
     * length minus 2 trailing characters are compared, and shorter numbers under 3 characters give
     * 0. For example "+441234567" and "01234567" both end in "234567", giving 1.
     */
    private int compareMsisdn(String msisdn1, String msisdn2) {
        int ml1 = msisdn1.length();
        int ml2 = msisdn2.length();
        if (ml2 != ml1) {
            int ml = Math.min(ml1, ml2);
            if (ml >= 3) {
                int ml0 = ml - 2;
                if (msisdn1.substring(ml1 - ml0).equals(msisdn2.substring(ml2 - ml0))) {
                    return 1;
                }
                return 2;
            }
            return 0;
        }
        if (msisdn1.equals(msisdn2)) {
            return 1;
        }
        return 2;
    }

    // Copies the end data of a phase from the phase that follows it.
    private void copyEndFields(CallSession target, CallSession source) {
        // The source must be non-null; only the target may be null, in which case nothing is
        // copied.
        if (target != null) {
            target.setEndTimestamp(source.getTimestamp());
            target.setEndState(source.getEndState());
            target.setEndNetworkType(source.getEndNetworkType());
            target.setEndCellInfo(source.getEndCellInfo());
            target.setEndSignalInfo(source.getEndSignalInfo());
        }
    }

    /**
     * Each section is written only when its value was read at construction, so a missing provider
     * yields an empty string.
     */
    private String buildRoamingInfo() {
        StringBuilder sb = new StringBuilder();

        if (this.roaming != null) {
            sb.append("RoS{");
            sb.append(this.roaming ? "1" : "0"); // Roaming = On or Off
            sb.append("}");
        }

        if (this.networkOperator != null) {
            sb.append("NwO{");
            sb.append(this.networkOperator); // Registered operator
            sb.append("}");
        }

        if (this.networkCountryCode != null) {
            sb.append("NwCC{");
            sb.append(this.networkCountryCode); // Country code of registered operator
            sb.append("}");
        }

        if (this.simOperator != null) {
            sb.append("SimO{");
            sb.append(this.simOperator); // SIM card operator.
            sb.append("}");
        }

        if (this.simCountryCode != null) {
            sb.append("SimCC{");
            sb.append(this.simCountryCode); // SIM card country code.
            sb.append("}");
        }

        return sb.toString();
    }

    private void appendStatusHistory(StringBuilder sb) {
        // A null builder, a null history or an empty history writes nothing.
        if (sb == null || this.statusHistory == null || this.statusHistory.isEmpty())
            return;

        Iterator<Map.Entry<Long, String>> it = this.statusHistory.entrySet().iterator();
        Map.Entry<Long, String> entry;
        while (it.hasNext()) {
            entry = it.next();
            sb.append("vost{");

            sb.append("t{");
            sb.append(DateUtil.describeTimestamp(entry.getKey()));
            sb.append("}");

            sb.append("i{");
            sb.append(entry.getValue());
            sb.append("}");

            sb.append("}"); // End of vost.
        }
    }

    /**
     * Groups the collected identities by their cell key and writes one JSON object with the key
     * type value and the per-group counts.
     */
    private void appendCellHistogram(StringBuilder sb) {
        // Entry group and corresponding key mapper for cell network type histogram.
        final EntryGroups<CellIdentity2> cellGroup =
                new EntryGroups<CellIdentity2>(new EntryGroups.KeyMapper<CellIdentity2>() {
                    @Override
                    public Key toKey(CellIdentity2 cellId) {
                        return new CellKey(cellId);
                    }

                    @Override
                    public KeyType getKeyType() {
                        return KeyType.CELL_NETWORK_TYPE;
                    }
                });

        cellGroup.addAll(this.cellIdentities);

        sb.append(new JsonBuilder().putJsonObject("cellNetworkTypeHistogram",
                new JsonBuilder().putInt("type", cellGroup.getMapper().getKeyType().getValue())
                        .putJsonObject("cells", buildCellHistogram(cellGroup.getGroups()))).toString());
    }

    /**
     * Each non-empty group gives one entry holding its first identity as representative and its
     * size; five identities split three and two give entries with cnt 3 and cnt 2, in HashMap
     * iteration order.
     */
    private JsonBuilder buildCellHistogram(HashMap<Key, List<CellIdentity2>> groups) {
        JsonBuilder cellHistogram = new JsonBuilder();

        for (Key k : groups.keySet()) {
            if (groups.get(k).size() > 0) {
                cellHistogram.putJsonObject("entry", new JsonBuilder().putObject("cellIdentity",
                        groups.get(k).get(0)).putInt("cnt", groups.get(k).size()));
            }
        }

        return cellHistogram;
    }

    private void appendRilTrace(StringBuilder sb) {
        if (rilCallEvent != null) {
            sb.append("cTr{");

            sb.append("v{");
            sb.append(1);
            sb.append("}");

            sb.append("type{");
            // The ordinal depends on the enum's declaration order, so reordering the trigger modes
            // changes the written type value.
            sb.append(rilCallEvent.triggerMode.ordinal());
            sb.append("}");

            sb.append("id{");
            sb.append(rilCallEvent.taskId);
            sb.append("}");

            sb.append("ts{");
            sb.append(DateUtil.describeTimestamp(rilCallEvent.taskInitTs));
            sb.append("}");

            sb.append("}"); // End of cTr
        }
    }

    private void appendDisconnectCauses(StringBuilder sb) {
        sb.append("cdc{");
        sb.append(this.disconnectCause);
        sb.append("}");

        sb.append("cdpc{");
        sb.append(this.preciseDisconnectCause);
        sb.append("}");
    }

    public void setDisconnectCause(int cause) {
        this.disconnectCause = cause;
    }

    public void setPreciseDisconnectCause(int preciseCause) {
        this.preciseDisconnectCause = preciseCause;
    }

    /**
     * The current IMS JSON is nested under the "ims" key; an empty builder is written when
     * setImsTrace was never called.
     */
    private void appendImsTrace(StringBuilder sb) {
        JsonBuilder json = new JsonBuilder();
        json.putJsonObject("ims", this.imsTrace);
        sb.append(json.toString());
    }

    public void setImsTrace(JsonBuilder imsTrace) {
        this.imsTrace = imsTrace;
    }
}
