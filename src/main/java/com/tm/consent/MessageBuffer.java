/*
 * Collects tagged message parts, serialises them into an MPSH block appended to a report, and
 * keeps persistent parts in a private file across restarts. The constructor reads a feature flag
 * and starts a background thread that loads saved parts into the list. flushTo writes all current
 * parts, then keeps only those marked to go with every message and rewrites the file with the kept
 * persistent ones. The static lock guards the list and totalSize between the loader thread and
 * flushTo.
 */
package com.tm.consent;

import android.content.Context;
import android.text.TextUtils;

import com.tm.config2.FlagConfig;
import com.tm.consent.MessagePart.Persistence;
import com.tm.consent.MessagePart.SendMode;
import com.tm.monitoring.NetPerformMonitor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBuffer {

    /**
     * Holds records built by FileStorage.encodeRecord, one per saved part.
     */
    private static final String FILE_NAME_MESSAGE_PARTS = "ro_extmeta.dat";
    /**
     * Static, so every MessageBuffer instance shares this lock even though each has its own parts
     * list.
     */
    private static final Object lock = new Object();
    List<MessagePart> parts = new ArrayList<MessagePart>();
    int totalSize = 0;
    boolean extData = false;
    private Context context;

    public MessageBuffer(Context context) {
        this.context = context;

        FlagConfig featureConfig = NetPerformMonitor.getFlagConfig();
        if (featureConfig != null) {
            extData = featureConfig.isExtData();
        }
        // Loading runs on its own thread, so parts saved earlier may not be in the list yet when
        // flushTo is first called.
        loadPersistedParts();
    }

    public void flushTo(StringBuilder report) {
        synchronized (lock) {
            if (report == null) {
                return;
            }

            String message = buildMessage();
            if (!TextUtils.isEmpty(message)) {
                report.append(message);
            }
            // Runs even when nothing was appended; with no parts it returns at once.
            retainEachMessageParts();
        }
    }

    void retainEachMessageParts() {
        if (!parts.isEmpty()) {
            int tmpTotalSize = 0;
            List<MessagePart> tmpParts = new ArrayList<MessagePart>();
            for (MessagePart part : parts) {
                // ONLY_ONCE parts are dropped here after being sent once; TO_EACH_MESSAGE parts
                // stay for the next report.
                if (part.sendMode == SendMode.TO_EACH_MESSAGE) {
                    tmpParts.add(part);
                    tmpTotalSize += part.size();
                }
            }
            // The file is cleared first so dropped parts are gone from disk even when nothing is
            // retained.
            deletePersisted();
            parts.clear();
            totalSize = 0;

            if (!tmpParts.isEmpty()) {
                parts = tmpParts;
                totalSize = tmpTotalSize;
                savePersistentParts();
            }
        }
    }

    private String buildMessage() {
        if (!parts.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("MPSH{");
            // For example, one part with tag "a" and data "x" gives "MPSH{v{1}a{eA==}}".
            message.append("v{1}");
            for (MessagePart p : parts) {
                message.append(p.encode());
            }
            message.append("}");
            return message.toString();
        }
        return "";
    }

    private void savePersistentParts() {
        deletePersisted();
        for (MessagePart part : parts) {
            if (part.persistence == Persistence.PERSISTENT) {
                savePart(part);
            }
        }
    }

    private void savePart(MessagePart part) {
        byte[] tag = part.tag.getBytes();
        byte[] data = part.data.getBytes();
        // The ordinal is stored as one byte, so reordering SendMode changes the meaning of saved
        // records.
        byte persistence = (byte) part.sendMode.ordinal();

        // first payload byte holds the send mode, the rest is the data
        byte[] payload = new byte[data.length + 1];
        payload[0] = persistence;
        System.arraycopy(data, 0, payload, 1, data.length);

        byte[] record = FileStorage.encodeRecord(tag, payload);
        if (record != null) {
            NetPerformMonitor.getInstance().writeToFile(record, FILE_NAME_MESSAGE_PARTS);
        }
    }

    private void loadPersistedParts() {
        new Thread(() -> {
            try {
                byte[] stored = FileStorage.read(FILE_NAME_MESSAGE_PARTS);
                if (stored != null && stored.length > 0) {
                    HashMap<String, ByteArrayOutputStream> records = FileStorage.decodeRecords(stored);
                    if (records != null) {
                        for (Map.Entry<String, ByteArrayOutputStream> record : records.entrySet()) {
                            try {
                                MessagePart part = new MessagePart();
                                part.persistence = Persistence.PERSISTENT;
                                part.tag = record.getKey();
                                byte[] data = record.getValue().toByteArray();

                                // decodeRecords keeps only records with at least one byte after
                                // the ';', so data[0] exists; a byte outside SendMode's range
                                // throws and the catch below skips that part.
                                byte persistence = data[0];
                                part.sendMode = SendMode.values()[persistence];

                                byte[] temp = new byte[data.length - 1];
                                System.arraycopy(data, 1, temp, 0, temp.length);
                                part.data = new String(temp);
                                // The loader runs alongside flushTo, so the list and size are
                                // touched only under the shared lock.
                                synchronized (lock) {
                                    parts.add(part);
                                    totalSize += part.size();
                                }
                            } catch (Exception e) {
                                NetPerformMonitor.reportError(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            }
        }).start();
    }

    void deletePersisted() {
        context.deleteFile(FILE_NAME_MESSAGE_PARTS);
    }

}
