package com.speed.core.measure.stats;

/**
 * Base of the speed-test statistics collectors; it holds nothing that its subclass calls.
 */
public abstract class StatsCollectorBase
{
}
