package device;

import throughput.Throughput;

public interface TelephonyInfo {
    String getOperatorName();
    Throughput getSignal(final boolean runSpeedMeasurement, final int dataCollectTimes);
    String getNetworkType();
    String getOperatorCode();
    boolean isConnected();
    String getCountryIso();
}
