/*
 * Exposes the SIM operator code and name by delegating each call to TelephonyUtils with the stored
 * context, with nothing cached between calls.
 */
package device;

import android.content.Context;

import telephony.TelephonyUtils;

public class SimIdentityProvider implements SimIdentity {

    private final Context context;

    public SimIdentityProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getSimOperator() {
        return TelephonyUtils.getSimOperator(context);
    }

    @Override
    public String getSimOperatorName() {
        return TelephonyUtils.getSimOperatorName(context);
    }
}
