package device;

import android.content.Context;

import telephony.BatteryStateReader;

public class BatteryStateProvider implements BatteryState {

    private final Context context;

    public BatteryStateProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isBatteryPresent() {
        return BatteryStateReader.isBatteryPresent(context);
    }

    @Override
    public double getBatteryLevel() {
        return BatteryStateReader.getBatteryLevel(context);
    }
}
