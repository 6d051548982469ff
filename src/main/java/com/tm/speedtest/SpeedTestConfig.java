/*
 * Holds the settings for a speed test run as typed accessors over key-value entries kept by the
 * PropertyBag superclass, and each getter supplies its own default when its key is unset. Settings
 * arrive through loadFromJson, which overwrites only the keys present in the incoming object. They
 * leave through toJson, which writes every stored setting, so its output fed back into
 * loadFromJson restores them. In JSON, booleans travel as the integers 1 and 0, while network
 * class and subtype exclusions are kept as integer codes and mapped to enums on read.
 * getTotalTimeoutSec combines the enabled test flags with the timeout values into a run time
 * estimate, and copy, duplicate and clone all go through the superclass copy.
 */
package com.tm.speedtest;

import com.tm.consent.DataCodec;
import com.tm.consent.PropertyBag;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.network.NetworkTypes;
import com.tm.video.ScreenResolutionTask;
import com.tm.speedtest.trigger.TestTrigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each key string appears in a getter, a setter and usually in loadFromJson and toJson. Changing a
 * key in one of those places but not the others makes stored values fall back to defaults or drop
 * out of the JSON form.
 */
public class SpeedTestConfig extends PropertyBag {

    /**
     * Fallback for getWebPages, and the value loadFromJson installs when a webpages entry throws
     * while being parsed.
     */
    private final static String[] defaultWebPages = new String[]{"testpage_km", "testpage", "testpage_k"};
    /**
     * Computed once at class load from the HD entry of ScreenResolution. It is used when
     * core.st.video.res is unset, and by loadFromJson when the JSON value cannot be read as an
     * int.
     */
    private final static int defaultVideoRes = ScreenResolutionTask.ScreenResolution.HD.getValue();
    /**
     * Fallback for getUrls, and the value loadFromJson installs when reading the urls entry
     * throws. Its content is passed along unchanged.
     */
    private final static String[] defaultUrls = new String[]{"0;;;"};
    /**
     * Empty, so by default no network class is excluded. This single static list is shared by
     * every config that falls back to it.
     */
    private final static List<Integer> defaultExcludedClasses = new ArrayList<>();
    /**
     * Empty, so by default no network subtype is excluded. Like the class list, this one static
     * instance serves as the fallback for every config.
     */
    private final static List<Integer> defaultExcludedSubtypes = new ArrayList<>();

    @Override
    public PropertyBag duplicate() throws CloneNotSupportedException {
        // Delegates to copy so that callers holding a PropertyBag still receive a SpeedTestConfig.
        return copy();
    }

    public int getConfigVersion() {
        // Defaults to 1 when unset. loadFromJson also uses 1 when the JSON value cannot be read as
        // an int.
        return getValue("tm.core.st.cfgver", 1);
    }

    public void setConfigVersion(int version) {
        setValue("tm.core.st.cfgver", version);
    }

    public TestTrigger getType() {
        // The type is kept as a raw string and converted through TestTrigger.fromConfigValue on
        // every read, with manual as the default name when nothing is stored.
        return TestTrigger.fromConfigValue(getValue("tm.core.st.typename", "manual"));
    }

    public void setType(final String type) {
        // Stores the name without checking it. Conversion to a TestTrigger happens only in
        // getType.
        setValue("tm.core.st.typename", type);
    }

    public boolean isGuiOpt() {
        // Every flag getter from here down to isForcedWeb defaults to false, so a fresh config
        // enables no test until flags are set or loaded.
        return getValue("tm.core.st.flag.guiopt", false);
    }

    public void setGuiOpt(final boolean opt) {
        setValue("tm.core.st.flag.guiopt", opt);
    }

    public boolean isFeedback() {
        return getValue("tm.core.st.flag.feedback", false);
    }

    public void setFeedback(final boolean query) {
        setValue("tm.core.st.flag.feedback", query);
    }

    public boolean isExitOnError() {
        return getValue("tm.core.st.flag.exitonerror", false);
    }

    public void setExitOnError(final boolean exit) {
        setValue("tm.core.st.flag.exitonerror", exit);
    }

    public boolean isPingGateway() {
        return getValue("tm.core.st.flag.pinggetway", false);
    }

    public void setPingGateway(final boolean runPingGetway) {
        setValue("tm.core.st.flag.pinggetway", runPingGetway);
    }

    public boolean isVideo() {
        return getValue("tm.core.st.flag.video", false);
    }

    public void setVideo(final boolean runVideo) {
        setValue("tm.core.st.flag.video", runVideo);
    }

    public boolean isWeb() {
        return getValue("tm.core.st.flag.web", false);
    }

    public void setWeb(final boolean runWebDL) {
        setValue("tm.core.st.flag.web", runWebDL);
    }

    public boolean isPing() {
        return getValue("tm.core.st.flag.ping", false);
    }

    public void setPing(final boolean runPing) {
        setValue("tm.core.st.flag.ping", runPing);
    }

    public boolean isHttpPing() {
        // Only the enable flag is stored. The time getTotalTimeoutSec adds for this test is the
        // fixed getHttpPingTimeoutMs.
        return getValue("tm.core.st.flag.httping", false);
    }

