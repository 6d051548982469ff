/*
 * Requests /iad_status.stm from the given host on port 80 with GET and an extra Content-Type
 * header, and delivers the raw response as message 98.
 */
package com.tm.speedtest2;

import android.os.Handler;

/**
 * Task to call the iad_status.stm page
 *
 */
public class StatusRequestTask extends SocketHttpTask
{

    public StatusRequestTask(Handler statusHandler, final String urlStr)
    {
        super(statusHandler, urlStr);
    }

    @Override
    StringBuilder buildRequest()
    {
        // Placed after Accept; run adds the blank line that ends the headers.
        return super.buildRequest().append("Content-Type: text/html").append("\r\n");
    }

    @Override
    int getPort()
    {
        return 80;
    }

    @Override
    String getPath()
    {
        return "/iad_status.stm";
    }

    @Override
    String getMethod()
    {
        return "GET";
    }

    @Override
    int getMessageWhat()
    {
        return 98;
    }

}
