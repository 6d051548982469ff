package async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.teragence.client.Callback;
import com.teragence.client.service.ServiceResult;

import java.util.List;

import telephony.TelephonyUtils;

/**
 * Reads the phone's network state with a PhoneStateListener on the calling thread's Looper (ThreadedAsyncService
 * gives it one) and answers once the service state is known, or with what it has after a timeout.
 */
public class PhoneStateService implements AsyncService, PhoneStateHandler {
    private static final long TIMEOUT_MILLIS = 5000;

    private final Context context;
    private final TelephonyManager telephonyManager;

    private PhoneStateMonitor monitor;
    private Handler handler;
    private Callback<ServiceResult> callback;
    private boolean useNetwork5G;
    private int signalLevel = ServiceResult.UNKNOWN;
    private String cell;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            deliver(ServiceResult.UNKNOWN);
        }
    };

    public PhoneStateService(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public synchronized void fetch(Callback<ServiceResult> callback, boolean useNetwork5G) {
        finish();
        this.callback = callback;
        this.useNetwork5G = useNetwork5G;
        this.signalLevel = ServiceResult.UNKNOWN;
        this.cell = null;
        this.handler = new Handler(Looper.myLooper());
        this.monitor = new PhoneStateMonitor(this);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
        telephonyManager.listen(monitor, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_INFO
                | PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    /** Stops listening; a fetch still waiting gets no answer and the Looper thread it waits on ends. */
    @Override
    public synchronized void stop() {
        Handler pending = handler;
        finish();
        if (pending != null && pending.getLooper() != Looper.getMainLooper()) {
            pending.getLooper().quitSafely();
        }
    }

    private synchronized void finish() {
        if (monitor != null) {
            telephonyManager.listen(monitor, PhoneStateListener.LISTEN_NONE);
            monitor = null;
        }
        if (handler != null) {
            handler.removeCallbacks(timeout);
            handler = null;
        }
        callback = null;
    }

    @Override
    public synchronized void onCellInfoChanged(List<CellInfo> cellInfo) {
        if (cellInfo == null) {
            return;
        }
        for (CellInfo info : cellInfo) {
            if (info.isRegistered()) {
                cell = info.getCellIdentity().toString();
                return;
            }
        }
    }

    @Override
    public synchronized void onCellLocationChanged(CellLocation location) {
        if (cell == null && location != null) {
            cell = location.toString();
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        deliver(state.getState());
    }

    @Override
    public synchronized void onSignalStrengthsChanged(SignalStrength signalStrength) {
        signalLevel = signalStrength.getLevel();
    }

    private void deliver(int serviceState) {
        Callback<ServiceResult> target;
        ServiceResult result;
        synchronized (this) {
            if (callback == null) {
                return;
            }
            target = callback;
            result = new ServiceResult(
                    serviceState,
                    signalLevel,
                    new NetworkType(telephonyManager.getNetworkType(), context).toString(),
                    cell,
                    useNetwork5G && TelephonyUtils.isNrConnected(context));
            finish();
        }
        target.onResult(result);
    }
}
