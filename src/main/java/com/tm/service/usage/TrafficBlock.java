package com.tm.service.usage;

import com.tm.consent.DataSizeFormatter;
import com.tm.consent.Logger;

/**
 * Stores traffic data individually for both network types. For each network type there is a
 * separate field to store RX bytes and TX bytes.
 */
public class TrafficBlock implements Cloneable {

	protected long	mobileRx;
	protected long	mobileTx;
	protected long	wifiRx;
	protected long	wifiTx;

	@Override
	public Object clone()
	{
		try {
			// Shallow copy; all four counters are primitives, so the clone is independent of this
			// block.
			return super.clone();

		} catch (CloneNotSupportedException e) {
			String tag = this.getClass().getSimpleName();
			Logger.error("RO.DataTrace", tag + ".clone() failed: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Constructor of TrafficBlock. Initializes the traffic counters with {@code 0} (mobile RX, mobile TX,
	 * Wi-Fi RX, Wi-Fi TX).
	 */
	public TrafficBlock()
	{
		mobileRx = 0;
		mobileTx = 0;
		wifiRx = 0;
		wifiTx = 0;
	}

	/**
	 * Constructor of TrafficBlock.
	 * 
	 * @param rxBytesMobile
	 *            RX of mobile network
	 * @param txBytesMobile
	 *            TX of mobile network
	 * @param rxBytesWifi
	 *            RX of Wi-Fi network
	 * @param txBytesWifi
	 *            TX of Wi-Fi network
	 */
	public TrafficBlock(long rxBytesMobile, long txBytesMobile, long rxBytesWifi, long txBytesWifi)
	{
		mobileRx = rxBytesMobile;
		mobileTx = txBytesMobile;

		wifiRx = rxBytesWifi;
		wifiTx = txBytesWifi;
	}

	/**
	 * Checks if there is any traffic logged for the TrafficBlock.
	 * 
	 * @return {@code true}, if any traffic has occurred, otherwise {@code false}
	 */
	protected boolean hasTraffic()
	{
		// Any nonzero counter counts, negative values included.
		return !(mobileRx == 0 && mobileTx == 0 && wifiRx == 0 && wifiTx == 0);
	}

	/**
	 * Adds traffic to the correct network type in the traffic field.
	 * 
	 * @param rx
	 *            amount of byte received
	 * @param tx
	 *            amount of byte send
	 * @param isMobile
	 *            {@code true} network type is mobile, {@code false} network type is Wi-Fi
	 */
	protected void addTraffic(long rx, long tx, boolean isMobile)
	{
		// The whole Rx and Tx go to one network; nothing is split between mobile and Wi-Fi.
		if (isMobile) {
			mobileRx += rx;
			mobileTx += tx;
		} else {
			wifiRx += rx;
			wifiTx += tx;
		}
	}

	/**
	 * Creates and returns a string with the stored traffic values.
	 * 
	 * @return formatted string of Wi-Fi RX/TX and Mobile RX/TX
	 */
	@Override
	public String toString()
	{		
		// Wi-Fi comes first: "wifiRx/wifiTx  mobileRx/mobileTx", with two spaces between the
		// pairs.
		return DataSizeFormatter.formatBytes(wifiRx, DataSizeFormatter.FormatStyle.INTEGER) + '/' +
				DataSizeFormatter.formatBytes(wifiTx, DataSizeFormatter.FormatStyle.INTEGER) + "  "
				+ DataSizeFormatter.formatBytes(mobileRx, DataSizeFormatter.FormatStyle.INTEGER) + '/' +
				DataSizeFormatter.formatBytes(mobileTx, DataSizeFormatter.FormatStyle.INTEGER);
	}
}