    public void setHttpPing(final boolean runHttpPing) {
        setValue("tm.core.st.flag.httping", runHttpPing);
    }

    public boolean isUl() {
        // When enabled, getTotalTimeoutSec adds getUlTimeoutMs to its estimate.
        return getValue("tm.core.st.flag.ul", false);
    }

    public void setUl(final boolean runUL) {
        setValue("tm.core.st.flag.ul", runUL);
    }

    public boolean isDl() {
        // When enabled, getTotalTimeoutSec adds getDlTimeoutMs to its estimate.
        return getValue("tm.core.st.flag.dl", false);
    }

    public void setDl(final boolean runDL) {
        setValue("tm.core.st.flag.dl", runDL);
    }

    public boolean isForcedWeb() {
        return getValue("tm.core.st.flag.forcedweb", false);
    }

    public void setForcedWeb(final boolean forced) {
        setValue("tm.core.st.flag.forcedweb", forced);
    }

    public boolean isStoreToDb() {
        // Unlike the test flags, this defaults to true, so results are stored unless the flag is
        // turned off.
        return getValue("tm.core.st.flag.storetodb", true);
    }

    public void setStoreToDb(final boolean storeToDB) {
        setValue("tm.core.st.flag.storetodb", storeToDB);
    }

    public void setStart(final boolean value) {
        setValue("tm.core.st.start", value);
    }

    public boolean isStart() {
        // Defaults to true when unset.
        return getValue("tm.core.st.start", true);
    }

    public int getTputMethod() {
        // Defaults to 1. Any int is accepted, since no range check is applied in this class.
        return getValue("tm.core.st.tput.method", 1);
    }

    public void setTputMethod(int val) {
        setValue("tm.core.st.tput.method", val);
    }

    public int getDlStreams() {
        // Both stream counts default to 2 and take any int, including zero or negative values,
        // because no bounds are enforced here.
        return getValue("core.st.dl.streams", 2);
    }

    public void setDlStreams(int val) {
        setValue("core.st.dl.streams", val);
    }

    public int getUlStreams() {
        return getValue("core.st.ul.streams", 2);
    }

    public void setUlStreams(int val) {
        setValue("core.st.ul.streams", val);
    }

    public String getDlFileWifi() {
        // Separate download file paths are kept for Wi-Fi and for two cellular groups. Both
        // cellular defaults name the same file.
        return getValue("core.st.dl.file.wifi", "/testfolder/testvec_250M.bin");
    }

    public void setDlFileWifi(String value) {
        setValue("core.st.dl.file.wifi", value);
    }

    public String getDlFileCell4g5g() {
        return getValue("core.st.dl.file.cell.4g5g", "/testfolder/testvec_050M.bin");
    }

    public void setDlFileCell4g5g(String value) {
        setValue("core.st.dl.file.cell.4g5g", value);
    }

    public String getDlFileCell2g3g() {
        return getValue("core.st.dl.file.cell.2g3g", "/testfolder/testvec_050M.bin");
    }

    public void setDlFileCell2g3g(String value) {
        setValue("core.st.dl.file.cell.2g3g", value);
    }

    public int getDlMbMaxWifi() {
        // Download caps default to 1200 for Wi-Fi and 120 for each cellular group. The upload caps
        // below default to 200 for Wi-Fi and 30 for each cellular group.
        return getValue("core.st.dl.mb.max.wifi", 1200);
    }

    public void setDlMbMaxWifi(int val) {
        setValue("core.st.dl.mb.max.wifi", val);
    }

    public int getDlMbMaxCell2g3g() {
        return getValue("core.st.dl.mb.max.cell.2g3g", 120);
    }

    public void setDlMbMaxCell2g3g(int val) {
        setValue("core.st.dl.mb.max.cell.2g3g", val);
    }

    public int getDlMbMaxCell4g5g() {
        return getValue("core.st.dl.mb.max.cell.4g5g", 120);
    }

    public void setDlMbMaxCell4g5g(int val) {
        setValue("core.st.dl.mb.max.cell.4g5g", val);
    }

    public int getUlMbMaxWifi() {
        return getValue("core.st.ul.mb.max.wifi", 200);
    }

    public void setUlMbMaxWifi(int val) {
        setValue("core.st.ul.mb.max.wifi", val);
    }

    public int getUlMbMaxCell2g3g() {
        return getValue("core.st.ul.mb.max.cell.2g3g", 30);
    }

    public void setUlMbMaxCell2g3g(int val) {
        setValue("core.st.ul.mb.max.cell.2g3g", val);
    }

    public int getUlMbMaxCell4g5g() {
        return getValue("core.st.ul.mb.max.cell.4g5g", 30);
    }

    public void setUlMbMaxCell4g5g(int val) {
        setValue("core.st.ul.mb.max.cell.4g5g", val);
    }

    public String getDlCustUrl() {
        // Empty string when unset. isDlCustEnabled is stored separately, so setting a URL alone
        // leaves that flag false.
        return getValue("core.st.dl.cust.url", "");
    }

    public void setDlCustUrl(String value) {
        setValue("core.st.dl.cust.url", value);
    }

