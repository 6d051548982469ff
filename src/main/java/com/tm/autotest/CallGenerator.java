/*
 * Runs one call task. The constructor takes the duration and numbers from the task's CallConfig
 * and prepares start and stop broadcast PendingIntents. start() checks permission and battery,
 * registers a receiver for phone-state and the generator's own actions, and schedules both alarms.
 * The receiver then dispatches: a start request places the outgoing call when the line is idle and
 * in service; ringing from a listed MT number is answered, with a stop alarm after the duration;
 * the stop action ends the call, unregisters and reports success. Call states from the
 * CallStateListener are cached for the idle check.
 */
package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.tm.calls.events.CallEvent;
import com.tm.calls.events.EventLogger;
import com.tm.consent.Logger;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.ServiceStateStore;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.qos.ServiceStateInfo;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.AudioProvider;
import com.evrezo.observer.CallStateListener;

/**
 * Automatic phone call task: places outgoing test calls and answers expected incoming ones.
 */
public class CallGenerator implements CallLifecycle, CallStateListener {
	/**
	 * Registered in start() and unregistered on stop or condition failure. Every unregister
	 * catches IllegalArgumentException because the receiver may not be registered at that point.
	 */
	private final CallStateReceiver receiver = new CallStateReceiver();
	private AutoTaskListener listener;
	private AutoTask task;
	private PendingIntent startIntent;
	private PendingIntent stopIntent;
	private IntentFilter filter;
	private String moNumber;
	private Context context;

