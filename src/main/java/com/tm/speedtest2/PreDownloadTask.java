/*
 * Fetches a fixed test file from the server and discards every byte, then tells the handler that
 * it is done. It keeps no measurements. Its interrupt closes the stream, disconnects and clears
 * running. The handler receives message code 320 after the loop ends, whether the fetch succeeded
 * or failed.
 */
package com.tm.speedtest2;

import android.os.Handler;

import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.monitoring.NetPerformMonitor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Download task for cache fill
 *
 */
public class PreDownloadTask extends AbstractTask
{
    private final String url;
    private final Handler handler;
    private boolean running = true;
    private InputStream stream = null;
    private HttpURLConnection connection = null;


    public PreDownloadTask(final Handler handler, final String serverUrl)
    {
        url = serverUrl + "/testfolder/testvec_00512.bin?param=" + new Random().nextInt();
        this.handler = handler;
    }


    @Override
    public void run()
    {
        final Thread thisThread = Thread.currentThread();

        // Processing data
        final byte[] data = new byte[128 * 1024];

        // The body runs at most once, because every path ends with interrupt or break.
        while (!thisThread.isInterrupted() && running)
        {
            // load speedtest data
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // get stream
                stream = connection.getInputStream();
            }
            catch (final Exception error)
            {
                // Releases a partly opened connection before leaving the loop.
                interrupt();
                NetPerformMonitor.reportError(error);
                break;
            }

            // read till stop
            try
            {
                // Reads until read returns -1 at the end of the stream, or until a stop is
                // requested.
                int readBytes = stream.read(data);
                while (readBytes > 0 && !thisThread.isInterrupted() && running)
                {
                    // read
                    readBytes = stream.read(data);
                }
            }
            catch (final Exception error)
            {
                interrupt();
                break;
            }
            interrupt();
        }
        // Sent on every exit path, with a null payload.
        handler.obtainMessage(320, null).sendToTarget();
    }

    @Override
    public void interrupt()
    {
        running = false;
        Logger.debug("RO.PreDLMultiTask", "Interrupt()");
        DataCodec.closeQuietly(stream);

        if (null != connection)
        {
            Logger.debug("RO.PreDLMultiTask", "Disconnect HttpURLConnection.");
            try
            {
                connection.disconnect();
                connection = null;
            }
            catch (Exception e)
            {
                Logger.error("RO.PreDLMultiTask", "Could not disconnect.");
            }
        }
        Logger.debug("RO.PreDLMultiTask", "Interrupt done.");
    }
}
