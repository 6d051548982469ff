package testconfig;

import api.ConfigResponse;

public class ConfigParseRequest {
    private final ConfigResponse response;
    private final long receivedAt;

    public ConfigParseRequest(ConfigResponse response, long receivedAt) {
        this.response = response;
        this.receivedAt = receivedAt;
    }

    public ConfigResponse getResponse() {
        return response;
    }
}
