/*
 * Sends blocking HTTP POST and GET requests over HttpURLConnection and returns each whole response
 * body as bytes. It builds the upload endpoint from the core configuration and starts every upload
 * on a new thread by handing its UploadParams to an UploadTask. It also keeps a shared static list
 * of UploadListener objects, which UploadTask walks to broadcast upload events alongside each
 * message's own listener.
 */
package com.tm.message;

import com.tm.config.CoreConfig;
import com.tm.consent.DataCodec;
import com.tm.monitoring.NetPerformMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UploadClient {
    /**
     * Global listeners that UploadTask notifies on every transmission attempt, in addition to the
     * per-message listener; add and remove synchronize on the list itself.
     */
    static final List<UploadListener> listeners = new ArrayList<>();

    /**
     * Returns null only for a null URL. Callers pass a freshly built URL, so a bad address
     * surfaces as MalformedURLException from the URL constructor instead. The cast holds only for
     * http and https URLs.
     */
    private static HttpURLConnection openConnection(URL url) throws IOException {
        if (url == null) {
            return null;
        }
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Sends the request string as a form-encoded body and reads the reply until end of stream. An
     * error status makes getInputStream throw IOException, which reaches the caller only after the
     * finally block has disconnected and closed the streams.
     */
    public static byte[] post(String strURL, String request, int connectionTimeOut) throws IOException {
        HttpURLConnection connection = openConnection(new URL(strURL));
        if (connection == null) {
            return null;
        }

        InputStream ist = null;
        ByteArrayOutputStream pos = null;
        try {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(request.length()));
            // Zero or negative keeps the connection's default connect timeout. No read timeout is
            // set in either method.
            if (connectionTimeOut > 0) {
                connection.setConnectTimeout(connectionTimeOut);
            }
            connection.connect();
            OutputStream os = connection.getOutputStream();
            os.write(request.getBytes());
            os.flush();
            // The body must be fully written before getInputStream, which completes the request
            // and waits for the response.
            os.close();
            ist = connection.getInputStream();
            pos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, so a 2500-byte reply is copied as chunks such as
            // 1024, 1024 and 452.
            for (int len = ist.read(buffer); len > -1; len = ist.read(buffer)) {
                pos.write(buffer, 0, len);
            }
            return pos.toByteArray();
        } finally {
            // Runs on both success and exception, so the connection is released even when
            // getInputStream throws.
            connection.disconnect();
            DataCodec.closeQuietly(ist);
            DataCodec.closeQuietly(pos);
        }
    }

    /**
     * Same flow as post, minus the body. The URL is a plain concatenation, so any separating slash
     * must already be in baseUrl or urlPath.
     */
    public static byte[] get(String baseUrl, String urlPath, int connectionTimeOut) throws IOException {
        HttpURLConnection connection = openConnection(new URL(baseUrl + urlPath));
        if (connection == null) {
            return null;
        }

        InputStream ist = null;
        ByteArrayOutputStream pos = null;
        try {
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            if (connectionTimeOut > 0) {
                connection.setConnectTimeout(connectionTimeOut);
            }
            connection.connect();
            ist = connection.getInputStream();
            pos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int len = ist.read(buffer); len > -1; len = ist.read(buffer)) {
                pos.write(buffer, 0, len);
            }
            return pos.toByteArray();
        } finally {
            connection.disconnect();
            DataCodec.closeQuietly(ist);
            DataCodec.closeQuietly(pos);
        }
    }


    /**
     * Result is the upload base URL followed directly by the store service URL. With no config
     * loaded it is an empty string, and transmit then appends the payload name to it.
     */
    static String getServerUrl(UploadParams.LandingZone landingZone) {
        String serverUrl = "";
        CoreConfig config = NetPerformMonitor.getConfig();
        if (config != null) {
            String uploadRequestUrl = config.getStoreServiceUrl();
            serverUrl = config.getUploadBaseUrl() + uploadRequestUrl;
        }
        return serverUrl;
    }

    /**
     * Returns at once. The task's run serializes on a static lock, so concurrent calls queue
     * behind each other instead of transmitting in parallel. A failure to create or start the
     * thread is reported, not thrown.
     */
    public static void startUpload(UploadParams params) {
        try {
            Thread thread = new Thread(new UploadTask(params));
            thread.start();
        }
        catch (Exception excpt) {
            NetPerformMonitor.reportError(excpt);
        }
    }

    /**
     * A listener already in the list, judged by equals, is not added a second time.
     */
    public static void addListener(UploadListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(UploadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
