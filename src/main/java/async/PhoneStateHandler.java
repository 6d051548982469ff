package async;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.util.List;

interface PhoneStateHandler {
    void onCellInfoChanged(List<CellInfo> cellInfo);

    void onCellLocationChanged(CellLocation location);

    void onServiceStateChanged(ServiceState state);

    void onSignalStrengthsChanged(SignalStrength signalStrength);
}