	final class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A null action becomes an empty string so the switch does not throw and simply
				// matches no case.
				switch (intent.getAction() != null ? intent.getAction() : "") {
					case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
						onStateBroadcast(intent);
						break;
					case "com.tm.qos.Callgenerator.ringing":
						onIncomingCall(intent);
						break;
					// The forced start skips the idle and in-service checks that onStartRequest
					// applies.
					case "com.tm.qos.Callgenerator.start.force":
						startOutgoingCall(moNumber, intent);
						break;
					case "com.tm.qos.Callgenerator.start":
						onStartRequest(intent);
						break;
					// The call is ended first so its end event is logged before the task is
					// reported finished.
					case "com.tm.qos.Callgenerator.stop":
						endOutgoingCall();
						unregisterAndFinish();
						Logger.log("RO.CallGenerator", "Ended call");
						break;
				}
			} catch (Exception ex) {
				NetPerformMonitor.reportError(ex);
			}
		}
	}

	private void onStateBroadcast(Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Only the RINGING state is handled; idle and offhook broadcasts are ignored.
		if (state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			onIncomingCall(intent);
		}
	}

	private void onIncomingCall(Intent _intent) {
		String number = _intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// Without the caller's number nothing can be matched against the MT list, so the call is
		// ignored.
		if (number == null) {
			Log.d("RO.CallGenerator", "processIncomingCall: Intent extra 'number' missing");
			return;
		}
		//check if calling number was in mt list
		for (String incomingNumber : targetNumbers) {
			if (number.equals(incomingNumber)) {
				// A headset-hook key-up event sent as an ordered broadcast is the means used to
				// answer the ringing call.
				Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
				context.sendOrderedBroadcast(buttonUp, null);
				//send end call intent for call generator after timeout
				RuntimeHub.getAlarmScheduler().setAlarm(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTime() + durationMs, stopIntent);
				Logger.log("RO.CallGenerator", "Accepted incoming call");
			}
		}
	}

	/**
	 * Last call state reported through onMessage. It starts at 0, which equals CALL_STATE_IDLE.
	 */
	private int callState;

	/**
	 * The provider's live call state is used when it is positive, otherwise the cached one. For
	 * example, live 0 with cached 2 (offhook) still counts as busy, so the current call is ended
	 * and the task aborted. Out of service, or -1 when no cached info exists, also aborts. When in
	 * service, only MO tasks dial here; MT tasks wait for ringing.
	 */
	private void onStartRequest(Intent intent) {
		final ServiceStateStore stateCache = this.serviceStateCache;
		ServiceStateInfo ssInfo = stateCache.getAlternateServiceState();
		final int serviceState = ssInfo != null ? ssInfo.getState() : -1;
		int callState = this.callState;

		int realCallState = RuntimeHub.getNetworkProvider().getCallState();
		callState = realCallState > 0 ? realCallState : callState;
		if (callState != TelephonyManager.CALL_STATE_IDLE) {
			endOutgoingCall(); // end call
			abortOnConditionFailure();
		} else if (serviceState == ServiceState.STATE_IN_SERVICE) {
			if (callConfig.getType() == CallConfig.CallType.MO_CALL) {
				startOutgoingCall(moNumber, intent);
			}
		} else {
			abortOnConditionFailure();
		}
	}

	/**
	 * Unregisters the receiver and, when both a task and a listener exist, marks the task
	 * RUN_CONDITION_FAILED and reports the abort.
	 */
	private void abortOnConditionFailure() {
		try { // must catch when receiver is not registered
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ignore) {
		}

		if (task != null && listener != null) {
			task.status = TaskEnums.TaskState.RUN_CONDITION_FAILED;
			listener.onTaskAborted(task);
		}
	}

	/**
	 * List of MT call phone numbers
	 */
	private String[] targetNumbers;
	private CallConfig callConfig;
	/**
	 * Call length in milliseconds from the MO or MT duration in seconds, e.g. 45 s gives 45000.
	 */
	private long durationMs;

	private EventLogger logger;

	/**
	 * Source of the alternate service state checked before an outgoing call.
	 */
	private ServiceStateStore serviceStateCache;

	/**
	 * Requires task.getCallTask() to be non-null and task.logger to be non-null (putTaskExtras
	 * reads it). Both PendingIntents use request code 1 but differ in action, so they stay
	 * distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing start intent. Registering
	 * as a monitoring listener makes onMessage receive call states until stop().
	 */
	CallGenerator(AutoTaskListener _listener, AutoTask task, EventLogger _logger, ServiceStateStore stateCache) {
		super();
		this.task = task;
		this.listener = _listener;
		this.logger = _logger;
		this.serviceStateCache = stateCache;
		callConfig = task.getCallTask();
		CallConfig.CallType type = callConfig.getType();
		durationMs = (type == CallConfig.CallType.MO_CALL ? callConfig.getMoCallDuration() : callConfig.getMtCallDuration()) * 1000L;
		targetNumbers = callConfig.getMtCallNumbers();
		moNumber = callConfig.getMoCallNumber();

		// An MO task records its single dialled number; an MT task records the whole list of
		// expected callers.
		if (task.logger instanceof CallEvent) {
			((CallEvent) task.logger).setCallNumbers(type == CallConfig.CallType.MO_CALL ? new String[]{moNumber} : targetNumbers);
		}
		context = NetPerformMonitor.getContext();

		filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("com.tm.qos.Callgenerator.ringing");
		filter.addAction("com.tm.qos.Callgenerator.start.force");
		filter.addAction("com.tm.qos.Callgenerator.start");
		filter.addAction("com.tm.qos.Callgenerator.stop");

		Intent intent = new Intent("com.tm.qos.Callgenerator.start");
		putTaskExtras(intent);
		startIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE
				| PendingIntent.FLAG_UPDATE_CURRENT);
		stopIntent = PendingIntent.getBroadcast(context, 1, new Intent("com.tm.qos.Callgenerator.stop"), PendingIntent.FLAG_IMMUTABLE
				| PendingIntent.FLAG_UPDATE_CURRENT);
		NetPerformMonitor.getInstance().getMonitoringListeners().addListener(this);
		Logger.log("RO.CallGenerator", "CallGenerator(Context _ctx) called ");
	}

	@Override
	public void start() {
		// A failed precondition stores its result and aborts before any receiver or alarm is set
		// up.
		TaskEnums.ConditionResult result = checkPreconditions();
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
        try {
            // On SDK 33 and above the receiver must declare an export flag. RECEIVER_NOT_EXPORTED
            // still lets it receive the broadcasts the app sends itself.
            if (RuntimeHub.getSdkVersion() >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); // install receiver
            } else {
                context.registerReceiver(receiver, filter); // install receiver
            }
        }catch(IllegalArgumentException ignore){

        }
		if (startIntent != null) {
			try {
				// Volumes are applied before the alarms so the call already runs with the
				// configured mute setting.
				applyMuteSetting();
				// The stop alarm is scheduled durationMs after the start alarm's offset of 1, so
				// the call lasts about the configured duration.
				SystemInfo.scheduleAlarm(startIntent, 1);
				SystemInfo.scheduleAlarm(stopIntent, 1 + durationMs);
				if (listener != null) {
					listener.onTaskStarted(task);
				}
			} catch (Exception ex) {
				NetPerformMonitor.reportError(ex);
				task.status = TaskEnums.TaskState.INNER_EXCEPTION; //internal error
				if (listener != null) {
					listener.onTaskAborted(task);
				}
			}
		}
	}

    @Override
    public void stop() {
        // Only removes the monitoring listener; the receiver is unregistered by
        // unregisterAndFinish or abortOnConditionFailure.
        NetPerformMonitor.getInstance().getMonitoringListeners().removeListener(this);
    }

    /**
     * Called when the stop action arrives. It reports SUCCESS, then detaches from call-state
     * updates through stop().
     */
    private void unregisterAndFinish(){
        try {
            context.unregisterReceiver(receiver);
        }catch(IllegalArgumentException ignore){
            // receiver is not registered
        }
        task.status = TaskEnums.TaskState.SUCCESS;
        if (listener != null) {
            listener.onTaskFinished(task);
        }
        stop();
    }


	/**
	 * Checks the call permission and the battery condition of the call task
	 *
	 * @return the result of the evaluation
	 */
	private TaskEnums.ConditionResult checkPreconditions() {
		// check permissions
		if (!SystemInfo.hasPermission(Manifest.permission.CALL_PHONE)) {
			return TaskEnums.ConditionResult.FAILED_PERMISSION_REQUIRED;
		}
		// A missing config or a limit of -1 means no battery limit.
		final int battery = callConfig != null ? callConfig.getBatteryLimit() : -1;
		if (battery == -1) {
			// no battery limit, free to call
			return TaskEnums.ConditionResult.PASSED;
		}
		final BatteryInfo batteryInfo = NetPerformMonitor.getInstance().getBatteryInfo();
		final int plugStatus = batteryInfo.getPlugged();
		// Example: with limit 20 and level 15, the check passes only when plugged into AC, USB or
		// wireless; a level of 20 or more passes regardless.
		if (batteryInfo.getLevel() < battery) {
			//check is device is plugged
			if (plugStatus == BatteryManager.BATTERY_PLUGGED_AC
					|| plugStatus == BatteryManager.BATTERY_PLUGGED_USB
					|| plugStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
				// device is plugged, so can proceed
				return TaskEnums.ConditionResult.PASSED;
			}
			return TaskEnums.ConditionResult.FAILED_REASON_BATTERY_LEVEL; // cannot run
		}
		return TaskEnums.ConditionResult.PASSED;
	}

	/**
	 * Applies the mute setting of the call task to each source type
	 */
	private void applyMuteSetting() {
		AudioProvider audio = RuntimeHub.getAudioModeProvider();
		final int[] streamTypes = new int[]{AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
		// Muted sets every listed stream to volume 0, otherwise to 5.
		int type = callConfig != null && callConfig.isMute() ? 0 : 5;

		for (int streamType : streamTypes) {
			audio.setStreamVolume(streamType, type, 0);
		}
	}

	// starts the outgoing call, only supported up to SDK 26
	private void startOutgoingCall(String number, Intent intent) {

		// The CallTicket is saved and kept in the static field before dialling, so the start and
		// end events and getLastCallInfo() can refer to it.
		if (RuntimeHub.getSdkVersion() <= 26) {
			CallTicket status = readCallInfo(intent);
			CallTicket.save(status);
			lastCallInfo = status;
			if (task != null && task.logger != null) {
				if (task.logger instanceof CallEvent) {
					CallEvent callEvent = (CallEvent) task.logger;
					callEvent.setCallStartedTs(SystemInfo.getCurrentTime());
					callEvent.setCallStateStarted(RuntimeHub.getNetworkProvider().getCallState());
				}
			}
			if (logger != null) {
				logger.logEntry(new TestEvent(TestEvent.Type.APC_INVOKE_CALL_START, SystemInfo.getCurrentTime(), lastCallInfo));
			}
			if (listener != null && task != null) {
				// Progress is reported before placeCall, so listeners see the start timestamps
				// already set.
				listener.onTaskProgress(task);
			}
			RuntimeHub.getNetworkProvider().placeCall(number);
			Logger.log("RO.CallGenerator", "Started outgoing call, end in: " + durationMs / 1000 + " sec");
		} else {
			abortOnConditionFailure();
			Logger.log("RO.CallGenerator", "Not able to start the call due to required SDK version");
		}
	}

	/**
	 * Static, so it is shared by all instances; the most recent outgoing call overwrites it.
	 */
	private static CallTicket lastCallInfo;

	/**
	 * Records the end timestamp and call state, reports progress and logs an end event with the
	 * last CallTicket before hanging up. Above SDK 26 it aborts the task instead.
	 */
	private void endOutgoingCall() {
		if (RuntimeHub.getSdkVersion() <= 26) {
			if (task != null && task.logger != null) {
				if (task.logger instanceof CallEvent) {
					CallEvent callEvent = (CallEvent) task.logger;
					callEvent.setCallEndedTs(SystemInfo.getCurrentTime());
					callEvent.setCallStateEnded(RuntimeHub.getNetworkProvider().getCallState());
				}
			}
			if (listener != null && task != null) {
				listener.onTaskProgress(task);
			}
			if (logger != null) {
				logger.logEntry(new TestEvent(TestEvent.Type.APC_INVOKE_CALL_END, SystemInfo.getCurrentTime(), lastCallInfo));
			}
			RuntimeHub.getNetworkProvider().endCall();
		} else {
			abortOnConditionFailure();
			Logger.log("RO.CallGenerator", "Not able to end the call due to required SDK version");
		}
	}

	/**
	 * These extras travel with the start PendingIntent and are read back by readCallInfo when the
	 * start broadcast arrives.
	 */
	private void putTaskExtras(Intent intent) {
		intent.putExtra("CALL_INTENT_EXTRA_TASK_ID", task.taskId);
		intent.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", task.logger.getInitTs());
	}

	/**
	 * Without an intent the ticket keeps its defaults. Missing extras become 0.
	 */
	private CallTicket readCallInfo(Intent intent) {
		CallTicket info = new CallTicket();
		if (intent != null) {
			info.triggerMode = CallTicket.TriggerMode.AUTOMATIC;
			info.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
			info.taskInitTs = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;
		}
		return info;
	}

	public static CallTicket getLastCallInfo() {
		return lastCallInfo;
	}

	@Override
    public void endCall() {
		endOutgoingCall();
	}

	@Override
	public void onMessage(int callState, String incomingNumber, int subscriptionId) {
		this.callState = callState;
	}

	@Override
	public void onStateChanged(int disconnectCauseCode, int preciseDisconnectCauseCode, int subscriptionId) {

	}

	@Override
	public void onReason(ImsReasonInfo imsReasonInfo, int subscriptionId) {

	}
}
