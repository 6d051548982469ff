/*
 * Builds a MediaSource for one video stream from either a URL-encoded parameter string or a JSON
 * object. It reads quality, itag, type and url, and also fallback_host for the parameter form. A
 * non-negative itag replaces the default resolution with the matching ItagFormat. writeJson
 * appends the stream fields after the base ones.
 */
package com.tm.u.d.video;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.json.JsonBuilder;
import com.tm.video.ScreenResolutionTask.ScreenResolution;

import java.net.URLDecoder;

import org.json.JSONObject;

public class StreamInfo extends MediaSource {
    private String quality;
    private String fallbackHost;
    private String type;
    private int itag;

    {
        quality = "";
        fallbackHost = "";
        type = "";
        itag = -1;
    }

    public String getQuality() {
        return quality;
    }

    public static StreamInfo fromUrlParams(String videoInfo, String titel) {
        StreamInfo info = new StreamInfo();
        info.title = titel;
        info.quality = extractParam("quality", videoInfo);
        try {
            // A missing itag makes extractParam return null, and Integer.valueOf(null) throws
            // NumberFormatException. itag then stays -1 and the resolution stays the default.
            info.itag = Integer.valueOf(extractParam("itag", videoInfo));
        } catch (NumberFormatException e) {
        }
        info.type = extractParam("type", videoInfo);
        info.url = extractParam("url", videoInfo);
        info.fallbackHost = extractParam("fallback_host", videoInfo);
        if (info.itag > -1) {
            info.resolution = ItagFormat.forItag(info.itag);
        }

        return info;
    }

    public static StreamInfo fromJson(JSONObject streamFormatJson, String titel) {
        StreamInfo info = new StreamInfo();
        info.title = titel;
        // optString gives "" for a missing key, so these fields are never null. fallbackHost is
        // not read here and stays "".
        info.quality = decodeUrl(streamFormatJson.optString("quality"));
        info.itag = streamFormatJson.optInt("itag", -1);
        info.type = decodeUrl(streamFormatJson.optString("type"));
        info.url = decodeUrl(streamFormatJson.optString("url"));
        if (info.itag > -1) {
            info.resolution = ItagFormat.forItag(info.itag);
        }
        return info;
    }

    private static String decodeUrl(String url) {
        if (url != null) {
            try {
                // '+' becomes a space. Malformed escapes throw, are reported, and the undecoded
                // string is returned.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            }
        }
        return url;
    }

    // Value of "key=value" ends at '&', an escaped '&', ',' or an escaped quote
    private static String extractParam(String toExtract, String group) {
        // Example: in "quality=hd720&itag=22", "itag" gives i1=14 and finds no terminator, so the
        // end becomes 21 and the result is "22". "quality" ends at '&' (13), giving "hd720".
        String identifier = toExtract + "=";
        int i1 = group.indexOf(identifier);
        int i2 = group.indexOf("&", i1);
        int i3 = group.indexOf("\\&", i1);
        if ((i3 != -1) && (i3 < i2)) {
            i2 = i3;
        }
        int i4 = group.indexOf(",", i1);
        int i5 = group.indexOf("\\\"", i1);
        if ((i5 != -1) && (i5 < i4)) {
            i4 = i5;
        }
        // With no terminator at all, the value runs to the end of the string. Otherwise the nearer
        // of the two terminator kinds is used.
        if ((i2 == -1) && (i4 == -1)) {
            i2 = group.length();
        } else if (((i2 >= i4) || (i2 == -1)) && (i4 != -1)) {
            i2 = i4;
        }
        String ret = null;
        // Returns null when the key is absent or its value is empty, as in "key=&".
        if ((i1 > -1) && (i2 > -1) && (identifier.length() + i1 < i2)) {
            ret = group.substring(i1 + identifier.length(), i2);
            ret = decodeUrl(ret);
        }
        return ret;
    }

    ScreenResolution getResolutionClass() {
        return ((ItagFormat) this.resolution).getResolutionClass();
    }

    @Override
    public void writeJson(final JsonBuilder message) {
        super.writeJson(message);
        // Appended after the url, title and res fields written by the parent.
        message.putInt("itag", itag)
                .putString("qal", quality)
                .putString("fb", fallbackHost)
                .putString("ty", type);
    }
}
