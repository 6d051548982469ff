/*
 * Keeps report sources by title; the first source registered under a title is kept and later ones
 * are ignored, and lookups return the source's summary or sender, or "" and null for unknown
 * titles.
 */
package com.tm.consent;

import com.tm.monitoring.ReportSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageRegistry {

    private Map<String, ReportSource> sources;

    public MessageRegistry() {
        sources = new HashMap<String, ReportSource>();
    }

    public synchronized void register(ReportSource message) {
        // A null source, title or summary is rejected with NullPointerException instead of being
        // stored.
        if (message != null && message.getTitle() != null && message.getSummary() != null) {
            putIfAbsent(message.getTitle(), message);
        } else {
            throw new NullPointerException("Supplied message must be non-null and provide non-null tag and header!");
        }
    }

    private void putIfAbsent(String tag, ReportSource message) {
        if (!sources.containsKey(tag)) {
            sources.put(tag, message);
        }
    }

    public String getHeader(String tag) {
        if (sources.containsKey(tag)) {
            return sources.get(tag).getSummary();
        } else {
            return "";
        }
    }

    public ReportSource.ReportPayload getSender(String tag) {
        if (sources.containsKey(tag)) {
            return sources.get(tag).getSender();
        } else {
            return null;
        }
    }

    public synchronized List<ReportSource> getAll() {
        // Copies the values under the lock, so later registrations do not change the returned
        // list.
        return new ArrayList<ReportSource>(sources.values());
    }

}
