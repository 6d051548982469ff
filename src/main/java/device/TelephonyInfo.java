package device;

import throughput.Throughput;

public interface TelephonyInfo {
    String getOperatorName();
    Throughput getSignal(final boolean runSpeedMeasurement, final int dataCollectTimes);
    String getNetworkType2();
    String getOperatorCode();
    boolean isConnected();
    String getCountryIso();
}
