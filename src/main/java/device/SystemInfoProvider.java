package device;

import android.content.Context;

import telephony.TelephonyUtils;

public class SystemInfoProvider implements DeviceIdentity {

    private final Context context;

    public SystemInfoProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getDeviceId() {
        return TelephonyUtils.getSimOperator(context);
    }

    @Override
    public String getSimSerial() {
        return TelephonyUtils.getSimOperatorName(context);
    }
}
