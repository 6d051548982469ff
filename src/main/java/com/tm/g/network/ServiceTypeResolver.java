/*
 * Works out which services (voice, data, or not-in-service) a given network operator provides on
 * this device. With no cell probe, or with a single SIM, the answer is always voice plus data. On
 * multi-SIM devices the operator is compared in one of two ways. On API 24 and later it is matched
 * against the operator strings of the current data and voice telephony providers. On older
 * releases it is matched against the MCC and MNC of each SIM the probe reports.
 */
package com.tm.g.network;

import android.annotation.SuppressLint;
import android.os.Build;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.network2.CellOperatorInfo;

import java.util.HashSet;

public class ServiceTypeResolver {
	
	public static HashSet<DataType> getServiceTypes(CellOperatorInfo networkOperatorInfo) {
		HashSet<DataType> servicesTypes = new HashSet<>();
		MultiSimDetector multiSimDetector = NetPerformMonitor.getInstance().getCellProbe();
		// With no detector, or only one SIM, there is no second subscription to tell apart, so
		// both services are assumed.
		if (multiSimDetector != null && multiSimDetector.isMultiSim()) {
			if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
				servicesTypes = getServiceTypesByOperator(networkOperatorInfo.getMccMnc());
			} else {
				servicesTypes = getServiceTypesByMccMnc(networkOperatorInfo.getMcc(), networkOperatorInfo.getMnc());
			}
		} else {
			servicesTypes.add(DataType.VOICE);
			servicesTypes.add(DataType.DATA);
		}
		return servicesTypes;
	}

	@SuppressLint("NewApi")
	private static HashSet<DataType>  getServiceTypesByOperator(String nwOperator) {
		HashSet<DataType> set = new HashSet<>();
		TelephonyProvider provider = RuntimeHub.getDataNetwork();
		// This is exact string equality on the combined MCC+MNC. An operator matching both
		// providers yields {DATA, VOICE}. One matching neither yields an empty set, which the
		// caller receives unchanged.
		if (provider != null && nwOperator.equals(provider.getNetworkOperator())) {
			set.add(DataType.DATA);
		}
		provider = RuntimeHub.getVoiceNetwork();
		if (provider != null && nwOperator.equals(provider.getNetworkOperator())) {
			set.add(DataType.VOICE);
		}
		return set;
	}

	private static HashSet<DataType>  getServiceTypesByMccMnc(int mcc, int mnc) {
        MultiSimDetector multiSimDetector = NetPerformMonitor.getInstance().getCellProbe();
		HashSet<DataType> servicesTypes = new HashSet<>();
		if (multiSimDetector != null) {
            for (SimInfo simInfo : multiSimDetector.getSimInfos()) {
                if (simInfo.getMcc() == mcc && simInfo.getMnc() == mnc) {
                    if (simInfo.isDataEnabled()) {
                        servicesTypes.add(DataType.DATA);
                    }
                    // Voice is also granted to a matching SIM when the detector reports no voice
                    // service on any subscription.
                    if (simInfo.isVoiceEnabled() || !multiSimDetector.hasService(DataType.VOICE)) {
                        servicesTypes.add(DataType.VOICE);
                    }
                    // A matching SIM with neither service is marked NOT_IN_SERVICE, so the result
                    // is never empty after a match.
                    if (servicesTypes.isEmpty()) {
                        servicesTypes.add(DataType.NOT_IN_SERVICE);
                    }
                }
            }
        }
        // This fallback applies only when no SIM matched the MCC/MNC pair, or when the detector
        // was null.
        if (servicesTypes.isEmpty()) {
            servicesTypes.add(DataType.VOICE);
            servicesTypes.add(DataType.DATA);
        }
        return servicesTypes;
    }

}