    public boolean isDlCustEnabled() {
        return getValue("core.st.dl.cust.enabled", false);
    }

    public void setDlCustEnabled(boolean value) {
        setValue("core.st.dl.cust.enabled", value);
    }

    public String getUlCustUrl() {
        // Empty string when unset. It pairs with the separately stored isUlCustEnabled flag.
        return getValue("core.st.ul.cust.url", "");
    }

    public void setUlCustUrl(String value) {
        setValue("core.st.ul.cust.url", value);
    }

    public boolean isUlCustEnabled() {
        return getValue("core.st.ul.cust.enabled", false);
    }

    public void setUlCustEnabled(boolean value) {
        setValue("core.st.ul.cust.enabled", value);
    }

    public String[] getWebPages() {
        // Falls back to defaultWebPages when no array is stored.
        return getValue("core.st.webpages", defaultWebPages);
    }

    public void setWebPages(String[] values) {
        setValue("core.st.webpages", values);
    }

    public boolean isWebPagesJsEnable() {
        return getValue("core.st.webpages.jsenable", false);
    }

    public void setWebPagesJsEnable(boolean value) {
        setValue("core.st.webpages.jsenable", value);
    }

    public String getWebCust() {
        // Empty string when unset. The related isWebCustEa flag is stored under its own key.
        return getValue("core.st.web.cust", "");
    }

    public void setWebCust(String values) {
        setValue("core.st.web.cust", values);
    }

    public boolean isWebCustEa() {
        return getValue("core.st.web.cust.ea", false);
    }

    public void setWebCustEa(final boolean value) {
        setValue("core.st.web.cust.ea", value);
    }

    public int getDbSize() {
        // Defaults to 100, which is also the fallback loadFromJson uses for an unreadable value.
        return getValue("core.st.dbsize", 100);
    }

    public void setDbSize(int size) {
        setValue("core.st.dbsize", size);
    }

    public String[] getUrls() {
        // Falls back to defaultUrls when no array is stored.
        return getValue("core.st.urls", defaultUrls);
    }

    public void setUrls(String[] values) {
        setValue("core.st.urls", values);
    }

    public void setPingHttpUrl(String value) {
        setValue("core.st.ping.http.url", value);
    }

    public String getPingHttpUrl() {
        // Returns a fixed public icon URL when unset. The isPingHttpCustEnabled flag is stored
        // independently of this URL.
        return getValue("core.st.ping.http.url", "https://www.google.com/favicon.ico");
    }

    public boolean isPingHttpCustEnabled() {
        return getValue("core.st.ping.http.cust.enabled", false);
    }

    public void setPingHttpCustEnabled(boolean value) {
        setValue("core.st.ping.http.cust.enabled", value);
    }

    public void setPingIcmpUrl(String value) {
        setValue("core.st.ping.icmp.url", value);
    }

    public String getPingIcmpUrl() {
        // Host name used for the ICMP ping when nothing is stored.
        return getValue("core.st.ping.icmp.url", "www.google.com");
    }

    public boolean isPingIcmpCustEnabled() {
        return getValue("core.st.ping.icmp.cust.enabled", false);
    }

    public void setPingIcmpCustEnabled(boolean value) {
        setValue("core.st.ping.icmp.cust.enabled", value);
    }

    public void setPingIcmpParams(String value) {
        setValue("core.st.ping.icmp.params", value);
    }

    public String getPingIcmpParams() {
        // The default argument text is returned as one unparsed string. No splitting or validation
        // happens in this class.
        return getValue("core.st.ping.icmp.params", "-c 5 -w 10");
    }

    public int getVideoRes() {
        // Stored as the integer value of a ScreenResolution, not as the enum itself.
        return getValue("core.st.video.res", defaultVideoRes);
    }

    public void setVideoRes(int value) {
        setValue("core.st.video.res", value);
    }

    public String getVideoUrl() {
        return getValue("core.st.video.url", "");
    }

    public void setVideoUrl(String url) {
        setValue("core.st.video.url", url);
    }

    public String getVideoTitle() {
        return getValue("core.st.video.title", "");
    }

    public void setVideoTitle(String videoTitle) {
        setValue("core.st.video.title", videoTitle);
    }

    public boolean isVideoYt() {
        return getValue("core.st.video.yt", false);
    }

    public void setVideoYt(boolean value) {
        setValue("core.st.video.yt", value);
    }

    public long getVideoDuration() {
        // Treated as milliseconds by getTotalTimeoutSec, which adds it to the other millisecond
        // timeouts before dividing by 1000. The default of 30000 counts as 30 s there.
        return getValue("core.st.video.dur", 30000L);
    }

    public void setVideoDuration(long value) {
        setValue("core.st.video.dur", value);
    }

    public long getPingEval() {
        // Each of the four eval values is a long and defaults to -1 when unset.
        return getValue("core.st.auto.pingeval", -1L);
    }

    public void setPingEval(long throughputDLkbps) {
        setValue("core.st.auto.pingeval", throughputDLkbps);
    }

    public long getUlEval() {
        return getValue("core.st.auto.uleval", -1L);
    }

