/*
 * Answers network queries by looking up the TelephonyManager or ConnectivityManager system service
 * from the stored context on every call, so each result reflects current state and nothing is
 * cached. Throughput measurement is delegated to SpeedMeter, and the network type is turned into
 * text through NetworkType.
 */
package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import async.NetworkType;
import telephony.SpeedMeter;
import telephony.TelephonyUtils;
import throughput.Throughput;

public class TelephonyInfoProvider implements TelephonyInfo {

    private final Context context;

    public TelephonyInfoProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getOperatorName() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    @Override
    public Throughput measureThroughput(final boolean allInterfaces, final int intervalMs) {
        return SpeedMeter.measure(allInterfaces, intervalMs);
    }

    @Override
    public String getNetworkType() {
        // The integer network type from TelephonyManager is passed with the context to
        // NetworkType, and that object's string form is returned.
        return new NetworkType(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType(), context).toString();
    }

    @Override
    public String getOperatorCode() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    @Override
    public boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When there is no active network the info is null, and this reports not connected.
        return info != null && info.isConnected();
    }

    @Override
    public String getCountryIso() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
    }
}
