/*
 * Saves a call ticket (trigger mode, task id and task start time) in app preferences and reads it
 * back, using null to mean no ticket.
 */
package com.tm.autotest;

import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

public class CallTicket {
    public TriggerMode triggerMode = TriggerMode.MANUAL;
    public long taskId = 0;
    public long taskInitTs = 0;

    /**
     * Stores the ticket in the preferences, or removes it when null.
     */
    public static void save(CallTicket ticket) {
        PrefsEditor editor = new PrefsEditor();

        if (ticket != null) {
            editor.putInt("CALL_TICKET_TYPE", ticket.triggerMode.ordinal());
            editor.putLong("CALL_TICKET_TASK_ID", ticket.taskId);
            editor.putLong("CALL_TICKET_TASK_INIT", ticket.taskInitTs);
        } else {
            editor.remove("CALL_TICKET_TASK_ID");
            editor.remove("CALL_TICKET_TYPE");
            editor.remove("CALL_TICKET_TASK_INIT");
        }

        // All three writes or removals are committed together by this single apply.
        editor.apply();
    }

    public static CallTicket load() {
        int triggerMode = AppPrefs.getInt("CALL_TICKET_TYPE", -1);
        long taskId = AppPrefs.getLong("CALL_TICKET_TASK_ID", -1);
        long taskInit = AppPrefs.getLong("CALL_TICKET_TASK_INIT", -1);

        // If any key is missing, or a stored value is -1, no ticket is returned rather than a
        // partial one.
        if (triggerMode == -1 || taskId == -1 || taskInit == -1)
            return null;

        CallTicket ticket = new CallTicket();
        // The mode is stored by ordinal, so reordering TriggerMode changes what saved tickets
        // mean.
        ticket.triggerMode = TriggerMode.values()[triggerMode];
        ticket.taskId = taskId;
        ticket.taskInitTs = taskInit;

        return ticket;
    }

    public enum TriggerMode {
        MANUAL, AUTOMATIC
    }
}
