package request;

import com.teragence.client.service.ServiceResult;

import testconfig.TestSettings;

/** A test to run: the test config's settings and the network state it is run in. */
public class TestRequest {
    private final ServiceResult networkState;
    private final TestSettings settings;

    public TestRequest(ServiceResult networkState, TestSettings settings) {
        this.networkState = networkState;
        this.settings = settings;
    }

    public ServiceResult getNetworkState() {
        return networkState;
    }

    public TestSettings getSettings() {
        return settings;
    }
}
