package com.obrazo.sdk.utils;

import com.obrazo.sdk.database.AppDatabase;
import com.obrazo.sdk.database.MetricsRecord;
import com.obrazo.sdk.database.dao.MeasurementDao;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

public class MetricsCache {

  private MeasurementDao dao;

  private volatile MetricsRecord record;

  private static volatile MetricsCache instance = null;
  private MetricsCache() {
    if (instance != null) {
      throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
    }

    try {
      if (AppDatabase.getDatabase() == null) {
        return;
      }
      dao = AppDatabase.getDatabase().metricsDao();
      if (dao == null) {
        return;
      }
      List<MetricsRecord> records = dao.getAll();
      if (CollectionUtils.isEmpty(records)) {
        dao.insert(new MetricsRecord());
      } else {
        record = records.get(0);
      }
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }


  public static MetricsCache getInstance2() {
    if (instance == null) {
      synchronized (MetricsCache.class) {
        if (instance == null)
          instance = new MetricsCache();
      }
    }
    return instance;
  }

  public long getStartTime() {
    MetricsRecord startTimeMetrics = loadRecord();
    if (startTimeMetrics == null) {
      startTimeMetrics = new MetricsRecord();
    }
    return startTimeMetrics.startTime;
  }

  public void setEndTime(long endTime) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.endTime = endTime;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getEndTime() {
    MetricsRecord endTimeMetrics = loadRecord();
    if (endTimeMetrics == null) {
      endTimeMetrics = new MetricsRecord();
    }
    return endTimeMetrics.endTime;
  }

  public void setCellId(long cellId) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.cellId = cellId;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  // Returns the cached record, loading the first stored one (or a fresh one) on first use
  public MetricsRecord loadRecord() {
    try {
      if (record == null) {
        List<MetricsRecord> records = dao.getAll();
        if (CollectionUtils.isEmpty(records)) {
          record = new MetricsRecord();
        } else {
          record = records.get(0);
        }
      }
      return record;
    } catch (OutOfMemoryError | Exception ignored) {
      record = new MetricsRecord();
      return record;
    }
  }

  public long getCellId() {
    MetricsRecord metricsRecord = loadRecord();
    if (metricsRecord == null) {
      metricsRecord = new MetricsRecord();
    }
    return metricsRecord.cellId;
  }

  public void clear() {
    try {
      record = null;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public void setLac(long lac) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.lac = lac;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getLac() {
    MetricsRecord lacMetrics = loadRecord();
    if (lacMetrics == null) {
      lacMetrics = new MetricsRecord();
    }
    return lacMetrics.lac;
  }

  public void setMcc(long mcc) {
    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.mcc = mcc;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getMcc() {
    MetricsRecord mccMetrics = loadRecord();
    if (mccMetrics == null) {
      mccMetrics = new MetricsRecord();
    }
    return mccMetrics.mcc;
  }

  public void setMnc(long mnc) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.mnc = mnc;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getMnc() {
    MetricsRecord mnc = loadRecord();
    if (mnc == null) {
      mnc = new MetricsRecord();
    }
    return mnc.mnc;
  }

  public void setSignal(long signal) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.signal = signal;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getSignal() {
    MetricsRecord signalMetrics = loadRecord();
    if (signalMetrics == null) {
      signalMetrics = new MetricsRecord();
    }
    return signalMetrics.signal;
  }

  public void setPing(long ping) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.ping = ping;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getPing() {
    MetricsRecord pingMetrics = loadRecord();
    if (pingMetrics == null) {
      pingMetrics = new MetricsRecord();
    }
    return pingMetrics.ping;
  }

  public void setJitter(long jitter) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.jitter = jitter;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getDataUsage() {
    MetricsRecord dataUsageMetrics = loadRecord();
    if (dataUsageMetrics == null) {
      dataUsageMetrics = new MetricsRecord();
    }
    return dataUsageMetrics.dataUsage;
  }

  public void setDataUsage(long dataUsage) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.dataUsage = dataUsage;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getSessionId() {
    MetricsRecord sessionIdMetrics = loadRecord();
    if (sessionIdMetrics == null) {
      sessionIdMetrics = new MetricsRecord();
    }
    return sessionIdMetrics.sessionId;
  }

  public void setSessionId(long sessionId) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.sessionId = sessionId;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getBandwidth() {
    MetricsRecord bandwidthMetrics = loadRecord();
    if (bandwidthMetrics == null) {
      bandwidthMetrics = new MetricsRecord();
    }
    return bandwidthMetrics.bandwidth;
  }

  public void setBandwidth(long bandwidth) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.bandwidth = bandwidth;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getUploadRate() {
    MetricsRecord uploadRateMetrics = loadRecord();
    if (uploadRateMetrics == null) {
      uploadRateMetrics = new MetricsRecord();
    }
    return uploadRateMetrics.uploadRate;
  }

  public void setUploadRate(long uploadRate) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.uploadRate = uploadRate;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getDownloadRate() {
    MetricsRecord downloadRateMetrics = loadRecord();
    if (downloadRateMetrics == null) {
      downloadRateMetrics = new MetricsRecord();
    }
    return downloadRateMetrics.downloadRate;
  }

  public void setDownloadRate(long downloadRate) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.downloadRate = downloadRate;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getLatency() {
    MetricsRecord latencyMetrics = loadRecord();
    if (latencyMetrics == null) {
      latencyMetrics = new MetricsRecord();
    }
    return latencyMetrics.latency;
  }

  public void setLatency(long latency) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.latency = latency;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getLoss() {
    MetricsRecord lossMetrics = loadRecord();
    if (lossMetrics == null) {
      lossMetrics = new MetricsRecord();
    }
    return lossMetrics.loss;
  }

  public void setLoss(long loss) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.loss = loss;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getRetries() {
    MetricsRecord retriesMetrics = loadRecord();
    if (retriesMetrics == null) {
      retriesMetrics = new MetricsRecord();
    }
    return retriesMetrics.retries;
  }

  public void setRetries(long retries) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.retries = retries;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getThroughput() {
    MetricsRecord throughputMetrics = loadRecord();
    if (throughputMetrics == null) {
      throughputMetrics = new MetricsRecord();
    }
    return throughputMetrics.throughput;
  }

  public void setThroughput(long throughput) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.throughput = throughput;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getRssi() {
    MetricsRecord rssiMetrics = loadRecord();
    if (rssiMetrics == null) {
      rssiMetrics = new MetricsRecord();
    }
    return rssiMetrics.rssi;
  }

  public void setRssi(long rssi) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.rssi = rssi;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getCellCount() {
    MetricsRecord cellCountMetrics = loadRecord();
    if (cellCountMetrics == null) {
      cellCountMetrics = new MetricsRecord();
    }
    return cellCountMetrics.cellCount;
  }

  public void setCellCount(long cellCount) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.cellCount = cellCount;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getLteLevel() {
    MetricsRecord lteLevelMetrics = loadRecord();
    if (lteLevelMetrics == null) {
      lteLevelMetrics = new MetricsRecord();
    }
    return lteLevelMetrics.lteLevel;
  }

  public void setLteLevel(long lteLevel) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.lteLevel = lteLevel;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getNetworkType() {
    MetricsRecord networkTypeMetrics = loadRecord();
    if (networkTypeMetrics == null) {
      networkTypeMetrics = new MetricsRecord();
    }
    return networkTypeMetrics.networkType;
  }

  public void setNetworkType(long networkType) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.networkType = networkType;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getTacCode() {
    MetricsRecord tacCode = loadRecord();
    if (tacCode == null) {
      tacCode = new MetricsRecord();
    }
    return tacCode.tacCode;
  }

  public void setTacCode(long tacCode) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.tacCode = tacCode;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getFrequency() {
    MetricsRecord frequencyMetrics = loadRecord();
    if (frequencyMetrics == null) {
      frequencyMetrics = new MetricsRecord();
    }
    return frequencyMetrics.frequency;
  }

  public void setFrequency(long frequency) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.frequency = frequency;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getPci() {
    MetricsRecord pciMetrics = loadRecord();
    if (pciMetrics == null) {
      pciMetrics = new MetricsRecord();
    }
    return pciMetrics.pci;
  }

  public void setPci(long pci) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.pci = pci;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getRsrp() {
    MetricsRecord rsrpMetrics = loadRecord();
    if (rsrpMetrics == null) {
      rsrpMetrics = new MetricsRecord();
    }
    return rsrpMetrics.rsrp;
  }

  public void setRsrp(long rsrp) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.rsrp = rsrp;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getRsrq() {
    MetricsRecord rsrqMetrics = loadRecord();
    if (rsrqMetrics == null) {
      rsrqMetrics = new MetricsRecord();
    }
    return rsrqMetrics.rsrq;
  }

  public void setRsrq(long rsrq) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.rsrq = rsrq;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public void setSnr(long snr) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.snr = snr;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }

  public long getSnr() {
    MetricsRecord snrMetrics = loadRecord();
    if (snrMetrics == null) {
      snrMetrics = new MetricsRecord();
    }
    return snrMetrics.snr;
  }

  public void setStartTime(long startTime) {

    try {
      record = loadRecord();
      if (record == null) {
        record = new MetricsRecord();
      }
      record.startTime = startTime;
      if (dao == null) {
        return;
      }
      dao.deleteAll();
      dao.insert(record);
    } catch (OutOfMemoryError | Exception ignored) {
    }
  }
}
