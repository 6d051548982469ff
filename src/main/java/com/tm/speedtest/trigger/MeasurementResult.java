/*
 * A mutable record of one measurement run that groups speed and throughput, ping statistics,
 * website loading, fb values, video playback figures, network info, an attached router query
 * result, location and timestamp. The constructor sets only the timestamp and the trigger type,
 * and everything else is filled through setters afterwards. Six boolean flags mark which tests the
 * run contains, and getContainsFlags packs them into one bitmask. The network getters delegate to
 * the held NetworkInfo2.
 */
package com.tm.speedtest.trigger;

import com.speedtest.sdk.model.RateCalcMethod;
import com.tm.net.probe.NetworkInfo2;
import com.tm.speedtest.result.QueryResult;

/**
 * Result of a measurement.
 */
public class MeasurementResult
{
    /**
     * Integer speeds are set through setSpeedDownlink and setSpeedUplink and are kept separate
     * from the double throughput fields below; nothing in this class derives one from the other.
     */
    int                                  downlinkSpeed             = 0;

    int                                  uplinkSpeed               = 0;

    /**
     * Double throughput values, set through setDownloadThroughput and setUploadThroughput.
     */
    double                               downloadThroughput        = 0;

    double                               uploadThroughput          = 0;

    // Throughput calculation method
    RateCalcMethod                       throughputMethod          = RateCalcMethod.AVERAGE;

    /**
     * Starts as an empty NetworkInfo2, so the network getters work before setConnectionInfo is
     * called. Passing null to setConnectionInfo makes those getters throw a NullPointerException.
     */
    private NetworkInfo2                 connectionInfo            = new NetworkInfo2();

    // Timestamp of the execution
    protected long                       timestamp                 = 0;

    // geo-position data of the result
    protected double                     longitude                 = 0;

    /**
     * Latitude and longitude stay 0 until they are set, so an unset position reads the same as a
     * real 0 coordinate.
     */
    protected double                     latitude                  = 0;

    // Result of file size test
    int                                  filesize                  = 0;

    // Result of file size upload test
    int                                  filesizeUpload            = 0;

    /**
     * ICMP ping statistics: minimum, average, maximum and standard deviation, each stored exactly
     * as set.
     */
    double                               icmpPingMin               = 0;

    double                               icmpPingAvg               = 0;

    double                               icmpPingMax               = 0;

    double                               icmpPingStddev            = 0;

    /**
     * HTTP ping statistics, using the same four-value layout as the ICMP ones.
     */
    double                               httpPingMin               = 0;

    double                               httpPingAvg               = 0;

    double                               httpPingMax               = 0;

    double                               httpPingStddev            = 0;

    /**
     * Website test data: the site, its size and its time, each set through its own setter.
     */
    String                               website                   = "";

    int                                  websiteSize               = 0;

    int                                  websiteTime               = 0;

    /**
     * The fb download, upload and ping values are kept apart from the main speed fields and have
     * their own accessors.
     */
    int                                  fbDownload                = 0;

    int                                  fbUpload                  = 0;

    int                                  fbPing                    = 0;

    /**
     * No getter or setter reads or writes this field.
     */
    String                               label                     = ""; // not used

    /**
     * Stays null until setQueryResult is called, so getQueryResult returns null when no query
     * result was attached.
     */
    private QueryResult                  queryResult               = null;

    // video test data
    // general video data
    String                               videoTitle                = "";

    /**
     * Video quality and resolution are protected, unlike most fields, which are package-private.
     */
    protected String                     videoQuality              = "";

    protected String                     videoResolution           = "";

    long                                 videoLength               = 0;

    // specific video data
    long                                 throughput                = 0;

    long                                 dataVolume                = 0;

    long                                 loadTime                  = 0;

    long                                 stallTime                 = 0;

    /**
     * Stall count and stall time are set independently; this class does not check that they are
     * consistent with each other.
     */
    int                                  stallCount                = 0;

    // fb video data
    int                                  fbVideoLoadTime           = 0;

    /**
     * The fb video load time, stall time and throughput have their own accessors and are kept
     * apart from the general video fields.
     */
    int                                  fbVideoStallTime          = 0;

    long                                 fbVideoThroughput         = 0;

    // Contains flags
    boolean                              containsDownlink          = false;

    /**
     * Each contains flag sets one bit in getContainsFlags, in the order downlink, uplink, HTTP
     * ping, ICMP ping, website, video.
     */
    boolean                              containsUplink            = false;

    boolean                              containsHttpPing          = false;

    boolean                              containsIcmpPing          = false;

    boolean                              containsWebsite           = false;

    boolean                              containsVideoTest         = false;

    /**
     * Created with the object and final; this class has no accessor for it.
     */
    private final StatsHolder            helper                    = new StatsHolder();