    public void setUlEval(long throughputDLkbps) {
        setValue("core.st.auto.uleval", throughputDLkbps);
    }

    public long getWebEval() {
        return getValue("core.st.auto.webeval", -1L);
    }

    public void setWebEval(long throughputDLkbps) {
        setValue("core.st.auto.webeval", throughputDLkbps);
    }

    public long getVideoEval() {
        return getValue("core.st.auto.videoeval", -1L);
    }

    public void setVideoEval(long throughputDLkbps) {
        setValue("core.st.auto.videoeval", throughputDLkbps);
    }

    public void setRoaming(boolean value) {
        setValue("tm.core.st.run.roaming", value);
    }

    public boolean isRoaming() {
        // The roaming, Wi-Fi and mobile run flags all default to true when unset.
        return getValue("tm.core.st.run.roaming", true);
    }

    public void setRunWifi(boolean value) {
        setValue("core.st.run.wifi", value);
    }

    public boolean isRunWifi() {
        return getValue("core.st.run.wifi", true);
    }

    public void setRunMobile(boolean value) {
        setValue("core.st.run.mobile", value);
    }

    public boolean isRunMobile() {
        return getValue("core.st.run.mobile", true);
    }

    private List<Integer> getExcludedClassIds() {
        // Returns the stored integer codes. This getter is private, so outside callers get enums
        // through getExcludedClasses, while toJson writes these codes directly.
        return getValue("core.st.run.excl.nw.classes", defaultExcludedClasses);
    }

    public void setExcludedClasses(List<NetworkTypes.NetworkClass> networkTypeClasses) {
        // Converts each enum to its code before storing, so the bag holds a list of Integer that
        // toJson can wrap in a JSONArray. An empty list clears all exclusions, and the argument
        // must not be null because its size is read first.
        List<Integer> codes = new ArrayList<>(networkTypeClasses.size());
        for (NetworkTypes.NetworkClass networkTypeClass : networkTypeClasses) {
            codes.add(networkTypeClass.getCode());
        }
        setValue("core.st.run.excl.nw.classes", codes);
    }

    public List<NetworkTypes.NetworkClass> getExcludedClasses() {
        // Builds a new list on every call by mapping the stored codes through
        // NetworkClass.fromCode, in stored order. A repeated code yields a repeated entry.
        List<Integer> codes = getExcludedClassIds();
        List<NetworkTypes.NetworkClass> networkTypeClasses = new ArrayList<>(codes.size());
        for (Integer code : codes) {
            networkTypeClasses.add(NetworkTypes.NetworkClass.fromCode(code));
        }
        return networkTypeClasses;
    }

    // Estimated run time of all enabled tests, in seconds.
    public int getTotalTimeoutSec() {
        // Accumulates milliseconds and converts only once at the end. With every test enabled and
        // all defaults, the sum is 10000 download, 10000 upload, 2000 HTTP ping, 50000 ICMP ping,
        // 5 times 10000 web and 30000 video, which is 152000 ms and returns 152.
        int res = 0;
        if (isDl()) {
            res += getDlTimeoutMs();
        }
        if (isUl()) {
            res += getUlTimeoutMs();
        }
        if (isHttpPing()) {
            res += getHttpPingTimeoutMs();
        }
        if (isPing()) {
            // The ICMP ping uses a fixed 5 times 10 times 1000, which is 50000 ms, rather than any
            // stored value. Changing getPingIcmpParams therefore leaves this estimate unchanged.
            res += 5 * 10 * 1000;
        }
        if (isWeb()) {
            // Web time scales with the fixed repeat count, so 5 times 10000 ms adds 50000 ms.
            res += getWebRepeat() * getWebTimeoutMs();
        }
        if (isVideo()) {
            res += getVideoDuration();
        }
        // Integer division drops the remainder, so a sum of 12500 ms reports 12.
        return res / 1000;
    }

    private List<Integer> getExcludedSubtypeIds() {
        // Returns the stored integer codes. This getter is private, so outside callers get enums
        // through getExcludedSubtypes, while toJson writes these codes directly.
        return getValue("core.st.run.excl.nw.subtypes", defaultExcludedSubtypes);
    }

    public void setExcludedSubtypes(List<NetworkTypes.NetworkType2> networkTypes) {
        // Stores each subtype by its code, in list order. An empty list clears all subtype
        // exclusions, and the argument must not be null because its size is read first.
        List<Integer> codes = new ArrayList<>(networkTypes.size());
        for (NetworkTypes.NetworkType2 networkType : networkTypes) {
            codes.add(networkType.getCode());
        }
        setValue("core.st.run.excl.nw.subtypes", codes);
    }

    public List<NetworkTypes.NetworkType2> getExcludedSubtypes() {
        // Builds a fresh list on every call by mapping each stored code through
        // NetworkType2.fromCode, keeping stored order and any repeated codes.
        List<Integer> codes = getExcludedSubtypeIds();
        List<NetworkTypes.NetworkType2> networkTypes = new ArrayList<>(codes.size());
        for (Integer code : codes) {
            networkTypes.add(NetworkTypes.NetworkType2.fromCode(code));
        }
        return networkTypes;
    }

