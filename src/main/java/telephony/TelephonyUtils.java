/*
 * Static helpers that read the TelephonyManager service from a Context. The two SIM operator
 * getters return an empty string on any failure. isNrConnected calls getServiceState by reflection
 * and searches its text for 5G markers, returning false on any failure. isRoaming has no guard, so
 * its failures reach the caller.
 */
package telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class TelephonyUtils {
    public static String getSimOperator(Context context) {
        try {
            // A missing service gives a null manager. The resulting NullPointerException, like any
            // other failure, ends in the catch and returns the empty string.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            return manager.getSimOperator();
        } catch (Exception ex) {
            return "";
        }
    }

    public static String getSimOperatorName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            return manager.getSimOperatorName();
        } catch (Exception ex) {
            return "";
        }
    }

    public static boolean isNrConnected(Context context) {
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // getDeclaredMethod only finds methods declared on this exact runtime class, not
            // inherited ones. If the lookup fails, the method falls through to false.
            final Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            final Method getServiceState = telephonyClass.getDeclaredMethod("getServiceState");

            // The service state's text form carries the 5G NR markers
            Object telephonyStub = getServiceState.invoke(telephonyManager);
            String serviceState = telephonyStub.toString();
            // Any one marker is enough: NR connected, nsaState=5, or EnDc and 5G Allocated both
            // true. Matching is plain substring search on the text.
            final boolean result = serviceState.contains("nrState=CONNECTED")
                    || serviceState.contains("nsaState=5") ||
                    (serviceState.contains("EnDc=true") && serviceState.contains("5G Allocated=true"));
            if (result) {
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached when no marker matches or any step throws, including a null service state
        // failing on toString.
        return false;
    }

    public static boolean isRoaming(Context context) {
        // Unlike the helpers above, there is no try block, so a null manager or a platform
        // exception reaches the caller.
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);

        return telephonyManager.isNetworkRoaming();
    }
}
