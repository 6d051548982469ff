/*
 * Holds one automated test sequence (its tasks, execution flags, optional time window and bounding
 * area) and persists it as a Base64-encoded JSON string in AutoTestPrefs. A config comes either
 * from the Builder or from a JSON object parsed by readFromJson. save() serializes it and stores
 * it, and load() reads the stored string back through restoreFromString into readFromJson.
 * writeJson emits a separate compact form with short keys, which appendTo wraps for reports.
 * getTasks returns the live list, so callers that iterate or change it work on the same tasks the
 * config persists.
 */
package com.tm.autotest;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.SystemInfo;
import com.tm.location2.BoundingArea;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.prefs.AutoTestPrefs;

public class AutoTestConfig implements JsonWritable {
    /**
     * Fixed at 5 by the constructor and written only to the compact writeJson form, not to the
     * persisted string.
     */
    private final int configVersion;
    private boolean restartSequence = false;
    private boolean queuedExecution = false;
    private boolean acquireWakelock = false;
    private final List<AutoTask> tasks = new ArrayList<>();
    private boolean loggingEnabled = false;
    private long configId = -1; // -1 defines not set
    /**
     * Creation time of the config. It survives a save/load round trip because serialize writes it
     * and readFromJson restores it only when the stored value is positive.
     */
    private long configInitTs;
    private long startTimestamp = 0;
    /**
     * Length of the execution period in minutes, as getEndTimestamp converts it; becomes -1 after
     * parsing when the key is absent.
     */
    private long duration = 0;
    private BoundingArea boundingArea;
    private boolean autoStart;

    AutoTestConfig() {
        super();
        this.configVersion = 5;
        this.configInitTs = SystemInfo.getCurrentTime();
        this.boundingArea = new BoundingArea();
    }

