package domain;

import com.teragence.client.service.ServiceResult;

import java.util.Date;

import testconfig.TestSettings;

public class DeadZone {
    private final ServiceResult networkState;
    private final TestSettings settings;
    private final Date date;

    public DeadZone(ServiceResult networkState, TestSettings settings, Date date) {
        this.networkState = networkState;
        this.settings = settings;
        this.date = date;
    }

    public ServiceResult getNetworkState() {
        return networkState;
    }

    public TestSettings getSettings() {
        return settings;
    }
}
