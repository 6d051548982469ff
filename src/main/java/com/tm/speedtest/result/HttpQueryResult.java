/*
 * Extracts a router's hardware version and its DSL upstream and downstream rates from an HTTP page
 * body by searching for fixed text markers. Each value runs from the end of its marker up to the
 * next "</p>" after it. The raw body and any values found are stored in the fields inherited from
 * QueryResult, and parse reports whether any of the three markers appeared.
 */
package com.tm.speedtest.result;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.wifi.NetworkSnapshot;

/**
 * HTTP query result parsed from an HTTP-server response, e.g. UpstreamMaxBitRate, HardwareVersion, ..
 */
public class HttpQueryResult extends QueryResult
{
    public HttpQueryResult(NetworkSnapshot info)
    {
        super(info, QueryType.HTTP_QUERY);
    }


    @Override
    public boolean parse(String body)
    {
        boolean result = false;
        // The body is kept as the raw response even when it is null or empty and the parsing below
        // is skipped.
        this.response = body;
        // valid server response
        if (body != null && body.length() > 0)
        {
            try
            {
                // parsing the server response body
                int start = 0, end = 0;

                // Each substring offset equals its marker's length (32 characters here), so the
                // value starts right after the colon.
                start = body.indexOf("IAD.1.EasyBox.1.HardwareVersion:");
                end = body.indexOf("</p>", start);
                // Once any marker has been found, result stays true, even if that marker has no
                // closing "</p>" after it.
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0) this.deviceModel = body.substring(start + 32, end).trim();

                start = body.indexOf("IAD.1.DSLBandwidth.1.UpStream:");
                end = body.indexOf("</p>", start);
                if (start >= 0 || result) result = true;
                // The rate is multiplied by 1000 before it is stored, so
                // "IAD.1.DSLBandwidth.1.UpStream: 2048</p>" gives an uplinkBitrate of 2048000.
                if (end > start && start >= 0) this.uplinkBitrate = (long) Long.parseLong(body.substring(start + 30, end).trim()) * 1000;

                start = body.indexOf("IAD.1.DSLBandwidth.1.DownStream:");
                end = body.indexOf("</p>", start);
                if (start >= 0 || result) result = true;
                if (end > start && start >= 0) this.downlinkBitrate = (long) Long.parseLong(body.substring(start + 32, end).trim()) * 1000;

                return result;
            }
            catch (Exception e)
            {
                // A non-numeric rate ends up here and parse returns false, but fields set before
                // the failure keep their new values.
                NetPerformMonitor.reportError(e);
            }
        }
        return false;
    }
}
