/*
 * Runs speed test steps through a SpeedTestController one at a time and reports start, progress,
 * success or abort to an AutoTaskListener. start checks the run conditions and then posts a run
 * message to the handler's looper. Each runNextStep call starts the next enabled step, and ready
 * events arriving in onResult trigger the call after it. A type-2 result finishes the task.
 * endCall sets the stopped flag, which blocks further steps and suppresses the success report.
 */
package com.tm.autotest;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.speedtest.sdk.model.TestOutcome.SkipReason;
import com.tm.calls.events.SkippableTaskEvent;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.concurrent.TaskExecutor;
import com.tm.speedtest.ResultListener;
import com.tm.speedtest.SpeedTestController;
import com.tm.net.probe.TimingWebViewClient;
import com.tm.consent.Logger;

public class SpeedTestTask implements Handler.Callback, CallLifecycle, ResultListener {

    /**
     * enum for the different speed test types
     */
    public enum RostTestType {
	ROSTTypeDownload, ROSTTypeUpload, ROSTTypePingHttp, ROSTTypePing, ROSTTypeWebsite, ROSTTypeVideo
    }

    private static final String LOG_ROSTTEST = "RO.AutoTest.SpeedTest";
    private static final int MSG_ROSTTEST_RUN = 9999;

    private AutoTask task;
    /**
     * Indexed by RostTestType ordinal. A non-zero entry is the code passed to runStep for that
     * test, and it is zeroed once the test starts.
     */
    private int[] pendingCounts = {0, 0, 0, 0, 0, 0};
    /**
     * Holds a step that runs before any enabled test; it is set to -1 after that step runs.
     */
    private int pendingStep;
    /**
     * Two-slot ring holding the latest instant measurements from result type 24, written at
     * instantIndex.
     */
    private int[] instantMeasure = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int instantIndex = 0;
    private final Handler handler;
    private final Handler uiHandler;
    private AutoTaskListener listener;
    private boolean stopped;
    private Context context;
    /**
     * Counts the ready events of the current website run, so only the first one advances the
     * sequence.
     */
    private int startCount;
    private SpeedTestController speedTester;
    private MutedConfig config;
    private int initialRatType;

    SpeedTestTask(final AutoTaskListener listener, final AutoTask task, final Looper looper) {
	this.task = task;
	context = NetPerformMonitor.getContext();
	this.listener = listener;
	handler = new Handler(looper, this);
	this.uiHandler = TaskExecutor.getInstance().getMainHandler();
	this.config = task != null ? task.speedTestTask : null;
	this.initialRatType = config != null ? config.getInitialRatType() : -1;


	speedTester = SpeedTestController.create(context, config);
	speedTester.setListener(this);
	int c = RostTestType.ROSTTypeDownload.ordinal();
	// config must be non-null here. For example, with only download and ping enabled the array
	// becomes {2, 0, 0, 4, 0, 0}.
	if (config.isDl()) {
	    pendingCounts[c] = 2;
	}
	if (config.isUl()) {
	    c = RostTestType.ROSTTypeUpload.ordinal();
	    pendingCounts[c] = 3;
	}
	if (config.isHttpPing()) {
	    c = RostTestType.ROSTTypePingHttp.ordinal();
	    pendingCounts[c] = 6;
	}
	if (config.isPing()) {
	    c = RostTestType.ROSTTypePing.ordinal();
	    pendingCounts[c] = 4;
	}
	if (config.isWeb()) {
	    c = RostTestType.ROSTTypeWebsite.ordinal();
	    pendingCounts[c] = 5;
	}
	if (config.isVideo()) {
	    c = RostTestType.ROSTTypeVideo.ordinal();
	    pendingCounts[c] = 8;
	}
	pendingStep = 0;
    }

    /**
     * Ensures that all requirements are met for data testing.
     */
    private TaskEnums.ConditionResult checkRunConditions() {
	if (!NetworkUtils.isConnected()) {
	    return TaskEnums.ConditionResult.FAILED_REASON_RADIO_OFF;
	}
	BatteryInfo info = NetPerformMonitor.getInstance().getBatteryInfo();
	//get plugged status (i.e. charging)
	int chargePlug = info.getPlugged();

	if (!canRunOnBattery(info.getLevel(), initialRatType, chargePlug)) {
	    return TaskEnums.ConditionResult.FAILED_REASON_BATTERY_LEVEL;
	}

	if (!isDisplayStateMatch(NetPerformMonitor.getInstance().getSdkState().isScreenOn(), config.getDisplayState())) {
	    return TaskEnums.ConditionResult.FAILED_DISPLAY_STATE_EVALUATION;
	}
	return TaskEnums.ConditionResult.PASSED;
    }

