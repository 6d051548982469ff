/*
 * Holds the outcome of one connection test with the cell, signal, location and connectivity
 * context it ran in. ConnectionTestManager fills the package-private fields directly and hands the
 * record to the traffic database.
 */
package com.tm.monitoring.connection;

public final class ConnectionRecord {
	long initTs;
	com.tm.cell.CellData cellInfo;
	int signalStrength;
	int cellTypeCode;
	String operatorName;
	int tcpDurationMs;
	int totalDurationMs;
	int atPre;
	int atPost;
	int errorCode;
	long locationKey;
	int accuracy;
	String provider;
	int httpCode;
	String errorMessage;
	int contentLength;
	int networkType;
	public long getTimestamp() {
		return initTs;
	}
	public com.tm.cell.CellData getCell() {
		return cellInfo;
	}
	/**
	 * The empty cell object is replaced by the manager, which stores null when cell data
	 * collection is off, so getCell can return null.
	 */
	public ConnectionRecord() {
		cellInfo = new com.tm.cell.CellData();
	}

	public int getSignal() {
		return signalStrength;
	}

	public int getCellTypeCode() {
		return cellTypeCode;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public int getDelay() {
		return tcpDurationMs;
	}

	public long getGeoHash() {
		return locationKey;
	}

	public int getResponseCode() {
		return httpCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getPreviousNetworkType() {
		return atPre;
	}

	public int getNetworkType() {
		return networkType;
	}

}