    public boolean isIadTae() {
        return getValue("tm.core.st.iad.tae", false);
    }

    public void setIadTae(boolean value) {
        setValue("tm.core.st.iad.tae", value);
    }

    public void setSkip(final boolean value) {
        setValue("tm.core.st.skip", value);
    }

    public boolean isSkip() {
        // Defaults to true when unset, like the run flags.
        return getValue("tm.core.st.skip", true);
    }

    public int getDlTimeoutMs() {
        // Both transfer timeouts default to 10000 ms. Their setters are private, and within this
        // class only loadFromJson calls them.
        return getValue("core.st.dl.timeout.ms", 10000);
    }

    public int getUlTimeoutMs() {
        return getValue("core.st.ul.timeout.ms", 10000);
    }

    private void setDlTimeoutMs(final int timeoutMs) {
        setValue("core.st.dl.timeout.ms", timeoutMs);
    }

    private void setUlTimeoutMs(final int timeoutMs) {
        setValue("core.st.ul.timeout.ms", timeoutMs);
    }

    public int getHttpPingTimeoutMs() {
        // The HTTP ping timeout and count are fixed values that are not kept in the bag. No setter
        // or loadFromJson can change them, and toJson does not write them.
        return 2000;
    }

    public int getHttpPingCount() {
        return 5;
    }

    public boolean isRequestMapping() {
        // Defaults to true. loadFromJson also treats an unreadable value as 1, which keeps the
        // flag true.
        return getValue("tm.core.st.requestmapping", true);
    }

    public void setRequestMapping(final boolean requestMapping) {
        setValue("tm.core.st.requestmapping", requestMapping);
    }

    public int getWebTimeoutMs() {
        // Fixed like the HTTP ping values, and neither this nor getWebRepeat is written by toJson.
        // getTotalTimeoutSec multiplies the two together.
        return 10000;
    }

    public int getWebRepeat() {
        return 5;
    }

