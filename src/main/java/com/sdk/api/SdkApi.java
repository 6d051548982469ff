package com.sdk.api;

import android.Manifest;

import com.tm.config2.PersonalizationManager;
import com.tm.config2.PersonalizationMode;
import com.tm.consent.ConsentManager;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.PhoneStateProvider;

/**
 * The state of the SDK as reported to the host app: consents and usage access.
 */
public final class SdkApi {

    private SdkApi() {
    }

    /**
     * @return true when the user opted in to the anonymized monitoring
     */
    public static boolean getAnonymizedOptIn() {
        return ConsentManager.isOptedIn();
    }

    /**
     * @return true when a personalized mode is active
     */
    public static boolean getPersonalizedOptIn() {
        NetPerformMonitor monitor = NetPerformMonitor.getInstance();
        if (monitor == null || monitor.getPersonalizationManager() == null) {
            return false;
        }
        PersonalizationManager manager = monitor.getPersonalizationManager();
        return manager.hasMode(PersonalizationMode.ModeType.USER_ONLY) || manager.hasMode(PersonalizationMode.ModeType.GROUP);
    }

    public static final class UsageAccess {

        public enum State {
            GRANTED, PERMISSION_NOT_GRANTED, MISSING_MANIFEST_DECLARATION
        }

        private UsageAccess() {
        }

        public static State getState() {
            PhoneStateProvider provider = NetPerformMonitor.getPhoneStateProvider();
            if (provider == null) {
                return State.PERMISSION_NOT_GRANTED;
            }
            if (provider.hasStatsAccess()) {
                return State.GRANTED;
            }
            if (!provider.isDeclared(Manifest.permission.PACKAGE_USAGE_STATS)) {
                return State.MISSING_MANIFEST_DECLARATION;
            }
            return State.PERMISSION_NOT_GRANTED;
        }
    }
}
