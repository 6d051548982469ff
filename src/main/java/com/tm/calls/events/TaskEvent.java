/*
 * Records one auto task event as JSON. The task constructor stamps the start time and copies the
 * task type and id. applyTask, which can run again later, stamps the end time, copies the finished
 * flag, state and result, and refreshes the battery, connectivity and uptime figures. The
 * key/value constructor instead makes an event that writes only that one string pair. Memory
 * figures are read when the JSON is written.
 */
package com.tm.calls.events;

import com.tm.autotest.AutoTask;
import com.tm.autotest.TaskEnums;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.monitoring.AppProfileStats;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.service.WifiStore;

public class TaskEvent implements JsonWritable {
    private TaskEnums.TaskType taskType = TaskEnums.TaskType.UNDEFINED;
    private long taskId = 0L;
    private long initTs = 0L;
    private long endTs = 0L;
    private boolean finished = false;
    private TaskEnums.TaskState result = TaskEnums.TaskState.INIT;
    private TaskEnums.ConditionResult connectionType = TaskEnums.ConditionResult.UNDEFINED;
    private TaskEnums.TaskType blockType = TaskEnums.TaskType.UNDEFINED;
    private long blockId = 0L;

    private int batteryLevel = -1;
    private int batteryState = -1;
    private int batteryPlugged = -1;

    /**
     * This initializer also runs for key/value events, which never write the value.
     */
    private boolean radioOn = NetworkUtils.isConnected();

    private long appUptime = 0;
    private int appRestarts = 0;
    private int deviceRestarts = 0;
    private long tmsUptime = 0;

    private String key, value;
    private boolean isPair = false;

    public TaskEvent(AutoTask task) {
        key = "";
        value = "";
        initTs = SystemInfo.getCurrentTime();
        taskType = task.getType();
        taskId = task.getTaskId();
        // applyTask reads the battery again, so these first readings are replaced at once.
        readBattery();
        // Any subclass override of applyTask runs here, before the subclass's own field
        // initializers have run.
        applyTask(task);
    }

    public TaskEvent(String key, String value) {
        isPair = true;
        this.key = key;
        this.value = value;
    }

    private void readBattery() {
        BatteryInfo stats = NetPerformMonitor.getInstance().getBatteryInfo();

        batteryPlugged = stats.getPlugged();
        batteryLevel = stats.getLevel();
        batteryState = stats.getStatus();
    }

    public void applyTask(AutoTask task) {
        // A null task leaves the end time and results unchanged but still refreshes the snapshot.
        if (task != null) {
            finished = task.isFinished();
            endTs = SystemInfo.getCurrentTime();
            result = task.status;
            connectionType = task.getResult();
        }

        refreshSnapshot();
    }

    private void refreshSnapshot() {
        readBattery();
        radioOn = NetworkUtils.isConnected();

        AppProfileStats appProfileStats = NetPerformMonitor.getAppProfileStats();
        // Without profile stats, app uptime and restart counts keep their previous values, which
        // start at 0.
        if (appProfileStats != null) {
            appProfileStats.updateUptime();

            appUptime = appProfileStats.getUptimeSeconds();
            appRestarts = appProfileStats.getAppRestartCount();
            deviceRestarts = appProfileStats.getDeviceRestartCount();
        }
        tmsUptime = NetPerformMonitor.getUptimeSeconds();
    }

    @Override
    public void writeJson(JsonBuilder json) {
        // A key/value event writes only its pair and none of the task fields.
        if (isPair) {
            json.putString(key, value);
        } else {
            json.putInt("type", taskType.getCode())
                    .putLong("id", taskId)
                    .putEncodedLong("initTs", initTs)
                    .putEncodedLong("endTs", endTs)
                    .putBoolean("finished", finished)
                    .putInt("result", result.getCode())
                    .putInt("startCon", connectionType.getCode())
                    .putInt("blockType", blockType.getCode())
                    .putLong("blockId", blockId)
                    .putBoolean("radioOn", radioOn);

            writeBattery(json);
            writeUptime(json);
            writeMemory(json);
        }
    }

    private void writeUptime(JsonBuilder json) {
        json.putLong("appUptime", appUptime);
        json.putInt("appRestarts", appRestarts);
        json.putInt("deviceRestarts", deviceRestarts);
        json.putLong("tmsUptime", tmsUptime);
    }

    private void writeMemory(JsonBuilder json) {
        // These are read from the monitor when the JSON is written, not when the event is created.
        WifiStore stats = NetPerformMonitor.getInstance().getWifiStore();

        json.putInt("memTpd", stats.getTotalPrivateDirty().getValue());
        json.putInt("memTsd", stats.getTotalSharedDirty().getValue());
        json.putInt("memTps", stats.getTotalPss().getValue());
    }

    private void writeBattery(JsonBuilder json) {
        json.putInt("battLev", batteryLevel);
        json.putInt("battState", batteryState);
        json.putInt("battPlugged", batteryPlugged);
    }

    /**
     * Block type and id are set only through these setters, and default to UNDEFINED and 0.
     */
    public void setBlockType(TaskEnums.TaskType blockType) {
        this.blockType = blockType;
    }

    public void setBlockId(long blockId) {
        this.blockId = blockId;
    }

    public long getInitTs() {
        return initTs;
    }
}