    public void loadFromJson(final JSONObject json) {
        // A single try covers every key. An exception from any step skips all the keys after it,
        // the keys already applied stay set, and the error is only reported.
        try {
            // Applies only the keys present in json and leaves every other setting at its current
            // value. A null or empty object changes nothing.
            if (json != null && json.length() > 0) {
                if (json.has("tm.core.st.flag.storetodb")) {
                    // Flags are read as ints, and only exactly 1 counts as true. A value of 0 or
                    // 2, or one optInt cannot convert (which falls back to 0 here), gives false.
                    setStoreToDb(json.optInt("tm.core.st.flag.storetodb", 0) == 1);
                }
                if (json.has("tm.core.st.flag.forcedweb")) {
                    setForcedWeb(json.optInt("tm.core.st.flag.forcedweb", 0) == 1);
                }
                if (json.has("tm.core.st.flag.dl")) {
                    setDl(json.optInt("tm.core.st.flag.dl", 0) == 1);
                }
                if (json.has("tm.core.st.flag.ul")) {
                    setUl(json.optInt("tm.core.st.flag.ul", 0) == 1);
                }
                if (json.has("tm.core.st.flag.httping")) {
                    setHttpPing(json.optInt("tm.core.st.flag.httping", 0) == 1);
                }
                if (json.has("tm.core.st.flag.ping")) {
                    setPing(json.optInt("tm.core.st.flag.ping", 0) == 1);
                }
                if (json.has("tm.core.st.flag.web")) {
                    setWeb(json.optInt("tm.core.st.flag.web", 0) == 1);
                }
                if (json.has("tm.core.st.flag.video")) {
                    setVideo(json.optInt("tm.core.st.flag.video", 0) == 1);
                }
                if (json.has("tm.core.st.flag.pinggetway")) {
                    setPingGateway(json.optInt("tm.core.st.flag.pinggetway", 0) == 1);
                }
                if (json.has("tm.core.st.flag.exitonerror")) {
                    setExitOnError(json.optInt("tm.core.st.flag.exitonerror", 0) == 1);
                }
                if (json.has("tm.core.st.flag.feedback")) {
                    setFeedback(json.optInt("tm.core.st.flag.feedback", 0) == 1);
                }
                if (json.has("tm.core.st.flag.guiopt")) {
                    setGuiOpt(json.optInt("tm.core.st.flag.guiopt", 0) == 1);
                }
                if (json.has("tm.core.st.typename")) {
                    // Copied as a plain string without going through TestTrigger. Conversion is
                    // left to getType.
                    setType(json.optString("tm.core.st.typename", "manual"));
                }
                if (json.has("tm.core.st.cfgver")) {
                    setConfigVersion(json.optInt("tm.core.st.cfgver", 1));
                }
                if (json.has("tm.core.st.requestmapping")) {
                    // Unlike the other flags, the fallback here is 1, so a value optInt cannot
                    // read turns the flag on.
                    setRequestMapping(json.optInt("tm.core.st.requestmapping", 1) == 1);
                }
                if (json.has("tm.core.st.start")) {
                    setStart(json.optInt("tm.core.st.start", 0) == 1);
                }
                if (json.has("core.st.webpages")) {
                    // A nested try keeps a bad webpages entry from aborting the rest of the load.
                    // Any exception installs the default pages instead.
                    try {
                        setWebPages(DataCodec.getStringArray(json, "core.st.webpages", defaultWebPages));
                    } catch (Exception e) {
                        setWebPages(defaultWebPages);
                    }
                }
                if (json.has("core.st.webpages.jsenable")) {
                    try {
                        setWebPagesJsEnable(json.optInt("core.st.webpages.jsenable", 0) == 1);
                    } catch (Exception e) {
                        setWebPagesJsEnable(false);
                    }
                }
                if (json.has("core.st.dbsize")) {
                    setDbSize(json.optInt("core.st.dbsize", 100));
                }
                if (json.has("core.st.urls")) {
                    try {
                        // Passes null as the fallback, and the catch installs defaultUrls only
                        // when getStringArray throws.
                        setUrls(DataCodec.getStringArray(json, "core.st.urls", (String[]) null));
                    } catch (Exception e) {
                        setUrls(defaultUrls);
                    }
                }
                if (json.has("tm.core.st.tput.method")) {
                    setTputMethod(json.optInt("tm.core.st.tput.method", 1));
                }
                if (json.has("core.st.dl.streams")) {
                    setDlStreams(json.optInt("core.st.dl.streams", 2));
                }
                if (json.has("core.st.ul.streams")) {
                    setUlStreams(json.optInt("core.st.ul.streams", 2));
                }
                if (json.has("core.st.dl.file.wifi")) {
                    setDlFileWifi(json.optString("core.st.dl.file.wifi", "/testfolder/testvec_250M.bin"));
                }
                if (json.has("core.st.dl.file.cell.4g5g")) {
                    setDlFileCell4g5g(json.optString("core.st.dl.file.cell.4g5g", "/testfolder/testvec_050M.bin"));
                }
                if (json.has("core.st.dl.file.cell.2g3g")) {
                    setDlFileCell2g3g(json.optString("core.st.dl.file.cell.2g3g", "/testfolder/testvec_050M.bin"));
                }
                if (json.has("core.st.dl.mb.max.wifi")) {
                    setDlMbMaxWifi(json.optInt("core.st.dl.mb.max.wifi", 1200));
                }
                if (json.has("core.st.dl.mb.max.cell.2g3g")) {
                    setDlMbMaxCell2g3g(json.optInt("core.st.dl.mb.max.cell.2g3g", 120));
                }
                if (json.has("core.st.dl.mb.max.cell.4g5g")) {
                    setDlMbMaxCell4g5g(json.optInt("core.st.dl.mb.max.cell.4g5g", 120));
                }
                if (json.has("core.st.ul.mb.max.wifi")) {
                    setUlMbMaxWifi(json.optInt("core.st.ul.mb.max.wifi", 200));
                }
                if (json.has("core.st.ul.mb.max.cell.2g3g")) {
                    setUlMbMaxCell2g3g(json.optInt("core.st.ul.mb.max.cell.2g3g", 30));
                }
                if (json.has("core.st.ul.mb.max.cell.4g5g")) {
                    setUlMbMaxCell4g5g(json.optInt("core.st.ul.mb.max.cell.4g5g", 30));
                }
                if (json.has("core.st.dl.timeout.ms")) {
                    // The private timeout setters are called here, so the incoming JSON is the
                    // only path in this class that changes the transfer timeouts.
                    setDlTimeoutMs(json.optInt("core.st.dl.timeout.ms", 10000));
                }
                if (json.has("core.st.ul.timeout.ms")) {
                    setUlTimeoutMs(json.optInt("core.st.ul.timeout.ms", 10000));
                }
                if (json.has("core.st.ping.http.url")) {
                    setPingHttpUrl(json.optString("core.st.ping.http.url", "https://www.google.com/favicon.ico"));
                }
                if (json.has("core.st.ping.icmp.url")) {
                    setPingIcmpUrl(json.optString("core.st.ping.icmp.url", "www.google.com"));
                }
                if (json.has("core.st.ping.icmp.params")) {
                    setPingIcmpParams(json.optString("core.st.ping.icmp.params", "-c 5 -w 10"));
                }
                if (json.has("core.st.video.res")) {
                    setVideoRes(json.optInt("core.st.video.res", defaultVideoRes));
                }
                if (json.has("core.st.auto.uleval")) {
                    // Each eval value falls back to -1 when the JSON value cannot be read as a
                    // long.
                    setUlEval(json.optLong("core.st.auto.uleval", -1));
                }
                if (json.has("core.st.auto.pingeval")) {
                    setPingEval(json.optLong("core.st.auto.pingeval", -1));
                }
                if (json.has("core.st.auto.webeval")) {
                    setWebEval(json.optLong("core.st.auto.webeval", -1));
                }
                if (json.has("core.st.auto.videoeval")) {
                    setVideoEval(json.optLong("core.st.auto.videoeval", -1));
                }
                if (json.has("tm.core.st.run.roaming")) {
                    // The single-argument optInt falls back to 0, so for the flags from here on an
                    // unreadable value means false, even where the getter's own default is true.
                    setRoaming(json.optInt("tm.core.st.run.roaming") == 1);
                }
                if (json.has("core.st.run.wifi")) {
                    setRunWifi(json.optInt("core.st.run.wifi") == 1);
                }
                if (json.has("core.st.run.mobile")) {
                    setRunMobile(json.optInt("core.st.run.mobile") == 1);
                }
                if (json.has("core.st.run.excl.nw.classes")) {
                    // Codes are turned into enums by parseExcludedClasses and straight back into
                    // codes by setExcludedClasses. What ends up stored is whatever getCode returns
                    // for the enum that fromCode produced.
                    setExcludedClasses(parseExcludedClasses(json));
                }
                if (json.has("core.st.run.excl.nw.subtypes")) {
                    // Subtypes take the same path: codes become enums in parseExcludedSubtypes and
                    // are turned back into codes by setExcludedSubtypes.
                    setExcludedSubtypes(parseExcludedSubtypes(json));
                }
                if (json.has("tm.core.st.iad.tae")) {
                    setIadTae(json.optInt("tm.core.st.iad.tae") == 1);
                }
                if (json.has("core.st.video.url")) {
                    setVideoUrl(json.optString("core.st.video.url", ""));
                }
                if (json.has("core.st.video.title")) {
                    setVideoTitle(json.optString("core.st.video.title", ""));
                }
                if (json.has("core.st.video.yt")) {
                    setVideoYt(json.optInt("core.st.video.yt") == 1);
                }
                if (json.has("core.st.video.dur")) {
                    setVideoDuration(json.optLong("core.st.video.dur", 30000L));
                }
                if (json.has("core.st.web.cust.ea")) {
                    setWebCustEa(json.optInt("core.st.web.cust.ea") == 1);
                }
                if (json.has("core.st.web.cust")) {
                    setWebCust(json.optString("core.st.web.cust", ""));
                }
                if (json.has("tm.core.st.skip")) {
                    setSkip(json.optInt("tm.core.st.skip") == 1);
                }
                if (json.has("core.st.ping.icmp.cust.enabled")) {
                    setPingIcmpCustEnabled(json.optInt("core.st.ping.icmp.cust.enabled") == 1);
                }
                if (json.has("core.st.ping.http.cust.enabled")) {
                    setPingHttpCustEnabled(json.optInt("core.st.ping.http.cust.enabled") == 1);
                }
                if (json.has("core.st.dl.cust.enabled")) {
                    setDlCustEnabled(json.optInt("core.st.dl.cust.enabled") == 1);
                }
                if (json.has("core.st.ul.cust.enabled")) {
                    setUlCustEnabled(json.optInt("core.st.ul.cust.enabled") == 1);
                }
                if (json.has("core.st.dl.cust.url")) {
                    setDlCustUrl(json.optString("core.st.dl.cust.url", ""));
                }
                if (json.has("core.st.ul.cust.url")) {
                    setUlCustUrl(json.optString("core.st.ul.cust.url", ""));
                }
            }
        } catch (Exception e) {
            // Reports the failure and returns normally, so callers cannot tell a partial load from
            // a complete one.
            NetPerformMonitor.reportError(e);
        }
    }

