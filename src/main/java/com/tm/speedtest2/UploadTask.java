/*
 * Measures upload speed by streaming a random buffer to the URL over one chunked request. The
 * collector gets staged samples of total and mobile transmitted bytes: index 0 at start, 1 after
 * URL parsing, 2 and 3 around connect, 4 after the output stream opens. Then 1 KiB writes are
 * timed into the sample buffer until a stop is requested or the collector is finished. After the
 * writes, the server's answer is drained between two appended samples and headers are captured. A
 * failure in the URL, connect, stream-open or write stage adds an InterruptDescription through
 * abort and leaves the loop. A failure while reading the answer is only reported. interrupt and
 * the write loop share this object's lock.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

/**
 * Thread to send data and measure the link upload
 *
 */
public final class UploadTask extends AbstractTask
{
    private final ThroughputCollector collector;
    private final ThroughputCollector.SampleBuffer listener;
    private boolean running = true;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    private final String url;
    private final HeaderSnapshot tracker = new HeaderSnapshot();
    private final List<InterruptDescription> interruptDescriptions;

    /**
     * The list, when non-null, collects a description from each failed stage.
     */
    UploadTask(ThroughputCollector manager, ThroughputCollector.SampleBuffer listener, String url, List<InterruptDescription> interruptDescriptions)
    {
        this.collector = manager;
        this.listener = listener;
        this.url = url;
        this.interruptDescriptions = interruptDescriptions;
    }

    @Override
    public void run()
    {
        Logger.debug("RO.ULMultiTask", "run()");
        final Thread currentThread = Thread.currentThread();

        String requestErrorContext = "";

        int requestErrorCode = 0;

        // Processing data
        final byte[] data = new byte[200 * 1024 * 3];
        // Seeded with the current time, so the content differs between runs.
        final Random generator = new Random(SystemInfo.getCurrentTime());
        generator.nextBytes(data);

        while (!currentThread.isInterrupted() && running)
        {
            collector.addSampleAt(0, SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());

            // get URL
            URL testUrl;

            try
            {
                Logger.debug("RO.ULMultiTask", "URL=" + url);
                testUrl = new URL(url);
                collector.addSampleAt(1, SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            }
            catch (Exception e)
            {

                requestErrorCode = 501;
                requestErrorContext = e.getMessage();
                abort(InterruptDescription.create(requestErrorCode, e));
                NetPerformMonitor.reportError(e);
                break;
            }

            // call URL
            try
            {
                connection = (HttpURLConnection) testUrl.openConnection();
                connection.setDoOutput(true);
                // Chunk length 0 selects the default chunk size; streaming mode sends the body as
                // it is written instead of buffering it whole.
                connection.setChunkedStreamingMode(0);
                collector.addSampleAt(2, SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
                // Samples 2 and 3 bracket connect.
                connection.connect();
                collector.addSampleAt(3, SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            }
            catch (Exception e)
            {

                requestErrorCode = 502;
                requestErrorContext = e.getMessage();
                abort(InterruptDescription.create(requestErrorCode, e));
                NetPerformMonitor.reportError(e);
                break;
            }

            try
            {
                outputStream = connection.getOutputStream();
                collector.addSampleAt(4, SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            }
            catch (Exception e)
            {

                // 504 marks a failure to open the output stream.
                requestErrorCode = 504;
                requestErrorContext = e.getMessage();
                abort(InterruptDescription.create(requestErrorCode, e));
                NetPerformMonitor.reportError(e);
                break;
            }

            // write the payload in chunks and record every chunk
            int dataOffset = 0;
            int chunkSize = 1024;
            try
            {
                long currentTime = SystemInfo.elapsedRealtime();
                // The first chunk is written from offset 0 before the loop.
                outputStream.write(data, 0, chunkSize);
                listener.add(currentTime, SystemInfo.elapsedRealtime(), chunkSize);
                dataOffset = chunkSize;

                while (!currentThread.isInterrupted() && running)
                {
                    currentTime = SystemInfo.elapsedRealtime();
                    final OutputStream out;
                    // The field is read under the lock that interrupt holds while closing streams.
                    synchronized (this)
                    {
                        out = outputStream;
                    }
                    out.write(data, dataOffset, chunkSize);
                    listener.add(currentTime, SystemInfo.elapsedRealtime(), chunkSize);
                    dataOffset += chunkSize;
                    // Wraps before a write could pass the end: after writing at 612352, the offset
                    // becomes 613376, and 613376 + 1024 >= 614400 resets it to 0.
                    if (dataOffset + chunkSize >= data.length)
                    {
                        dataOffset = 0;
                    }
                    // Stops once the collector reports that it is finished.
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
                NetPerformMonitor.reportError(e);
                break;
            }

            // read the server answer
            try
            {
                // error processing
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    inputStream = connection.getErrorStream();
                }
                else
                {
                    inputStream = connection.getInputStream();
                }
                // The answer bytes are only drained, not kept.
                final byte[] answer = new byte[10];
                // read
                collector.addSample(SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
                while (inputStream != null && inputStream.read(answer) > 0)
                {
                }
                collector.addSample(SystemInfo.elapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            }
            catch (Exception e)
            {
                NetPerformMonitor.reportError(e);
            }
            // Runs even if reading the answer failed, so headers are captured after the response
            // rather than after connect.
            tracker.collectFromConnection(testUrl, connection);
            // The normal end clears running, so the outer loop exits.
            interrupt();
        }
        // Reached after every exit path; the code stays 0 if no stage failed.
        collector.recordError(requestErrorCode, requestErrorContext);
    }

    @Override
    public synchronized void interrupt()
    {
        running = false;
        Logger.debug("RO.ULMultiTask", "Interrupt()");
        DataCodec.closeQuietly(inputStream);
        DataCodec.closeQuietly(outputStream);

        if (null != connection)
        {
            Logger.debug("RO.ULMultiTask", "Disconnect HttpURLConnection.");
            try
            {
                connection.disconnect();
                // Cleared only after a successful disconnect.
                connection = null;
            }
            catch (Exception e)
            {
                Logger.error("RO.ULMultiTask", "Could not disconnect.");
            }
        }
        Logger.debug("RO.ULMultiTask", "Interrupt done.");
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
