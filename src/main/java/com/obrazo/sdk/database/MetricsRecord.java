package com.obrazo.sdk.database;

/**
 * The one row of the metrics cache: a measurement session and its last values.
 */
public class MetricsRecord {
  public long startTime;
  public long endTime;
  public long cellId;
  public long lac;
  public long mcc;
  public long mnc;
  public long signal;
  public long ping;
  public long jitter;
  public long dataUsage;
  public long sessionId;
  public long bandwidth;
  public long uploadRate;
  public long downloadRate;
  public long latency;
  public long loss;
  public long retries;
  public long throughput;
  public long rssi;
  public long cellCount;
  public long lteLevel;
  public long networkType;
  public long tacCode;
  public long frequency;
  public long pci;
  public long rsrp;
  public long rsrq;
  public long snr;
}
