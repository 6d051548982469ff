/*
 * Holds one automatic test task read from a JSON task object: its id, type, key part, execution
 * period, timeout, Wi-Fi-only flag, extras and one call, speed-test or data-transfer configuration
 * chosen by the type code. Each sub-configuration is built from a global config and then the
 * task's own settings. Run state (status, result, progress flags, timer) starts at INIT/UNDEFINED,
 * and reset() returns it there after cancelling the timer. The task can be written back as a
 * JSONObject with toJson() or streamed with writeJson(), and getTimeoutMillis() derives a run time
 * limit per type.
 */
package com.tm.autotest;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.tm.calls.events.TaskEvent;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.monitoring.NetPerformMonitor;

public class AutoTask implements JsonWritable {
    /**
     * Unique id of instance
     */
    long taskId;
    /**
     * Type of task
     *
     * @see TaskEnums.TaskType
     */
    TaskEnums.TaskType type;
    /**
     * Random value which keeps the task key unique
     */
    private int randomValue;
    /**
     * Extra task parameters
     */
    private JSONObject extras;
    /**
     * Run state. It starts at INIT and reset() returns it to INIT. CallGenerator and
     * TaskTimeoutTask set it to RUN_CONDITION_FAILED, INNER_EXCEPTION, SUCCESS or EXTERNAL_TIMEOUT
     * before notifying their listener.
     */
    public TaskEnums.TaskState status;
    /**
     * Outcome of a precondition check. It stays UNDEFINED until a runner stores a failing
     * ConditionResult here, as CallGenerator.start() does.
     */
    TaskEnums.ConditionResult result;

    /**
     * Time to execution
     */
    long execPeriod;
    /**
     * Wifi only mode flag
     */
    public boolean wifiOnly;
    /**
     * in progress (started, not yet finished)
     */
    boolean inProgress;

    /**
     * finished
     */
    boolean finished;

    /**
     * Task progress logger
     */
    TaskEvent logger;
    /**
     * CallConfig task
     */
    CallConfig callTask;

    /**
     * Set only when the type code equals AUTOSPEEDTEST's code, otherwise null.
     */
    public MutedConfig speedTestTask;

    /**
     * Set only when the type code equals DATA_TRANSMISSION_TASK's code, otherwise null.
     */
    public AutoDataConfig dataTask;

    /**
     * Task timer
     */
    TaskRunnable timer;

    /**
     * Maximum time allowed to complete task
     */
    long timeoutSeconds;

    /**
     * The constructor sets this to -1; reset() does not change it.
     */
    int stage;


