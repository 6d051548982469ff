/*
 * Result of one transmission handed to listeners: target host, error text on failure and the
 * parsed JSON reply on success.
 */
package com.tm.message;

import org.json.JSONObject;

public class UploadStatus {
    private String host;
    private String exceptionMessage;
    private JSONObject response;

    /**
     * Starts with empty host and error text and no response.
     */
    UploadStatus() {
        this("", "");
    }

    public UploadStatus(String host, String exceptionMsg) {
        this.host = host;
        this.exceptionMessage = exceptionMsg;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public String getHost() {
        return host;
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * UploadTask sets a response only after a successful transmission, so false also covers
     * failures.
     */
    public boolean hasResponse() {
        return response != null;
    }
}
