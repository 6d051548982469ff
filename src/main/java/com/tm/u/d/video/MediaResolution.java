/*
 * Describes a media format: pixel size, container, and audio and video codec names. writeJson
 * emits it under short keys. Size is the only part that can change after construction.
 */
package com.tm.u.d.video;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;

public class MediaResolution implements JsonWritable {
    private int width;
    private int height;
    private String container;
    private String audioCodec;
    private String videoCodec;

    /**
     * -1 and empty strings mark an unknown format. They appear as-is in JSON, for example "w":-1.
     */
    MediaResolution() {
        width = -1;
        height = -1;
        container = "";
        audioCodec = "";
        videoCodec = "";
    }

    MediaResolution(int width, int height, String container, String audioCodec, String videoCodec) {
        this.width = width;
        this.height = height;
        this.container = container;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
    }

    /**
     * Changes only width and height, and never the codec or container fields.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public String getContainer() {
        return this.container;
    }

    public String getAudioCodec() {
        return this.audioCodec;
    }

    public String getVideoCodec() {
        return this.videoCodec;
    }

    @Override
    public void writeJson(JsonBuilder message) {
        // The video codec is written before the audio codec, unlike the constructor's parameter
        // order.
        message
                .putInt("w", width)
                .putInt("h", height)
                .putString("con", container)
                .putString("vc", videoCodec)
                .putString("ac", audioCodec);
    }
}
