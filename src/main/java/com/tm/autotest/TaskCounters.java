/*
 * Stores per-task attempt, success and failure counts in app preferences keyed by task id. It also
 * keeps a "|"-separated list of ids that have counters, so clearAll() can find and remove them.
 * Each recordEvent call registers the id, stores the type code and increments one counter.
 */
package com.tm.autotest;

import java.util.ArrayList;
import java.util.List;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

public class TaskCounters {
    public enum CounterType {
        ATTEMPT,
        SUCCESS,
        FAIL
    }

    /**
     * Per-task keys are these prefixes followed by the decimal task id, e.g. CNT_FAIL_123.
     */
    private String KEY_CNT_KEYSET = "KEY_CNT_KEYSET";
    private String KEY_CNT_TYPE = "CNT_TYPE_";
    private String KEY_CNT_TYPE_SUCCESS = "CNT_SUCCESS_";
    private String KEY_CNT_TYPE_ATTEMPT = "CNT_ATTEMPT_";
    private String KEY_CNT_TYPE_FAIL = "CNT_FAIL_";

    private PrefsEditor store;

    TaskCounters() {
        store = new PrefsEditor();
    }

    /**
     * A null task is ignored; the task's type must be non-null. The chosen count is read,
     * incremented and written back, e.g. 4 stored successes become 5.
     */
    void recordEvent(AutoTask task, CounterType counterType) {
        if (task == null) {
            return;
        }
        registerTask(task.getTaskId());
        String tTaskId = String.valueOf(task.getTaskId());
        store.putInt(KEY_CNT_TYPE + tTaskId, task.getType().getCode());

        if (counterType == CounterType.SUCCESS) {
            int cnt = AppPrefs.getInt(KEY_CNT_TYPE_SUCCESS + tTaskId, 0);
            cnt += 1;
            store.putInt(KEY_CNT_TYPE_SUCCESS + tTaskId, cnt);
        }
        if (counterType == CounterType.ATTEMPT) {
            int cnt = AppPrefs.getInt(KEY_CNT_TYPE_ATTEMPT + tTaskId, 0);
            cnt += 1;
            store.putInt(KEY_CNT_TYPE_ATTEMPT + tTaskId, cnt);
        }

        if (counterType == CounterType.FAIL) {
            int cnt = AppPrefs.getInt(KEY_CNT_TYPE_FAIL + tTaskId, 0);
            cnt += 1;
            store.putInt(KEY_CNT_TYPE_FAIL + tTaskId, cnt);
        }
        store.apply();
    }

    /**
     * Does nothing when no ids are registered, which includes a list whose parts could not be
     * parsed.
     */
    void clearAll() {
        List<Long> tasksKeys = loadTaskIds();
        if (tasksKeys != null && !tasksKeys.isEmpty()) {
            for (Long id : tasksKeys) {
                store.remove(KEY_CNT_TYPE + id);
                store.remove(KEY_CNT_TYPE_SUCCESS + id);
                store.remove(KEY_CNT_TYPE_ATTEMPT + id);
                store.remove(KEY_CNT_TYPE_FAIL + id);
            }
            store.remove(KEY_CNT_KEYSET);
            store.apply();
        }
    }

    private void registerTask(long taskId) {
        List<Long> keyList = loadTaskIds();
        // The long id is boxed, so contains() compares values with Long.equals.
        if (!keyList.contains(taskId)) {
            keyList.add(taskId);
            saveTaskIds(keyList);
        }
    }

    /**
     * "7|-3|12" gives [7, -3, 12], "7" gives [7], and an empty string gives an empty list.
     * Non-numeric parts are reported and dropped. The result is never null.
     */
    private List<Long> loadTaskIds() {
        String tasks = AppPrefs.getStringOrDefault(KEY_CNT_KEYSET, "");
        List<Long> tasksKeys = new ArrayList<>();
        if (tasks.length() > 0) {
            if (tasks.contains("|")) {
                for (String aRawKey : tasks.split("\\|")) {
                    try {
                        tasksKeys.add(Long.valueOf(aRawKey));
                    } catch (NumberFormatException e) {
                        NetPerformMonitor.reportError(e);
                    }
                }
            } else {
                try {
                    tasksKeys.add(Long.valueOf(tasks));
                } catch (NumberFormatException e) {
                    NetPerformMonitor.reportError(e);
                }
            }
        }
        return tasksKeys;
    }

    /**
     * Joins ids with "|" in list order, e.g. [7, 12] gives "7|12". A null or empty list writes
     * nothing.
     */
    private void saveTaskIds(final List<Long> keyList) {
        if (keyList != null && !keyList.isEmpty()) {
            String key = "";
            for (int i = 0; i < keyList.size(); i++) {
                if (i == 0) {
                    key = String.valueOf(keyList.get(i));
                } else {
                    key = key + "|" + String.valueOf(keyList.get(i));
                }
            }
            store.putString(KEY_CNT_KEYSET, key);
            store.apply();
        }
    }

}
