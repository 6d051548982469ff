package com.tm.g.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.SubscriptionManager;

import com.evrezo.observer.MonitoringListeners;
import com.evrezo.observer.SubscriptionChangedListener;
import com.lanberio.runtime.RuntimeHub;
import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.consent.Reflector;
import com.tm.monitoring.NetPerformMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SIMs of the device and which of them carries voice and data.
 * The list is read again whenever the subscriptions change.
 */
public class MultiSimDetector implements SubscriptionChangedListener {

	private List<SimInfo> simInfos;

	public MultiSimDetector(MonitoringListeners listeners) {
		listeners.addSubscriptionListener(this);
	}

	@Override
	public synchronized void onSubscriptionsChanged() {
		simInfos = null;
	}

	public boolean isMultiSim() {
		return getSimInfos().size() > 1;
	}

	public synchronized List<SimInfo> getSimInfos() {
		if (simInfos == null) {
			simInfos = loadSimInfos();
		}
		return simInfos;
	}

	/**
	 * @return true if any SIM of the device offers the given service
	 */
	public boolean hasService(DataType service) {
		for (SimInfo simInfo : getSimInfos()) {
			if ((service == DataType.VOICE && simInfo.isVoiceEnabled())
					|| (service == DataType.DATA && simInfo.isDataEnabled())) {
				return true;
			}
		}
		return false;
	}

	private static List<SimInfo> loadSimInfos() {
		List<SimInfo> result = new ArrayList<>();
		try {
			List<SimInfo> subscriptions = RuntimeHub.getSubscriptionProvider().getSubscriptions();
			if (subscriptions != null) {
				int voiceSubId = getDefaultVoiceSubscriptionId();
				int dataSubId = getDefaultDataSubscriptionId();
				for (SimInfo simInfo : subscriptions) {
					simInfo.voiceEnabled = simInfo.getSubscriptionId() == voiceSubId;
					simInfo.dataEnabled = simInfo.getSubscriptionId() == dataSubId;
					result.add(simInfo);
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return result;
	}

	@SuppressLint("NewApi")
	private static int getDefaultVoiceSubscriptionId() {
		if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
			return SubscriptionManager.getDefaultVoiceSubscriptionId();
		}
		return invokeHidden("getDefaultVoiceSubId");
	}

	@SuppressLint("NewApi")
	private static int getDefaultDataSubscriptionId() {
		if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
			return SubscriptionManager.getDefaultDataSubscriptionId();
		}
		return invokeHidden("getDefaultDataSubId");
	}

	// before Android 7.0 the default subscriptions are only reachable through hidden methods
	private static int invokeHidden(String methodName) {
		Object subId = new Reflector(null, SubscriptionManager.class).invoke(methodName, null);
		return subId instanceof Integer ? (Integer) subId : -1;
	}
}
