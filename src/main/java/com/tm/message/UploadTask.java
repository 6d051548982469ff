/*
 * Performs one upload on a worker thread. It numbers the message, prepends a header and posts it
 * to the store service. If the message cannot be sent, it is queued compressed in the traffic
 * database; after a successful send, earlier queued messages are drained. The database and counter
 * work in run happens under one static lock: counters are loaded once, updated by each transmit
 * and saved at the end. transmit posts through UploadClient, judges the reply with
 * ServerResponseParser and notifies the message listener and the global listeners.
 */
package com.tm.message;

import com.tm.consent.TrafficDatabase;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.telemetry.response.ServerResponseParser;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.SdkUpgradeDetector;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.MessageCounters;
import com.tm.prefs.StatsStore;
import com.tm.v.remote.RemoteTaskId;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class UploadTask implements Runnable {
    /**
     * Shared by all UploadTask instances, so only one task at a time runs the send, queue and
     * counter section of run.
     */
    private static final Object txLock = new Object();
    /**
     * Held while any listener callback runs and while params.listener is cleared. A slow listener
     * therefore delays notifications from every task.
     */
    private static final Object listenerLock = new Object();

    private final UploadParams params;

    UploadTask(UploadParams messageParameter) {
        params = messageParameter;
    }

    @Override
    public void run() {
        TrafficDatabase db = NetPerformMonitor.getTrafficDatabase();
        synchronized (txLock) {

            try {
                // Loaded and saved inside txLock, so counter updates from two tasks do not
                // interleave.
                MessageCounters txCounter = StatsStore.loadTxCounters();

                try {
                    // A null body is a flush request: nothing new is sent, only the queue is
                    // retried.
                    if (params.messageBody == null) {
                        sendQueuedMessages(txCounter);
                    }
                    else {
                        boolean dbStoreOnFailedTransmissionAttempt = params.dumpToDBOnTransmissionCanNotStart;
                        Date tsCurrentAttempt = SystemInfo.currentDate();
                        // Service 103 messages get no number. Others take the current number into
                        // their flags, and nextMessageNumber is called before any send, so the
                        // number is used up even if the send fails.
                        if (params.serviceId != 103) {
                            params.getTxFlags().setMessageNumber(txCounter.getMessageNumber());
                            txCounter.nextMessageNumber();
                        }

                        // Generate Message Header
                        if (params.appendCommonHeader) {
                            // The header is added once here. A queued copy therefore already
                            // contains it and gains only a delayed header when resent.
                            params.messageBody = ReportWriter.createHeader(true, tsCurrentAttempt) + params.messageBody;
                        }
                        else if (params.customHeader != null && params.customHeader.length() > 0) {
                            params.messageBody = params.customHeader + params.messageBody;
                        }

                        // Try to send message to the store service
                        if (isTransmissionAllowed()) {
                            // The attempt is counted before sending, so the flags encoded with
                            // this message include it.
                            params.getTxFlags().nextTxAttempt();
                            if (transmit(params, tsCurrentAttempt, txCounter, false)) {
                                // Only a successful fresh send keeps the message out of the
                                // database and triggers draining the queue.
                                dbStoreOnFailedTransmissionAttempt = false;
                                sendQueuedMessages(txCounter);
                            }
                        }

                        // Save message to db on failure
                        if (dbStoreOnFailedTransmissionAttempt) {
                            // Purges entries older than 30 days first, so stale rows do not count
                            // against the 30-message cap.
                            addDelayedTxCount(txCounter);
                            // With 30 or more messages already queued, the new one is not stored
                            // and is counted as dropped instead.
                            if (db.countTxMessages() < 30) {
                                params.timestampCreated = tsCurrentAttempt.getTime();
                                // sendQueuedMessages reverses this with
                                // MessageEncoder.decodeString before resending.
                                params.messageBody = MessageEncoder.compressAndEncode(params.messageBody);
                                db.insertTxMessage(params);
                            }
                            else {
                                txCounter.incrementAndGetDropped();
                            }
                        }
                    }
                }
                catch (Exception excpt) {
                    NetPerformMonitor.reportError(excpt);
                }

                // Reached even when sending threw, because the inner catch swallows the exception,
                // so counter changes are kept.
                StatsStore.saveStats(txCounter, NetPerformMonitor.getAppProfileStats());
            }
            catch (Exception excpt) {
                NetPerformMonitor.reportError(excpt);
            }
        }
        // Runs outside txLock after every upload; it clears the body on the caller's own params
        // object too.
        clearMessageBody();
        sendUpdateIfChanged();
    }

    private boolean isTransmissionAllowed() {
        // The non-short-circuit & evaluates both sides. Service 102 bypasses the network check,
        // but dumpMsgToDBOnly blocks sending in every case.
        return (NetworkUtils.isNetworkUsable() || params.serviceId == 102) & !params.dumpMsgToDBOnly;
    }

    private void clearMessageBody() {
        params.messageBody = null;
    }

    /**
     * Called after each upload outside txLock; it needs a loaded config, since getConfig is
     * dereferenced directly.
     */
    private void sendUpdateIfChanged() {
        // Remember the current version code after an SDK update
        if(SdkUpgradeDetector.detectChange() == SdkUpgradeDetector.SdkChangeType.UPDATED) {
            AppPrefs.setLastVersionCode(NetPerformMonitor.getConfig().getVersionCode());
        }
    }


    /**
     * Queries for deletion only when something is queued, and adds the number of removed rows to
     * the dropped counter. 2592000000 ms is 30 × 86,400,000 ms.
     */
    private static void addDelayedTxCount(MessageCounters txCounter) {
        TrafficDatabase db = NetPerformMonitor.getTrafficDatabase();
        if (db.countTxMessages() > 0) {
            // Drop queued messages older than 30 days
            int dropped = db.deleteOldTxMessages(2592000000L);
            if (dropped > 0) {
                txCounter.setDropped(txCounter.getDropped() + dropped);
            }
        }
    }

    /**
     * Resends stored messages one at a time, at most 30 per call. It stops at the first load
     * failure, failed send or failed delete. A failed resend either deletes the row or writes its
     * updated flags back, then ends the drain.
     */
    private void sendQueuedMessages(MessageCounters txCounter) {
        try {
            TrafficDatabase db = NetPerformMonitor.getTrafficDatabase();
            addDelayedTxCount(txCounter);
            int nRetries = 0;
            int nLastId = -1;
            while (nRetries < 30 && db.countTxMessages() > 0) {
                nRetries++;
                UploadParams loadMessage = new UploadParams();
                // If the same key loads twice in a row, the loop ends instead of sending that row
                // again.
                if (db.loadTxMessage(loadMessage) && !(nRetries > 1 && nLastId == loadMessage.remoteTaskId)) {
                    nLastId = loadMessage.remoteTaskId;
                    // The count returned here decides the outcome: at 3 or more, a failed resend
                    // deletes the row instead of updating it.
                    int nTxAttempted = loadMessage.getTxFlags().nextTxAttempt();
                    loadMessage.messageBody = MessageEncoder.decodeString(loadMessage.messageBody);
                    loadMessage.connectionTimeOutMs = 0;
                    if (transmit(loadMessage, SystemInfo.currentDate(), txCounter, true)) {
                        if (!db.deleteTxMessage(loadMessage.remoteTaskId)) {
                            return;
                        }
                    }
                    else {
                        if (nTxAttempted >= 3) {
                            db.deleteTxMessage(loadMessage.remoteTaskId);
                        }
                        else {
                            db.updateTxFlags(loadMessage.remoteTaskId, loadMessage.getTxFlags().pack());
                        }
                        return;
                    }
                }
                else {
                    return;
                }
            }
        }
        catch (Exception excpt) {
            NetPerformMonitor.reportError(excpt);
        }
    }

    /**
     * Encodes and posts one message and returns the success verdict ServerResponseParser derives
     * from the error text and the parsed JSON. Transport errors become an error message, not an
     * exception. Service 103 messages skip the delayed header and the dropped and transmission
     * counting.
     */
    private boolean transmit(UploadParams params, Date dtTimeStampCurrentAttempt, MessageCounters txCounter, boolean bTxFromDB) {
        boolean success = false;
        try {
            String urlAddress = UploadClient.getServerUrl(params.getLandingZone());
            String payload = params.getName();
            boolean countTX = params.serviceId != 103;
            boolean appendTxFlags = params.serviceId != 103;
            boolean countDroppedNext = params.serviceId != 103;
            String messageBody = params.messageBody;
            if (messageBody == null) {
                messageBody = "null";
            }

            // The resend time goes into a delayed header placed in front of the stored body, which
            // still holds its original header.
            if (countTX && bTxFromDB) {
                // Generate Message Header for queued messages
                messageBody = ReportWriter.createDelayedHeader(true, dtTimeStampCurrentAttempt) + messageBody;
            }
            String message = MessageEncoder.buildMessage(messageBody, true, countDroppedNext, countTX, txCounter, params.getTxFlags(), params.messageType);

            if (params.messageType == UploadParams.MessageType.DAILY) {
                // Recorded when the message is packed, before the send result is known.
                StatsStore.setLastDailyMessagePackedTs(SystemInfo.getCurrentTime());
            }

            UploadStatus uploadStatus = new UploadStatus();
            try {
                uploadStatus.setHost(urlAddress);
                notifyStarted(params.listener, uploadStatus);
                byte[] response = null;
                String errorMessage = "";

                try {
                    // Posts to the server URL plus UploadData. An empty server URL yields an
                    // invalid URL, which ends up here as an IOException.
                    response = UploadClient.post(urlAddress + payload, message, params.connectionTimeOutMs);
                }
                catch (IOException e) {
                    // errorMessage stays empty when the post succeeds; the parser receives it
                    // together with the JSON.
                    if (e.getMessage() != null) {
                        errorMessage = e.getMessage();
                    }
                    else {
                        errorMessage = "IOException";
                    }
                    NetPerformMonitor.reportError(e);
                }

                // Decoded with the default charset; after a failed post the parser gets an empty
                // string.
                String responseString = response != null ? new String(response) : "";
                ServerResponseParser serverResponseParser = new ServerResponseParser();
                JSONObject json = serverResponseParser.parseJson(responseString);
                success = serverResponseParser.isSuccessful(errorMessage, json);

                if (success) {
                    uploadStatus.setResponse(json);
                    // Listeners hear of success before the config id and remote tasks are
                    // extracted.
                    notifySucceeded(params.listener, uploadStatus);
                    handleResponse(serverResponseParser, params, json);
                }
                else {
                    uploadStatus.setExceptionMessage(errorMessage);
                    notifyFailed(params.listener, uploadStatus);
                }
            }
            catch (Exception errorThrowable) {
                // Exceptions from parsing or from listener callbacks are reported and turned into
                // a failure notification.
                NetPerformMonitor.reportError(errorThrowable);
                uploadStatus.setExceptionMessage("caught " + errorThrowable.getClass().getSimpleName() + " exception");
                notifyFailed(params.listener, uploadStatus);
            }
            // Update transmission counters
            if (txCounter != null && appendTxFlags) {
                if (success) {
                    if (countTX) {
                        txCounter.setSuccess(1);
                        txCounter.setFailed(0);
                        txCounter.setDropped(0);
                    }
                    else {
                        txCounter.incrementAndGetSuccess();
                    }
                }
                else {
                    txCounter.incrementAndGetFailed();
                    if (params.getTxFlags().getTxAttempted() >= 3) {
                        txCounter.incrementAndGetDropped();
                    }
                }
            }
        }
        catch (Exception excpt) {
            NetPerformMonitor.reportError(excpt);
        }
        synchronized (listenerLock) {
            // Cleared under listenerLock so it cannot change in the middle of a notification.
            params.listener = null;
        }
        return success;
    }

    private void handleResponse(ServerResponseParser serverResponseParser, UploadParams messageParameter, JSONObject json) {
        // A value above -1 and a non-empty task list each trigger their own notification.
        long nConfigID = serverResponseParser.parseServerTime(json);
        if (nConfigID > -1) {
            notifyConfigUpdated(messageParameter.getListener(), nConfigID);
        }
        List<RemoteTaskId> tasks = serverResponseParser.parseTasks(json);
        if (tasks.size() > 0) {
            notifyRemoteTasksReceived(messageParameter.getListener(), tasks);
        }
    }

    private void notifyFailed(UploadListener listener, UploadStatus uploadStatus) {
        // Every notify method calls the message listener first and then each global listener, all
        // within listenerLock, so notifications from different tasks never interleave.
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onUploadFailed(uploadStatus);
            }
            if (!UploadClient.listeners.isEmpty()) {
                for (UploadListener messageListener: UploadClient.listeners) {
                    messageListener.onUploadFailed(uploadStatus);
                }
            }
        }
    }

    private void notifySucceeded(UploadListener listener, UploadStatus uploadStatus) {
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onUploadSucceeded(uploadStatus);
            }
            if (!UploadClient.listeners.isEmpty()) {
                for (UploadListener messageListener: UploadClient.listeners) {
                    messageListener.onUploadSucceeded(uploadStatus);
                }
            }
        }
    }

    private void notifyConfigUpdated(UploadListener listener, long configID) {
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onConfigUpdated(configID);
            }
            if (!UploadClient.listeners.isEmpty()) {
                for (UploadListener messageListener: UploadClient.listeners) {
                    messageListener.onConfigUpdated(configID);
                }
            }
        }
    }

    private void notifyRemoteTasksReceived(UploadListener listener, List<RemoteTaskId> lstRemoteTasks) {
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onRemoteTasksReceived(lstRemoteTasks);
            }
            if (!UploadClient.listeners.isEmpty()) {
                for (UploadListener messageListener: UploadClient.listeners) {
                    messageListener.onRemoteTasksReceived(lstRemoteTasks);
                }
            }
        }
    }

    /**
     * Fired before the post, with the host already set and no response yet.
     */
    private void notifyStarted(UploadListener listener, UploadStatus uploadStatus) {
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onUploadStarted(uploadStatus);
            }
            if (!UploadClient.listeners.isEmpty()) {
                for (UploadListener messageListener: UploadClient.listeners) {
                    messageListener.onUploadStarted(uploadStatus);
                }
            }
        }
    }
}
