/*
 * Static entry points that insert measurement results into, or clear them from, the traffic
 * database obtained from NetPerformMonitor. The database reference is looked up on first use and
 * reused afterwards.
 */
package com.tm.speedtest.trigger;

import com.speed.core.measure.stats.StatsCollectorBase;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.consent.TrafficDatabase;

public class StatsCollector extends StatsCollectorBase
{
    /**
     * Shared by all static calls, with no synchronization.
     */
    private static TrafficDatabase            tracker     = null;

    public static void addEntry(MeasurementResult entry)
    {
        getTracker().insertSpeedtest(entry);
    }

    public static void flush()
    {
        // Delegates to clearSpeedtests on the cached database.
        getTracker().clearSpeedtests();
    }

    private static TrafficDatabase getTracker()
    {
        // A null return leaves tracker null, so the lookup is repeated on the next call.
        if (tracker == null)
        {
            tracker = NetPerformMonitor.getTrafficDatabase();
        }

        return tracker;
    }
}
