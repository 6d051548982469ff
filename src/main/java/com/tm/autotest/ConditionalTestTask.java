/*
 * Uploads diagnostic text only when a chain of device and network conditions allows it, and
 * reports the outcome to an AutoTaskListener. start runs the checks in a fixed order and stops at
 * the first failure. On success it gathers debug info and the auto test manager's log into one
 * message and hands it to UploadClient, with this object as the upload listener. A successful
 * upload stores the send time that the next run's delay check measures against.
 */
package com.tm.autotest;

import android.os.BatteryManager;

import com.tm.autotest.TaskEnums.ConditionResult;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.TelephonyMonitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.prefs.AppPrefs;
import com.tm.message.UploadClient;
import com.tm.message.UploadListenerAdapter;
import com.tm.message.UploadParams;
import com.tm.message.UploadStatus;

/**
 * Task responsible for message upload if given conditions are met.
 */
public class ConditionalTestTask extends UploadListenerAdapter implements CallLifecycle {

    private AutoTask task;
    private AutoTaskListener listener;
    private AutoDataConfig config;

    ConditionalTestTask(AutoTaskListener listener, AutoTask task) {
	this.task = task;
	this.listener = listener;
	if (task != null && listener != null) {
	    // config stays null unless both task and listener are given, and then every check falls
	    // back to "not set" and passes.
	    config = task.dataTask;
	}

    }

    /**
     * Starts task.
     */
    @Override
    public void start() {

	TaskEnums.ConditionResult result = checkConditions();

	// A failed check marks the task and aborts without uploading; with a null task the failure
	// goes unreported.
	if (result != TaskEnums.ConditionResult.PASSED) {
	    if (task != null) {
		task.status = TaskEnums.TaskState.RUN_CONDITION_FAILED;
		task.result = result;
		if (listener != null) {
		    listener.onTaskAborted(task);
		}
	    }
	    return;
	}

	// Without a monitor instance or session, no upload starts and no listener callback follows.
	if (NetPerformMonitor.getInstance() != null) {

	    StringBuilder msgVerbose = new StringBuilder(500000);
	    TelephonyMonitor monitor = NetPerformMonitor.getSession();
	    if (monitor != null) {

		if (listener != null) {
		    listener.onTaskStarted(task);
		}

		monitor.appendDebugInfo(msgVerbose);
		// append logs of the state machine
		monitor.getAutoTestManager().appendTo(msgVerbose);

		UploadParams params = new UploadParams(this).incidents().setMessageBody(msgVerbose.toString());

		if (config != null) {
		    params.setConnectionTimeOutMs(config.getTimeout());
		}

		UploadClient.startUpload(params);
	    }
	}
    }

    /**
     * Checks if conditions are met for running test scenario
     * 
     * @return the TaskEnums.ConditionResult
     */
    private ConditionResult checkConditions() {

	// radio has to be on
	if (!NetworkUtils.isConnected()) {
	    return ConditionResult.FAILED_REASON_RADIO_OFF;
	} else {
	    // After the radio check come battery, RAT family, RAT subtype, excluded subtypes and
	    // transmission delay, and only the first failing reason is returned.
	    ConditionResult result = checkBatteryLevel();
	    if (result != ConditionResult.PASSED) {
		return result;
	    }

	    result = checkConnectionType();
	    if (result != ConditionResult.PASSED) {
		return result;
	    }

	    result = checkRatSubtype();
	    if (result != ConditionResult.PASSED) {
		return result;
	    }

	    result = checkExcludedSubtype();
	    if (result != ConditionResult.PASSED) {
		return result;
	    }

	    result = checkTransDelay();
	    if (result != ConditionResult.PASSED) {
		return result;
	    }
	}
	return ConditionResult.PASSED;
    }

