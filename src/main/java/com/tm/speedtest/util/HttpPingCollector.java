package com.tm.speedtest.util;

import com.tm.speedtest.result.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the connection results of the requests of an HTTP ping test
 */
public class HttpPingCollector
{
    private final List<ConnectionResult> results = new ArrayList<>();

    public synchronized void add(ConnectionResult result)
    {
        results.add(result);
    }

    public synchronized void clear()
    {
        results.clear();
    }

    /**
     * @return copy of the results collected so far, in request order
     */
    public synchronized List<ConnectionResult> getResults()
    {
        return new ArrayList<>(results);
    }
}
