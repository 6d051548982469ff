/*
 * Declares a component that can be started and stopped.
 */
package com.tm.monitoring;

public interface MonitorLifecycle
{
    void start();

    void stop();
}
