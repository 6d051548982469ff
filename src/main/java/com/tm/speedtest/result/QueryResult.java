/*
 * Holds the shared output of a router query: device model, raw response, and uplink and downlink
 * bitrates. Subclasses fill these fields by parsing a response body. The query type is fixed at
 * construction, and the getters return whatever parse left behind, which defaults to empty strings
 * and zero.
 */
package com.tm.speedtest.result;

import com.tm.wifi.NetworkSnapshot;

/**
 * Abstract query result class, i.e. UPnP and HTTP
 */
public abstract class QueryResult
{

    public enum QueryType
    {
        /**
         * Each type carries a numeric id that getId returns.
         */
        UPNP_QUERY(0), HTTP_QUERY(1);

        int id;

        QueryType(int id)
        {
            this.id = id;
        }

        public int getId ()
        {
            return this.id;
        }
    }

    /**
     * Data retrieved through a query
     */
    String     deviceModel          = "";

    /**
     * parse overwrites this with the body it was given, even when that body is null.
     */
    String     response             = "";

    /**
     * HTTP parsing multiplies the reported rate by 1000, while UPnP parsing stores it as given, so
     * the two types scale differently.
     */
    long       uplinkBitrate        = 0;

    long       downlinkBitrate      = 0;

    private final QueryType queryType;

    private NetworkSnapshot       info;

    /**
     * Package-private, so only classes in this package can create results.
     */
    QueryResult(NetworkSnapshot info, QueryType queryType) {
        this.info = info;
        this.queryType = queryType;
    }

    /**
     * Implementations store the body in response and return true only when at least one known
     * marker was found and no parsing exception occurred.
     */
    public abstract boolean parse (String body);

    public String getDeviceModel()
    {
        return this.deviceModel;
    }

    public long getUplinkBitrate()
    {
        return this.uplinkBitrate;
    }

    public long getDownlinkBitrate()
    {
        return this.downlinkBitrate;
    }

    public QueryType getQueryType() { return this.queryType; }

    @Override
    public String toString()
    {
        // The raw response is included in full, so this string can be long.
        return "STIADQueryResult{" +
                "deviceModel='" + deviceModel + '\'' +
                ", response='" + response + '\'' +
                ", uplinkBitrate=" + uplinkBitrate +
                ", downlinkBitrate=" + downlinkBitrate +
                ", queryType=" + queryType +
                '}';
    }
}
