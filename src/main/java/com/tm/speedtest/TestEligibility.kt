/*
 * Decides whether a speed test may run now by checking the server target and the current network
 * against a SpeedTestConfig. The first check that fails returns its FailureReason, and NONE means
 * every check passed.
 */
package com.tm.speedtest

import com.speedtest.sdk.model.TestOutcome.SkipReason as FailureReason
import com.tm.location.NetworkUtils
import com.tm.u.d.speedtest.ServerTarget
import kotlin.jvm.JvmStatic

object TestEligibility {

	/**
	 * The checks run in a fixed order and the first hit wins. For example, a target without a URL
	 * reports SERVER_NOT_AVAILABLE even when the Wi-Fi rule would also block the test.
	 */
	@JvmStatic
	fun checkEligibility(defaultTarget: ServerTarget, stConfiguration: SpeedTestConfig): FailureReason {
		if (isServerUnavailable(defaultTarget)) return FailureReason.SERVER_NOT_AVAILABLE
		if (isWifiBlocked(stConfiguration)) return FailureReason.CANNOT_RUN_IN_WIFI
		if (isMobileBlocked(stConfiguration)) return FailureReason.CANNOT_RUN_IN_MOBILE
		if (isRoamingBlocked(stConfiguration)) return FailureReason.IN_ROAMING
		if (isMobileClassBlocked(stConfiguration)) return FailureReason.CANNOT_RUN_ON_MOBILE_NETWORK_CLASS
		if (isMobileTypeBlocked(stConfiguration)) return FailureReason.CANNOT_RUN_ON_MOBILE_NETWORK_TYPE
		return FailureReason.NONE
	}

	private fun isServerUnavailable(target: ServerTarget) = !target.hasTargetUrl()

	private fun isWifiBlocked(config: SpeedTestConfig) = if (NetworkUtils.isWifiConnected()) {
		!config.isRunWifi()
	} else {
		false
	}

	private fun isMobileBlocked(config: SpeedTestConfig) = if (NetworkUtils.isMobileConnected()) {
		!config.isRunMobile()
	} else {
		false
	}

	/**
	 * Roaming is checked only while on a mobile connection, so roaming never blocks a Wi-Fi test.
	 */
	private fun isRoamingBlocked(config: SpeedTestConfig) = if (NetworkUtils.isMobileConnected() && NetworkUtils.isRoaming()) {
		!config.isRoaming()
	} else {
		false
	}

	/**
	 * The class and subtype exclusions read the current network type without checking whether
	 * Wi-Fi or mobile is connected.
	 */
	private fun isMobileClassBlocked(config: SpeedTestConfig) = (NetworkUtils.getCurrentNetworkType().getTypeClass() in config.getExcludedClasses())

	private fun isMobileTypeBlocked(config: SpeedTestConfig) = (NetworkUtils.getCurrentNetworkType().getType() in config.getExcludedSubtypes())
}