    /**
     * Chains to the default constructor first so the version, init time and an empty BoundingArea
     * are set. A JSONException is reported and leaves whatever fields and tasks were read before
     * it.
     */
    private AutoTestConfig(final JSONObject jsonObj) {
        this();

        try {
            readFromJson(jsonObj);
        }
        catch (JSONException e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Empty means no tasks and an id still at the -1 marker. A parsed config without an id gets 0
     * from optLong, so it is not empty even with no tasks.
     */
    public boolean isEmpty() {
        return (tasks.isEmpty() && configId == -1);
    }

    /**
     * Only tasks, id and the queued flag are cleared. Timestamps, bounding area, wakelock,
     * logging, restart and autoStart keep their values.
     */
    public void reset() {
        if (!tasks.isEmpty()) {
            tasks.clear();
        }

        configId = -1;
        queuedExecution = false;
    }

    public void addTask(final AutoTask task) {
        tasks.add(task);
    }

    /**
     * When serialize fails it returns an empty string, which is stored as is and later makes
     * load() return false.
     */
    public void save() {
        final String configAsString = serialize();
        AutoTestPrefs.INSTANCE.setAutoTestConfig(configAsString);
    }

    /**
     * Returns false both when nothing is stored (empty string) and when decoding or parsing fails.
     * On success the stored tasks are appended to the current list through readFromJson.
     */
    public boolean load() {
        boolean result = false;
        final String configAsString = AutoTestPrefs.INSTANCE.getAutoTestConfig();

        if (configAsString.length() > 0) {
            result = restoreFromString(configAsString);
        }

        return result;
    }

    /**
     * Reverses serialize: Base64 NO_WRAP decode, JSON parse, then field read. Any exception along
     * the way is reported and yields false.
     */
    private boolean restoreFromString(final String configAsString) {
        try {
            final String decodedAsString = new String(Base64.decode(configAsString, Base64.NO_WRAP));
            final JSONObject jsonObject = new JSONObject(decodedAsString);

            readFromJson(jsonObject);

            return true;
        }
        catch (final Exception e) {
            NetPerformMonitor.reportError(e);

            return false;
        }
    }

    //    region Json handling
    private void readFromJson(final JSONObject jsonObj) throws JSONException {
        // An absent id yields 0 here, because that is the optLong default, not the -1 not-set
        // marker.
        configId = jsonObj.optLong("core.auto.cfg.id");
        startTimestamp = jsonObj.optLong("core.auto.cfg.start", -1);
        duration = jsonObj.optLong("core.auto.cfg.dur", -1);
        autoStart = jsonObj.optInt("core.auto.cfg.autostart", 0) > 0;

        // Keeps the constructor's current time unless the JSON carries a positive init timestamp,
        // so a restored config remembers when it was first created.
        if (jsonObj.optLong("core.auto.cfg.intitts", -1) > 0) {
            configInitTs = jsonObj.optLong("core.auto.cfg.intitts", -1);
        }

        // Each missing bound key becomes -1. serialize writes the bound keys back only when the
        // area reports itself valid.
        boundingArea = new BoundingArea(jsonObj.optDouble("core.auto.cfg.bound.latcenter", -1),
                         jsonObj.optDouble("core.auto.cfg.bound.loncenter", -1),
                         jsonObj.optDouble("core.auto.cfg.bound.latradius", -1),
                         jsonObj.optDouble("core.auto.cfg.bound.lonradius", -1));
        // Each flag is true only for exactly 1. serialize writes these as the strings "1"/"0", and
        // optInt converts numeric strings, so the round trip keeps the values.
        queuedExecution = jsonObj.optInt("core.auto.cfg.seq.queued", 0) == 1;
        acquireWakelock = jsonObj.optInt("core.auto.cfg.seq.wl", 0) == 1;
        loggingEnabled = jsonObj.optInt("core.auto.cfg.log", 0) == 1;
        restartSequence = jsonObj.optInt("core.auto.cfg.seq.restart", 0) == 1;

        // These objects are handed unchanged to every AutoTask constructor below; each is null
        // when its key is absent.
        final JSONObject stJsonObject = jsonObj.optJSONObject("core.auto.cfg.global.st");
        final JSONObject callJsonObject = jsonObj.optJSONObject("core.auto.cfg.global.call");
        final JSONObject dataJsonObject = jsonObj.optJSONObject("core.auto.cfg.global.data");
        final JSONObject externalJsonObject = jsonObj.optJSONObject("core.auto.cfg.global.st");

        // Tasks are appended in array order, which is the run order in queued execution. A
        // non-object element makes getJSONObject throw, so the tasks parsed before it stay and the
        // rest are skipped.
        if (jsonObj.has("core.auto.cfg.seq.tasks")) {
            final JSONArray jsonArray = jsonObj.getJSONArray("core.auto.cfg.seq.tasks");
            final int arraySize = jsonArray.length();

            for (int i = 0; i < arraySize; i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                addTask(new AutoTask(jsonObject, stJsonObject, callJsonObject, dataJsonObject));
            }

        }

    }

    /**
     * Builds the persisted form: a JSON object with the long keys, turned into a Base64 string
     * that restoreFromString reads back.
     */
    private String serialize() {
        String result;

        try {
            final JSONObject jsonData = new JSONObject();
            jsonData.put("core.auto.cfg.id", configId);
            jsonData.put("core.auto.cfg.start", startTimestamp);
            jsonData.put("core.auto.cfg.dur", duration);
            jsonData.put("core.auto.cfg.autostart", autoStart ? 1 : 0);
            jsonData.put("core.auto.cfg.intitts", configInitTs);

            // The bound keys are left out when there is no valid area, so readFromJson rebuilds
            // the area from -1 defaults.
            if (boundingArea != null && boundingArea.isValid()) {
                jsonData.put("core.auto.cfg.bound.latcenter", boundingArea.getCenterLat());
                jsonData.put("core.auto.cfg.bound.loncenter", boundingArea.getCenterLon());
                jsonData.put("core.auto.cfg.bound.latradius", boundingArea.getRadiusLat());
                jsonData.put("core.auto.cfg.bound.lonradius", boundingArea.getRadiusLon());
            }

            jsonData.put("core.auto.cfg.seq.queued", queuedExecution ? "1" : "0");
            jsonData.put("core.auto.cfg.seq.wl", acquireWakelock ? "1" : "0");
            jsonData.put("core.auto.cfg.log", loggingEnabled ? "1" : "0");
            jsonData.put("core.auto.cfg.seq.restart", restartSequence ? "1" : "0");

            // Tasks whose toJson returns null are dropped, so a restored config can hold fewer
            // tasks. The tasks key is left out entirely when the list is empty.
            if (!tasks.isEmpty()) {
                final JSONArray taskArray = new JSONArray();

                for (final AutoTask t : tasks) {
                    final JSONObject taskJson = t.toJson();

                    if (taskJson != null) {
                        taskArray.put(taskJson);
                    }
                }

                jsonData.put("core.auto.cfg.seq.tasks", taskArray);
            }

            final String jsonAsStr = jsonData.toString();
            final byte[] dataToEncode = jsonAsStr.getBytes();
            // NO_WRAP yields a single line without newlines, matching the flag restoreFromString
            // decodes with.
            result = Base64.encodeToString(dataToEncode, Base64.NO_WRAP);
        }
        catch (Exception e) {
            NetPerformMonitor.reportError(e);
            result = "";
        }

        return result;
    }

    @Override
    public String toString() {
        return "AutoTestConfig{" +
                "queuedTaskExecution=" + queuedExecution +
                ", acquireFullWakelockForSequence=" + acquireWakelock +
                ", tasks=" + tasks +
                ", loggingEnabled=" + loggingEnabled +
                ", configId='" + configId + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", duration=" + duration +
                ", autoStartTasks=" + autoStart +
                ", boundingArea=" + boundingArea +
                ", configVersion=" + configVersion +
                ", configId=" + configId +
                ", configInitTs=" + configInitTs +
                ", isRestartSequence=" + restartSequence +
                '}';
    }

    /**
     * Wraps the compact writeJson output as ATCFG{...} for appending to a larger text.
     */
    public void appendTo(final StringBuilder text) {
        final JsonBuilder builder = new JsonBuilder();
        writeJson(builder);
        text.append("ATCFG{").append(builder.toString()).append("}");
    }

    @Override
    public void writeJson(final JsonBuilder message) {
        // Uses short keys; the init and start timestamps go through putEncodedLong, the other
        // numbers as plain values.
        message
                .putInt("v", configVersion)
                .putEncodedLong("cits", configInitTs)
                .putBoolean("qe", queuedExecution)
                .putBoolean("wl", acquireWakelock)
                .putBoolean("log", loggingEnabled)
                .putBoolean("restart", restartSequence)
                .putLong("id", configId)
                .putEncodedLong("sts", startTimestamp)
                .putLong("dur", duration)
                .putBoolean("as", autoStart)
        ;
        // Same validity test as serialize, so an invalid area contributes no keys.
        if (hasBoundingArea()) {
            boundingArea.writeTo(message);
        }
        message.putNestedArray("tasks", "t", tasks);
    }

    //    endregion

    boolean hasBoundingArea() {
        return (boundingArea != null && boundingArea.isValid());
    }

    boolean isQueuedExecution() {
        return queuedExecution;
    }

    boolean isWakelockSequence() {
        return acquireWakelock;
    }

    public long getConfigId() {
        return configId;
    }

    boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public BoundingArea getBoundingArea() {
        return boundingArea;
    }

    /**
     * Returns the planned end of the execution period (duration is given in minutes)
     *
     * @return -1 if start or duration is missing, the end timestamp otherwise
     */
    long getEndTimestamp() {
        // Example: start 1,000,000 ms and duration 30 minutes give 1,000,000 + 30 × 60,000 =
        // 2,800,000. A zero or negative start or duration yields -1.
        if (startTimestamp > 0 && duration > 0) {
            return startTimestamp + (duration * 60000L);
        }
        else {
            return -1L;
        }
    }

    long getEstimatedDuration() {
        long result = 0L;

        if (!tasks.isEmpty()) {
            for (final AutoTask task : tasks) {
                // Takes the larger of the two timeout fields. Example: getTimeoutMillis 8000 and
                // timeoutSeconds 10 give 10,000 ms.
                final long timeoutMillis = Math.max(task.getTimeoutMillis(), task.timeoutSeconds * 1000L);

                // Queued tasks run one after another, so their times add up. Parallel tasks
                // overlap, so only the longest counts. Example: tasks of 10 s + 5 s period and 20
                // s + 5 s period give 40,000 ms queued and 25,000 ms parallel.
                if (queuedExecution) {
                    result += timeoutMillis + task.getExecPeriod();
                }
                else {
                    result = Math.max(result, timeoutMillis + task.getExecPeriod());
                }
            }
        }

        return result;
    }

    public boolean isAutoStart() {
        return this.autoStart;
    }

    void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    boolean isRestartSequence() {
        return restartSequence;
    }

    List<AutoTask> getTasks() {
        return tasks;
    }

//    region Builder

    /**
     * Fluent builder for configuration objects
     */
    public static class Builder {
        /**
         * Setters mutate this instance directly and build() returns the same object, so calling a
         * setter after build() still changes the built config.
         */
        AutoTestConfig readInitialConfig;

        public Builder() {
            super();
            // A fresh builder config runs queued with a sequence wakelock; the JSON constructor
            // instead leaves both flags as parsed, false when absent.
            this.readInitialConfig = new AutoTestConfig();

            this.readInitialConfig.queuedExecution = true;
            this.readInitialConfig.acquireWakelock = true;
        }

        public Builder(final JSONObject jsonObject) {
            super();
            this.readInitialConfig = new AutoTestConfig(jsonObject);
        }

        public Builder setConfigId(final long configId) {
            this.readInitialConfig.configId = configId;
            return this;
        }

        public Builder setStartTimestamp(final long startTimestamp) {
            this.readInitialConfig.startTimestamp = startTimestamp;
            return this;
        }

        public Builder setDuration(final long duration) {
            this.readInitialConfig.duration = duration;
            return this;
        }

        public Builder setBoundingArea(final BoundingArea boundingArea) {
            this.readInitialConfig.boundingArea = boundingArea;
            return this;
        }

        public AutoTestConfig build() {
            return readInitialConfig;
        }
    }
//    endregion
}
