/*
 * A playable media item: URL, title and resolution, serialised as "url", "title" and a nested
 * "res" object.
 */
package com.tm.u.d.video;

import android.net.Uri;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.monitoring.NetPerformMonitor;

public class MediaSource implements JsonWritable {
    String url;
    String title;
    MediaResolution resolution;

    {
        url = "";
        title = "";
        resolution = new MediaResolution();
    }

    /**
     * Returns this so calls can be chained.
     */
    public MediaSource setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Null for a null or empty URL. A parse exception is reported and also yields null.
     */
    public Uri getUri() {
        Uri uri = null;
        try {
            if (this.url != null && this.url.length() > 0) {
                uri = Uri.parse(this.url);
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return uri;
    }

    public MediaResolution getResolution() {
        return resolution;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeJson(JsonBuilder message) {
        message.putString("url", url);
        message.putString("title", title);
        message.putObject("res", resolution);
    }
}
