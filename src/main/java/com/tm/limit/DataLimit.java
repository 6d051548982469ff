package com.tm.limit;

public class DataLimit extends BaseLimit {

	public enum ConnectionType {
		MOBILE, WIFI
	}

	public enum TrafficDirection {
		RX, TX, SUMOF
	}

	private TrafficDirection direction = TrafficDirection.SUMOF;

	private ConnectionType connectionType = ConnectionType.MOBILE;

	private long limitBytes = -1;

	private long offsetBytes = 0;

	public DataLimit() {
		super(BaseLimit.LimitType.DATA);
	}

	@Override
	public boolean isLimitExhausted() {
		return limitBytes <= 0L;
	}

	public long getRemainingBytes() {
		return Math.max(limitBytes - offsetBytes, 0L);
	}

	public long getLimitBytes() {
		return limitBytes;
	}

	/**
	 * Sets the value limit for absolute traffic.
	 * 
	 * @param limitBytes bytecount
	 */
	public void setLimitBytes(long limitBytes) {
		this.limitBytes = limitBytes;
	}

	public long getOffsetBytes() {
		return offsetBytes;
	}

	/**
	 * Defines an offset to adjust the limit.
	 * 
	 * @param limitBytesOffset offset in bytes
	 */
	public void setOffsetBytes(long limitBytesOffset) {
		this.offsetBytes = limitBytesOffset;
	}

	/**
	 * Defines for which connection type this limit is valid
	 * 
	 * @param connectionType
	 *            {@link ConnectionType}
	 */
	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * Defines which traffic type should be measured.
	 * 
	 * @param directionType
	 *            {@link TrafficDirection}
	 */
	public void setDirection(TrafficDirection directionType) {
		this.direction = directionType;
	}

	/**
	 * Will provide the measured traffic type for this limit.
	 * 
	 * @return TrafficDirection
	 */
	public TrafficDirection getDirection() {
		return direction;
	}

	/**
	 * Will provide the connection type this limit was set.
	 * 
	 * @return {@link ConnectionType}
	 */
	public ConnectionType getConnectionType() {
		return connectionType;
	}

	@Override
	public void resetUsage() {
		offsetBytes = 0;
	}
}
