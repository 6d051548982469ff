/*
 * Runs a multi-stage network measurement (downlink, uplink, ICMP and HTTP ping, gateway and router
 * queries, website load, video and a feedback query) on one Android Handler. Worker threads and
 * tasks post numbered messages, and handleMessage turns each one into result processing and a
 * callback to the listener. runStep chains the stages and falls through to the next step when the
 * config disables a stage or its throughput gate fails. Each stage writes a brace-delimited text
 * block into logBuilder and then into reportBuilder, and its numbers go into a MeasurementResult.
 * Message 1 ends a run: finishTest stores and uploads the report and clears state, then step 11
 * posts message 2. Error codes, pingCount, sampleBuffers and logBuilder are shared by all stages
 * and reset when a stage starts, so stages must run one at a time.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.speedtest.sdk.model.RateCalcMethod;
import com.speedtest.sdk.model.TestOutcome;
import com.tm.autotest.MutedConfig;
import com.tm.cell.CellData;
import com.tm.cell.CellInfoWrapper;
import com.tm.config2.FlagConfig;
import com.tm.json.JsonBuilder;
import com.tm.location.LocationHelper;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.location2.LocationTracker2;
import com.tm.message.UploadClient;
import com.tm.message.UploadParams;
import com.tm.monitoring.EventLogger;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.SdkUpgradeDetector;
import com.tm.monitoring.TelephonyMonitor;
import com.tm.monitoring.UidTrafficStats;
import com.tm.monitoring.feedback.SpeedTestRequester;
import com.tm.prefs.SpeedTestStore;
import com.tm.t.signal.SignalStrengthInfo;
import com.lanberio.runtime.RuntimeHub;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.speedtest.result.HttpQueryResult;
import com.tm.speedtest.result.PingResult;
import com.tm.speedtest.result.QueryResult;
import com.tm.speedtest.result.UpnpQueryResult;
import com.tm.speedtest2.AbstractTask;
import com.tm.speedtest2.FritzBoxTask;
import com.tm.speedtest.tasks.HttpPingTask;
import com.tm.speedtest2.InterruptDescription;
import com.tm.speedtest.tasks.PingTask;
import com.tm.speedtest2.PreDownloadTask;
import com.tm.speedtest2.ServerConfigTask;
import com.tm.speedtest2.StatusRequestTask;
import com.tm.speedtest2.ThroughputCollector;
import com.tm.speedtest2.VideoTestTask;
import com.tm.speedtest.trigger.MeasurementResult;
import com.tm.speedtest.trigger.StatsCollector;
import com.tm.speedtest.trigger.TestTrigger;
import com.tm.speedtest.util.HttpPingCollector;
import com.tm.net.probe.NetworkInfo2;
import com.tm.net.probe.RouterModelRegistry;
import com.tm.net.probe.RouterModelRegistry.RouterModel;
import com.tm.net.probe.SampleBuffer;
import com.tm.net.probe.TimingWebViewClient;
import com.tm.net.probe.UrlEncoder;
import com.tm.speedtest.util.VolumeLimits;
import com.tm.u.d.speedtest.ServerTargets;
import com.tm.u.d.video.MediaSource;
import com.tm.u.d.video.StreamInfo;
import com.evrezo.observer.CellSignalListener;
import com.evrezo.observer.SpeedometerRegistry;
import com.tm.consent.NetworkRanking;
import com.tm.logging.events.SpeedTestLog;
import com.tm.timeutil.DateUtil;
import com.tm.wifi.NetworkSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the steps of a speed test and reports the progress to a listener
 */
