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
	public long getInitTs() {
		return initTs;
	}
	public com.tm.cell.CellData getCellInfo() {
		return cellInfo;
	}
	public ConnectionRecord() {
		cellInfo = new com.tm.cell.CellData();
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public int getCellCount() {
		return cellCount;
	}

	public String getNetworkName() {
		return networkName;
	}

	public int getDataUsage() {
		return dataUsage;
	}

	public long getLocationKey() {
		return locationKey;
	}

	public int getStatus() {
		return status;
	}

	public int getDuration() {
		return duration;
	}

	public int getNetworkType() {
		return networkType;
	}

}
