package com.tm.speedtest2;

/**
 * Simple Abstract Task definition for Interrupt
 *
 */
public abstract class AbstractTask implements Runnable
{
    /**
     * invoke as soon as possible the interruption of the current task
     */
    public abstract void interrupt();
}
