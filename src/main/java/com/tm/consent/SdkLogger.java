/*
 * Writes developer-facing debug logs to Android's Log, grouped by category, and only once init has
 * enabled them. init turns logging on when the caller asks and the app is debuggable, and then, if
 * the monitor is initialised, hooks a lifecycle listener and an upload listener that log state
 * changes and transmissions. logStartupInfo writes a configuration summary and permission status
 * through the same path. Every line goes through Log2.log, which drops it unless logging is
 * enabled and tags it with the current tag plus the category.
 */
package com.tm.consent;

import android.content.Context;
import android.util.Log;

import com.sdk.api.SdkApi;
import com.tm.lifecycle.StateMachine;
import com.tm.location.SystemInfo;
import com.tm.message.UploadClient;
import com.tm.message.UploadListenerAdapter;
import com.tm.message.UploadStatus;
import com.tm.monitoring.NetPerformMonitor;

import java.util.List;

public class SdkLogger {
    private static String tag = "NetPerform";
    /**
     * Set only by init; it stays false until then, so Log2.log drops everything logged earlier.
     */
    private static boolean enabled;

    public static void init(Context context, boolean enabledByUser) {
        // Both conditions are needed; a non-debuggable app stays silent even when the user enables
        // logging.
        enabled = enabledByUser && SystemInfo.isDebuggable(context);
        // If the monitor is not initialised yet, logging is enabled but no listeners are added, so
        // lifecycle and upload events are not logged.
        if (enabled && NetPerformMonitor.isInitialized()) {
            NetPerformMonitor
                    .getLifecycleHandler()
                    .addListener(new LifecycleListener());
            UploadClient.addListener(new TransmissionLogger());
        }
    }

    public static void logStartupInfo() {
        StringBuilder info = new StringBuilder();

        info.append(" \n#############################################\n");
        info.append("## Initializing ");
        info.append(SdkLogger.tag);
        info.append(" SDK ");
        info.append("8.0.3");
        info.append(" ##\n");
        info.append("#############################################\n");
        info.append("## configuration file:   ");
        info.append(NetPerformMonitor.getConfig().isProduction() ? "production" : "pre-production");
        info.append("\n## anonymized opt-in:    ");
        info.append(SdkApi.getAnonymizedOptIn());
        info.append("\n## personalized opt-in:  ");
        info.append(SdkApi.getPersonalizedOptIn());
        info.append("\n#############################################");
        Log2.log(Log2.Category.CONFIGURATION, info.toString());

        Log2.log(Log2.Category.PERMISSIONS, "Checking required permissions");
        NetPerformMonitor.getPhoneStateProvider().refreshPermissions();
        List<String> notGrantedPermissions = NetPerformMonitor.getPhoneStateProvider().getMissingPermissions();
        StringBuilder permissions;
        // The heading is added only when something is missing; with nothing missing an empty
        // string is passed to Log2.log.
        if (notGrantedPermissions.isEmpty()) {
            permissions = new StringBuilder();
        } else {
            permissions = new StringBuilder("Permissions required but not granted: \n");
        }
        for (String permission : notGrantedPermissions) {
            permissions.append("   -> ").append(permission).append(" \n");
        }
        Log2.log(Log2.Category.PERMISSIONS, permissions.toString());

        Log2.log(Log2.Category.PERMISSIONS, "Checking \"usage access\" permission");
        String status;
        // Each UsageAccess state maps to one sentence; any other state logs an empty line.
        switch (SdkApi.UsageAccess.getState()) {
            case GRANTED:
                status = "\"Usage access\" is granted.";
                break;
            case PERMISSION_NOT_GRANTED:
                status = "\"Usage access\" not granted by the user.";
                break;
            case MISSING_MANIFEST_DECLARATION:
                status = "\"Usage access\" not granted due to missing manifest declaration.";
                break;
            default:
                status = "";
        }
        Log2.log(Log2.Category.PERMISSIONS, status);
    }

    /**
     * Listeners read the tag when they log, so a new tag applies to their later lines as well as
     * to the startup banner.
     */
    public static void setTag(String tag) {
        SdkLogger.tag = tag;
    }


    /**
     * Logs each state the lifecycle state machine enters; exits and unhandled events are ignored.
     */
    private static class LifecycleListener implements StateMachine.Listener {

        @Override
        public void onStateEntered(StateMachine.State state) {
            String stateDescription;
            switch (state) {
                case UNKNOWN:
                    stateDescription = "unknown";
                    break;
                case STARTING:
                    stateDescription = "starting";
                    break;
                case ACTIVE:
                    stateDescription = "active";
                    break;
                case INACTIVE:
                    stateDescription = "inactive";
                    break;
                // HEARTBEAT is logged with the same "inactive" text as INACTIVE.
                case HEARTBEAT:
                    stateDescription = "inactive";
                    break;
                default:
                    stateDescription = "";
            }
            Log2.log(Log2.Category.LIFECYCLE, SdkLogger.tag + " is now " + stateDescription);
        }

        @Override
        public void onStateExited(StateMachine.State state) {

        }

        @Override
        public void onUnhandled() {

        }
    }

    /**
     * Logs the host of each upload when it starts, fails or succeeds; other callbacks keep the
     * adapter's behaviour.
     */
    private static class TransmissionLogger extends UploadListenerAdapter {
        @Override
        public void onUploadStarted(UploadStatus status) {
            Log2.log(Log2.Category.TRANSMISSION,
                    "Message transmission to: " + status.getHost() + " started!");
        }

        @Override
        public void onUploadFailed(UploadStatus status) {
            Log2.log(Log2.Category.TRANSMISSION,
                    "Message transmission to: " + status.getHost() + " failed!");
        }

        @Override
        public void onUploadSucceeded(UploadStatus status) {
            Log2.log(Log2.Category.TRANSMISSION,
                    "Message transmission to: " + status.getHost() + "  successful!");
        }
    }


    public static class Log2 {

        public static void log(Category category, String message) {
            if (!SdkLogger.enabled) {
                return;
            }
            // For example, with the tag set to "Demo", a PERMISSIONS line is logged at debug level
            // under "Demo.PERMISSIONS".
            Log.d(SdkLogger.tag + "." + category.name(), message);
        }

        public enum Category {
            LIFECYCLE,
            PERMISSIONS,
            CONFIGURATION,
            TRANSMISSION,
            SPEEDTEST,
            ERROR
        }
    }
}
