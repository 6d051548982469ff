/*
 * Maps an itag number to a fixed video format: width, height, container, audio and video codec,
 * plus a screen-resolution class. The table is built once in a static block. forItag hands out a
 * fresh copy of the matching entry, or an unknown format for itags not in the table. writeJson
 * adds the resolution class as a number after the base format fields.
 */
package com.tm.u.d.video;

import com.tm.json.JsonBuilder;
import com.tm.video.ScreenResolutionTask.ScreenResolution;

import java.util.HashMap;

final class ItagFormat extends MediaResolution {
    /**
     * Entries in this table are never returned directly, so changes to a returned object leave the
     * table unchanged.
     */
    private static HashMap<Integer, ItagFormat> formats;
    /**
     * Set per entry in the table rather than computed from width and height. For example, 640x480
     * entries are SD, while 2048x1080 is HD_2K.
     */
    private ScreenResolution resolutionClass;

    static {
        // Keys are itag numbers, and values carry width, height, container, audio codec, video
        // codec and class in constructor order.
        formats = new HashMap<>();
        formats.put(5, new ItagFormat(320, 240, "FLV", "MP3", "H.263", ScreenResolution.LD));
        formats.put(13, new ItagFormat(176, 144, "3GPP", "AAC", "MPEG", ScreenResolution.LD));
        formats.put(17, new ItagFormat(176, 144, "3GPP", "AAC", "MPEG", ScreenResolution.LD));
        formats.put(18, new ItagFormat(480, 320, "MP4", "AAC", "H.264", ScreenResolution.LD));
        formats.put(22, new ItagFormat(1280, 720, "MP4", "AAC", "H.264", ScreenResolution.HD));
        formats.put(34, new ItagFormat(480, 360, "FLV", "AAC", "H.264", ScreenResolution.LD));
        formats.put(35, new ItagFormat(640, 480, "FLV", "AAC", "H.264", ScreenResolution.SD));
        formats.put(36, new ItagFormat(320, 240, "3GPP", "AAC", "MPEG-4", ScreenResolution.LD));
        formats.put(37, new ItagFormat(1920, 1080, "MP4", "AAC", "H.264", ScreenResolution.HD));
        formats.put(38, new ItagFormat(2048, 1080, "MP4", "AAC", "H.264", ScreenResolution.HD_2K));
        formats.put(43, new ItagFormat(480, 360, "WebM", "Vorbis", "VP8", ScreenResolution.LD));
        formats.put(44, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", ScreenResolution.SD));
        formats.put(45, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        formats.put(46, new ItagFormat(1920, 1080, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        formats.put(59, new ItagFormat(640, 480, "MP4", "AAC", "H.264", ScreenResolution.SD));
        formats.put(78, new ItagFormat(640, 480, "MP4", "AAC", "H.264", ScreenResolution.SD));
        formats.put(82, new ItagFormat(480, 360, "MP4", "AAC", "H.264", ScreenResolution.LD));
        formats.put(83, new ItagFormat(640, 480, "MP4", "AAC", "H.264", ScreenResolution.SD));
        formats.put(84, new ItagFormat(1280, 720, "MP4", "AAC", "H.264", ScreenResolution.HD));
        formats.put(85, new ItagFormat(1920, 1080, "MP4", "AAC", "H.264", ScreenResolution.HD));
        formats.put(100, new ItagFormat(480, 360, "WebM", "Vorbis", "VP8", ScreenResolution.LD));
        formats.put(101, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", ScreenResolution.SD));
        formats.put(102, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        // In these entries, "No" and "-" are stored as the codec strings exactly as written and
        // are serialised as such.
        formats.put(133, new ItagFormat(320, 240, "MP4", "No", "-", ScreenResolution.LD));
        formats.put(134, new ItagFormat(480, 360, "MP4", "No", "-", ScreenResolution.LD));
        formats.put(135, new ItagFormat(640, 480, "MP4", "No", "-", ScreenResolution.SD));
        formats.put(136, new ItagFormat(1280, 720, "MP4", "No", "-", ScreenResolution.HD));
        formats.put(137, new ItagFormat(1920, 1080, "MP4", "No", "-", ScreenResolution.HD));
        formats.put(160, new ItagFormat(256, 144, "MP4", "No", "-", ScreenResolution.LD));
        formats.put(242, new ItagFormat(320, 240, "WebM", "Vorbis", "VP8", ScreenResolution.LD));
        formats.put(243, new ItagFormat(480, 360, "WebM", "Vorbis", "VP8", ScreenResolution.LD));
        formats.put(244, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", ScreenResolution.SD));
        formats.put(245, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", ScreenResolution.SD));
        formats.put(246, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", ScreenResolution.SD));
        formats.put(247, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        formats.put(248, new ItagFormat(1920, 1080, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        // 2560x1440 entries are classed QHD and 3840x2160 entries UHD_4K.
        formats.put(264, new ItagFormat(2560, 1440, "MP4", "No", "-", ScreenResolution.QHD));
        formats.put(266, new ItagFormat(3840, 2160, "MP4", "No", "-", ScreenResolution.UHD_4K));
        formats.put(271, new ItagFormat(2560, 1440, "WebM", "Vorbis", "VP8", ScreenResolution.QHD));
        formats.put(272, new ItagFormat(3840, 2160, "WebM", "Vorbis", "VP8", ScreenResolution.UHD_4K));
        formats.put(278, new ItagFormat(256, 144, "WebM", "Vorbis", "VP8", ScreenResolution.LD));
        formats.put(298, new ItagFormat(1280, 720, "MP4", "No", "-", ScreenResolution.HD));
        formats.put(299, new ItagFormat(1920, 1080, "MP4", "No", "-", ScreenResolution.HD));
        formats.put(302, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        formats.put(303, new ItagFormat(1920, 1080, "WebM", "Vorbis", "VP8", ScreenResolution.HD));
        formats.put(313, new ItagFormat(3840, 2160, "WebM", "Vorbis", "VP8", ScreenResolution.UHD_4K));
    }

    /**
     * Used for unknown itags: the base constructor leaves width and height at -1 and strings
     * empty, and the class is UNKNOWN.
     */
    private ItagFormat() {
        resolutionClass = ScreenResolution.UNKNOWN;
    }

    private ItagFormat(int width, int height, String container, String audioCodec, String videoCodec,
                       ScreenResolution videoResolutionClass) {
        super(width, height, container, audioCodec, videoCodec);
        resolutionClass = ScreenResolution.UNKNOWN;
        this.resolutionClass = videoResolutionClass;
    }

    /**
     * Copies every field of a table entry, so a caller's setSize on the result never alters the
     * shared entry.
     */
    private ItagFormat(ItagFormat other) {
        this(other.getWidth(), other.getHeight(), other.getContainer(), other.getAudioCodec(),
                other.getVideoCodec(), other.getResolutionClass());
    }

    public ScreenResolution getResolutionClass() {
        return this.resolutionClass;
    }

    @Override
    public void writeJson(JsonBuilder message) {
        super.writeJson(message);
        // Written after the base fields, using the enum's numeric value rather than its name.
        message.putInt("rc", getResolutionClass().getValue());
    }

    /**
     * Example: forItag(22) returns a new 1280x720 MP4/AAC/H.264 format classed HD. An itag missing
     * from the table yields -1 by -1 with empty strings and UNKNOWN.
     */
    static ItagFormat forItag(int itag) {
        if (formats.containsKey(itag)) {
            return new ItagFormat(formats.get(itag));
        }
        return new ItagFormat();
    }
}
