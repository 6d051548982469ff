package com.tm.monitoring;

/**
 * Interface for providers of report payloads.
 */
public interface ReportSource {

    /**
     * Returns the title of this source's report.
     *
     * @return report title
     */
    String getTitle();

    /**
     * Returns the summary of this source's report.
     *
     * @return report summary
     */
    String getSummary();

    /**
     * Returns the payload sender of this source's report.
     *
     * @return report payload sender
     */
    ReportPayload getSender();

    /**
     * Represents a report payload, produced on send.
     */
    interface ReportPayload {
        /**
         * Returns the payload to be sent as a {@link StringBuilder}.
         *
         * @return payload for sending
         */
        StringBuilder onSend();
    }
}
