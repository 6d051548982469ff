/*
 * Measures download speed by fetching the given URL once on the calling thread. The collector gets
 * staged samples of total and mobile received bytes: index 0 when the attempt starts, 1 after the
 * URL is parsed, 2 before connect, 3 and 4 around opening the response stream. Each chunk read
 * from the stream is then passed to the sample buffer with its start time, end time and size. A
 * failing stage adds an InterruptDescription to the shared list through abort and leaves the loop.
 * Every path ends in interrupt or break, so the loop body runs at most once. recordError is then
 * called with the last code and message.
 */
package com.tm.speedtest2;

import android.net.TrafficStats;

import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.net.probe.HeaderSnapshot;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadTask extends AbstractTask
{
    private final ThroughputCollector collector;
    private final ThroughputCollector.SampleBuffer listener;
    private boolean running = true;
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    private final String url;
    private final HeaderSnapshot tracker = new HeaderSnapshot();
    private final List<InterruptDescription> interruptDescriptions;

    DownloadTask(ThroughputCollector manager, ThroughputCollector.SampleBuffer listener, String url, List<InterruptDescription> interruptDescriptions)
    {
        this.collector = manager;
        this.listener = listener;
        this.url = url;
        this.interruptDescriptions = interruptDescriptions;
    }

    @Override
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        // 128 KiB buffer reused for every read; only the byte counts are kept, the contents are
        // discarded.
        byte[] data = new byte[128 * 1024];

        // Stays 0 with an empty context unless a stage fails, so recordError gets (0, "") after a
        // clean run.
        int requestErrorCode = 0;
        String requestErrorContext = "";
        while (!currentThread.isInterrupted() && running)
        {
            // TrafficStats counters are cumulative since boot, so the collector derives bytes
            // moved from differences between staged samples.
            collector.addSampleAt(0, SystemInfo.elapsedRealtime(), TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());
            long currentTime;

            URL testUrl;
            try
            {
                testUrl = new URL(url);
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                long mobileRxBytes = TrafficStats.getMobileRxBytes();
                collector.addSampleAt(1, SystemInfo.elapsedRealtime(), totalRxBytes, mobileRxBytes);
            }
            catch (Exception e)
            {
                // 501 marks a URL stage failure; abort stores it and closes resources, and break
                // skips every later stage.
                requestErrorCode = 501;
                requestErrorContext = e.getMessage();
                NetPerformMonitor.reportError(e);

                abort(InterruptDescription.create(requestErrorCode, e));
                break;
            }

            try
            {
                // Kept in a field so interrupt can disconnect it from another call.
                connection = (HttpURLConnection) testUrl.openConnection();
                connection.setRequestMethod("GET");
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                long mobileRxBytes = TrafficStats.getMobileRxBytes();
                // Taken before connect, so the span from sample 2 to sample 3 covers connecting
                // and capturing headers.
                collector.addSampleAt(2, SystemInfo.elapsedRealtime(), totalRxBytes, mobileRxBytes);
                connection.connect();
                // Headers are captured right after connect; getTrackerResult reports them later.
                tracker.collectFromConnection(testUrl, connection);
            }
            catch (Exception e)
            {

                requestErrorCode = 502;
                requestErrorContext = e.getMessage();
                NetPerformMonitor.reportError(e);
                abort(InterruptDescription.create(requestErrorCode, e));
                break;
            }

            try
            {
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                long mobileRxBytes = TrafficStats.getMobileRxBytes();
                collector.addSampleAt(3, SystemInfo.elapsedRealtime(), totalRxBytes, mobileRxBytes);
                // Samples 3 and 4 bracket getInputStream, which waits for the server's response.
                inputStream = connection.getInputStream();
                long totalRxBytesAfter = TrafficStats.getTotalRxBytes();
                long mobileRxBytesAfter = TrafficStats.getMobileRxBytes();
                collector.addSampleAt(4, SystemInfo.elapsedRealtime(), totalRxBytesAfter, mobileRxBytesAfter);
            }
            catch (Exception e)
            {
                requestErrorCode = 503;
                requestErrorContext = e.getMessage();
                NetPerformMonitor.reportError(e);
                abort(InterruptDescription.create(requestErrorCode, e));
                break;
            }

            // read the response and record every chunk
            try
            {
                int bytesRead = 0;
                currentTime = SystemInfo.elapsedRealtime();
                // The first read is done outside the loop, so a stream that is already at its end
                // skips the loop. The start time is taken before each read, e.g. start 1000 ms,
                // end 1012 ms, 131072 bytes.
                bytesRead = inputStream.read(data);
                if (bytesRead > 0) listener.add(currentTime, SystemInfo.elapsedRealtime(), bytesRead);

                while (bytesRead > 0 && !currentThread.isInterrupted() && running)
                {
                    currentTime = SystemInfo.elapsedRealtime();
                    bytesRead = inputStream.read(data);
                    if (bytesRead > 0) listener.add(currentTime, SystemInfo.elapsedRealtime(), bytesRead);

                    // Stops as soon as the collector reports that it is finished, even if the
                    // server still has data.
                    if (collector.isFinished())
                    {
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                requestErrorCode = 505;
                requestErrorContext = e.getMessage();

                abort(InterruptDescription.create(requestErrorCode, e));
                break;
            }
            // The normal end: closing resources also clears running, so the outer loop exits.
            interrupt();
        }
        // Reached after every exit path.
        collector.recordError(requestErrorCode, requestErrorContext);
    }

    @Override
    public void interrupt()
    {
        // Cleared first so the read loop stops at its next check.
        running = false;
        Logger.debug("RO.DLMultiTask", "Interrupt()");
        DataCodec.closeQuietly(inputStream);

        if (null != connection)
        {
            Logger.debug("RO.DLMultiTask", "Disconnect HttpURLConnection.");
            try
            {
                connection.disconnect();
                // Cleared only after a successful disconnect; a repeated interrupt then skips this
                // block.
                connection = null;
            }
            catch (Exception e)
            {
                Logger.error("RO.DLMultiTask", "Could not disconnect.");
            }
        }
        Logger.debug("RO.DLMultiTask", "Interrupt done.");
    }

    JsonBuilder getTrackerResult()
    {
        return tracker.toReport();
    }

    /**
     * Records the description only when both the list and the description are non-null, and always
     * interrupts.
     */
    public void abort(InterruptDescription description)
    {
        if(interruptDescriptions != null && description != null)
        {
            interruptDescriptions.add(description);
        }
        interrupt();
    }
}
