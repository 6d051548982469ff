package model;

import java.util.Date;

import domain.TestStatus;
import testconfig.TestServer;

public class TestReport {
    private final long counter;
    private final Date date;
    private final String app;
    private final TestServer server;
    private final TestStatus status;
    private final String networkState;
    private final boolean primaryHost;
    private final boolean secondaryHost;

    public TestReport(long counter, Date date, String app, TestServer server, TestStatus status,
                      String networkState, boolean primaryHost, boolean secondaryHost) {
        this.counter = counter;
        this.date = date;
        this.app = app;
        this.server = server;
        this.status = status;
        this.networkState = networkState;
        this.primaryHost = primaryHost;
        this.secondaryHost = secondaryHost;
    }
}
