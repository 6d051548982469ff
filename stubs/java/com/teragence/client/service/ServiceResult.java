// Stand-in for com.teragence.client.service (the Teragence client library, not served): the phone's network state
// read by the state service (service state, signal level, network type, serving cell, 5G NR).
package com.teragence.client.service;

public class ServiceResult {
    public static final int UNKNOWN = -1;

    private final int serviceState;
    private final int signalLevel;
    private final String networkType;
    private final String cell;
    private final boolean nrConnected;

    public ServiceResult(int serviceState, int signalLevel, String networkType, String cell, boolean nrConnected) {
        this.serviceState = serviceState;
        this.signalLevel = signalLevel;
        this.networkType = networkType;
        this.cell = cell;
        this.nrConnected = nrConnected;
    }

    public int getServiceState() {
        return serviceState;
    }

    public boolean isNrConnected() {
        return nrConnected;
    }
}
