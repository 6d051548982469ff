/*
 * Schedules jobs with system alarms: each start registers one broadcast receiver for an
 * app-specific action and sets an alarm whose intent carries the job id and, for periodic jobs, a
 * periodic extra. When the alarm fires, the receiver dispatches the job id to the listeners and,
 * if periodic, sets the next alarm with the same interval. stop unregisters the receiver, after
 * which fired alarms are not handled.
 */
package com.tm.monitoring.scheduler;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.consent.DataCodec;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

public class AlarmManagerScheduler extends Scheduler
{
    private String alarmAction = null;
    private BroadcastReceiver receiver = null;

    @Override
    public void startPeriodic(int jobId, long period)
    {
        registerAlarmReceiver(period);
        SystemInfo.scheduleAlarm(buildPendingIntent(true, jobId), period);
    }

    @Override
    public void startOneShot(int jobId, long delay)
    {
        registerAlarmReceiver(delay);
        SystemInfo.scheduleAlarm(buildPendingIntent(false, jobId), delay);
    }

    @Override
    public void stop()
    {
        unregisterAlarmReceiver();
    }


    /**
     * The receiver is made once, so the value captured for re-arming periodic alarms is the one
     * from the first start; later starts reuse that receiver and value.
     */
    private void registerAlarmReceiver(final long period)
    {
        if (receiver == null)
        {
            receiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    // Intents with another action are ignored; a missing id extra reads as 0.
                    if (intent != null && intent.getAction().equals(getAlarmAction()))
                    {
                        int jobId = intent.getIntExtra("EXTRA_ALARM_ID", 0);

                        dispatchJob(jobId);

                        // Only periodic intents carry the extra, so the false default makes others
                        // fire once.
                        if (intent.getBooleanExtra("EXTRA_PERIODIC", false))
                        {
                            SystemInfo.scheduleAlarm(buildPendingIntent(true, jobId), period);
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getAlarmAction());
            NetPerformMonitor.getContext().registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterAlarmReceiver()
    {
        if (receiver != null)
        {
            try
            {
                NetPerformMonitor.getContext().unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException n)
            {

            }
            receiver = null;
        }
    }

    private PendingIntent buildPendingIntent(boolean periodic, int jobId)
    {
        Intent newIntent = new Intent(getAlarmAction());
        newIntent.setPackage(NetPerformMonitor.getContext().getPackageName());
        newIntent.putExtra("EXTRA_ALARM_ID", jobId);

        if (periodic)
            newIntent.putExtra("EXTRA_PERIODIC", true);

        // one PendingIntent per job, by its request code: the system hands back the same one for the same job
        return PendingIntent.getBroadcast(NetPerformMonitor.getContext(), jobId, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getAlarmAction()
    {
        if (alarmAction == null)
        {
            // Built once and cached, so the filter and every intent share one action string.
            alarmAction = DataCodec.prefixWithAppId("alarm.service.update");
        }
        return alarmAction;
    }
}
