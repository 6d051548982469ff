package com.tm.network;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PowerStateProvider;
import com.tm.lifecycle.LifecycleHandler;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;

/**
 * The state of the SDK and of the device it runs on, read when asked.
 */
public final class SdkState {

    public static final SdkState instance = new SdkState();

    private SdkState() {
    }

    /**
     * @return true while the device is interactive (awake)
     */
    public boolean isActive() {
        PowerStateProvider power = RuntimeHub.getPowerProvider();
        return power != null && power.isInteractive();
    }

    /**
     * @return true while the SDK's lifecycle is active
     */
    public boolean isEnabled() {
        LifecycleHandler lifecycle = NetPerformMonitor.getLifecycleHandler();
        return lifecycle != null && lifecycle.isActive();
    }

    public boolean isScreenOn() {
        PowerStateProvider power = RuntimeHub.getPowerProvider();
        return power != null && power.isScreenOn();
    }

    public Boolean getRoaming() {
        return NetworkUtils.isRoaming();
    }
}
