package telephony;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** The battery as the sticky ACTION_BATTERY_CHANGED broadcast gives it. */
public class BatteryStateReader {
    private static Intent batteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isBatteryPresent(Context context) {
        Intent status = batteryStatus(context);
        return status != null && status.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
    }

    /** Battery level in percent, -1 when unknown. */
    public static double getBatteryLevel(Context context) {
        Intent status = batteryStatus(context);
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100.0 / scale;
    }
}
