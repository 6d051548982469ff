/*
 * Adapts Android's PhoneStateListener callbacks to a PhoneStateHandler. Cell info, cell location,
 * service state and signal strength updates are each forwarded in one call with the same argument.
 */
package async;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.util.List;

class PhoneStateMonitor extends PhoneStateListener {
    /**
     * Receives each forwarded update. Nothing here filters, orders or stores the values, so the
     * handler sees the exact objects the platform delivered.
     */
    private final PhoneStateHandler listener;

    PhoneStateMonitor(PhoneStateHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        listener.onCellInfoChanged(cellInfo);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        listener.onCellLocationChanged(location);
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        listener.onServiceStateChanged(state);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        listener.onSignalStrengthsChanged(signalStrength);
    }
}