    private ConditionResult checkExcludedSubtype() {
	// if exluded RAT type set, check if current RAT is in the set
	int[] excludedRATs = new int[0];

	if (config != null) {
	    excludedRATs = config.getExcludedSubtypes();
	}

	if (excludedRATs.length == 0) {
	    return ConditionResult.PASSED;
	}

	// Exclusions apply only to a mobile connection; any other connection passes even with a
	// non-empty list.
	if (NetworkUtils.isMobileConnected()) {
	    int currRat = NetworkUtils.getCurrentNetworkType().getTypeInt();
	    for (int rat : excludedRATs) {
		if (rat == currRat) {
		    return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
		}
	    }
	}

	return ConditionResult.PASSED;
    }

    private ConditionResult checkTransDelay() {

	// check difference between last transmission and current time
	long lastTransmission = AppPrefs.getAutoTestMsgTrans();
	long delay = SystemInfo.getCurrentTime() - lastTransmission;

	long delayNeeded = -1;

	if (config != null) {
	    delayNeeded = config.getTransDelay();
	}

	// The comparison is strict: with the last send at 1000, now at 1500 and a required delay of
	// 500, an elapsed 500 fails. The default -1 passes any non-negative elapsed time.
	if (delay > delayNeeded) {
	    return ConditionResult.PASSED;
	}

	return ConditionResult.FAILED_DATA_TRANS_DELAY;
    }

    /**
     * check RAT family if set
     * @return the TaskEnums.ConditionResult
     */
    private ConditionResult checkConnectionType() {
	// connection
	int connType = -1;
	if (config != null)
	    connType = config.getRatFamily();

	// With a family set, only a mobile connection whose network type class ordinal matches passes,
	// and a non-mobile connection fails.
	if (connType != -1) {
	    if (NetworkUtils.isMobileConnected()) {
		if (NetworkUtils.getCurrentNetworkType().getTypeClass().ordinal() == connType) {
		    return ConditionResult.PASSED;
		}
	    }
	} else {
	    return ConditionResult.PASSED;
	}

	return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
    }

    /**
     * check RAT subtype if set
     * @return the TaskEnums.ConditionResult
     */
    private ConditionResult checkRatSubtype() {
	int ratSubType = -1;

	if (config != null)
	    ratSubType = config.getRatSubtype();

	if (ratSubType != -1) {
	    if (NetworkUtils.isMobileConnected()) {
		if (NetworkUtils.getCurrentNetworkType().getTypeInt() == ratSubType) {
		    return ConditionResult.PASSED;
		}
	    }
	} else {
	    return ConditionResult.PASSED;
	}

	return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
    }

    private ConditionResult checkBatteryLevel() {

	int batteryLimit = -1;
	if (config != null) {
	    batteryLimit = config.getBatteryLimit();
	}

	if (batteryLimit == -1) {
	    return ConditionResult.PASSED;
	}

	BatteryInfo info = NetPerformMonitor.getInstance().getBatteryInfo();

	int pluggedInfo = info.getPlugged();

	// Below the limit the check fails only when not charging: with limit 40 and level 30 it fails
	// unplugged but passes on USB.
	if (info.getLevel() < batteryLimit) {
	    if (pluggedInfo != BatteryManager.BATTERY_PLUGGED_AC && pluggedInfo != BatteryManager.BATTERY_PLUGGED_USB
		    && pluggedInfo != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
		return ConditionResult.FAILED_REASON_BATTERY_LEVEL;
	    }
	}

	return ConditionResult.PASSED;
    }

    @Override
    public void onUploadFailed(UploadStatus status) {

	if (listener != null) {
	    // No send time is stored on failure, so the delay check does not hold back the next
	    // attempt.
	    listener.onTaskAborted(task);
	}

    }

    @Override public void onUploadSucceeded(UploadStatus status) {

	if (listener != null) {
	    listener.onTaskFinished(task);
	}

	AppPrefs.setAutoTestMsgTrans(SystemInfo.getCurrentTime());
    }

    @Override public void stop() {
	// nothing at this point
    }

    @Override public void endCall() {
	// nothing at this point
    }
}
