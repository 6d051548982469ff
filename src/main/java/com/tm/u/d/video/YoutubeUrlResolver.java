package com.tm.u.d.video;

import android.os.Handler;

import com.tm.consent.DataCodec;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.speedtest.SpeedTestConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves the playable stream of a YouTube video page: loads the page, reads the progressive
 * stream formats it lists and picks the one that best matches the configured video resolution.
 * Sends 706 with the {@link StreamInfo}, or with null if no stream could be resolved.
 */
public class YoutubeUrlResolver implements Runnable {

    private static final Pattern pageTitle = Pattern.compile("<title>(.*?)(?: - YouTube)?</title>", Pattern.DOTALL);
    private static final Pattern streamMap = Pattern.compile("\"url_encoded_fmt_stream_map\"\\s*:\\s*\"([^\"]*)\"");

    private final Handler handler;
    private final String url;
    private final SpeedTestConfig config;

    public YoutubeUrlResolver(Handler handler, String url, SpeedTestConfig config) {
        this.handler = handler;
        this.url = url;
        this.config = config;
    }

    @Override
    public void run() {
        StreamInfo stream = null;
        try {
            String page = download(url);
            stream = selectStream(parseStreams(page), config.getVideoRes());
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        handler.obtainMessage(706, stream).sendToTarget();
    }

    private static String download(String pageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept-Language", "en");
            in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int count = in.read(buffer);
            while (count > 0) {
                out.write(buffer, 0, count);
                count = in.read(buffer);
            }
        } finally {
            DataCodec.closeQuietly(in);
            connection.disconnect();
        }
        return out.toString("UTF-8");
    }

    /**
     * Reads the stream formats of the page: the "formats" of the embedded player response,
     * else the legacy "url_encoded_fmt_stream_map".
     */
    static List<StreamInfo> parseStreams(String page) {
        List<StreamInfo> streams = new ArrayList<>();
        String title = "";
        Matcher titleMatcher = pageTitle.matcher(page);
        if (titleMatcher.find()) {
            title = titleMatcher.group(1).trim();
        }

        String playerResponse = extractJsonObject(page, "ytInitialPlayerResponse");
        if (playerResponse != null) {
            try {
                JSONObject response = new JSONObject(playerResponse);
                JSONObject details = response.optJSONObject("videoDetails");
                if (details != null && details.optString("title").length() > 0) {
                    title = details.optString("title");
                }
                JSONObject streamingData = response.optJSONObject("streamingData");
                JSONArray formats = streamingData != null ? streamingData.optJSONArray("formats") : null;
                if (formats != null) {
                    for (int i = 0; i < formats.length(); i++) {
                        JSONObject format = formats.optJSONObject(i);
                        if (format != null) {
                            streams.add(StreamInfo.fromJson(format, title));
                        }
                    }
                }
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            }
        }

        if (streams.isEmpty()) {
            Matcher mapMatcher = streamMap.matcher(page);
            if (mapMatcher.find()) {
                String map = mapMatcher.group(1).replace("\\u0026", "&");
                for (String group : map.split(",")) {
                    streams.add(StreamInfo.fromUrlParams(group, title));
                }
            }
        }
        return streams;
    }

    /**
     * Picks the stream with the highest resolution class not above the configured one,
     * else the one with the lowest resolution class.
     */
    static StreamInfo selectStream(List<StreamInfo> streams, int configuredResolution) {
        StreamInfo best = null;
        StreamInfo lowest = null;
        for (StreamInfo stream : streams) {
            if (stream.getUri() == null || !(stream.getResolution() instanceof ItagFormat)) {
                continue;
            }
            int resolution = stream.getResolutionClass().getValue();
            if (resolution <= configuredResolution
                    && (best == null || resolution > best.getResolutionClass().getValue())) {
                best = stream;
            }
            if (lowest == null || resolution < lowest.getResolutionClass().getValue()) {
                lowest = stream;
            }
        }
        return best != null ? best : lowest;
    }

    /**
     * Cuts the JSON object assigned to the given variable out of the page script.
     */
    private static String extractJsonObject(String page, String variable) {
        int varIndex = page.indexOf(variable);
        int start = varIndex >= 0 ? page.indexOf('{', varIndex) : -1;
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < page.length(); i++) {
            char c = page.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return page.substring(start, i + 1);
                }
            }
        }
        return null;
    }
}
