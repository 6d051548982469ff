package com.tm.monitoring.connection;

public final class ConnectionRecord {
	long initTs;
	com.tm.cell.CellData cellInfo;
	int signalStrength;
	int cellCount;
	String networkName;
	int dataUsage;
	int errorCode;
	int atPre;
	int atPost;
	int duration;
	long locationKey;
	int accuracy;
	String provider;
	int status;
	String errorMessage;
	int errorType;
	int networkType;
	public long getTimestamp() {
		return initTs;
	}
	public com.tm.cell.CellData getCell() {
		return cellInfo;
	}
	public ConnectionRecord() {
		cellInfo = new com.tm.cell.CellData();
	}

	public int getSignal() {
		return signalStrength;
	}

	public int getCellCount() {
		return cellCount;
	}

	public String getNetworkOperator() {
		return networkName;
	}

	public int getDelay() {
		return dataUsage;
	}

	public long getLocation() {
		return locationKey;
	}

	public int getResponseCode() {
		return status;
	}

	public int getErrorCode() {
		return duration;
	}

	public int getPreviousNetworkType() {
		return atPre;
	}

	public int getNetworkType() {
		return networkType;
	}

}
