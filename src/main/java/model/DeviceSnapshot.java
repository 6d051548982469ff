package model;

public class DeviceSnapshot {
    private final String countryIso;
    private final String operatorCode;
    private final String operatorName;
    private final String networkType;

    public DeviceSnapshot(String countryIso, String operatorCode, String operatorName, String networkType) {
        this.countryIso = countryIso;
        this.operatorCode = operatorCode;
        this.operatorName = operatorName;
        this.networkType = networkType;
    }
}
