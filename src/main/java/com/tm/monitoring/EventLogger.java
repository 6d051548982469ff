package com.tm.monitoring;

import android.location.Location;

import com.tm.json.JsonBuilder;
import com.tm.location.LocationHelper;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.network2.CellOperatorInfo;
import com.tm.t.signal.SignalStrengthInfo;

import java.util.Locale;

/**
 * Describes the network environment around an event (a test phase, a call phase, a ticket):
 * connectivity, network type, operator, signal and location.
 */
public final class EventLogger {

    /** Phase of a measured activity. */
    public enum Phase {
        INIT, PRE, POST
    }

    /** Type of a logged connection event. */
    public enum EventType {
        PRE, POST
    }

    /** Moment at which an environment is captured. */
    public enum EnvironmentType {
        PRE, POST, INIT
    }

    private EventLogger() {
    }

    private static String tagOf(Enum<?> type) {
        return type.name().toLowerCase(Locale.US);
    }

    /**
     * @return the network environment at the given time
     */
    public static JsonBuilder getNetworkEnvironment(EnvironmentType type, long timestamp) {
        JsonBuilder env = new JsonBuilder()
                .putString("env", tagOf(type))
                .putEncodedLong("ts", timestamp);
        try {
            env.putInt("nwt", NetworkUtils.getNetworkType())
                    .putBoolean("con", NetworkUtils.isConnected())
                    .putBoolean("wifi", NetworkUtils.isWifiConnected())
                    .putBoolean("mob", NetworkUtils.isMobileConnected())
                    .putBoolean("roam", NetworkUtils.isRoaming())
                    .putInt("apm", NetworkUtils.isAirplaneModeOn());
            CellOperatorInfo network = NetworkUtils.getNetworkCellInfo();
            if (network != null) {
                env.putString("nop", network.getMccMnc());
            }
            CellOperatorInfo sim = NetworkUtils.getSimCellInfo();
            if (sim != null) {
                env.putString("sop", sim.getMccMnc());
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return env;
    }

    /**
     * @return the network environment now
     */
    public static JsonBuilder getEnvironment(EnvironmentType type) {
        return getNetworkEnvironment(type, SystemInfo.getCurrentTime());
    }

    /**
     * @return the environment of a phase, with the given signal and location when known
     */
    public static JsonBuilder buildExtras(Phase phase, long timestamp, SignalStrengthInfo signal, Location location) {
        JsonBuilder extras = new JsonBuilder()
                .putString("ph", tagOf(phase))
                .putAll(getNetworkEnvironment(EnvironmentType.valueOf(phase.name()), timestamp));
        if (signal != null) {
            extras.putAll(signal.toReportData());
        }
        if (location != null) {
            extras.putJsonObject("loc", new JsonBuilder()
                    .putDouble("lat", location.getLatitude())
                    .putDouble("lon", location.getLongitude())
                    .putDouble("acc", location.getAccuracy())
                    .putLong("age", LocationHelper.ageSeconds(location))
                    .putInt("prv", LocationHelper.providerCode(location)));
        }
        return extras;
    }

    /**
     * @return a log entry for a phase, keyed by the phase
     */
    public static JsonBuilder createEvent(Phase phase, long timestamp, SignalStrengthInfo signal, Location location) {
        return new JsonBuilder().putJsonObject(tagOf(phase), buildExtras(phase, timestamp, signal, location));
    }

    /**
     * @return a log entry for a connection event, keyed by the event type
     */
    public static JsonBuilder formatEvent(EventType type, long timestamp, SignalStrengthInfo signal) {
        JsonBuilder event = getNetworkEnvironment(EnvironmentType.valueOf(type.name()), timestamp);
        if (signal != null) {
            event.putAll(signal.toReportData());
        }
        return new JsonBuilder().putJsonObject(tagOf(type), event);
    }
}
