/*
 * Runs a periodic heartbeat switched on and off by numeric codes stored in HeartBeatPrefs. One
 * lazily created instance registers itself as receiver for its alarm action on activate, then
 * sends an initial or overdue heartbeat and schedules the alarm. Each alarm sends a heartbeat only
 * when the last successful one is older than HEART_BEAT_PERIOD, then schedules the next alarm.
 * Stopping unregisters the receiver, sends a final heartbeat, cancels the alarm, wipes the prefs
 * and clears the instance, so the next getInstance builds a fresh one. The HeartBeatContainer held
 * here is shared with each transmitter, which updates it after uploads.
 */
package com.tm.heartbeat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanberio.runtime.RuntimeHub;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.prefs.AppPrefs;
import com.tm.consent.Logger;

public class HeartBeatMonitor extends BroadcastReceiver {
    
    private Context context;
    private HeartBeatContainer state;
    private static HeartBeatMonitor instance = null;
    
    private HeartBeatMonitor(Context appContext){
        this.context = appContext;
        this.state = new HeartBeatContainer();
    }
    
    /**
     * The context from the first call is kept, and later callers' contexts are ignored until
     * stopMonitoring clears the instance.
     */
    public static HeartBeatMonitor getInstance(Context context){
        if (instance == null){
            instance = new HeartBeatMonitor(context);
        }
        return instance;
    }
    
    /**
     * Returns null before any getInstance call and after stopMonitoring.
     */
    public static HeartBeatMonitor peekInstance(){
        return instance;
    }
    