    /**
     * Any exception while parsing is reported and swallowed, so a malformed object still yields a
     * task whose unparsed fields keep their defaults, e.g. timeoutSeconds -1 or type null when the
     * type key is absent.
     */
    public AutoTask(final JSONObject taskObject, final JSONObject speedTestGlobalConf, final JSONObject callGlobalConf, final JSONObject dataTransferGlobalConf) {
        super();
        status = TaskEnums.TaskState.INIT;
        result = TaskEnums.ConditionResult.UNDEFINED;
        inProgress = false;
        finished = false;
        timer = null;
        timeoutSeconds = -1;
        stage = -1;
        wifiOnly = false;
        extras = null;
        try {
            if (taskObject.has("core.auto.cfg.task.type")) {
                type = TaskEnums.TaskType.fromCode(taskObject.getInt("core.auto.cfg.task.type"));
            }
            if (taskObject.has("core.auto.cfg.task.id")) {
                taskId = taskObject.getLong("core.auto.cfg.task.id");
            } else {
                // Without an id a random long is used, which may be negative, so parsing the same
                // object twice gives two different ids.
                Random r = new Random();
                taskId = r.nextLong();
            }
            if (taskObject.has("core.auto.cfg.task.rnd")) {
                randomValue = taskObject.getInt("core.auto.cfg.task.rnd");
            } else {
                Random r = new Random();
                // A value from 0 to 999 that becomes the last part of getKey().
                randomValue = r.nextInt(1000);
            }
            if (taskObject.has("core.auto.cfg.task.exeper")) {
                execPeriod = taskObject.getLong("core.auto.cfg.task.exeper");
            }
            if (taskObject.has("core.auto.cfg.task.to")) {
                timeoutSeconds = taskObject.getLong("core.auto.cfg.task.to");
            }
            // Each parser compares the type code itself and only builds its configuration when the
            // code matches its own task type.
            parseCallGenerator(taskObject, callGlobalConf);
            parseSpeedTest(taskObject, speedTestGlobalConf);
            parseDataTransmission(taskObject, dataTransferGlobalConf);
            if (taskObject.has("core.auto.cfg.task.wl")) {
                // Only the value 1 turns Wi-Fi-only on; any other value, or a non-numeric one
                // (optInt falls back to 0), leaves it off.
                wifiOnly = taskObject.optInt("core.auto.cfg.task.wl", 0) == 1;
            }
            if (taskObject.has("core.auto.cfg.task.extras")) {
                extras = taskObject.optJSONObject("core.auto.cfg.task.extras");
            }

        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * The global configuration is loaded first and the task's "data" object after it, so
     * task-level values are applied last.
     */
    private void parseDataTransmission(JSONObject taskObject, JSONObject dataTransferGlobalConf) throws JSONException {
        if (taskObject.has("core.auto.cfg.task.type") && taskObject.getInt("core.auto.cfg.task.type") == TaskEnums.TaskType.DATA_TRANSMISSION_TASK.getCode()) {
            dataTask = new AutoDataConfig();
            if (dataTransferGlobalConf != null) {
                dataTask.loadFromJson(dataTransferGlobalConf);
            }
            if (taskObject.has("core.auto.cfg.task.data")) {
                dataTask.loadFromJson(taskObject.getJSONObject("core.auto.cfg.task.data"));
            }
        }
    }

    private void parseSpeedTest(JSONObject taskObject, JSONObject speedTestGlobalConf) throws JSONException {
        if (taskObject.has("core.auto.cfg.task.type") && taskObject.getInt("core.auto.cfg.task.type") == TaskEnums.TaskType.AUTOSPEEDTEST.getCode()) {
            speedTestTask = createSpeedTestConfig(taskObject);
            if (speedTestGlobalConf != null) {
                speedTestTask.loadFromJson(speedTestGlobalConf);
            }
            if (taskObject.has("core.auto.cfg.task.st")) {
                speedTestTask.loadFromJson(taskObject.getJSONObject("core.auto.cfg.task.st"));
            }
        }
    }

    private void parseCallGenerator(JSONObject taskObject, JSONObject callGlobalConf) throws JSONException {
        if (taskObject.has("core.auto.cfg.task.type") && taskObject.getInt("core.auto.cfg.task.type") == TaskEnums.TaskType.CALLEVENT.getCode()) {
            callTask = new CallConfig();
            if (callGlobalConf != null) {
                callTask.fromJson(callGlobalConf);
            }
            if (taskObject.has("core.auto.cfg.task.call")) {
                callTask.fromJson(taskObject.getJSONObject("core.auto.cfg.task.call"));
            }
        }
    }

    /**
     * Uses the monitor's reset policy as the base when the task's "def" value is positive and a
     * policy exists; otherwise a default MutedConfig.
     */
    private MutedConfig createSpeedTestConfig(JSONObject taskObject) {
        if (taskObject.has("core.auto.cfg.task.def") && taskObject.optInt("core.auto.cfg.task.def") > 0
                && NetPerformMonitor.getConfig().getResetPolicy() != null) {
            return new MutedConfig(NetPerformMonitor.getConfig().getResetPolicy());
        } else {
            return new MutedConfig();
        }

    }

    /**
     * Reset task
     */
    void reset() {
        // Cancelling the timer first stops a running task before its flags are cleared.
        if (timer != null) {
            timer.cancel();
        }
        status = TaskEnums.TaskState.INIT;
        result = TaskEnums.ConditionResult.UNDEFINED;
        inProgress = false;
        finished = false;
    }

    /**
     * Builds "com.tm.autotest." + type.toString() + "." + randomValue; with randomValue 42 the key
     * ends in ".42". The type must be non-null.
     */
    String getKey() {
        StringBuilder sb = new StringBuilder();
        sb.append("com.tm.autotest.");
        sb.append(type.toString());
        sb.append(".");
        sb.append(randomValue);
        return sb.toString();
    }

    /**
     * Sub-configurations are written only when present. A JSONException is reported and the partly
     * filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("core.auto.cfg.task.type", type.ordinal());
            jsonObject.put("core.auto.cfg.task.id", taskId);
            jsonObject.put("core.auto.cfg.task.rnd", randomValue);
            jsonObject.put("core.auto.cfg.task.exeper", execPeriod);
            jsonObject.put("core.auto.cfg.task.to", timeoutSeconds);
            jsonObject.put("core.auto.cfg.task.wl", wifiOnly ? 1 : 0);
            if (extras != null) {
                jsonObject.put("core.auto.cfg.task.extras", extras);
            }
            if (speedTestTask != null)
                jsonObject.put("core.auto.cfg.task.st", speedTestTask.toJson());
            if (callTask != null)
                jsonObject.put("core.auto.cfg.task.call", callTask.toJson());
            if (dataTask != null)
                jsonObject.put("core.auto.cfg.task.data", dataTask.toJson());
        } catch (JSONException e) {
            NetPerformMonitor.reportError(e);
        }
        return jsonObject;
    }

    @Override
    public void writeJson(JsonBuilder writer) {
        // Streams the fields under short names and lets each present sub-configuration append its
        // own fields to the same writer. Extras are not written here.
        writer.putInt("tt", type.getCode()).putLong("ti", taskId).putInt("rnd", randomValue).putLong("ex", execPeriod).putLong("to", timeoutSeconds).putBoolean("wl", wifiOnly);
        if (speedTestTask != null) {
            speedTestTask.writeJson(writer);
        }
        if (callTask != null) {
            callTask.writeJson(writer);
        }
        if (dataTask != null) {
            dataTask.writeJson(writer);
        }
    }

    public long getTaskId() {
        return taskId;
    }

    public TaskEnums.TaskType getType() {
        return type;
    }

    public boolean isFinished() {
        return finished;
    }

    TaskEvent getLogger() {
        return logger;
    }

    public TaskEnums.ConditionResult getResult() {
        return result;
    }


    /**
     * Speed test: 120000 plus getTestDuration(), e.g. a duration of 30000 gives 150000. Call: the
     * MO or MT duration in seconds times 1000, e.g. 90 gives 90000. Any other type, or a matching
     * type whose config is null, gives 60000.
     */
    long getTimeoutMillis() {
        if (type == TaskEnums.TaskType.AUTOSPEEDTEST && speedTestTask != null) {
            return 60 * 1000 * 2 + speedTestTask.getTestDuration();
        }
        if (type == TaskEnums.TaskType.CALLEVENT && callTask != null) {
            long seconds = callTask.getType() == CallConfig.CallType.MO_CALL ? callTask.getMoCallDuration() : callTask.getMtCallDuration();
            return seconds * 1000;
        }

        return 60 * 1000;
    }

    public long getExecPeriod() {
        return execPeriod;
    }

    public CallConfig getCallTask() {
        return callTask;
    }
}