public final class SpeedTestController
        implements
        Handler.Callback,
        CellSignalListener,
        SpeedTestRequester.ResultListener
{

    /**
     * The key picks which field of each feedback object handleJsonResult reads. finishDownloadTest
     * sets MOBILE or WIFI from the connection at that moment, and reset and startDownloadTest put
     * it back to UNKNOWN.
     */
    private enum ConnectionType
    {
        MOBILE("m"),
        WIFI("w"),
        UNKNOWN("");

        final String key;

        ConnectionType(String key)
        {
            this.key = key;
        }
    }


    /**
     * Used to prepare the video stream in onVideoStreamReady.
     */
    private final Context context;

    private final SpeedTestConfig config;

    /**
     * Built once from the config and read by buildConfigJson and by both throughput stages as
     * their byte caps.
     */
    private final VolumeLimits volumeLimits;

    /**
     * Bound to this controller as its callback, so every task and collector that gets it delivers
     * its messages to handleMessage on the thread that created the controller.
     */
    private final Handler handler;

    /**
     * Holds the target URLs for every stage. checkAndStart initialises it, and message 2001 can
     * replace its settings from a remote config bundle.
     */
    private final ServerTargets targets;

    /**
     * Only index 0 is used in the shown code: message 402 fills it with page-load start times and
     * recordEndTime reads it. It is cleared with Arrays.fill whenever a stage starts.
     */
    private final SampleBuffer[] sampleBuffers;

    /**
     * The app's own Linux uid, used to read this app's traffic counters before and after the
     * website test.
     */
    private final int appUid;

    /**
     * Event log owned by this controller; buildResultString writes it into the upload only when it
     * has entries.
     */
    private final SpeedTestLog logger;

    /**
     * Registered for this controller at step 0 and unregistered at step 11, so signal callbacks
     * arrive only during a run.
     */
    private final SpeedometerRegistry telephonyInfo;

    /**
     * Derived from measurementTime in startTest and written as "uid" into the config block of the
     * report.
     */
    private String measurementId;

    /**
     * Set by whichever stage failed last, or by messages 501 to 509. Its braces are stripped
     * before it enters a report block.
     */
    String errorMessage;

    /**
     * Created only for automatic tests when the flag config asks for GPS. getLocation prefers its
     * fix when LocationHelper rates it better than the monitor's last location.
     */
    private LocationTracker2 gpsTracker;

    /**
     * Thread running currentTask. stop interrupts it only while it is alive and then drops the
     * reference.
     */
    private Thread worker;

    private AbstractTask currentTask;

    /**
     * Set by stop and by finishTask(true). Stage completion handlers check it to end the run
     * early, and report blocks write code 500 for it. startDownloadTest and finishTest clear it.
     */
    private boolean cancelled;

    /**
     * Written by every requestCancel call and reported to the listener as CANCEL_REASON with
     * message 2 when it is not NONE.
     */
    private TestOutcome.CancelReason cancelReason = TestOutcome.CancelReason.NONE;

    private ConnectionType connectionType = ConnectionType.UNKNOWN;

    /**
     * Start at -1 until the first reset or stage start sets them to 0. The finish methods then
     * fill them from the collectors.
     */
    private int downloadResultMain = -1;
    private int uploadResultMain = -1;

    /**
     * ICMP ping statistics, copied from a successful PingResult in handlePingResult.
     */
    private double pingMax = -1;

    private double pingMin = -1;

    private double pingAvg = -1;

    /**
     * HTTP ping delay statistics derived in computeDelayStats from the TCP durations of the
     * collected connections.
     */
    private double avgDelay = -1;

    private double minDelay = -1;

    private double maxDelay = -1;

    /**
     * Website load duration, computed in recordEndTime as the page end time minus the first start
     * time.
     */
    private int testDuration = -1;

    /**
     * Counts message 403 deliveries since startWebDownload. Only the first one, seen while this is
     * still 0, is recorded.
     */
    private int requestCount = 0;
    private int downloadResultAvg = -1;
    private int downloadResultB50 = -1;
    private int downloadResultB60 = -1;

    private int uploadResultAvg = -1;
    private int uploadResultB50 = -1;
    private int uploadResultB60 = -1;

    /**
     * errorCode belongs to the stage now finishing, lastErrorCode keeps the HTTP ping result and
     * pingErrorCode the ICMP ping result. finishTest checks all three to decide whether the upload
     * goes to the database only.
     */
    private int errorCode;
    private int lastErrorCode;
    private int pingErrorCode;
    /**
     * Counts the sample buffers in use. recordEndTime uses it as the sign that at least one
     * page-load start arrived.
     */
    private int pingCount;

    private VideoTestTask videoTask = null;

    /**
     * Handed to every HttpPingTask, which fills it. computeDelayStats reads its results when
     * message 312 arrives.
     */
    private final HttpPingCollector httpPingCollector = new HttpPingCollector();

    /**
     * Holds the block of the stage now running and is cleared at each stage start. reportBuilder
     * collects the finished blocks of the whole run for upload.
     */
    private final StringBuilder logBuilder = new StringBuilder(8192);

    private final StringBuilder reportBuilder = new StringBuilder();

    private MediaPlayer mediaPlayer;

    /**
     * Both collectors are created on first use with the streams and timeouts of the config at that
     * time, then reused by later runs of this controller.
     */
    private ThroughputCollector downloadTask;

    private ThroughputCollector uploadTask;

    /**
     * Public switch that, together with config.isStoreToDb, decides whether finishTest adds the
     * entry to StatsCollector.
     */
    public boolean reportEnabled = true;

    private long startTime;

    private long measurementTime;

    /**
     * Created lazily by getResultEntry and kept after finishTest, so a later run reuses the same
     * object and overwrites its timestamp.
     */
    private MeasurementResult resultEntry;

    /**
     * Feedback values from the server response, truncated to int in handleJsonResult.
     */
    private int downloadRate;

    private int uploadRate;

    /**
     * Average of the three fastest of exactly five HTTP pings; it stays 0 for any other count.
     */
    private double trimmedDelay;

    /**
     * Gets a network snapshot at reset and before every stage that runs. finishTest passes the
     * list to NetworkRanking.selectBest to pick the connection info for the result.
     */
    private List<NetworkInfo2> cellSamples = new ArrayList<>();

    /**
     * Singleton store that persists across runs: the daily test counters and the last downlink
     * speed with its time, which isThroughputSufficient reads.
     */
    private final SpeedTestStore dataCounters = SpeedTestStore.INSTANCE;

    /**
     * Most recent signal that supports data service. It is written into every log event, and
     * notifyPhase sends its level to the listener.
     */
    private SignalStrengthInfo signalStrength;

    /**
     * WiFi connection info whose BSSID keys the router registry lookups and the learned router
     * models.
     */
    private NetworkSnapshot currentCell = null;

    private RouterModel routerType = RouterModel.UNKNOWN;

    private QueryResult routerResult;

    private JSONObject responseJson;

    /**
     * Traffic counters taken when the website test starts. recordEndTime replaces each with the
     * difference since then.
     */
    private long uidRxBytes;
    private long uidTxBytes;

    private long mobileRxBytes;
    private long mobileTxBytes;

    private long totalRxBytes;
    private long totalTxBytes;

    /**
     * Set from UrlEncoder.computeDelay on a successful ICMP ping and truncated to an int value.
     */
    private double pingAverage;

    private String webDownloadUrl;


    /**
     * Receives every message id that handleMessage finishes with, together with its error value
     * and bundle. Calls run while locked on the listener object.
     */
    private ResultListener listener;

    /**
     * Constructor
     *
     * @param context  of the application
     * @param config   configuration parameters
     * @param callback log that collects speed test events
     */
    private SpeedTestController(Context context, SpeedTestConfig config,
                                SpeedTestLog callback)
    {
        // Private: instances come from create, which supplies a new SpeedTestLog.
        this.context = context;
        this.config = config;
        this.volumeLimits = new VolumeLimits(config);
        // Handler(Callback) binds to the Looper of the calling thread, so the controller must be
        // created on a thread that has one, and all message handling then runs on that thread.
        this.handler = new Handler(this);
        this.targets = new ServerTargets(this.config);
        this.sampleBuffers = new SampleBuffer[128];
        this.appUid = context.getApplicationInfo().uid;
        this.logger = callback;
        // Fetched once. runStep registers and unregisters this controller with it.
        this.telephonyInfo = NetPerformMonitor.getInstance().getMonitoringListeners().getSpeedometer();
    }

    @Override
    public void onSignalStrengthChanged(SignalStrengthInfo signal, int subId)
    {
        // Signals that do not cover data service are ignored, so the field keeps the last
        // data-capable value rather than being cleared.
        if (signal != null && signal.supportsService(CellInfoWrapper.DataType.DATA))
        {
            signalStrength = signal;
        }
    }

    /**
     * Creates a speed test controller
     *
     * @param context of the current application
     * @param config  configuration for the test
     * @return new instance of the speed test controller
     */
    public static SpeedTestController create(Context context,
                                             SpeedTestConfig config)
    {
        return new SpeedTestController(context, config, new SpeedTestLog());
    }

    /**
     * Counts the tests of the current day per connection type
     */
    private void updateCounters() {
        // Worked example: the stored timestamp is from yesterday and this run is on WiFi, so the
        // counters become wifi=1, mobile=0 and the old counts are dropped. If it is the same day
        // with wifi=2, mobile=3 and the connection is mobile, they become wifi=2, mobile=4.
        boolean mobile = NetworkUtils.isMobileConnection(false);
        int wc = 0;
        int mc = 1;

        if (!mobile) {
            wc = 1;
            mc = 0;
        }

        // Compares calendar days, not elapsed time, so measurementTime must be set first, as
        // startTest does.
        if (DateUtil.startOfDay(dataCounters.getSpeedTestTs()) == DateUtil.startOfDay(measurementTime)) {
            wc += dataCounters.getDailySpeedTestCounterWifi();
            mc += dataCounters.getDailySpeedTestCounterMobile();
        }

        dataCounters.setDailySpeedTestCounterWifi(wc);
        dataCounters.setDailySpeedTestCounterMobile(mc);
        // The timestamp moves forward on every call, so the next run is compared against this one.
        dataCounters.setSpeedTestTs(measurementTime);
    }

    /**
     * The first assignment takes no lock. Later swaps lock the previous listener, the same object
     * handleMessage locks while calling it, so a swap waits for a callback that is running on that
     * object.
     */
    public void setListener(ResultListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        } else {
            synchronized(this.listener) {
                this.listener = listener;
            }
        }
    }

    /**
     * After this, handleMessage still processes messages but skips the callback.
     */
    public void clearListener() {
        if (this.listener == null) {
           return;
        }

        synchronized(this.listener) {
            this.listener = null;
        }
    }

    /**
     * Drops every pending message, including the self-repeating 303 and a queued finish message 1.
     */
    public void cancelCallbacks() {
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Steps run in the order 0, 1, 2, 3, 4, 6, 5, 8, 10, 11. An enabled stage starts
     * asynchronously and breaks, and a disabled or gated stage recurses straight into the next
     * step. For example, with download and upload off and ICMP ping on, runStep(2) calls 3, which
     * calls 4, which starts the ICMP ping. Apart from that recursion, the shown code calls it only
     * with 11 after finishTest, so callers request the next step once a stage's completion message
     * arrives.
     */
    public void runStep(int step) {
        switch(step) {
            case 0:
                //start of test
                telephonyInfo.register(this);

                // With request mapping, a ServerConfigTask thread runs first. Otherwise message
                // 1000 calls checkAndStart, but only when config.isStart() is true.
                if (config.isRequestMapping()) {
                    startWorkerThread();
                } else {
                    handler.sendEmptyMessage(1000);
                }

                // Runs right after the start is triggered; the test itself starts later, from the
                // message queue.
                NetPerformMonitor.getInstance().refreshIfStale();

                break;
            case 1:
                // The network check is gated on the ICMP ping flag, not on a flag of its own.
                if (config.isPing()) {
                    startNetworkCheck();
                    break;
                }

                runStep(2);
                break;
            case 2:
               //start downlink
               if (config.isDl()) {
                   addCellSample();
                   startDownloadTest();
                   break;
               }

               runStep(3);

               break;
            case 3:
               //start uplink
               if (config.isUl() && isThroughputSufficient(config.getUlEval())) {
                   addCellSample();
                   startUploadTest();
                   break;
               }

               runStep(4);

               break;
            case 4:
               //icmp ping
               if (config.isPing() && isThroughputSufficient(config.getPingEval())) {
                   addCellSample();
                   startIcmpPing();
                   break;
               }

               runStep(6);

               break;
            case 5:
                //web download
                if (config.isWeb() && isThroughputSufficient(config.getWebEval())) {
                    addCellSample();
                    startWebDownload();
                    break;
                }

                runStep(8);

                break;
            case 6:
                //http ping
                if (config.isHttpPing() && isThroughputSufficient(config.getPingEval())) {
                    addCellSample();
                    startHttpPing();
                    break;
                }

                runStep(5);

                break;
            case 8:
                //video
                if (config.isVideo() && isThroughputSufficient(config.getVideoEval())) {
                    addCellSample();
                    startVideoTest();
                    break;
                }

                runStep(10);

                break;
            case 9:
                // Step 9 is the manual start for configs that do not start from message 1000, so
                // between them checkAndStart runs only once per start.
                if (!config.isStart()) {
                    checkAndStart();
                }

                break;
            case 10:
               //feedback query
               if (config.isFeedback()) {
                   // Sends the feedback query. Its answer comes back as message 601, and
                   // handleJsonResult then posts 602.
                   requestLocationUpdate();
                   break;
               }

               if (handler != null) {
                   // Without a feedback query the run ends here: finishTask(false) posts message
                   // 1.
                   finishTask(false);
               }

               break;
            case 11:
               // Message 2 reaches the listener with the cancel reason, if there is one, after
               // finishTest has run.
               handler.sendEmptyMessage(2);
               telephonyInfo.unregister(this);
               break;
            default:
               break;
        }
    }

    private void addCellSample() {
        // Each snapshot records whether WiFi was connected at that moment.
        cellSamples.add(NetworkInfo2.create(NetworkUtils.isWifiConnected()));
    }

    /**
     * Stops the running test
     */
    public void stop()
    {
        // Set first so the completion handlers that run after the interrupt see it and end the
        // run. stop posts no finish message itself.
        this.cancelled = true;

        if (this.worker != null && this.worker.isAlive())
        {
            this.worker.interrupt();
            if (this.currentTask != null)
            {
                this.currentTask.interrupt();
                this.currentTask = null;
            }
            this.worker = null;
        }

        // The throughput collectors and the video task get their stop signals even when no worker
        // thread is alive, because they do not run on the worker field.
        if (this.downloadTask != null)
        {
            this.downloadTask.signalStop();
        }

        if (this.uploadTask != null)
        {
            this.uploadTask.signalStop();
        }

        if (this.videoTask != null)
        {
            this.videoTask.cancel();
        }
    }

    /**
     * Reset collected data
     */
    private void reset()
    {
        // Removes messages still queued from an earlier run before the counters are cleared.
        this.handler.removeCallbacksAndMessages(null);

        this.pingCount = 0;
        this.errorCode = 0;

        // Results go to 0 here, while the B50 and Avg variants go to -1.
        this.downloadResultMain = 0;
        this.uploadResultMain = 0;

        this.pingMax = 0;
        this.pingMin = 0;
        this.pingAvg = 0;

        this.avgDelay = 0;
        this.minDelay = 0;
        this.maxDelay = 0;

        this.testDuration = 0;

        this.connectionType = ConnectionType.UNKNOWN;

        this.downloadResultB50 = -1;
        this.downloadResultAvg = -1;

        this.uploadResultB50 = -1;
        this.uploadResultAvg = -1;

        this.pingCount = 0;
        this.errorCode = 0;
        this.responseJson = new JSONObject();

        // Clears any page-load start times an earlier run left behind.
        Arrays.fill(this.sampleBuffers, null);
        this.reportBuilder.setLength(0);

        //add first sample
        addCellSample();
    }

    private void buildConfigJson() {
        // Must run after reset, which empties reportBuilder, because this block becomes the first
        // content of the report.
        JsonBuilder builder = new JsonBuilder();
        builder.putJsonObject(
                "SpeedTestConfig",
                new JsonBuilder()
                    .putInt("v", 2)
                    .putInt("stType", this.config.getType().getCode())
                    .putJsonObject("stCounter", new JsonBuilder()
                        .putInt("mobile", this.dataCounters.getDailySpeedTestCounterMobile())
                        .putInt("wifi",  this.dataCounters.getDailySpeedTestCounterWifi()))
                    .putString("uid", this.measurementId)
                    .putObject("targets", this.targets)
                        .putJsonObject(
                            "cfg",
                            new JsonBuilder()
                                .putInt("v", this.config.getConfigVersion())
                                .putBoolean("dl", this.config.isDl())
                                .putBoolean("ul", this.config.isUl())
                                .putBoolean("pingIcmp", this.config.isPing())
                                .putBoolean("pingHttp", this.config.isHttpPing())
                                .putBoolean("website", this.config.isWeb())
                                .putBoolean("video", this.config.isVideo())
                                .putBoolean("queryFeedback", this.config.isFeedback())
                        ).putJsonObject(
                                "limits",
                    new JsonBuilder()
                        .putLong("dlMaxkBytes", this.volumeLimits.getDownloadMaxBytes() / 1024L)
                        .putLong("ulMaxkBytes", this.volumeLimits.getUploadMaxBytes() / 1024L)
                        )
        );

        this.reportBuilder.append(builder.toString());
    }

    private void startWorkerThread() {
        // The config task reports back through the same handler as every other task.
        this.currentTask = new ServerConfigTask(this.handler);
        this.worker = new Thread(currentTask);
        worker.start();
    }

    private void startTest() {
        // The timestamp must come first: the result entry, the session id and the daily counters
        // all read it.
        this.measurementTime = SystemInfo.getCurrentTime();
        this.resultEntry = getResultEntry();
        this.resultEntry.setTimestamp(measurementTime);
        // The throughput method comes from the config as a numeric value and is converted to the
        // SDK's RateCalcMethod.
        this.resultEntry.setThroughputMethod(RateCalcMethod.fromValue(config.getTputMethod()));

        this.measurementId = SessionIdGenerator.generateId(measurementTime);

        updateCounters();

        FlagConfig networkInfo = NetPerformMonitor.getFlagConfig();

        // Only automatic tests touch the GPS tracker. It is created and asked for the "gps"
        // provider, or stopped and dropped when the flag config turns GPS off. endCall is also
        // invoked on the runtime's network provider.
        if (config.getType() == TestTrigger.AUTOMATIC) {
            if (networkInfo.isLocationGps()) {
                if (gpsTracker == null) {
                    gpsTracker = new LocationTracker2();
                }
                gpsTracker.requestProvider("gps");
            } else {
                if (gpsTracker != null) {
                    gpsTracker.stopUpdates();
                }
               gpsTracker = null;
            }

            RuntimeHub.getNetworkProvider().endCall();
        }

        // isSpareFlag gates an extra location request, made with the flag config's speed-test
        // mode.
        if (networkInfo.isSpareFlag()) {
            NetPerformMonitor.getInstance().requestLocationUpdate(networkInfo.getSpeedtestMode());
        }

        // reset runs after the counters and location requests and before the config block is
        // written.
        reset();
        buildConfigJson();

        // Message 0 has no case in handleMessage, so it goes straight to the listener.
        handler.sendEmptyMessage(0);
    }

    /**
     * Launches the download test
     */
    private void startDownloadTest()
    {
        // Clears any earlier stop, so the download begins uncancelled. Unlike reset, it leaves
        // reportBuilder and the message queue alone, so earlier blocks stay.
        this.cancelled = false;

        this.downloadResultMain = 0;
        this.uploadResultMain = 0;

        this.pingMax = 0;
        this.pingMin = 0;
        this.pingAvg = 0;

        this.avgDelay = 0;
        this.minDelay = 0;
        this.maxDelay = 0;

        this.testDuration = 0;

        this.connectionType = ConnectionType.UNKNOWN;

        this.downloadResultB50 = -1;
        this.downloadResultAvg = -1;

        this.uploadResultB50 = -1;
        this.uploadResultAvg = -1;

        this.pingCount = 0;
        this.errorCode = 0;
        this.responseJson = new JSONObject();

        Arrays.fill(this.sampleBuffers, null);
        this.logBuilder.setLength(0);

        // Opens the SpeedTestDL block; "v{4}" is a closed sub-field, and finishDownloadTest
        // appends the matching outer closing brace.
        this.logBuilder.append("SpeedTestDL{v{").append(4).append("}");

        this.logBuilder.append("tputcalc{")
                .append(this.config.getTputMethod()).append("}");

        this.startTime = SystemInfo.getCurrentTime();

        if (this.downloadTask == null)
        {
            this.downloadTask = new ThroughputCollector(this.handler,
                    this.config.getDlStreams(),
                    RateCalcMethod.fromValue(this.config.getTputMethod()), true,
                    this.config.getDlTimeoutMs());
        }

        // The INIT and PRE events go into the block before the transfer starts. Only PRE also
        // sends the signal level to the listener.
        appendLogEntry(EventLogger.Phase.INIT);
        appendLogEntry(EventLogger.Phase.PRE);
        this.downloadTask.startDownlink(this.targets.getDownlinkTest(),
                this.volumeLimits.getDownloadMaxBytes());
    }

    private void checkAndStart() {

        // Targets must be initialised before the selected target is checked for eligibility.
        targets.initTargets();
        TestOutcome.SkipReason reason = TestEligibility.checkEligibility(this.targets.getSelectedTarget(), this.config);
        if (reason == TestOutcome.SkipReason.NONE) {
            startTest();
        } else {
            // The listener gets the skip reason code as skippedReason in message 1002. Then
            // finishTask(false) posts message 1 so the run still closes.
            handler.obtainMessage(1002, Integer.valueOf(reason.getCode())).sendToTarget();
            finishTask(false);
        }
    }

    /**
     * Launches the upload test
     */
    private void startUploadTest()
    {
        // Download results and the connection type are kept, so isWebTestAllowed and the feedback
        // lookup can use both directions later.
        this.uploadResultMain = 0;
        this.pingCount = 0;

        Arrays.fill(this.sampleBuffers, null);
        this.logBuilder.setLength(0);
        this.logBuilder.append("SpeedTestUL{v{4}");
        this.logBuilder.append("tputcalc{")
                .append(this.config.getTputMethod()).append("}");

        this.startTime = SystemInfo.getCurrentTime();

        if (this.uploadTask == null) {
            this.uploadTask = new ThroughputCollector(this.handler, this.config.getUlStreams(),
                    RateCalcMethod.fromValue(this.config.getTputMethod()),
                    false, this.config.getUlTimeoutMs());
        }

        appendLogEntry(EventLogger.Phase.INIT);
        appendLogEntry(EventLogger.Phase.PRE);

        this.uploadTask.startUplink(this.targets.getUplinkTest(), this.volumeLimits.getUploadMaxBytes());
    }



    /**
     * Start the icmp ping test
     */
    private void startIcmpPing()
    {
        this.logBuilder.setLength(0);

        this.pingMax = 0;
        this.pingMin = 0;
        this.pingAvg = 0;
        this.pingAverage = 0;

        this.pingCount = 0;
        Arrays.fill(this.sampleBuffers, null);

        // The ICMP target URL is also compared with the host of each message 304, to tell this
        // ping's result apart from the gateway ping's.
        String path = this.targets.getIcmpPingTest().getTargetUrl();

        this.currentTask = new PingTask(this.handler, path,
                PingTask.PingMode.ICMP_URL, this.config);
        worker = new Thread(this.currentTask);

        this.startTime = SystemInfo.getCurrentTime();

        this.logBuilder.setLength(0);
        // The block is left open. appendPingResult closes it only for a successful result, so a
        // failed ICMP ping adds no block to the report.
        this.logBuilder.append("PingICMP{v{3}");
        this.logBuilder.append("url{").append(path)
                .append("}");
        this.logBuilder.append("cmd{").append("ping").append(" ")
                .append(this.config.getPingIcmpParams())
                .append(" ").append(path).append("}");
        this.logBuilder.append("dt{")
                .append(DateUtil.describeTimestamp(this.startTime)).append("}");
        appendLogEntry(EventLogger.Phase.PRE);
        this.worker.start();
    }

    /**
     * Starts the check of the current network (Wifi)
     */
    private void startNetworkCheck() {
        // Reuses or creates the result entry so the router query has somewhere to store its
        // result.
        this.resultEntry = getResultEntry();
        this.resultEntry.setTimestamp(measurementTime);

        // Off WiFi, no pre-download runs and message 320 goes to the listener at once, since
        // handleMessage has no case for it.
        if (NetworkUtils.isWifiConnected()) {
            String path = this.targets.getSelectedTarget().getTargetUrl();
            this.currentTask = new PreDownloadTask(this.handler, path);
            this.worker = new Thread(this.currentTask);
            this.worker.start();
        } else {
            handler.obtainMessage(320, null).sendToTarget();
        }
    }

    /**
     * Start the gateway ping task
     */
    private void startGatewayPing() {
        // Started from message 304 when the ICMP ping finished on WiFi. Its own result comes back
        // as another 304 whose host differs from the ICMP target.
        String gwPath = NetworkUtils.getGatewayAddress();

        this.currentTask = new PingTask(this.handler, gwPath, PingTask.PingMode.ICMP_GATEWAY, this.config);
        this.worker = new Thread(this.currentTask);

        this.startTime = SystemInfo.getCurrentTime();

        this.logBuilder.setLength(0);
        this.logBuilder.append("PingGW{v{3}");

        this.logBuilder.append("url{").append(gwPath).append("}");

        this.logBuilder.append("cmd{").append("ping").append(" ")
                .append(this.config.getPingIcmpParams())
                .append(" ").append(gwPath).append("}");

        this.logBuilder.append("dt{")
                .append(DateUtil.describeTimestamp(this.startTime)).append("}");
        appendLogEntry(EventLogger.Phase.PRE);

        this.worker.start();
    }

    private boolean checkFritzBox() {
        // The lookup result is stored in routerType and currentCell, which handleUpnpResponse and
        // handleHttpResponse read to learn the router model later.
        this.currentCell = RuntimeHub.getWifiProvider().getConnectionInfo();
        if (this.currentCell != null) {
            String bssid = this.currentCell.getBssid();
            this.routerType = RouterModelRegistry.getInstance().lookup(bssid);
            // Queries the router when the registry already lists the BSSID as FRITZBOX, or when
            // the BSSID is unknown and config.isIadTae() allows probing. A true return tells the
            // message 304 handler to stop without posting 300.
            if ((routerType == RouterModel.UNKNOWN && this.config.isIadTae()) || routerType == RouterModel.FRITZBOX) {
                String path = NetworkUtils.getGatewayAddress();
                this.currentTask = new FritzBoxTask(this.handler, path);
                this.worker = new Thread(this.currentTask);
                this.worker.start();
                return true;
            }
        }

        return false;
    }

    /**
     * Process response from request for WLAN infos
     *
     * @param answer raw response, stored Base64 encoded in the report
     */
    private void handleUpnpResponse(String answer) {
        if (answer != null && answer.length() > 0) {
            // Base64 output has no braces, so the raw answer cannot break the brace nesting of the
            // report. NO_WRAP keeps it on one line.
            String encoded = Base64.encodeToString(answer.getBytes(), Base64.NO_WRAP);
            this.reportBuilder.append("UPnP{").append(encoded)
                    .append("}");
        }

        this.routerResult = new UpnpQueryResult(this.currentCell);
        // A successful parse attaches the result to the entry and, for a BSSID still UNKNOWN,
        // records it as FRITZBOX so later runs query it without needing isIadTae.
        boolean collected = this.routerResult.parse(answer);
        if (this.resultEntry != null && collected) {
            resultEntry.setQueryResult(this.routerResult);
        }

        if (this.currentCell != null && collected &&
                routerType == RouterModel.UNKNOWN){
            RouterModelRegistry.getInstance()
                    .addBssid(this.currentCell.getBssid(), RouterModel.FRITZBOX);
        }
    }

    private boolean checkEasyBox() {

        // Looks up the BSSID again after any learning in handleUpnpResponse. After a successful
        // UPnP parse the BSSID reads FRITZBOX, so this returns false and no EasyBox query follows.
        this.currentCell = RuntimeHub.getWifiProvider().getConnectionInfo();

        if (this.currentCell != null) {
            String bssid = this.currentCell.getBssid();
            this.routerType = RouterModelRegistry.getInstance().lookup(bssid);
            // Same rule as checkFritzBox: the BSSID is known as EASYBOX, or it is still unknown
            // and isIadTae() allows probing.
            if ((routerType == RouterModel.UNKNOWN && this.config.isIadTae()) || routerType == RouterModel.EASYBOX) {
                String path = NetworkUtils.getGatewayAddress();

                this.currentTask = new StatusRequestTask(this.handler, path);
                this.worker = new Thread(this.currentTask);
                this.worker.start();
                return true;
            }
        }

        return false;
    }

    private void handleHttpResponse(String answer) {
        if (answer != null && answer.length() > 0) {
            String encoded = Base64.encodeToString(answer.getBytes(),
                    Base64.NO_WRAP);

            this.reportBuilder.append("IADHttp{").append(encoded)
                    .append("}");
        }

        this.routerResult = new HttpQueryResult(this.currentCell);
        boolean collected = this.routerResult.parse(answer);
        if (this.resultEntry != null && collected) {
            resultEntry.setQueryResult(this.routerResult);
        }

        // For a BSSID still UNKNOWN, a successful parse learns EASYBOX and a failed one learns
        // NOT_SUPPORTED. From then on neither router check starts a task for that BSSID.
        if (this.currentCell != null) {
            if (collected && routerType == RouterModel.UNKNOWN){
                RouterModelRegistry.getInstance()
                        .addBssid(this.currentCell.getBssid(), RouterModel.EASYBOX);
            } else if (!collected && routerType == RouterModel.UNKNOWN) {
                RouterModelRegistry.getInstance()
                        .addBssid(this.currentCell.getBssid(), RouterModel.NOT_SUPPORTED);
            }
        }
    }

    /**
     * Start HTTP_URL ping task
     */
    private void startHttpPing() {
        // Clears the HTTP ping statistics and both stored error codes of the ping stages before
        // the new run. The ICMP result is already reflected in the entry.
        this.avgDelay = 0;
        this.minDelay = 0;
        this.maxDelay = 0;
        this.trimmedDelay = 0;

        this.lastErrorCode = 0;
        this.pingErrorCode = 0;
        this.pingCount = 0;

        Arrays.fill(this.sampleBuffers, null);
        String path = this.targets.getHttpPingTest().getTargetUrl();

        // The task fills the shared collector; computeDelayStats turns it into statistics when
        // message 312 arrives.
        this.currentTask = new HttpPingTask(this.handler, this.httpPingCollector,
                path, this.config.getHttpPingTimeoutMs(),
                this.config.getHttpPingCount());
        this.worker = new Thread(currentTask);

        this.startTime = SystemInfo.getCurrentTime();

        this.logBuilder.setLength(0);
        // Opens the PingHTTP block, which computeDelayStats closes.
        this.logBuilder.append("PingHTTP{v{3}");
        this.logBuilder.append("url{").append(path)
                .append("}");
        this.logBuilder.append("dt{")
                .append(DateUtil.describeTimestamp(this.startTime)).append("}");
        appendLogEntry(EventLogger.Phase.PRE);
        this.worker.start();
    }

    /**
     * Create download Task
     *
     * @return web view client that reports the page loading times
     */
    public TimingWebViewClient createDataTask() {
        // The client posts to this controller's handler and stops waiting after the configured web
        // timeout.
        return new TimingWebViewClient(
                this.handler, this.config.getWebTimeoutMs());
    }

    private void startWebDownload() {
        this.pingCount = 0;
        this.requestCount = 0;
        Arrays.fill(this.sampleBuffers, null);

        this.startTime = SystemInfo.getCurrentTime();

        this.logBuilder.setLength(0);
        // The block opens only when there is a result entry. Without one, logBuilder stays empty
        // until recordEndTime.
        if (this.resultEntry != null) {
            this.logBuilder.append("WebDownload{v{1}");

            this.logBuilder
                    .append("dt{")
                    .append(DateUtil
                            .describeTimestamp(this.startTime)).append("}");

            appendLogEntry(EventLogger.Phase.PRE);
            // A skipped test closes and stores its block at once, and the open block is never
            // carried on to recordEndTime.
            boolean skipped = !isWebTestAllowed();
            this.logBuilder.append("skipped{").append(skipped).append("}");
            if (skipped) {
                this.logBuilder.append("}");
                this.reportBuilder.append(this.logBuilder.toString());
                return;
            }

            long currentTime = SystemInfo.getCurrentTime();

            // Baselines for the traffic deltas that recordEndTime computes. They must be taken
            // before the page starts loading.
            this.uidRxBytes = UidTrafficStats.getRxBytes(this.appUid, currentTime);
            this.uidTxBytes = UidTrafficStats.getTxBytes(this.appUid, currentTime);

            this.mobileRxBytes = TrafficStats.getMobileRxBytes();
            this.mobileTxBytes = TrafficStats.getMobileTxBytes();

            this.totalRxBytes = TrafficStats.getTotalRxBytes();
            this.totalTxBytes = TrafficStats.getTotalTxBytes();

            this.webDownloadUrl = this.targets.getWebsiteTest().getTargetUrl();
            this.resultEntry.setWebsite(this.webDownloadUrl);
        }
    }


    public Location getLocation() {
        // Starts from the monitor's last location and switches to the GPS tracker's fix only when
        // LocationHelper rates it better.
        Location loc = NetPerformMonitor.getLastLocation();
        if (this.gpsTracker != null) {
            Location otherLoc = this.gpsTracker.getLastLocation();
            if (LocationHelper.isBetterLocation(otherLoc, loc))
                loc = otherLoc;
        }

        return loc;
    }

    /**
     * Returns the current location if it is recent enough
     *
     * @return the location or null if there is no recent one
     */
    public Location getRecentLocation() {
        Location loc = getLocation();
        Location selectedLoc;

        // Worked example: a fix 299 seconds old is returned, one 301 seconds old gives null.
        if (loc != null && LocationHelper.ageSeconds(loc) <= 300L) {
            selectedLoc = loc;
        } else {
            selectedLoc = null;
        }

        return selectedLoc;
    }

    /**
     * Stores the results, uploads the report and clears the test state
     */
    private void finishTest() {

        // Location updates stop before the entry is filled, so the coordinates come from the
        // latest fix at this moment.
        NetPerformMonitor.getInstance().stopLocationUpdates();

        if (this.gpsTracker != null) {
            this.gpsTracker.stopUpdates();
        }

        if (this.resultEntry != null) {
            Location location = getRecentLocation();
            if (location != null) {
                this.resultEntry.setLatitude(location.getLatitude());
                this.resultEntry.setLongitude(location.getLongitude());
            }

            SdkUpgradeDetector.applyVersionChange();

            if (this.config.isStoreToDb() && this.reportEnabled) {
                // Stores the chosen network snapshot and which stage types the config enabled,
                // whether or not each one actually ran.
                this.resultEntry.setConnectionInfo(NetworkRanking.selectBest(this.cellSamples));

                //store info about executed test or not
                this.resultEntry.setContainsDownlink(this.config.isDl());
                this.resultEntry.setContainsUplink(this.config.isUl());
                this.resultEntry.setContainsHttpPing(this.config.isHttpPing());
                this.resultEntry.setContainsIcmpPing(this.config.isPing());
                this.resultEntry.setContainsWebsite(this.config.isWeb());
                this.resultEntry.setContainsVideoTest(this.config.isVideo());

                StatsCollector.addEntry(this.resultEntry);
            }

            UploadParams uploadParams = new UploadParams()
                    .speedTest();

            if (this.config.getType() == TestTrigger.AUTOMATIC)
            {
                uploadParams.setMessageType(UploadParams.MessageType.AUTOSPEEDTEST);
            }

            // An uncancelled run with any nonzero error code is kept in the database only. Because
            // finishTask(true) also sets cancelled, a run ended that way does not meet this test.
            if (!this.cancelled && (errorCode != 0 || this.pingErrorCode != 0 || this.lastErrorCode != 0)) {
                uploadParams.setDumpMsgToDBOnly(true);
            }

            // The upload starts only when a result entry exists, but the clean-up below runs
            // either way.
            uploadParams.setMessageBody(buildResultString());
            UploadClient.startUpload(uploadParams);
        }

        this.logBuilder.setLength(0);
        this.reportBuilder.setLength(0);
        this.cancelled = false;
        this.errorCode = 0;
        this.pingCount = 0;

        Arrays.fill(this.sampleBuffers, null);

        // Drops finish requests still queued, for example when both a stage and a cancel posted
        // message 1, so finishTest does not run twice for one run.
        this.handler.removeMessages(1);
    }

    /**
     * Creates the result string of the test
     *
     * @return debug information followed by the collected report
     */
    private String buildResultString() {
        // For MutedConfig runs, the auto-test manager's output goes onto the end of the report
        // before it is copied.
        if (this.config instanceof MutedConfig)
        {
            final TelephonyMonitor session = NetPerformMonitor.getSession();
            if (session != null)
                session.getAutoTestManager().appendTo(reportBuilder);
        }

        StringBuilder resultBuilder = new StringBuilder(50000);

        final TelephonyMonitor session = NetPerformMonitor.getSession();
        if (session != null)
            session.appendDebugInfo(resultBuilder);

        if (this.logger.hasEntries()) {
            JsonBuilder builder = new JsonBuilder();
            this.logger.writeJson(builder);

            resultBuilder.append(builder.toString());
        }

        // The upload text is the session debug info first, then the event log JSON if any, then
        // the report blocks.
        return resultBuilder.append(reportBuilder).toString();
    }

    private void requestLocationUpdate() {
        Location location = getLocation();
        if (this.resultEntry != null) {
            double latitude;
            // With no location, 0.0 is sent for both coordinates, so the request still goes out.
            double longitude;
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                latitude = 0.0D;
                longitude = 0.0D;
            }

            SpeedTestRequester requester = new SpeedTestRequester();
            // The answer comes back through onSuccess or onFailure, which post message 601 so
            // handleJsonResult runs on the handler thread.
            requester.requestSpeedTest(this, latitude, longitude, 2000);
        } else {
            // Without a result entry no query is sent, and an empty object goes through the same
            // 601 path.
            this.handler.obtainMessage(601, new JSONObject())
                    .sendToTarget();
        }
    }

    private void handleJsonResult(JSONObject result) {
        responseJson = result;
        String key;
        key = this.connectionType.key;
        // An empty object skips parsing, but 602 is still posted below, so the flow goes on either
        // way.
        if (responseJson != null && responseJson.length() > 0) {
            try {
                // Serves only as a check: a missing or non-integer "res" throws, and the whole
                // feedback array is skipped.
                this.responseJson.getInt("res");
                JSONArray arr = this.responseJson.getJSONArray("fbk");
                for (int i = 0; i < arr.length(); i++) {
                    String v;
                    JSONObject o = arr.getJSONObject(i);
                    // "t" selects which result field gets the value, and the value is read from
                    // the field named by the connection type key. Example: WIFI and
                    // {"t":"d","w":45.7} give a feedback download of 45.
                    String t = o.getString("t");
                    if ("d".equals(t)) { // download
                        v = key;
                        int downloadF = (int) o.getDouble(v);
                        this.downloadRate = downloadF;
                        this.resultEntry.setFbDownload(downloadF);
                    } else if ("u".equals(t)) { // upload
                        v = key;
                        int uploadF = (int) o.getDouble(v);
                        this.uploadRate = uploadF;
                        this.resultEntry.setFbUpload(uploadF);
                    } else if ("p".equals(t)) { // ping
                        v = key;
                        int ping = (int) o.getDouble(v);
                        this.resultEntry.setFbPing(ping);
                    } else if ("vl".equals(t)) { // video load
                        v = key;
                        int vLoad = (int) o.getDouble(v);
                        this.resultEntry.setFbVideoLoadTime(vLoad);
                    } else if ("vs".equals(t)) { // video stall
                        v = key;
                        int vStall = (int) o.getDouble(v);
                        this.resultEntry.setFbVideoStallTime(vStall);
                    } else if ("vtp".equals(t)) { // video throughput
                        v = key;
                        long vTp = o.getLong(v);
                        this.resultEntry.setFbVideoThroughput(vTp);
                    }
                }
            } catch (Exception localJSONException) {
            }
        }
        this.handler.sendEmptyMessage(602);
    }

    /**
     * Checks whether the website test may run
     *
     * @return true if forced or if the previous results are large enough
     */
    private boolean isWebTestAllowed() {

        if (this.config.isForcedWeb())
            return true;

        if (this.resultEntry == null) {
            return false;
        }

        // All four thresholds must be met. Example: a downlink of 150 fails, and so does an upload
        // of 70 KiB (71,680 bytes), which is below 75 × 1024 = 76,800.
        if (this.resultEntry.getSpeedDownlink() < 200
                || this.resultEntry.getSpeedUplink() < 100
                || this.resultEntry.getFilesize() < 150 * 1024
                || this.resultEntry.getFilesizeUpload() < 75 * 1024) {
            return false;
        }

        return true;
    }

    public String getTargetUrl() {
        // Once the website test has started, the URL it recorded wins over the current target.
        if (this.webDownloadUrl != null && this.webDownloadUrl.length() > 0)
            return this.webDownloadUrl;

        return this.targets.getWebsiteTest().getTargetUrl();
    }

    /**
     * Cell location changes are ignored; this controller only tracks signal strength.
     */
    @Override
    public void onCellLocationChanged(CellData roLocation, int subId)
    {
    }

    public void registerListener()
    {
        // Adds this controller to the monitor's cell signal listeners, apart from the speedometer
        // registration done at step 0.
        NetPerformMonitor.getInstance().getMonitoringListeners().addCellSignalListener(this);
    }

    public void unregisterListener()
    {
        NetPerformMonitor.getInstance()
                .getMonitoringListeners().removeCellSignalListener(this);
    }

    /**
     * Create cellular network information log entry tree
     *
     * @param type phase of the test
     */
    private JsonBuilder createLogEntry(EventLogger.Phase type)
    {
        // Each event carries the run's measurementTime, the latest data signal and the best
        // location known now.
        return (EventLogger.createEvent(type, this.measurementTime,
                this.signalStrength, getLocation()));
    }

    private void appendLogEntry(EventLogger.Phase type) {
        JsonBuilder log = createLogEntry(type);
        this.logBuilder.append(log.toString());
        // The event is written to the block first and then reported to the listener.
        notifyPhase(type);
    }

    // Sends the current signal value at the start and end of a test phase
    void notifyPhase(EventLogger.Phase phase) {
        // Only PRE and POST with a known signal post message 24, which handleMessage passes to the
        // listener as INSTANT_MEASURE.
        if ((phase == EventLogger.Phase.PRE ||
                phase == EventLogger.Phase.POST) &&
                this.signalStrength != null && this.handler != null) {
            Message m = new Message();
            m.what = 24;
            m.arg1 = this.signalStrength.getSignalLevel();

            this.handler.sendMessage(m);
        }
    }

    /**
     * Adding error information to report String
     */
    private void appendErrorInfo()
    {
        // A cancelled stage reports 500 in place of its real code and leaves out the message.
        if (this.errorCode > 0 || this.cancelled)
        {

            this.logBuilder.append("errorCode{");

            if (this.cancelled)
            {
                this.logBuilder.append(500);
            }
            else
            {
                this.logBuilder.append(this.errorCode);
            }

            this.logBuilder.append("}");

            if (!this.cancelled && (this.errorMessage != null) && (this.errorMessage.length() > 0))
            {
                // Braces are removed so the text cannot close or open blocks. For example "bad
                // {x}" becomes "bad x".
                this.logBuilder.append("errorMsg{")
                        .append(this.errorMessage.replace("{", "")
                                .replace("}", "")).append("}");
            }
        }
    }

    /**
     * Method to add ping information to report String
     *
     * @param result ping result
     */
    private void appendPingResult(PingResult result) {
        // Closes the block opened by startIcmpPing or startGatewayPing, after the POST event and
        // the raw response.
        appendLogEntry(EventLogger.Phase.POST);

        String response = result.getResponse();
        this.logBuilder.append("resp{")
                .append(response).append("}");

        if (result.getErrorCode() > 0 || this.cancelled) {

            this.logBuilder.append("errorCode{");

            if (this.cancelled) {
                this.logBuilder.append(500);
            } else {
                this.logBuilder.append(result.getErrorCode());
            }

            this.logBuilder.append("}");

            if (!this.cancelled && this.errorMessage != null
                    && this.errorMessage.length() > 0) {

                this.logBuilder.append("errorMsg{")
                        .append(this.errorMessage.replace("{", "")
                                .replace("}", "")).append("}");
            }
        }

        this.logBuilder.append("}");

        this.reportBuilder.append(this.logBuilder.toString());
    }

    /**
     * Method to process ping result for icmp ping
     *
     * @param result PingResult
     */
    private void handlePingResult(PingResult result) {

        // Error code and message are taken even on failure, so finishTest and message 304 see
        // them. Values and the block are stored only on success.
        this.pingErrorCode = result.getErrorCode();
        this.errorMessage = result.getErrorMessage();

        if (!this.cancelled && this.pingErrorCode == 0)
        {
            if (this.resultEntry != null)
            {
                this.pingMin = result.getPingMin();
                this.pingMax = result.getPingMax();
                this.pingAvg = result.getPingAvg();
                double stDeviation = result.getPingStddev();
                this.resultEntry.setIcmpPingMin(this.pingMin);
                this.resultEntry.setIcmpPingMax(this.pingMax);
                this.resultEntry.setIcmpPingAvg(this.pingAvg);
                this.resultEntry.setIcmpPingStddev(stDeviation);
            }

            // Derived by UrlEncoder.computeDelay and truncated to an int before being stored as a
            // double.
            this.pingAverage =  (int) UrlEncoder.computeDelay(result);
            appendPingResult(result);
        }
    }

    /**
     * Method to process the result of http ping test
     *
     * @param collector collected http ping results
     * @return the average delay
     */
    private double computeDelayStats(HttpPingCollector collector)
    {
        double min = 0;
        double max = 0;
        double avg = 0;
        double stdDeviation = 0;
        double trimmedAvg = 0;
        List<ConnectionResult> results = collector.getResults();
        int size = results.size();
        int[] delays = new int[size];
        int[] sizes = new int[size];
        int sum = 0;

        for (int i = 0; i < size; ++i)
        {
            ConnectionResult result = results.get(i);
            int resultDelay = result.getTcpDuration();
            // The first delay seeds min. After that, a min of 0 would be reseeded by the next
            // value.
            if (min == 0)
            {
                min = resultDelay;
            }

            min = Math.min(resultDelay, min);
            max = Math.max(resultDelay, max);

            // When several connections fail, the last failing one supplies the error code and
            // message.
            if (result.getErrorCode() > 0)
            {
                this.errorCode = result.getErrorCode();
                this.errorMessage = result.getErrorMessage();
            }

            delays[i] = resultDelay;
            // Body size is the Content-Length when it is positive, otherwise the bytes received
            // minus the header length.
            sizes[i] = result.getContentLength() > 0 ? result.getContentLength() : result.getByteCount() - result.getHeaderLength();

            sum = sum + resultDelay;
        }

        if (size > 0)
        {
            // Worked example with delays 30, 50, 40, 90, 60: sum 270 and avg 54. The squared
            // deviations add up to 2120, so the deviation is sqrt(424) ≈ 20.59. The trimmed
            // average drops 60 and 90 to give 120 / 3 = 40.
            avg = (int) (sum / (double) size);

            double variance = 0;
            for (int i = 0; i < size; ++i)
            {
                double diff = delays[i] - avg;
                variance += diff * diff;
            }

            // Calculate standard deviation
            stdDeviation = Math.sqrt(variance / (double) size);

            // Average of five measures without the two slowest ones
            if (size == 5)
            {
                int[] tmpDelays = new int[size];
                System.arraycopy(delays, 0, tmpDelays, 0, size);
                Arrays.sort(tmpDelays);
                trimmedAvg = (int) ((sum - tmpDelays[3] - tmpDelays[4]) / 3.0D);
            }
        }

        // Saves the HTTP ping error for finishTest, because errorCode is cleared a few lines
        // below.
        this.lastErrorCode = this.errorCode;

        if (!this.cancelled && this.lastErrorCode == 0)
        {
            appendLogEntry(EventLogger.Phase.POST);
            this.logBuilder.append("delay{");

            for (int i = 0; i < size; ++i)
            {
                this.logBuilder.append(delays[i]).append("#");
            }

            if (size > 0)
            {
                // avg is a double, so it is written as, for example, "54.0", followed by the
                // deviation to two decimals with a US locale.
                this.logBuilder.append(avg).append("#");
                this.logBuilder.append(String.format(Locale.US, "%.2f",
                        stdDeviation));
            }

            this.logBuilder.append("}");

            if (size > 0)
            {
                this.logBuilder.append("len{");
                for (int i = 0; i < size; ++i)
                {
                    this.logBuilder.append(sizes[i]).append("#");
                }
                this.logBuilder.append("}");
            }

            for (int i = 0; i < size; ++i)
            {
                this.logBuilder.append("conn{");
                ConnectionResult result = results.get(i);
                this.logBuilder.append(result.toJson());
                this.logBuilder.append("}");
            }
        }

        appendErrorInfo();

        this.errorCode = 0;
        this.errorMessage = "";
        this.logBuilder.append("}");
        this.reportBuilder.append(this.logBuilder.toString());

        // Posts the finish request, but the statistics below are still stored in the entry before
        // it is handled.
        if (this.cancelled)
        {
            finishTask(false);
        }

        this.avgDelay = avg;

        this.minDelay = min;
        this.maxDelay = max;
        // The deviation goes into the entry truncated, for example 20.59 becomes 20.0.
        int stdDeviationInt = (int) stdDeviation;
        this.trimmedDelay = trimmedAvg;

        if (this.resultEntry != null)
        {
            this.resultEntry.setHttpPingAvg(avg);
            this.resultEntry.setHttpPingMin(this.minDelay);
            this.resultEntry.setHttpPingMax(this.maxDelay);
            this.resultEntry.setHttpPingStddev((double) stdDeviationInt);
        }

        return avg;
    }

    /**
     * Method to process the result of the download test
     *
     * @return the download rate
     */
    private int finishDownloadTest() {

        // Main, all-sample and the two trimmed rates all come from the collector. The names of the
        // trimmed variants give their trimming rules.
        this.downloadResultMain = this.downloadTask.getRate();
        this.downloadResultAvg = this.downloadTask.getAllRate();
        this.downloadResultB50 = this.downloadTask.getRateSkipBest10Worst40();
        this.downloadResultB60 = this.downloadTask.getRateSkipBest10Worst30();

        int size = this.downloadTask.getTotalBytes();
        boolean error = false;
        this.errorCode = this.downloadTask.getErrorCode();
        this.errorMessage = this.downloadTask.getErrorMessage();

        if (this.resultEntry != null) {
            this.resultEntry.setSpeedDownlink(this.downloadResultMain);
            this.resultEntry.setFilesize(size);

            // Persists the downlink speed with its time, which isThroughputSufficient reads to
            // gate the later stages of this and later runs.
            this.dataCounters.setLastMeasuredDownlinkSpeed((long) this.downloadResultMain);
            this.dataCounters.setLastMeasuredDownlinkSpeedTs(this.resultEntry.getTimestamp());

            // The connection type is fixed here, and handleJsonResult uses it to pick the feedback
            // key.
            if (NetworkUtils.isMobileConnection(false)) {
                this.connectionType = ConnectionType.MOBILE;
            } else {
                this.connectionType = ConnectionType.WIFI;
            }

            appendLogEntry(EventLogger.Phase.POST);
            this.logBuilder.append("maxDurationSec{")
                    .append(this.downloadTask.getTimeoutSeconds())
                    .append("}");
            this.logBuilder.append("maxDataVolumeMB{")
                    .append(this.downloadTask.getByteLimitMb())
                    .append("}");
            this.logBuilder.append("url{")
                    .append(this.downloadTask.getTarget()).append("}");

            appendIrqs(this.logBuilder, this.downloadTask.getResults());
            this.logBuilder.append(this.downloadTask.getLogJson());
            this.logBuilder
                    .append("clientResultMain{")
                    .append(this.downloadResultMain).append("}");
            this.logBuilder
                    .append("clientResultAvg{")
                    .append(this.downloadResultAvg).append("}");
            this.logBuilder
                    .append("clientResultB50{")
                    .append(this.downloadResultB50).append("}");
            this.logBuilder
                    .append("clientResultB60{")
                    .append(this.downloadResultB60).append("}");

            this.downloadTask.writeLog(this.logBuilder);

            appendErrorInfo();
        }

        // Closes the SpeedTestDL block even when there was no entry and nothing else was written.
        this.logBuilder.append("}");
        this.reportBuilder.append(this.logBuilder.toString());

        if (this.errorCode > 0) {
            error = true;
        }

        // Evaluates as (error and skip) or cancelled. An error without the skip flag lets the run
        // go on to the next step, while a cancel always ends it here.
        if (error && this.config.isSkip() || this.cancelled) {
            finishTask(error);
        }

        // Returned to handleMessage, which passes it to the listener as AVERAGE_MEASURE.
        return this.downloadResultMain;
    }

    /**
     * Method to process the result of the upload test
     *
     * @return the upload rate
     */
    private int finishUploadTest() {

        this.uploadResultMain = this.uploadTask.getRate();
        this.uploadResultAvg = this.uploadTask.getAllRate();
        this.uploadResultB50 = this.uploadTask.getRateSkipBest10Worst40();
        this.uploadResultB60 = this.uploadTask.getRateSkipBest10Worst30();

        int size = this.uploadTask.getTotalBytes();
        boolean error = false;
        this.errorCode = this.uploadTask.getErrorCode();
        this.errorMessage = this.uploadTask.getErrorMessage();

        if (this.resultEntry != null) {
            // Upload rate and volume are what isWebTestAllowed later checks against its uplink
            // thresholds.
            this.resultEntry.setSpeedUplink(this.uploadResultMain);
            this.resultEntry.setFilesizeUpload(size);

            appendLogEntry(EventLogger.Phase.POST);
            this.logBuilder.append("url{")
                    .append(this.uploadTask.getTarget()).append("}");

            appendIrqs(this.logBuilder, this.uploadTask.getResults());

            this.logBuilder.append(this.uploadTask.getLogJson());
            this.logBuilder
                    .append("clientResultMain{")
                    .append(this.uploadResultMain).append("}");
            this.logBuilder
                    .append("clientResultAvg{")
                    .append(this.uploadResultAvg).append("}");
            this.logBuilder
                    .append("clientResultB50{")
                    .append(this.uploadResultB50).append("}");
            this.logBuilder
                    .append("clientResultB60{")
                    .append(this.uploadResultB60).append("}");

            this.uploadTask.writeLog(this.logBuilder);

            appendErrorInfo();
        }

        this.logBuilder.append("}");
        this.reportBuilder.append(this.logBuilder.toString());

        if (this.errorCode > 0) {
            error = true;
        }

        // Same ending rule as the download: an error ends the run only when skipping is
        // configured, and a cancel always does.
        if (error && this.config.isSkip() || this.cancelled) {
            finishTask(error);
        }

        return this.uploadResultMain;

    }

    /**
     * Method to process web loading result
     *
     * @param timestamp end time of the page loading
     * @return the loading duration
     */
    private int recordEndTime(long timestamp)
    {
        this.requestCount++;
        // pingCount above 0 means message 402 created buffer 0 and stored at least one start time.
        if (this.pingCount > 0)
        {

            SampleBuffer buffer = this.sampleBuffers[0];

            if (buffer.getSize() > 0)
            {

                // The end time goes into the last slot of the second values, next to the last
                // recorded start.
                buffer.getSecondValues()[buffer.getSize() - 1] = timestamp;

                // Example: starts at 1000 and 1200 and end at 3500 give a size of 2 and a duration
                // of 3500 − 1000 = 2500.
                this.testDuration = (int) (buffer.getSecondValues()[buffer
                        .getSize() - 1] - buffer.getFirstValues()[0]);

                if (this.resultEntry != null)
                {
                    long uidRx;
                    long uidTx;

                    long mobileRx;
                    long mobileTx;

                    long totalRx;
                    long totalTx;

                    this.resultEntry.setWebsiteTime(this.testDuration);

                    long currentTime = SystemInfo.getCurrentTime();

                    // Each counter becomes the difference from its baseline, and the field keeps
                    // that delta.
                    this.uidRxBytes = UidTrafficStats
                            .getRxBytes(this.appUid, currentTime)
                            - this.uidRxBytes;
                    this.uidTxBytes = UidTrafficStats
                            .getTxBytes(this.appUid, currentTime)
                            - this.uidTxBytes;

                    uidRx = this.uidRxBytes;
                    uidTx = this.uidTxBytes;

                    this.mobileRxBytes = TrafficStats.getMobileRxBytes()
                            - this.mobileRxBytes;
                    this.mobileTxBytes = TrafficStats.getMobileTxBytes()
                            - this.mobileTxBytes;

                    mobileRx = this.mobileRxBytes;
                    mobileTx = this.mobileTxBytes;

                    this.totalRxBytes = TrafficStats.getTotalRxBytes()
                            - this.totalRxBytes;
                    this.totalTxBytes = TrafficStats.getTotalTxBytes()
                            - this.totalTxBytes;

                    totalRx = this.totalRxBytes;
                    totalTx = this.totalTxBytes;

                    // On mobile, the size in KiB comes from the mobile counters, otherwise from
                    // the device-wide totals, for example 307,200 bytes become 300.
                    if (NetworkUtils.isMobileConnection(false))
                    {
                        this.resultEntry.setWebsiteSize((int) (mobileRx / 1024L));
                    }
                    else
                    {
                        this.resultEntry.setWebsiteSize((int) (totalRx / 1024L));
                    }

                    this.logBuilder.append("urld{");
                    this.logBuilder.append("c{")
                            .append(buffer.getSize()).append("}");

                    for (int i = 0; i < buffer.getSize(); i++)
                    {
                        this.logBuilder.append("u").append(i).append("{")
                                .append(this.resultEntry.getWebsite())
                                .append("#");

                        // Start offsets are relative to startTime, the moment startWebDownload
                        // ran.
                        int start = (int) (buffer.getFirstValues()[i] - this.startTime);

                        this.logBuilder.append(start);
                        this.logBuilder.append("}");
                    }

                    this.logBuilder.append("}");
                    this.logBuilder.append("stopt{").append(this.testDuration).append("}");
                    this.logBuilder.append("rxUid{")
                            .append(uidRx).append("}");
                    this.logBuilder.append("txUid{")
                            .append(uidTx).append("}");
                    this.logBuilder.append("rxM{")
                            .append(mobileRx).append("}");
                    this.logBuilder.append("txM{")
                            .append(mobileTx).append("}");
                    this.logBuilder.append("rxW{")
                            .append(totalRx).append("}");
                    this.logBuilder.append("txW{")
                            .append(totalTx).append("}");
                }
            }
        }
        // POST, error info and the closing brace are appended even when no start time was
        // recorded, so the WebDownload block is still closed.
        appendLogEntry(EventLogger.Phase.POST);
        appendErrorInfo();
        this.logBuilder.append("}");
        this.reportBuilder.append(this.logBuilder.toString());

        return this.testDuration;
    }

    /**
     * Method to handle the messages send from test threads.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        // msgId can be rewritten below, and the listener then sees the new id.
        int msgId = msg.what;

        // value passed to the listener together with the message id
        int errorCode = 0;
        Bundle data = new Bundle();

        try
        {
            switch (msgId)
            {
                case 1:
                    // Stores and uploads first, then step 11 posts message 2 so the listener hears
                    // of the end after the upload has started.
                    finishTest();
                    runStep(11);
                    break;
                case 2:
                    if (this.cancelReason != TestOutcome.CancelReason.NONE) {
                        data.putInt("CANCEL_REASON", this.cancelReason.getCode());
                    }
                    break;
                case 24:
                    data.putInt("INSTANT_MEASURE", msg.arg1);
                    break;
                // Router answers are reported to the listener as message 304 with value 100, like
                // a finished ping.
                case 98:
                    errorCode = 100;
                    msgId = 304;
                    handleHttpResponse((String) msg.obj);

                    // An ICMP ping error ends the run when skipping is set. Otherwise message 300,
                    // which has no case here, goes to the listener.
                    if (pingErrorCode > 0 && config.isSkip() || cancelled) {
                        finishTask(pingErrorCode > 0);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                    break;
                case 99:
                    errorCode = 100;
                    msgId = 304;
                    handleUpnpResponse((String) msg.obj);
                    // After the UPnP answer an EasyBox query may follow. If it starts, the
                    // listener is not called for this message.
                    if (checkEasyBox()) {
                        return false;
                    }

                    if (pingErrorCode > 0 && config.isSkip() || cancelled) {
                        finishTask(pingErrorCode > 0);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                    break;
                case 101:
                case 201:
                case 311:
                    // Progress payload layout: [value passed as error code, instant value, average
                    // value].
                    int[] progressResult = (int[]) msg.obj;
                    errorCode = progressResult[0];
                    data.putLong("INSTANT_MEASURE", progressResult[1]);
                    data.putLong("AVERAGE_MEASURE", progressResult[2]);
                    break;
                case 102:
                case 103:
                    errorCode = 100;
                    data.putLong("AVERAGE_MEASURE", finishDownloadTest());
                    data.putLong("INSTANT_MEASURE",
                            ((Integer) msg.obj).intValue());
                    break;
                case 202:
                case 203:
                    errorCode = 100;
                    data.putLong("AVERAGE_MEASURE", finishUploadTest());
                    data.putLong("INSTANT_MEASURE",
                            ((Integer) msg.obj).intValue());
                    break;
                case 301:
                    startIcmpPing();
                    break;
                case 302:
                case 303:
                    // Each 303 re-posts itself after 500 ms, and 302 starts the loop. It repeats
                    // until message 304 removes it.
                    this.handler.sendEmptyMessageDelayed(303, 500L);
                    break;
                case 304:
                    this.handler.removeMessages(303);
                    errorCode = 100;
                    PingResult pingResult = (PingResult) msg.obj;
                    // Matching the ICMP target host tells the ICMP result apart from the gateway
                    // ping. On WiFi the gateway ping follows, and the listener is told only at the
                    // end of that chain.
                    if (this.targets.getIcmpPingTest().getTargetUrl().equals(pingResult.getHost())) {
                        handlePingResult(pingResult);
                        if (NetworkUtils.isWifiConnected()) {
                            startGatewayPing();
                            return false;
                        }
                    } else {
                        appendPingResult(pingResult);
                        // After the gateway ping, a FritzBox query is tried first, then an EasyBox
                        // query. Either one starting defers the listener callback to the router
                        // answer.
                        if (checkFritzBox() || checkEasyBox()) {
                            return false;
                        }
                    }

                    if (pingErrorCode > 0 && config.isSkip() || cancelled) {
                        finishTask(pingErrorCode > 0);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                    break;
                case 312:
                    errorCode = 100;
                    try {
                        // Any exception from the statistics is swallowed here, so the listener
                        // still gets 312 with no INSTANT_MEASURE.
                        data.putLong("INSTANT_MEASURE",
                                (long) computeDelayStats(this.httpPingCollector));
                    } catch (Exception ignored) {
                        // errors of the delay evaluation are not reported
                    }
                    break;
                case 402:
                    errorCode = 50;
                    SampleBuffer buffer;
                    // The first start creates buffer 0 with room for 10 start times, and later
                    // starts reuse it.
                    if (this.pingCount == 0) {
                        buffer = new SampleBuffer(10);
                        this.sampleBuffers[this.pingCount] = buffer;
                        this.pingCount++;
                    } else {
                        buffer = this.sampleBuffers[0];
                    }

                    // A stored start returns early without calling the listener. An eleventh start
                    // finds the buffer full and is passed on as 402 instead.
                    if (buffer.getSize() >= 0 && buffer.getSize() < buffer.getFirstValues().length) {
                        buffer.getFirstValues()[buffer.getSize()] = (Long) msg.obj;
                        buffer.setSize(buffer.getSize() + 1);
                        return false;
                    }
                    break;
                case 403:
                    errorCode = 100;
                    // Only the first page end after startWebDownload is measured. Later ones are
                    // consumed without a callback.
                    if (this.requestCount != 0) {
                        return false;
                    }
                    data.putLong("INSTANT_MEASURE", recordEndTime(((Long) msg.obj).longValue()));
                    break;
                case 501:
                case 502:
                case 503:
                case 505:
                case 506:
                case 507:
                case 509:
                    // Stores the code and text for the stage in progress, but the finish methods
                    // replace errorCode with their task's own code.
                    this.errorCode = msg.what;
                    this.errorMessage = (String) msg.obj;
                    break;
                case 600:
                    requestLocationUpdate();
                    break;
                case 601:
                    handleJsonResult((JSONObject) msg.obj);
                    break;
                case 700:
                case 718:
                case 719:
                case 720:
                case 724:
                    data.putLong("INSTANT_MEASURE", (Long) msg.obj);
                    break;
                case 706:
                    try {
                       // A failure to prepare the stream is reported and turned into message 725,
                       // which finishes the video test.
                       onVideoStreamReady(msg.obj != null ? (MediaSource) msg.obj : null);
                    } catch (Exception ex) {
                        NetPerformMonitor.reportError(ex);
                        handler.sendEmptyMessage(725);
                    }
                    break;
                case 709:
                case 722:
                case 723:
                case 725:
                    finishVideoTest(msgId);
                    break;
                case 716:
                case 717:
                case 721:
                    data.putLong("INSTANT_MEASURE",
                            ((Integer) msg.obj).intValue());
                    break;
                case 1000:
                    if (this.config.isStart()) {
                        checkAndStart();
                    }
                    break;
                case 1002:
                    data.putInt("skippedReason", (Integer) msg.obj);
                    break;
                case 2001:
                    if (this.targets != null && msg.getData() != null) {
                        this.targets.applyRemoteConfig(msg.getData());
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception localException)
        {
            // An exception inside any case is reported and the listener is still called with the
            // values gathered so far.
            NetPerformMonitor.reportError(localException);
        }

        if (this.listener != null) {
            synchronized (this.listener) {
                this.listener.onResult(msgId, errorCode, data);
            }
        }

        // Returning false leaves the message to the Handler's own handleMessage, which this
        // Handler does not override.
        return false;
    }


    /**
     * Finishes the current test without an error
     */
    public void cancel()
    {
        // Posts only the finish message. It neither stops running tasks nor sets cancelled, unlike
        // stop.
        requestCancel(TestOutcome.CancelReason.NONE);
    }

    /**
     * Finishes the current test
     *
     * @param error true if the test ended with an error
     */
    private void finishTask(boolean error) {
        // The reason is recorded before cancelled is set, but both happen before message 1 is
        // handled, so finishTest sees this cancelled state.
        requestCancel(error ? TestOutcome.CancelReason.CANCELED_ERROR : TestOutcome.CancelReason.NONE);
        if (error) {
            this.cancelled = true;
        }
    }

    /**
     * Requests the end of the test
     *
     * @param reason Reason for request cancellation
     */
    private void requestCancel(TestOutcome.CancelReason reason) {
        // Every call overwrites the reason, so the last request before message 2 decides what the
        // listener receives.
        this.cancelReason = reason;
        Message msg = new Message();
        msg.what = 1;
        if (this.handler != null) {
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Getter of the test resultEntry
     *
     * @return guaranteed non-null object
     */
    public MeasurementResult getResultEntry()
    {
        // Created with the current time and trigger type only when none exists. startTest
        // overwrites the timestamp afterwards.
        if (this.resultEntry == null)
        {
            long mTime = SystemInfo.getCurrentTime();
            this.resultEntry = new MeasurementResult(mTime, this.config.getType());
        }

        return this.resultEntry;
    }

    private boolean isThroughputSufficient(long minDLThroughput)
    {
        // A threshold of 0 or below turns the gate off.
        if (minDLThroughput <= 0L)
        {
            return true;
        }

        long lastDLThroughput = this.dataCounters.getLastMeasuredDownlinkSpeed();
        long lastDLThroughputTimestamp = this.dataCounters.getLastMeasuredDownlinkSpeedTs();

        // Last measurement is more than two hours away from now
        if (Math.abs(SystemInfo.getCurrentTime() - lastDLThroughputTimestamp) > 2 * 60 * 60 * 1000L)
        {
            return true;
        }

        // Within two hours the last speed must be above the threshold. Example: 1500 passes a
        // threshold of 1000, while 800 and 1000 do not.
        return lastDLThroughput <= minDLThroughput ? false : true;
    }

    /**
     * Starts the video test
     */
    private void startVideoTest()
    {
        // Message 708 has no case here and reaches the listener before the video task starts.
        this.handler.sendEmptyMessage(708);

        this.videoTask = new VideoTestTask(this.config, handler, mediaPlayer);
        videoTask.start();
    }

    private void onVideoStreamReady(MediaSource streamInfo) {
        if (videoTask != null) {
            // The PRE environment is taken once the stream is ready, not when the video test
            // starts.
            videoTask.setEnvPre(createLogEntry(EventLogger.Phase.PRE));
            notifyPhase(EventLogger.Phase.PRE);
            // A stream that cannot be prepared ends the test through message 723.
            if (!videoTask.prepareStream(streamInfo, this.context))
                this.handler.sendEmptyMessage(723);
        }
    }

    /**
     * Method to be called by video task on finish to store results
     *
     * @param msgType message that finished the video test
     */
    private void finishVideoTest(int msgType) {
        try {
            if (this.videoTask != null) {
                // Ends playback with the finishing message id before the POST environment is
                // taken, so the POST values belong to the end of the test.
                this.videoTask.endVideo(msgType);
                videoTask.setEnvPost(createLogEntry(EventLogger.Phase.POST));
                notifyPhase(EventLogger.Phase.POST);
                this.startTime = SystemInfo.getCurrentTime();
                // The video JSON goes straight into reportBuilder, without a logBuilder block.
                appendVideoInfo(reportBuilder, videoTask);
                fillResultEntry(videoTask, resultEntry);
            }

        } catch (Exception ex) {
            NetPerformMonitor.reportError(ex);
        }
    }

    /**
     * Appends the video test results to the report
     */
    private void appendVideoInfo(StringBuilder finalMsgBuilder, VideoTestTask videoTestTask) {

        JsonBuilder builder = new JsonBuilder();
        videoTestTask.writeJson(builder);

        finalMsgBuilder.append(builder.toString());
    }

    private void fillResultEntry(VideoTestTask videoTestTask, MeasurementResult speedTestEntry)
    {
        MediaSource streamInfo = videoTestTask.getStream();

        if (streamInfo != null)
        {
            if (streamInfo instanceof StreamInfo)
            {
                speedTestEntry.setVideoQuality(((StreamInfo) streamInfo).getQuality());
            }

            if (streamInfo.getResolution() != null)
            {
                // Resolution is stored as width x height, for example "1280x720".
                speedTestEntry.setVideoResolution(streamInfo.getResolution().getWidth() + "x" + streamInfo.getResolution().getHeight());
            }

            if (streamInfo.getTitle().length() > 0)
            {
                speedTestEntry.setVideoTitle(streamInfo.getTitle());
            }
        }

        // Duration and stall time are cast to long before they are stored.
        speedTestEntry.setVideoLength((long) videoTestTask.getDuration());
        speedTestEntry.setThroughput(videoTestTask.getAverageBitrate());
        speedTestEntry.setDataVolume(videoTestTask.getBytesTransferred());
        speedTestEntry.setLoadTime(videoTestTask.getLoadTime());
        speedTestEntry.setStallTime((long) videoTestTask.getStallTime());

        speedTestEntry.setStallCount(videoTestTask.getStallCount());
    }

    private void appendIrqs(StringBuilder sb, List<InterruptDescription> collector) {

        // An empty interrupt list adds nothing to the block.
        if (!collector.isEmpty()) {
            JsonBuilder builder = new JsonBuilder();
            builder.putNestedArray("irqs", "irq", collector);
            sb.append(builder.toString());
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        // Hands the response to the handler thread so handleJsonResult runs with the other state
        // changes.
        handler.obtainMessage(601, result).sendToTarget();
    }

    @Override
    public void onFailure() {
        // A failure is passed on as an empty object, and handleJsonResult then only posts 602.
        handler.obtainMessage(601, new JSONObject()).sendToTarget();
    }

    public int getSampleInterval() {
        // Returns the config's total timeout in seconds.
        return this.config.getTotalTimeoutSec();
    }
}
