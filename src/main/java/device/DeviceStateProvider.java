package device;

import android.content.Context;

import telephony.DeviceStateReader;

public class DeviceStateProvider implements DeviceState {

    private final Context context;

    public DeviceStateProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        return DeviceStateReader.isAvailable(context);
    }

    @Override
    public double getLevel() {
        return DeviceStateReader.getLevel(context);
    }
}
