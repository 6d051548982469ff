package configparse;

import api.ConfigResponse;
import testconfig.ConfigParseRequest;
import testconfig.ParsedConfig;
import testconfig.TestServer;
import testconfig.TestSettings;

/** Parses the service's test config and keeps the last one; reset() drops it when no config could be had. */
public class IdentityProvider {
    private volatile ParsedConfig config;

    public ParsedConfig parse(ConfigParseRequest request) {
        ConfigResponse response = request.getResponse();
        ParsedConfig parsed = new ParsedConfig(
                response.getVersion(),
                new TestSettings(
                        new TestServer(response.getServerId(), response.getPort()),
                        response.getPrimaryHost() == null ? "" : response.getPrimaryHost(),
                        response.getSecondaryHost() == null ? "" : response.getSecondaryHost(),
                        response.getPacketCount(),
                        response.getPacketSize()));
        config = parsed;
        return parsed;
    }

    public void reset() {
        config = null;
    }

    public ParsedConfig getConfig() {
        return config;
    }
}
