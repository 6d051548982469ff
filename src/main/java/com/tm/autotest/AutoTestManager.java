/*
 * Drives the automatic test sequence. It hands a configuration to an AutoTestController, starts
 * it, and attaches a fresh TaskCounters on every start. Stopping stops the controller's sequence
 * and clears all stored counters. The override variants also record in AutoTestPrefs whether the
 * sequence is active.
 */
package com.tm.autotest;

import com.tm.prefs.AutoTestPrefs;

public class AutoTestManager {

    private final AutoTestController controller = new AutoTestController();
    private final AutoTestPrefs prefs = AutoTestPrefs.INSTANCE;

    private TaskCounters counters;


    public void startTest() {
        // Loads the stored configuration; if load() fails nothing is started.
        startIfEnabled(false);
    }

    private void startIfEnabled(final boolean override) {
        AutoTestConfig cfg = new AutoTestConfig();
        if (cfg.load()) {
            startWithConfigManual(cfg, override);
        }
    }

    public void startWithConfig(final AutoTestConfig autoTestConfig) {
        startWithConfigManual(autoTestConfig, false);
    }

    public void startWithConfigManual(final AutoTestConfig autoTestConfig,
                                      final boolean override) {
        controller.updateConfig(autoTestConfig);
        // When the controller refuses to start it is reset, but the counters below are still
        // replaced.
        if (!controller.tryStart()) {
            controller.reset();
        }
        if (override) {
            prefs.setAutoTestSequenceActive(true);
        }
        counters = new TaskCounters();
        controller.setTaskCounter(counters);
    }

    public void stopTest() {
        stopTestManual(false);
    }

    public void stopTestManual(final boolean override) {
        controller.stopSequence(true);

        if (counters != null) {
            counters.clearAll();
        }

        if (override) {
            prefs.setAutoTestSequenceActive(false);
        }
    }

    public void appendTo(StringBuilder _message) {
        if (getCurrentConfig() != null) {
            getCurrentConfig().appendTo(_message);
        }
    }

    public void notifyEvent(TestEvent event) {
        if (controller.getLog() != null) {
            controller.getLog().logEntry(event);
        }
    }

    public AutoTestConfig getCurrentConfig() {
        return controller.getConfig();
    }

    /**
     * A new config replaces the current one when none is running, when the new one is empty, or
     * when its id is higher. Example: with current id 5, a new id of 5 is ignored and a new id of
     * 6 restarts.
     */
    public void restartIfBetter(AutoTestConfig autoTestConfig) {
        final AutoTestConfig current = getCurrentConfig();
        final boolean better = current == null || autoTestConfig.isEmpty()
                || autoTestConfig.getConfigId() > current.getConfigId();

        if (better) {
            startWithConfig(autoTestConfig);
        }
    }

    public AutoTestController.SequenceState getCurrentResult() {
        return controller.getSequenceState();
    }
}