    /**
     * Set only by the constructor and returned by getType; there is no setter.
     */
    TestTrigger                          type;

    /**
     * Only the timestamp and trigger type are set here; all other fields keep their defaults until
     * a setter is called.
     */
    public MeasurementResult(long timestamp, TestTrigger testTriggerType)
    {
        this.timestamp = timestamp;
        this.type = testTriggerType;
    }

    public int getFilesize()
    {
        return filesize;
    }

    public void setFilesize(int filesize)
    {
        this.filesize = filesize;
    }

    public int getFilesizeUpload()
    {
        return filesizeUpload;
    }

    public void setFilesizeUpload(int filesizeUpload)
    {
        this.filesizeUpload = filesizeUpload;
    }

    public String getWebsite()
    {
        return website;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public int getWebsiteSize()
    {
        return websiteSize;
    }

    public void setWebsiteSize(int websiteSize)
    {
        this.websiteSize = websiteSize;
    }

    public int getWebsiteTime()
    {
        return websiteTime;
    }

    public void setWebsiteTime(int websiteTime)
    {
        this.websiteTime = websiteTime;
    }

    public void setFbDownload(int fbDL)
    {
        this.fbDownload = fbDL;
    }

    public int getFbDownload()
    {
        return fbDownload;
    }

    public void setFbUpload(int fbUL)
    {
        this.fbUpload = fbUL;
    }

    public int getFbUpload()
    {
        return fbUpload;
    }

    public void setFbPing(int fbPing)
    {
        this.fbPing = fbPing;
    }

    public int getFbPing()
    {
        return fbPing;
    }

    /**
     * Delegates to connectionInfo, so the result depends on the most recent setConnectionInfo call
     * or on the empty default.
     */
    public String getNetworkName()
    {
        return connectionInfo.getNetworkName();
    }

    public double getIcmpPingMin()
    {
        return icmpPingMin;
    }

    public void setIcmpPingMin(double icmpPingMin)
    {
        this.icmpPingMin = icmpPingMin;
    }

    public double getIcmpPingAvg()
    {
        return icmpPingAvg;
    }

    public void setIcmpPingAvg(double icmpPingAvg)
    {
        this.icmpPingAvg = icmpPingAvg;
    }

    public double getIcmpPingMax()
    {
        return icmpPingMax;
    }

    public void setIcmpPingMax(double icmpPingMax)
    {
        this.icmpPingMax = icmpPingMax;
    }

    public double getIcmpPingStddev()
    {
        return icmpPingStddev;
    }

    public void setIcmpPingStddev(double icmpPingStddev)
    {
        this.icmpPingStddev = icmpPingStddev;
    }

    public double getHttpPingMin()
    {
        return httpPingMin;
    }

    public void setHttpPingMin(double httpPingMin)
    {
        this.httpPingMin = httpPingMin;
    }

    public double getHttpPingAvg()
    {
        return httpPingAvg;
    }

    public void setHttpPingAvg(double httpPingAvg)
    {
        this.httpPingAvg = httpPingAvg;
    }

    public void setHttpPingMax(double httpPingMax)
    {
        this.httpPingMax = httpPingMax;
    }

    public double getHttpPingMax()
    {
        return httpPingMax;
    }

    public double getHttpPingStddev()
    {
        return httpPingStddev;
    }

    public void setHttpPingStddev(double httpPingStddev)
    {
        this.httpPingStddev = httpPingStddev;
    }

    public void setQueryResult(QueryResult queryResult)
    {
        this.queryResult = queryResult;
    }

    public QueryResult getQueryResult()
    {
        return queryResult;
    }

    /**
     * Type and subtype both come from connectionInfo, like getNetworkName.
     */
    public int getNetworkType()
    {
        return connectionInfo.getNetworkType();
    }

    public int getNetworkSubtype()
    {
        return connectionInfo.getNetworkSubtype();
    }

    public long getDataVolume()
    {
        return dataVolume;
    }

    /**
     * Replaces the default NetworkInfo2 that the network getters read.
     */
    public void setConnectionInfo(NetworkInfo2 stConnectionInfo)
    {
        this.connectionInfo = stConnectionInfo;
    }

    public long getThroughput()
    {
        return throughput;
    }

    public void setThroughput(long dataThroughPut)
    {
        this.throughput = dataThroughPut;
    }

    public void setDataVolume(long dataVolume)
    {
        this.dataVolume = dataVolume;
    }

    public int getFbVideoLoadTime()
    {
        return fbVideoLoadTime;
    }

    public void setFbVideoLoadTime(int fbVideoLoadTime)
    {
        this.fbVideoLoadTime = fbVideoLoadTime;
    }

    public int getFbVideoStallTime()
    {
        return fbVideoStallTime;
    }

    public void setFbVideoStallTime(int fbVideoStallTime)
    {
        this.fbVideoStallTime = fbVideoStallTime;
    }

    public long getFbVideoThroughput()
    {
        return fbVideoThroughput;
    }

    public void setFbVideoThroughput(long fbVideoThroughput)
    {
        this.fbVideoThroughput = fbVideoThroughput;
    }

    public long getLoadTime()
    {
        return loadTime;
    }

    public void setLoadTime(long loadTime)
    {
        this.loadTime = loadTime;
    }

    public String getVideoQuality()
    {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality)
    {
        this.videoQuality = videoQuality;
    }

    public String getVideoResolution()
    {
        return videoResolution;
    }

    public void setVideoResolution(String videoResolution)
    {
        this.videoResolution = videoResolution;
    }

    public int getStallCount()
    {
        return stallCount;
    }

    public void setStallCount(int stallCount)
    {
        this.stallCount = stallCount;
    }

    public long getStallTime()
    {
        return stallTime;
    }

    public void setStallTime(long stallTime)
    {
        this.stallTime = stallTime;
    }

    public long getVideoLength()
    {
        return videoLength;
    }

    public void setVideoLength(long videoLength)
    {
        this.videoLength = videoLength;
    }

    public String getVideoTitle()
    {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle)
    {
        this.videoTitle = videoTitle;
    }

    public double getDownloadThroughput()
    {
        return downloadThroughput;
    }

    public double getUploadThroughput()
    {
        return uploadThroughput;
    }

    public void setDownloadThroughput(double downloadThroughput)
    {
        this.downloadThroughput = downloadThroughput;
    }

    public void setUploadThroughput(double uploadThroughput)
    {
        this.uploadThroughput = uploadThroughput;
    }

    public void setLatitude(double dataLattitude)
    {
        this.latitude = dataLattitude;
    }

    public void setLongitude(double dataLongitude)
    {
        this.longitude = dataLongitude;
    }

    /**
     * The setter is named setSpeedDownlink but writes the downlinkSpeed field; getSpeedDownlink
     * reads the same field back.
     */
    public void setSpeedDownlink(int downlinkSpeed)
    {
        this.downlinkSpeed = downlinkSpeed;
    }

    public void setSpeedUplink(int uplinkSpeed)
    {
        this.uplinkSpeed = uplinkSpeed;
    }

    public boolean getContainsDownlink()
    {
        return containsDownlink;
    }

    public boolean getContainsHttpPing()
    {
        return containsHttpPing;
    }

    public boolean getContainsIcmpPing()
    {
        return containsIcmpPing;
    }

    public boolean getContainsUplink()
    {
        return containsUplink;
    }

    public boolean getContainsVideoTest()
    {
        return containsVideoTest;
    }

    public boolean getContainsWebsite()
    {
        return containsWebsite;
    }

    public void setContainsDownlink(boolean containsDownlink)
    {
        this.containsDownlink = containsDownlink;
    }

    public void setContainsHttpPing(boolean containsHttpPing)
    {
        this.containsHttpPing = containsHttpPing;
    }

    public void setContainsIcmpPing(boolean containsICMPPing)
    {
        this.containsIcmpPing = containsICMPPing;
    }

    public void setContainsUplink(boolean containsUplink)
    {
        this.containsUplink = containsUplink;
    }

    public void setContainsVideoTest(boolean containsVideoTest)
    {
        this.containsVideoTest = containsVideoTest;
    }

    public void setContainsWebsite(boolean containsWebsite)
    {
        this.containsWebsite = containsWebsite;
    }

    // bit flags of the contained test types
    public int getContainsFlags()
    {
        // Bit 0 is downlink, 1 uplink, 2 HTTP ping, 3 ICMP ping, 4 website and 5 video. For
        // example, downlink plus ICMP ping gives 1 + 8 = 9. The largest value is 63, so it fits in
        // the byte.
        byte res = 0;
        res |= (getContainsDownlink() ? 1 : 0);
        res |= (getContainsUplink() ? 1 : 0) << 1;
        res |= (getContainsHttpPing() ? 1 : 0) << 2;
        res |= (getContainsIcmpPing() ? 1 : 0) << 3;
        res |= (getContainsWebsite() ? 1 : 0) << 4;
        res |= (getContainsVideoTest() ? 1 : 0) << 5;

        return res;
    }

    public int getSpeedDownlink()
    {
        return downlinkSpeed;
    }

    public int getSpeedUplink()
    {
        return uplinkSpeed;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    /**
     * The default is RateCalcMethod.AVERAGE until this setter is called.
     */
    public void setThroughputMethod(RateCalcMethod throughputCalculationMethod)
    {
        throughputMethod = throughputCalculationMethod;
    }

    public RateCalcMethod getThroughputMethod()
    {
        return throughputMethod;
    }

    public TestTrigger getType()
    {
        return type;
    }


}