    /**
     * Starts task.
     */
    @Override
    public void start() {

	Logger.log(LOG_ROSTTEST, "start speedtest");

	TaskEnums.ConditionResult result = checkRunConditions();

	if (result != TaskEnums.ConditionResult.PASSED) {
	    if (task != null) {
		task.status = TaskEnums.TaskState.RUN_CONDITION_FAILED;
		task.result = result;

		if (listener != null) {
		    listener.onTaskAborted(task);
		}
		// Sets stopped and releases the controller as well.
		endCall();
	    }
	    return;
	}

	stopped = false;
	speedTester.registerListener();
	// The first step runs on the handler's looper, through handleMessage, not on the calling
	// thread.
	handler.sendEmptyMessage(MSG_ROSTTEST_RUN);

	if (listener != null) {
	    listener.onTaskStarted(task);
	}

	Logger.log(LOG_ROSTTEST, "speedtest started");
    }

    /**
     * cleanup and inform listeners on completion
     */
    private void finishTest() {
	if (!stopped) {
	    task.status = TaskEnums.TaskState.SUCCESS;
	    if (listener != null) {
		listener.onTaskFinished(task);
	    }
	}
	stop();
    }

    @Override public void endCall() {
	// Set first, so a ready event arriving during teardown cannot start another test.
	stopped = true;
	try {
	    if (speedTester != null) {
		speedTester.stop();
		speedTester.cancel();
	    }
	    stop();
	} catch (Exception e) {
	    NetPerformMonitor.reportError(e);
	}
    }