    private List<NetworkTypes.NetworkClass> parseExcludedClasses(JSONObject json) {
        // Reads the integer list through DataCodec, using the empty default list as the fallback.
        // Each code is mapped through NetworkClass.fromCode into a new list.
        List<NetworkTypes.NetworkClass> networkClasses = new ArrayList<>();
        for (Integer code : DataCodec.getIntegerList(json, "core.st.run.excl.nw.classes", defaultExcludedClasses)) {
            networkClasses.add(NetworkTypes.NetworkClass.fromCode(code));
        }
        return networkClasses;
    }

    private List<NetworkTypes.NetworkType2> parseExcludedSubtypes(JSONObject json) {
        // Reads the subtype codes through DataCodec with the empty default as fallback. Each code
        // is mapped through NetworkType2.fromCode into a new list.
        List<NetworkTypes.NetworkType2> networkTypes = new ArrayList<>();
        for (Integer code : DataCodec.getIntegerList(json, "core.st.run.excl.nw.subtypes", defaultExcludedSubtypes)) {
            networkTypes.add(NetworkTypes.NetworkType2.fromCode(code));
        }
        return networkTypes;
    }

    public JSONObject toJson() {
        // Writes every stored setting, defaults included, using the same keys and the same 1/0
        // flag encoding that loadFromJson reads, so the output loads back into an equal set of
        // values.
        final JSONObject json = new JSONObject();
        // If a put throws, the keys written so far are kept, and the partial object is still
        // returned after the error is reported.
        try {
            json.put("tm.core.st.flag.storetodb", isStoreToDb() ? 1 : 0);
            json.put("tm.core.st.flag.forcedweb", isForcedWeb() ? 1 : 0);
            json.put("tm.core.st.flag.dl", isDl() ? 1 : 0);
            json.put("tm.core.st.flag.ul", isUl() ? 1 : 0);
            json.put("tm.core.st.flag.httping", isHttpPing() ? 1 : 0);
            json.put("tm.core.st.flag.ping", isPing() ? 1 : 0);
            json.put("tm.core.st.flag.web", isWeb() ? 1 : 0);
            json.put("tm.core.st.flag.video", isVideo() ? 1 : 0);
            json.put("tm.core.st.flag.pinggetway", isPingGateway() ? 1 : 0);
            json.put("tm.core.st.flag.exitonerror", isExitOnError() ? 1 : 0);
            json.put("tm.core.st.flag.feedback", isFeedback() ? 1 : 0);
            json.put("tm.core.st.flag.guiopt", isGuiOpt() ? 1 : 0);
            // Writes the config value of the TestTrigger that getType produced, not the raw stored
            // string.
            json.put("tm.core.st.typename", getType().getConfigValue());
            json.put("tm.core.st.cfgver", getConfigVersion());
            json.put("tm.core.st.requestmapping", isRequestMapping() ? 1 : 0);
            json.put("tm.core.st.start", isStart() ? 1 : 0);

            // String arrays go through DataCodec.toJsonArray so that loadFromJson can read them
            // back with DataCodec.getStringArray.
            json.put("core.st.webpages", DataCodec.toJsonArray(getWebPages()));
            json.put("core.st.webpages.jsenable", isWebPagesJsEnable() ? 1 : 0);
            json.put("core.st.dbsize", getDbSize());
            json.put("core.st.urls", DataCodec.toJsonArray(getUrls()));
            json.put("core.st.ping.http.url", getPingHttpUrl());
            json.put("core.st.ping.icmp.url", getPingIcmpUrl());
            json.put("core.st.ping.icmp.params", getPingIcmpParams());
            json.put("core.st.video.res", getVideoRes());
            json.put("tm.core.st.tput.method", getTputMethod());
            json.put("core.st.dl.streams", getDlStreams());
            json.put("core.st.ul.streams", getUlStreams());
            json.put("core.st.dl.file.wifi", getDlFileWifi());
            json.put("core.st.dl.file.cell.4g5g", getDlFileCell4g5g());
            json.put("core.st.dl.file.cell.2g3g", getDlFileCell2g3g());
            json.put("core.st.dl.mb.max.wifi", getDlMbMaxWifi());
            json.put("core.st.dl.mb.max.cell.2g3g", getDlMbMaxCell2g3g());
            json.put("core.st.dl.mb.max.cell.4g5g", getDlMbMaxCell4g5g());
            json.put("core.st.ul.mb.max.wifi", getUlMbMaxWifi());
            json.put("core.st.ul.mb.max.cell.2g3g", getUlMbMaxCell2g3g());
            json.put("core.st.ul.mb.max.cell.4g5g", getUlMbMaxCell4g5g());
            json.put("core.st.dl.timeout.ms", getDlTimeoutMs());
            json.put("core.st.ul.timeout.ms", getUlTimeoutMs());

            json.put("core.st.auto.uleval", getUlEval());
            json.put("core.st.auto.pingeval", getPingEval());
            json.put("core.st.auto.webeval", getWebEval());
            json.put("core.st.auto.videoeval", getVideoEval());

            json.put("tm.core.st.run.roaming", isRoaming() ? 1 : 0);
            json.put("core.st.run.mobile", isRunMobile() ? 1 : 0);
            json.put("core.st.run.wifi", isRunWifi() ? 1 : 0);

            json.put("core.st.video.url", getVideoUrl());
            json.put("core.st.video.title", getVideoTitle());
            json.put("core.st.video.yt", isVideoYt() ? 1 : 0);
            json.put("core.st.video.dur", getVideoDuration());
            json.put("tm.core.st.iad.tae", isIadTae() ? 1 : 0);

            json.put("core.st.web.cust.ea", isWebCustEa() ? 1 : 0);
            json.put("core.st.web.cust", getWebCust());

            json.put("tm.core.st.skip", isSkip() ? 1 : 0);

            // Writes the raw code lists, which is the form DataCodec.getIntegerList reads on load.
            json.put("core.st.run.excl.nw.classes", new JSONArray(getExcludedClassIds()));
            json.put("core.st.run.excl.nw.subtypes", new JSONArray(getExcludedSubtypeIds()));

            json.put("core.st.ping.icmp.cust.enabled", isPingIcmpCustEnabled() ? 1 : 0);
            json.put("core.st.ping.http.cust.enabled", isPingHttpCustEnabled() ? 1 : 0);

            json.put("core.st.dl.cust.enabled", isDlCustEnabled() ? 1 : 0);
            json.put("core.st.ul.cust.enabled", isUlCustEnabled() ? 1 : 0);
            json.put("core.st.dl.cust.url", getDlCustUrl());
            json.put("core.st.ul.cust.url", getUlCustUrl());

        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return json;
    }

    public SpeedTestConfig copy() throws CloneNotSupportedException {
        // The cast assumes the superclass copy returns an object of the runtime class. If it does
        // not, a ClassCastException is thrown.
        return ((SpeedTestConfig) super.copy());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone, duplicate and copy all return the result of the same copy, so callers may use any
        // of them.
        return copy();
    }

}