    public ActivationResult activate(){
        // The stored code must be one of the two start codes. A never-saved code reads as -1 and
        // fails.
        boolean isContext = isStartCode(HeartBeatPrefs.getActivationCode());
        if (isContext) {
            AppPrefs.setHeartBeatState(true);
            IntentFilter intentFilter = new IntentFilter(ALARM_INTENT_NAME);
            // API 33 requires an export flag for runtime receivers. RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts from this app.
            if (RuntimeHub.getSdkVersion() >= 33) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter);
            }
            // Registration comes first so the alarm scheduled in initState already has a receiver.
            initState();
            return ActivationResult.PASSED;
        } else {
            return ActivationResult.FAILED_INVALID_CODE;
        }
    }

    public void deactivate(){
        long actCode = HeartBeatPrefs.getActivationCode();
        boolean isIntentionalDeactivation = isDeactivateCode(actCode);
        // Code 0 is what the transmitter saves when a response without configId arrives in
        // ACTIVE_MODE. Strict mode ignores it.
        boolean isRemoteDeactivation = state.state == HeartBeatState.ACTIVE_MODE
                && actCode == 0;
        if (isIntentionalDeactivation || isRemoteDeactivation)
            stopMonitoring();
    }

    private void stopMonitoring(){
        // A second unregister throws IllegalArgumentException. It is swallowed so the rest of the
        // shutdown still runs.
        try{
            if(context != null)
                context.unregisterReceiver(this);
        }catch(IllegalArgumentException e){
            // already unregistered
        }
        
        AppPrefs.setHeartBeatState(false);
        state.state = HeartBeatState.INACTIVE;
        state.deactivationTs = SystemInfo.getCurrentTime();
        // The final heartbeat is sent after the state and deactivationTs are updated, so its
        // header reports INACTIVE.
        HeartBeatTransmitter transmitter = new HeartBeatTransmitter(state);
        transmitter.sendDeactivationHeartBeat();
        
        RuntimeHub.getAlarmScheduler().cancelAlarm(createAlarmIntent());
        HeartBeatPrefs.clearPrefs();
        // Dropping the singleton lets a later activation start with a fresh container and context.
        instance = null;
    }

    public static boolean isAnyCode(long code){
        return isStartCode(code) || isDeactivateCode(code);
    }

    /**
     * Deactivate codes are ignored here. A start code is saved along with the enabled flag before
     * the lifecycle handler is activated.
     */
    public static void activateOnCode(long code){
        if(isStartCode(code)) {
            applyActivation(true, code);
           NetPerformMonitor.getLifecycleHandler().activate();
        }
    }

    private void initState(){
        // The container is reloaded from prefs, so after a restart an active heartbeat resumes
        // instead of starting over.
        state = HeartBeatPrefs.loadContainer();
        // INACTIVE, which is also the default with nothing stored, means a first activation. This
        // sets the mode and timestamp, then sends HEART_BEAT_ON.
        if(state.state == HeartBeatState.INACTIVE){
            state.state = HeartBeatPrefs.getActivationCode() == CODE_ACTIVATE_STRICT_MODE ?
                    HeartBeatState.ACTIVE_STRICT_MODE : HeartBeatState.ACTIVE_MODE;
            state.activationTs = SystemInfo.getCurrentTime();
            HeartBeatTransmitter transmitter = new HeartBeatTransmitter(state);
            transmitter.sendInitialHeartBeat();
            scheduleNextAlarm();
        }else if(state.state == HeartBeatState.ACTIVE_MODE
                || state.state == HeartBeatState.ACTIVE_STRICT_MODE){

            // Catches up at once if overdue, e.g. a last success four days ago exceeds the
            // three-day period.
            if(SystemInfo.getCurrentTime() - state.lastTransmissionTs > HEART_BEAT_PERIOD){
                HeartBeatTransmitter transmitter = new HeartBeatTransmitter(state);
                transmitter.sendHeartBeat();
            }
            scheduleNextAlarm();
        }
    }

    private void scheduleNextAlarm(){
        SystemInfo.scheduleAlarm(createAlarmIntent(), HEART_BEAT_TASK_PERIOD);
    }

    private PendingIntent createAlarmIntent(){
        Intent i = new Intent(ALARM_INTENT_NAME);
        // The same action and request code 1 always yield a matching PendingIntent, so cancelAlarm
        // can find the one scheduleAlarm set.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,1,  i, PendingIntent.FLAG_IMMUTABLE);
        return alarmPendingIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if(ALARM_INTENT_NAME.equals(intent.getAction())){
                Logger.log("RO.HeartBeatMonitor", "on alarm received");
                if(SystemInfo.getCurrentTime() - state.lastTransmissionTs > HEART_BEAT_PERIOD){
                    HeartBeatTransmitter transmitter = new HeartBeatTransmitter(state);
                    transmitter.sendHeartBeat();
                }
                scheduleNextAlarm();
            }
        }catch(Exception e){
            NetPerformMonitor.reportError(e);
        }
    }

    static void applyActivation(boolean state, long activationCode) {
        AppPrefs.setHeartBeatState(state);
        HeartBeatPrefs.saveActivationCode(activationCode);
    }

    static boolean isDeactivateCode(long code) {
        return code == CODE_DEACTIVATE;
    }

    private static boolean isStartCode(long code) {
        return code == CODE_ACTIVATE_PASSIVE_MODE || code == CODE_ACTIVATE_STRICT_MODE;
    }

    enum HeartBeatState{
        INACTIVE,
        ACTIVE_STRICT_MODE,
        ACTIVE_MODE
    };

    private static final String ALARM_INTENT_NAME = "com.radioopt.tm.heartbeat";
    /**
     * 3×24×60×60000 = 259,200,000, three days in milliseconds. The task period is 86,400,000 (one
     * day), so alarms fire daily but a heartbeat goes out only after three days without a success.
     */
    private static final long HEART_BEAT_PERIOD = 3 * 24L * 60L * 60000L;
    private static final long HEART_BEAT_TASK_PERIOD = 24L * 60L * 60000L;
    public static final long CODE_ACTIVATE_PASSIVE_MODE = 1963081302L;
    public static final long CODE_ACTIVATE_STRICT_MODE = 1963081301L;
    public static final long CODE_DEACTIVATE = 1989110901L;

    public enum ActivationResult{FAILED, FAILED_INVALID_CODE, FAILED_MANIFEST_ERROR, PASSED}
}
