// Stand-in for com.teragence.client (the Teragence client library, not served): the result of a packet test
// against one test server (packets sent, echoes received, mean round trip).
package com.teragence.client;

public class TestResult {
    private final int serverId;
    private final int sent;
    private final int received;
    private final long averageRttMillis;

    public TestResult(int serverId, int sent, int received, long averageRttMillis) {
        this.serverId = serverId;
        this.sent = sent;
        this.received = received;
        this.averageRttMillis = averageRttMillis;
    }

    @Override
    public String toString() {
        return "TestResult{server=" + serverId + ", sent=" + sent + ", received=" + received
                + ", averageRtt=" + averageRttMillis + "ms}";
    }
}