    /**
     * Unregisters the speed test listener and releases the controller. Removes pending messages.
     */
    @Override public void stop() {
	if (speedTester != null) {
	    speedTester.clearListener();
	    speedTester.unregisterListener();
	    speedTester.cancelCallbacks();
	    speedTester = null;
	}
	// Drops any queued run message, so no step starts after the controller is released.
	handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs the next pending speed test step
     */
    private void runNextStep() {
	if (stopped) {
	    return;
	}
	// With download and ping enabled, the first call runs step 0. The next runs code 2 with stage
	// 0, the next runs code 4 with stage 3, and the fourth finds nothing left and cancels the
	// controller.
	if (pendingStep >= 0) {
	    speedTester.runStep(pendingStep);
	    pendingStep = -1;
	    return;
	}
	instantMeasure[0] = Integer.MIN_VALUE;
	instantMeasure[1] = Integer.MIN_VALUE;
	instantIndex = 0;
	for (int i = 0; i < pendingCounts.length; i++) {
	    int c = pendingCounts[i];
	    // Entries are scanned in ordinal order and only the first non-zero one starts, so each
	    // call runs at most one test.
	    if (c > 0) {
		pendingCounts[i] = 0;
		if (NetworkUtils.isConnected()) {
		    task.stage = i;
		    if (listener != null) {
			listener.onTaskProgress(task);
		    }
		    if (c == 5) {
			runWebsiteStep();
		    } else {
			speedTester.runStep(c);
		    }
		} else {
		    // Losing the connection ends the whole run rather than moving on to the next test.
		    endCall();
		}
		return;
	    }
	}
	speedTester.cancel();
    }

    private void runWebsiteStep() {
	// Android requires a WebView to be created and used on the main thread, hence the post to
	// uiHandler.
	uiHandler.post(() -> {
	    try {
		RelativeLayout rl = new RelativeLayout(context);
		WebView mWebView = new WebView(context);
		rl.addView(mWebView);

		TimingWebViewClient webViewClient = speedTester.createDataTask();
		mWebView.setOnTouchListener(null);
		mWebView.setWebViewClient(webViewClient);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		mWebView.clearCache(true);

		speedTester.runStep(5);
		if (speedTester.getResultEntry() != null) {
		    if (config.isWebPagesJsEnable()) {
			mWebView.getSettings().setJavaScriptEnabled(true);
		    }
		}
		// Reset before loading, so the first ready event of this page advances the sequence.
		startCount = 0;
		mWebView.loadUrl(speedTester.getTargetUrl());
	    } catch (Throwable t) {
		NetPerformMonitor.reportError(t);
	    }
	});
    }

    /**
     * Converts a given message object type to RostTestType enum type
     *
     * @return the RostTestType enum entry of given message object type
     */
    private static RostTestType toRostTestType(int type) {
	// The bounds are exclusive except 403. For example, 150 maps to download, 312 to nothing, 320
	// to HTTP ping and 403 to website; any other code gives null.
	if (100 < type && type < 200) {
	    return RostTestType.ROSTTypeDownload;
	} else if (200 < type && type < 300) {
	    return RostTestType.ROSTTypeUpload;
	} else if (300 < type && type < 312) {
	    return RostTestType.ROSTTypePing;
	} else if (312 < type && type < 400) {
	    return RostTestType.ROSTTypePingHttp;
	} else if (400 < type && type <= 403) {
	    return RostTestType.ROSTTypeWebsite;
	}
	else {
	    return null;
	}
    }

    private void proceedAfterDownloadReady() {
	runNextStep();
    }

    private void proceedAfterUploadReady() {
	runNextStep();
    }

    private void proceedAfterPingReady() {
	runNextStep();
    }

    private void proceedAfterPingHttpReady() {
	runNextStep();
    }

    private void proceedAfterWebsiteReady() {
	// only the first ready event of a website run advances the test
	if (startCount == 0) {
	    startCount++;
	    runNextStep();
	}
    }

    private void proceedAfterVideoReady() {
	runNextStep();
    }

    @Override public void onResult(int type, int result, Bundle extras) {

	switch (type) {
	    case 24:
		// The two slots alternate: measurements 10, 20 and 30 leave {30, 20}, with instantIndex
		// back at 1.
		instantMeasure[instantIndex] = extras.getInt("INSTANT_MEASURE", 0);
		instantIndex = (instantIndex + 1) % 2;
		break;
	    case 102:
		proceedAfterDownloadReady();
		break;
	    case 202:
		proceedAfterUploadReady();
		break;
	    case 300:
		proceedAfterPingHttpReady();
		break;
	    case 312:
		proceedAfterPingReady();
		break;
	    case 400:
		proceedAfterWebsiteReady();
		break;
	    case 709:
		proceedAfterVideoReady();
		break;
	    case 1000:
		runNextStep();
		break;
	    case 1002:
		reportSkippedReason(extras);
		break;
	}

	if (501 <= type && type <= 507) {
	    // nothing to do for these events
	} else if (type == 2) {
	    // Type 2 ends the run: the listener is unregistered and the task is finished.
	    speedTester.unregisterListener();
	    finishTest();
	} else {
	    toRostTestType(type);
	}
    }

    private void reportSkippedReason(Bundle extras) {
	if (extras.containsKey("skippedReason")) {
	    // The task's logger must be a SkippableTaskEvent, or the cast throws ClassCastException.
	    if (task != null) {
		((SkippableTaskEvent) task.getLogger())
			.setSkipReason(SkipReason.fromCode(extras.getInt("skippedReason")));
	    }
	}
    }

    @Override public boolean handleMessage(Message msg) {
	try {
	    switch (msg.what) {
		case MSG_ROSTTEST_RUN: {
		    runNextStep();
		    break;
		}
		default:
		    break;
	    }
	} catch (Exception e) {
	    NetPerformMonitor.reportError(e);
	}

	return false;
    }

    /**
     * True when the level is at or above the limit or the device charges by AC, USB or wireless;
     * level 30 with limit 40 passes only when plugged in.
     */
    static boolean canRunOnBattery(int batteryLevel, int batteryLimit, int chargePlug) {
	//check battery level and charging
	return batteryLevel >= batteryLimit || chargePlug == BatteryManager.BATTERY_PLUGGED_AC
	    || chargePlug == BatteryManager.BATTERY_PLUGGED_USB
	    || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    static boolean isDisplayStateMatch(boolean isDisplayOn, MutedConfig.DisplayState state) {
	switch (state) {
	    case OFF:
		// OFF inverts the flag and falls through to ON, so it matches only with the screen off.
		// ANY always matches, and any other state never does.
		isDisplayOn = !isDisplayOn;  //fall through
	    case ON:
		return isDisplayOn;
	    case ANY:
		return true;
	    default:
		return false;
	}
    }
}
