package com.tm.speedtest.tasks;

import android.os.Handler;

import com.tm.net.probe.ProbeException;
import com.tm.net.probe.TimedHttpConnection;
import com.tm.net.probe.TimedHttpsConnection;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.speedtest.util.HttpPingCollector;
import com.tm.speedtest2.AbstractTask;

import java.net.URL;

/**
 * HTTP ping: requests the url a number of times over a timed socket connection and collects the
 * timings of each request. Sends 311 after each request (progress in %, delay of the request,
 * average delay so far) and 312 when all requests are done.
 */
public class HttpPingTask extends AbstractTask
{
    private final Handler handler;

    private final HttpPingCollector collector;

    private final String url;

    private final int timeoutMs;

    private final int count;

    private volatile boolean running = true;

    private volatile TimedHttpConnection connection = null;

    public HttpPingTask(Handler handler, HttpPingCollector collector, String url, int timeoutMs, int count)
    {
        this.handler = handler;
        this.collector = collector;
        this.url = url;
        this.timeoutMs = timeoutMs;
        this.count = count;
    }

    @Override
    public void run()
    {
        collector.clear();
        int sum = 0;
        for (int i = 0; i < count && running; i++)
        {
            ConnectionResult result = ping();
            collector.add(result);

            int delay = result.getTcpDuration();
            sum += delay;
            int[] values = { (i + 1) * 100 / count, delay, sum / (i + 1) };
            handler.obtainMessage(311, values).sendToTarget();
        }
        handler.sendEmptyMessage(312);
    }

    /**
     * One request: connect, send, read the response
     */
    private ConnectionResult ping()
    {
        URL netUrl;
        try
        {
            netUrl = new URL(url);
        }
        catch (Exception e)
        {
            ConnectionResult result = new ConnectionResult();
            result.setErrorCode(501);
            result.setErrorMessage(String.valueOf(e.getMessage()));
            return result;
        }

        TimedHttpConnection conn = "https".equalsIgnoreCase(netUrl.getProtocol())
                ? new TimedHttpsConnection(netUrl, timeoutMs)
                : new TimedHttpConnection(netUrl, timeoutMs);
        connection = conn;

        int errorCode = 0;
        String message = "";
        try
        {
            conn.connect();
            try
            {
                conn.fetch();
                conn.readBody();
            }
            catch (Exception e)
            {
                message = e.getMessage();
                errorCode = 503;
            }
        }
        catch (ProbeException e)
        {
            message = e.getMessage();
            errorCode = 510;
        }
        catch (Exception e)
        {
            message = e.getMessage();
            errorCode = 502;
        }
        conn.close();
        connection = null;
        return conn.buildTimings(errorCode, message);
    }

    @Override
    public void interrupt()
    {
        running = false;
        TimedHttpConnection conn = connection;
        if (conn != null)
        {
            conn.close();
        }
    }
}
