package api;

public class ConfigResponse {
    private int version;
    private int serverId;
    private int port;
    private String primaryHost;
    private String secondaryHost;
    private int packetCount;
    private int packetSize;

    public int getVersion() {
        return version;
    }

    public int getServerId() {
        return serverId;
    }

    public int getPort() {
        return port;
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
