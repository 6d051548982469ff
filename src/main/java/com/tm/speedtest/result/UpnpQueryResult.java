/*
 * Extracts device and link details from a UPnP reply that contains both header text and XML
 * elements, using plain case-sensitive text search. Each value is the trimmed text between a start
 * marker and the next end marker after it. The substring offset always equals the start marker's
 * length. parse returns true if any start marker is present, and returns false if a parse
 * exception occurs, keeping any fields already set.
 */
package com.tm.speedtest.result;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.wifi.NetworkSnapshot;

/**
 * UPNP query result parsed from a UPNP-server response, e.g. UpstreamMaxBitRate, Connection type, ..
 */
public class UpnpQueryResult extends QueryResult {

    /**
     * WAN access type reported in the response
     */
    private String wanAccessType = "";
    /**
     * These fields keep their defaults when their markers are missing; an errorCode of -1 means no
     * code was parsed.
     */
    private String physicalLinkStatus = "";
    private String serverHeader = "";
    private int errorCode = -1;
    private String errorDescription = "";
    private boolean hasErrorCode = false;

    public UpnpQueryResult(NetworkSnapshot info) {
        super(info, QueryType.UPNP_QUERY);
    }

    @Override
    public boolean parse(String body) {
        boolean result = false;
        this.response = body;

        // valid server response
        if (body != null && body.length() > 0) {
            try {
                // parsing the server response body
                int start, end;

                start = body.indexOf("SERVER:");
                // The server value runs up to the next "CONNECTION" marker, so "SERVER: Linux
                // UPnP/1.0 Box\r\nCONNECTION: close" gives "Linux UPnP/1.0 Box".
                end = body.indexOf("CONNECTION", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0) this.serverHeader = body.substring(start + 7, end).trim();

                // This search starts at the beginning of the body, not at the SERVER position. In
                // the example above, the model is the text after "UPnP/1.0", which is "Box".
                start = body.indexOf("UPnP/1.0");
                end = body.indexOf("CONNECTION", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0) this.deviceModel = body.substring(start + 8, end).trim();

                start = body.indexOf("<errorCode>");
                end = body.indexOf("</errorCode>", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0) {
                    // A non-numeric code throws here and stops parsing before the WAN and bitrate
                    // fields are read. A negative code is stored, but hasErrorCode stays false.
                    this.errorCode = Integer.parseInt(body.substring(start + 11, end).trim());
                    this.hasErrorCode = this.errorCode >= 0 ? true : false;
                }

                start = body.indexOf("<errorDescription>");
                end = body.indexOf("</errorDescription>", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0)
                    this.errorDescription = body.substring(start + 18, end).trim();

                start = body.indexOf("<NewWANAccessType>");
                end = body.indexOf("</NewWANAccessType>", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0)
                    this.wanAccessType = body.substring(start + 18, end).trim();

                start = body.indexOf("<NewLayer1UpstreamMaxBitRate>");
                end = body.indexOf("</NewLayer1UpstreamMaxBitRate>", start);
                if (start >= 0 || result) result = true;
                // Stored exactly as reported, with no scaling.
                if (end > start && start >= 0)
                    this.uplinkBitrate = (long) Long.parseLong(body.substring(start + 29, end).trim());

                start = body.indexOf("<NewLayer1DownstreamMaxBitRate>");
                end = body.indexOf("</NewLayer1DownstreamMaxBitRate>", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0)
                    this.downlinkBitrate = (long) Long.parseLong(body.substring(start + 31, end).trim());

                start = body.indexOf("<NewPhysicalLinkStatus>");
                end = body.indexOf("</NewPhysicalLinkStatus>", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0)
                    this.physicalLinkStatus = body.substring(start + 23, end).trim();

                return result;
            } catch (Exception e) {
                // Parsing stops here and parse returns false, but the fields parsed before the
                // exception keep their values.
                NetPerformMonitor.reportError(e);
            }
        }
        return false;
    }
}
