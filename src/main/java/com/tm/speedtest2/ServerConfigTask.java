/*
 * Downloads the speed-test configuration from the configured URL with a 5000 timeout and decodes
 * the payload to JSON. The server URL arrays are copied into a Bundle and sent to the handler as
 * message 2001. The handler first gets an empty message 1001. It always gets 1000 after 500 ms
 * from the finally block, including after an early return or an exception. Decoding is also
 * available statically through buildServerConfigMessage.
 */
package com.tm.speedtest2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.config.PayloadDecoder;
import com.tm.consent.DataCodec;
import com.tm.monitoring.NetPerformMonitor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the configuration
 *
 */
public class ServerConfigTask extends AbstractTask
{
    /**
     * The handler passed here receives every message this task sends.
     */
    public ServerConfigTask(final Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Proper handler for process messages
     */
    private final Handler handler;

    @Override
    public void run()
    {
        try
        {
            handler.sendEmptyMessage(1001);
            final byte[] data1 = DataCodec.downloadBytesWithTimeout(NetPerformMonitor.getConfig().getSpeedTestConfigUrl(), 5000);

            // An empty download is reported as an IOException and no config message is sent.
            if (data1.length == 0)
            {
                // return if something go wrong
                NetPerformMonitor.reportError(new IOException("Invalid speedtest server config length."));
                // Returning still runs the finally block, so message 1000 is sent.
                return;
            }

            // select URL
            Message message = buildServerConfigMessage(PayloadDecoder.decodeAllStatic(data1));

            // Null when the key is missing, the URL list is empty, or building the message failed.
            if (message != null)
            {
                // process data
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            NetPerformMonitor.reportError(e);
        }
        finally
        {
            // Handler delays are in milliseconds.
            handler.sendEmptyMessageDelayed(1000, 500);
        }
    }

    /**
     * Read the given JSON and build a message with any given Server URL
     *
     * @param jsonObject JSON response
     *
     * @return Server Config Message, or null if no server URL is configured
     */
    public static Message buildServerConfigMessage(final JSONObject jsonObject)
    {
        try
        {
            // A missing key is reported as an error; a present but empty array only returns null,
            // without a report.
            if (!jsonObject.has("speedtest_server_url"))
            {
                NetPerformMonitor.reportError(new JSONException("Can't update speedtest server config due to missing config key."));
                return null;
            }

            final Bundle bundle = new Bundle();

            // The null default makes an absent or unreadable value come back as null.
            String[] urls = DataCodec.getStringArray(jsonObject, "speedtest_server_url", (String[]) null);

            if (urls == null || urls.length < 1)
            {
                return null;
            }
            // Only the main list is required. The four optional lists are added only when
            // non-empty, so receivers must check for each key.
            bundle.putStringArray("speedtest_server_url", urls);
            addUrlConfig(jsonObject, "speedtest_server_url_downlink", bundle);
            addUrlConfig(jsonObject, "speedtest_server_url_uplink", bundle);
            addUrlConfig(jsonObject, "speedtest_server_url_ping", bundle);
            addUrlConfig(jsonObject, "speedtest_server_url_website", bundle);
            final Message message = new Message();
            message.what = 2001;
            message.setData(bundle);
            return message;
        }
        catch (Exception e)
        {
            NetPerformMonitor.reportError(e);
        }
        return null;
    }

    /**
     * Copies the array under the same key, and skips null or empty arrays.
     */
    private static void addUrlConfig(JSONObject object, String cfgId, final Bundle bundle)
    {
        String[] uplink = DataCodec.getStringArray(object, cfgId, (String[]) null);

        if (uplink != null && uplink.length > 0)
        {
            bundle.putStringArray(cfgId, uplink);
        }
    }

    /**
     * There is nothing to stop, because run performs a single download.
     */
    @Override
    public void interrupt()
    {
        // nothing to do
    }
}
