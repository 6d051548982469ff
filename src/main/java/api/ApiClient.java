package api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teragence.client.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import domain.ErrorReport;
import model.ConfigRequest2;
import model.DeadZoneReport;
import model.RegisterDeviceRequest;
import model.TestReport;

/**
 * Client of the Teragence service: device registration, test config, dead-zone, test and error reports,
 * each a JSON POST under the service URL (system property {@value #URL_PROPERTY}).
 * A request that fails (no connection, HTTP error) gives null or false.
 */
public class ApiClient {
    public static final String URL_PROPERTY = "teragence.url";
    public static final String DEFAULT_URL = "https://service.teragence.example/api/";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final String TAG = "ApiClient";

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private final String baseUrl;

    public ApiClient() {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        this.baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public RegisterDeviceResponse register(RegisterDeviceRequest request) {
        String answer = post("register", request);
        return answer == null ? null : gson.fromJson(answer, RegisterDeviceResponse.class);
    }

    public ConfigResponse getConfig(ConfigRequest2 request) {
        String answer = post("config", request);
        return answer == null ? null : gson.fromJson(answer, ConfigResponse.class);
    }

    public boolean sendDeadZones(DeadZoneReport report) {
        return post("deadzones", report) != null;
    }

    public boolean sendTestReport(TestReport report) {
        return post("tests", report) != null;
    }

    public boolean sendErrorReport(ErrorReport report) {
        return post("errors", report) != null;
    }

    private String post(String path, Object body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, path + ": HTTP " + code);
                return null;
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            Logger.error(TAG, path + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
