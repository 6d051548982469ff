/*
 * Holds one timestamped sample of an Android physical channel configuration. The companion's
 * fromConfig copies the ten channel values from a PhysicalChannelConfig and stamps the sample with
 * the current time, so the time is when the sample was taken, not a value read from the config.
 * writeJson sends all eleven values to a JsonBuilder. equals and hashCode compare every field, so
 * two samples of the same channel taken at different times are not equal.
 */
package com.tm.physicalchannel

import android.telephony.PhysicalChannelConfig
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.location.SystemInfo

/**
 * Immutable descriptor of a single physical channel (cell) sample.
 */
class PhysicalChannelInfo constructor(
	private val timestamp: Long,
	private val cellBandwidthDownlinkKhz: Int,
	private val cellBandwidthUplinkKhz: Int,
	private val downlinkChannelNumber: Int,
	private val uplinkChannelNumber: Int,
	private val band: Int,
	private val downlinkFrequencyKhz: Int,
	private val uplinkFrequencyKhz: Int,
	private val physicalCellId: Int,
	private val networkType: Int,
	private val connectionStatus: Int
) : JsonWritable {

	/**
	 * Writes each value under its own key in one chained call on the caller's builder. The
	 * timestamp goes through putEncodedLong and the ten channel values go through putInt.
	 */
	override fun writeJson(message: JsonBuilder) {
		message.putEncodedLong("ts", timestamp)
		.putInt("downlinkCellBandwKhz", cellBandwidthDownlinkKhz)
		.putInt("uplinkCellBandwKhz", cellBandwidthUplinkKhz)
		.putInt("downlinkChannelNumber", downlinkChannelNumber)
		.putInt("uplinkChannelNumber", uplinkChannelNumber)
		.putInt("band", band)
		.putInt("downlinkFrequencyKhz", downlinkFrequencyKhz)
		.putInt("uplinkFrequencyKhz", uplinkFrequencyKhz)
		.putInt("physicalCellId", physicalCellId)
		.putInt("networkType", networkType)
		.putInt("connectionStatus", connectionStatus)
	}

	/**
	 * Two samples are equal only when all eleven fields match, including the timestamp.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is PhysicalChannelInfo) return false
		val that = other
		if (timestamp != that.timestamp) return false
		if (cellBandwidthDownlinkKhz != that.cellBandwidthDownlinkKhz) return false
		if (cellBandwidthUplinkKhz != that.cellBandwidthUplinkKhz) return false
		if (downlinkChannelNumber != that.downlinkChannelNumber) return false
		if (uplinkChannelNumber != that.uplinkChannelNumber) return false
		if (band != that.band) return false
		if (downlinkFrequencyKhz != that.downlinkFrequencyKhz) return false
		if (uplinkFrequencyKhz != that.uplinkFrequencyKhz) return false
		if (physicalCellId != that.physicalCellId) return false
		// The last two fields are folded into one expression: if networkType differs the result is
		// false, otherwise the result is whether connectionStatus matches.
		return if (networkType != that.networkType) false else connectionStatus == that.connectionStatus
	}

	override fun hashCode(): Int {
		// Starts from Long.hashCode of the timestamp, which folds its high and low 32 bits into
		// one Int. Each Int field is then mixed in with 31 * result + field, and overflow wraps
		// silently. For example, a start of 1 and cellBandwidthDownlinkKhz 20000 give 31 + 20000 =
		// 20031.
		var result = timestamp.hashCode()
		result = 31 * result + cellBandwidthDownlinkKhz
		result = 31 * result + cellBandwidthUplinkKhz
		result = 31 * result + downlinkChannelNumber
		result = 31 * result + uplinkChannelNumber
		result = 31 * result + band
		result = 31 * result + downlinkFrequencyKhz
		result = 31 * result + uplinkFrequencyKhz
		result = 31 * result + physicalCellId
		result = 31 * result + networkType
		result = 31 * result + connectionStatus
		return result
	}

	override fun toString(): String {
		return ("NPPhysicalChannelConfig(ts=" + this.timestamp + ", cellBandwidthDownlinkKhz=" + this.cellBandwidthDownlinkKhz + ", cellBandwidthUplinkKhz=" + this.cellBandwidthUplinkKhz + ", downlinkChannelNumber=" + this.downlinkChannelNumber + ", uplinkChannelNumber=" + this.uplinkChannelNumber + ", band=" + this.band + ", downlinkFrequencyKhz=" + this.downlinkFrequencyKhz + ", uplinkFrequencyKhz=" + this.uplinkFrequencyKhz + ", physicalCellId=" + this.physicalCellId + ", networkType=" + this.networkType + ", connectionStatus=" + this.connectionStatus + ")")
	}

	companion object Factory {
		/** Constructs a [PhysicalChannelInfo] from an Android [PhysicalChannelConfig]. */
		fun fromConfig(config: PhysicalChannelConfig): PhysicalChannelInfo {
			// The constructor takes ten Int values in a row, so the argument order must match the
			// parameter order exactly. Swapping two of them would still compile.
			return PhysicalChannelInfo(SystemInfo.getCurrentTime(), config.getCellBandwidthDownlinkKhz(), config.getCellBandwidthUplinkKhz(), config.getDownlinkChannelNumber(), config.getUplinkChannelNumber(), config.getBand(), config.getDownlinkFrequencyKhz(), config.getUplinkFrequencyKhz(), config.getPhysicalCellId(), config.getNetworkType(), config.getConnectionStatus())
		}
	}
}
