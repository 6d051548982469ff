/*
 * Mutable description of one upload message: body, service id, message type, header choice,
 * storage and timeout options, per-message listener, creation time and transmission flags. Setters
 * and presets return this so calls chain, and presets such as speedTest or optIn change several
 * fields together. UploadTask also fills fresh instances from the database when it resends queued
 * messages. It rewrites body, timestamp and listener in place, so an instance given to startUpload
 * changes after the call.
 */
package com.tm.message;

public class UploadParams {
    /**
     * A null body makes UploadTask send nothing new and only retry the database queue. The default
     * empty string is still sent with its header.
     */
    String messageBody = "";
    /**
     * UploadTask treats 102 as allowed to transmit without a usable network. It treats 103 as
     * excluded from message numbering, the delayed header and transmission counters.
     */
    int serviceId = 101;
    MessageType messageType = MessageType.DAILY;
    boolean appendCommonHeader = true;
    String customHeader = "";
    /**
     * When true, UploadTask never transmits; the message is stored in the queue only if
     * dumpToDBOnTransmissionCanNotStart is also true.
     */
    boolean dumpMsgToDBOnly = false;
    /**
     * When false, a message that was not sent successfully is discarded instead of queued.
     */
    boolean dumpToDBOnTransmissionCanNotStart = true;
    /**
     * 0 keeps the default connect timeout; resends from the queue always reset it to 0.
     */
    int connectionTimeOutMs = 0;
    private LandingZone landingZone = LandingZone.DEFAULT;
    private String extension = null;
    private boolean forceMsg = false;
    /**
     * For messages loaded from the database, this is the key passed to deleteTxMessage and
     * updateTxFlags.
     */
    int remoteTaskId = 0;
    /**
     * UploadTask sets this to null after the first transmit, so the listener hears about this
     * message's own send only, not the queue drain that follows.
     */
    UploadListener listener;
    /**
     * Set to the attempt time in milliseconds just before the message is queued.
     */
    long timestampCreated = 0;
    /**
     * Passed with the message to MessageEncoder and packed into the database on a failed resend.
     * setTxFlags replaces the object, and it must not be null because UploadTask calls methods on
     * it.
     */
    private TxFlags txFlags = new TxFlags();

    public UploadParams(UploadListener listener) {
        this.listener = listener;
    }

    public UploadParams() {
        this(null);
    }

    /**
     * Keeps the current landing zone and forceMsg.
     */
    public UploadParams speedTest() {
        serviceId = 102;
        messageType = MessageType.SPEEDTEST;
        return this;
    }

    public UploadParams debug() {
        this.messageType = MessageType.DEBUG;
        return this;
    }

    public UploadParams incidents() {
        serviceId = 102;
        landingZone = LandingZone.DEFAULT;
        messageType = MessageType.INCIDENTS;
        return this;
    }

    /**
     * Opt-in and opt-out additionally set forceMsg; like incidents they reset the landing zone to
     * DEFAULT.
     */
    public UploadParams optIn() {
        messageType = MessageType.OPT_IN;
        landingZone = LandingZone.DEFAULT;
        serviceId = 102;
        forceMsg = true;
        return this;
    }

    public UploadParams optOut() {
        messageType = MessageType.OPT_OUT;
        landingZone = LandingZone.DEFAULT;
        serviceId = 102;
        forceMsg = true;
        return this;
    }

    public UploadParams setAppendCommonHeader(boolean appendCommonHeader) {
        this.appendCommonHeader = appendCommonHeader;
        return this;
    }

    public UploadParams setCustomHeader(String customMessageHeader) {
        customHeader = customMessageHeader;
        return this;
    }

    public UploadParams setMessageBody(String messageBody) {
        this.messageBody = messageBody;
        return this;
    }

    public UploadParams setServiceId(int serviceID) {
        serviceId = serviceID;
        return this;
    }

    /**
     * Unknown ids fall back to DEFAULT. For example, 7 stores DEFAULT, so getLandingZoneId then
     * returns 0, not 7.
     */
    public UploadParams setLandingZoneId(int landingZoneID) {
        landingZone = LandingZone.fromId(landingZoneID);
        return this;
    }

