package mapping;

import android.telephony.ServiceState;

import com.teragence.client.service.ServiceResult;

/** Names the service state of a network state as test reports carry it. */
public class NetworkStateMapper {
    public static String map(ServiceResult networkState) {
        if (networkState == null) {
            return "UNKNOWN";
        }
        switch (networkState.getServiceState()) {
            case ServiceState.STATE_IN_SERVICE:
                return "IN_SERVICE";
            case ServiceState.STATE_OUT_OF_SERVICE:
                return "OUT_OF_SERVICE";
            case ServiceState.STATE_EMERGENCY_ONLY:
                return "EMERGENCY_ONLY";
            case ServiceState.STATE_POWER_OFF:
                return "POWER_OFF";
            default:
                return "UNKNOWN";
        }
    }
}
