package testconfig;

public class TestSettings {
    private final TestServer server;
    private final String primaryHost;
    private final String secondaryHost;
    private final int packetCount;
    private final int packetSize;

    public TestSettings(TestServer server, String primaryHost, String secondaryHost, int packetCount, int packetSize) {
        this.server = server;
        this.primaryHost = primaryHost;
        this.secondaryHost = secondaryHost;
        this.packetCount = packetCount;
        this.packetSize = packetSize;
    }

    public TestServer getServer() {
        return server;
    }

    public String getPrimaryHost() {
        return primaryHost;
    }

    public String getSecondaryHost() {
        return secondaryHost;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