    public UploadParams setMessageType(MessageType messageType) {
        this.messageType = messageType;
        return this;
    }

    public UploadParams setDumpMsgToDBOnly(boolean dumpMsgToDBOnly) {
        this.dumpMsgToDBOnly = dumpMsgToDBOnly;
        return this;
    }

    public UploadParams setDumpToDBOnTransmissionCanNotStart(boolean dumpToDBOnTransmissionCanNotStart) {
        this.dumpToDBOnTransmissionCanNotStart = dumpToDBOnTransmissionCanNotStart;
        return this;
    }

    public UploadParams setConnectionTimeOutMs(int connectionTimeOutMs) {
        this.connectionTimeOutMs = connectionTimeOutMs;
        return this;
    }

    public UploadParams setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public UploadParams setForceMsg(boolean forceMsg) {
        this.forceMsg = forceMsg;
        return this;
    }

    public UploadParams setRemoteTaskId(int id) {
        this.remoteTaskId = id;
        return this;
    }

    public UploadParams setTimestampCreated(long tsCreated) {
        this.timestampCreated = tsCreated;
        return this;
    }

    public UploadParams setTxFlags(TxFlags txFlags) {
        this.txFlags = txFlags;
        return this;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public int getServiceId() { return serviceId; }

    public int getLandingZoneId() { return landingZone.getId(); }

    public MessageType getMessageType() {
        return messageType;
    }

    public UploadListener getListener() {
        return listener;
    }

    public long getTimestampCreated() {
        return timestampCreated;
    }

    public TxFlags getTxFlags() {
        return txFlags;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Only DEFAULT exists, so every id resolves to it.
     */
    public enum LandingZone {
        DEFAULT(0);

        LandingZone(int id) {
            this.id = id;
        }

        int id;

        public int getId() {
            return id;
        }

        /**
         * Linear search over values(); no match returns DEFAULT rather than null or an exception.
         */
        public static LandingZone fromId(int id) {
            for(LandingZone lz : values()) {
                if(lz.id == id) {
                    return lz;
                }
            }

            return DEFAULT;
        }
    }

    public LandingZone getLandingZone() {
        return landingZone;
    }

    public UploadParams setLandingZone(LandingZone landingZone) {
        this.landingZone = landingZone;
        return this;
    }

    /**
     * Numeric ids round-trip through fromId for the known types; UNKNOWN is the fallback.
     */
    public enum MessageType {
        UNKNOWN(-1),
        DAILY(1),
        SPEEDTEST(2),
        AUTOSPEEDTEST(3),
        INCIDENTS(4),
        DEBUG(5),
        APP_UPDATE(6),
        OPT_IN(7),
        OPT_OUT(8),
        HEART_BEAT_ON(9),
        HEART_BEAT_ACTIVE(10),
        HEART_BEAT_OFF(11),
        ANONYMISATION_ON(12),
        ANONYMISATION_OFF(13),
        TAG_SERVICE_REQUEST(14),
        ANONYMISATION_UPDATE(15);

        private int id;

        MessageType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id outside 1 to 15, including -1, falls through to UNKNOWN.
         */
        public static MessageType fromId(int id) {
            switch(id) {
                case 1: return DAILY;
                case 2: return SPEEDTEST;
                case 3: return AUTOSPEEDTEST;
                case 4: return INCIDENTS;
                case 5: return DEBUG;
                case 6: return APP_UPDATE;
                case 7: return OPT_IN;
                case 8: return OPT_OUT;
                case 9: return HEART_BEAT_ON;
                case 10: return HEART_BEAT_ACTIVE;
                case 11: return HEART_BEAT_OFF;
                case 12: return ANONYMISATION_ON;
                case 13: return ANONYMISATION_OFF;
                case 14: return TAG_SERVICE_REQUEST;
                case 15: return ANONYMISATION_UPDATE;
            }
            return UNKNOWN;
        }
    }

    /**
     * transmit appends this to the server URL as the request path, giving the base URL, then the
     * store URL, then UploadData.
     */
    String getName() {
        return "UploadData";
    }
}
