/*
 * Keeps a per-service record of how long the signal sat at each level and turns it into one
 * quality percentage. A service name (mobile or wifi, GSM or LTE, or off) selects the slope and
 * offset of a logistic weight between 0 and 1. Each sample adds duration times weight to qoncSums
 * and duration to timeSums, and getQoNC divides the two totals. reload rebuilds the sums from the
 * last 48 hours in the traffic database, and the constructor also hands reload to the scheduler
 * with a two-hour delay. Samples from addSignalElement also collect in pendingHistograms, which
 * the PendingTask methods turn into SignalRecord rows and write out, pruning rows older than five
 * days.
 */
package com.tm.physicalchannel;

import com.tm.concurrent.TaskExecutor;
import com.tm.consent.Logger;
import com.tm.consent.PendingTask;
import com.tm.consent.TrafficDatabase;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SignalStrengthTrace implements PendingTask {

    public interface Listener {
        void onQualityChanged(final Double quality);
    }

    private static SignalStrengthTrace instance = null;
    private static Listener listener = null;
    /**
     * SignalRecord rows built by canExecute and written by execute; cleared by canExecute, finish
     * and reset.
     */
    private List<SignalRecord> traceElements = new ArrayList<>();

    /**
     * Per-service logistic parameters; addSignalElement drops samples for any service missing
     * here.
     */
    private HashMap<String, Double> slopes;
    private HashMap<String, Double> offsets;
    private HashMap<String, SignalHistogram> histograms;
    /**
     * histograms holds what reload restored from the database; pendingHistograms holds only
     * samples added since the last reload or reset, the ones still to be written.
     */
    private HashMap<String, SignalHistogram> pendingHistograms;

    /**
     * Running weighted seconds and plain seconds per service, always with the same five keys;
     * getQoNC divides their totals.
     */
    private HashMap<String, Double> qoncSums;
    private HashMap<String, Double> timeSums;

    @Override
    public boolean canExecute() {
        // Records are rebuilt from pendingHistograms on each call rather than appended to earlier
        // ones.
        traceElements.clear();
        final Set<String> services = pendingHistograms.keySet();
        if (services != null) {
            for (String service : services) {
                // Services outside the four named cases, such as "off", are stored with id 0.
                int serviceId = 0;
                switch (service) {
                    case "mobile GSM":
                        serviceId = 1;
                        break;
                    case "mobile LTE":
                        serviceId = 2;
                        break;
                    case "wifi GSM":
                        serviceId = 3;
                        break;
                    case "wifi LTE":
                        serviceId = 4;
                        break;
                    default:
                        break;

                }
                final Set<Integer> levels = pendingHistograms.get(service).histogram.keySet();
                if (levels != null) {
                    for (Integer level : levels) {
                        int count = pendingHistograms.get(service).histogram.get(level);
                        // One record per level per service, each stamped with the current time and
                        // carrying the seconds accumulated at that level.
                        SignalRecord signalRecord = new SignalRecord(SystemInfo.getCurrentTime(), serviceId, level, count);
                        traceElements.add(signalRecord);
                    }
                }
            }
        }
        // Always reports ready, even with no records; execute then writes nothing.
        return true;
    }

    @Override
    public void finish() {
        // Clears only the built records; pendingHistograms keeps its samples until reset or
        // reload.
        traceElements.clear();
    }

    public static SignalStrengthTrace getInstance() {
        // The first call builds the instance, which loads from the database and schedules a
        // reload.
        if (instance == null) {
            instance = new SignalStrengthTrace();
        }
        return instance;
    }

    private SignalStrengthTrace() {
        slopes = new HashMap<>(5);
        slopes.put("mobile GSM", -0.2);
        slopes.put("mobile LTE", -0.17);
        slopes.put("wifi GSM", -0.2);
        slopes.put("wifi LTE", -0.17);
        // "off" gets zero parameters, but its weight is never used: accumulate and
        // computeHistograms add only time for it.
        slopes.put("off", 0.0);
        offsets = new HashMap<>(5);
        offsets.put("mobile GSM", -19.0);
        offsets.put("mobile LTE", -18.0);
        offsets.put("wifi GSM", -19.0);
        offsets.put("wifi LTE", -18.0);
        offsets.put("off", 0.0);
        histograms = new HashMap<>(3);
        pendingHistograms = new HashMap<>(3);
        // reload needs slopes, offsets and both histogram maps set first.
        reload();
        scheduleReload();
    }

    private void scheduleReload() {
        // reload itself does not schedule again; only the constructor calls this.
        TaskExecutor.getScheduler().schedule(2L, TimeUnit.HOURS, this::reload);
    }

    private void reload() {
        // Clearing pendingHistograms drops samples that canExecute has not yet turned into
        // records.
        this.histograms.clear();
        this.pendingHistograms.clear();
        restore(NetPerformMonitor.getTrafficDatabase());
        // Sums are reset after restore and then refilled by computeHistograms, so running totals
        // from before the reload are discarded and rebuilt from the restored histograms only.
        qoncSums = new HashMap<>(5);
        qoncSums.put("mobile GSM", 0.0);
        qoncSums.put("mobile LTE", 0.0);
        qoncSums.put("wifi GSM", 0.0);
        qoncSums.put("wifi LTE", 0.0);
        qoncSums.put("off", 0.0);
        timeSums = new HashMap<>(5);
        timeSums.put("mobile GSM", 0.0);
        timeSums.put("mobile LTE", 0.0);
        timeSums.put("wifi GSM", 0.0);
        timeSums.put("wifi LTE", 0.0);
        timeSums.put("off", 0.0);
        computeHistograms();
    }

    private void computeHistograms() {
        if (histograms != null && !histograms.isEmpty()) {
            final Set<String> services = histograms.keySet();
            if (services != null) {
                for (String service : services) {

                    Logger.log("RO.SignalStrengthTrace", "Full histogram on service state: " + service);

                    // Services loaded from the database must be keys of slopes and offsets,
                    // because unboxing a missing value throws NullPointerException.
                    double slope = slopes.get(service);
                    double offset = offsets.get(service);
                    double totalQoNC = 0;
                    double totalTime = 0;

                    final Set<Integer> levels = histograms.get(service).histogram.keySet();
                    if (levels != null) {
                        for (Integer level : levels) {

                            // Counts are seconds spent at the level, so totalTime is the service's
                            // total seconds and totalQoNC those seconds weighted by signal
                            // quality.
                            int count = histograms.get(service).histogram.get(level);
                            totalTime += count;
                            if (service.equals("off")) {
                                totalQoNC += 0;
                            } else {
                                totalQoNC += count * signalWeight(level, slope, offset);
                            }
                            
                            Logger.log("RO.SignalStrengthTrace", "SignalLevel " + level + " [dBm] occurs " + count + " [s].");
                        }
                    }
                    // Overwrites the zeroed entry; services absent from the restored histograms
                    // keep 0.
                    qoncSums.put(service, totalQoNC);
                    timeSums.put(service, totalTime);
                }
            }
        }
    }

    void addSignalElement(final SignalStrengthHistogramElement signalHistogramElement) {
        if (signalHistogramElement != null) {
            String networkType = signalHistogramElement.getNetworkName();
            // Elements without a signal strength, or with a service name unknown to slopes and
            // offsets, are dropped whole.
            if (signalHistogramElement.getSignalStrength() != null && slopes.containsKey(networkType) && offsets.containsKey(networkType)) {
                int duration = signalHistogramElement.getDuration();
                int level = signalHistogramElement.getSignalStrength().getSignalLevel();

                accumulate(networkType, duration, level, slopes.get(networkType), offsets.get(networkType));

                // Samples get timestamp 0 here; canExecute stamps the records with the current
                // time when it builds them.
                SignalHistogram traceHist = pendingHistograms.get(networkType);
                if (traceHist == null) {
                    traceHist = new SignalHistogram();
                    traceHist.addSample(level, duration, 0);
                    pendingHistograms.put(networkType, traceHist);
                } else {
                    traceHist.addSample(level, duration, 0);
                }

                if (listener != null) {
                    // The listener receives the recomputed percentage after every accepted sample.
                    listener.onQualityChanged(getQoNC());
                }
            }
        }
    }

    private void accumulate(String serviceState, double duration, int level, double slope, double offset) {
        Double sum = qoncSums.get(serviceState);
        if (sum != null) {
            // "off" time still counts toward the denominator but adds no weight, which pulls the
            // percentage down.
            if (!serviceState.equals("off")) {
                qoncSums.put(serviceState, sum + duration * signalWeight(level, slope, offset));
            }
        }
        Double time = timeSums.get(serviceState);
        if (time != null) {
            timeSums.put(serviceState, time + duration);
        }
    }

    /**
     * Logistic curve that falls from 1 toward 0 as the level drops. For mobile LTE (slope -0.17,
     * offset -18), level -100 gives exp(17 - 18) = 0.368 and weight 0.731, and -110 gives exp(0.7)
     * = 2.01 and weight 0.33. For GSM (-0.2, -19), level -95 gives exactly 0.5.
     */
    private double signalWeight(int level, double slope, double offset) {
        return 1. / (1. + Math.exp(level * slope + offset));
    }

    /**
     * Weighted seconds over total seconds across all five services, as a percentage: 60 s of LTE
     * at weight 0.731 plus 40 s off gives 43.86 * 100 / 100 = 43.86.
     */
    public Double getQoNC() {
        final Set<String> services = timeSums.keySet();
        Double qoncSum = 0d;
        Double timeSum = 0d;

        if (services != null) {
            for (String s : services) {
                Logger.log("RO.SignalStrengthTrace", "Transmission mode: " + s + "|| QoNC: " + qoncSums.get(s) + "|| Time: " + timeSums.get(s));
                qoncSum = qoncSum + qoncSums.get(s);
                timeSum = timeSum + timeSums.get(s);
            }
        }

        Double qonc = 0d;
        // The threshold avoids dividing by zero when nothing has been recorded.
        if (timeSum > 0.00001) {
            qonc = qoncSum * 100 / timeSum;
        }
        // -99 marks a trace with nothing but off time; it also covers the empty case, where both
        // time totals and the weighted sum are 0.
        if ((timeSum.doubleValue() == timeSums.get("off").doubleValue()) && (qoncSum == 0)) {
            qonc = -99d;
        }
        return qonc;
    }

    @Override
    public void execute(final TrafficDatabase dataHelper) throws Exception {
        if (traceElements.size() > 0) {
            // Pruning runs before each save, and only when there are records to save; a pruning
            // failure is reported and logged, and the save still runs.
            clearOldData(dataHelper);
            dataHelper.saveSignalStrengths(traceElements);
        }
    }

    private void restore(final TrafficDatabase dataHelper) {
        try {
            // The constant product, 172,800,000 ms for 48 hours, fits in an int.
            long startTime = SystemInfo.getCurrentTime() - (48 * 60 * 60 * 1000);
            dataHelper.loadSignalStrengths(histograms, startTime);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
            Logger.logException("RO.SignalStrengthTrace", e, "restore from database: SignalStrengthTrace");
        }
    }

    private void clearOldData(final TrafficDatabase dataHelper) {
        try {
            // Five days is 432,000,000 ms, which still fits in an int.
            long timeLimit = SystemInfo.getCurrentTime() - (5 * 24 * 60 * 60 * 1000);
            dataHelper.deleteOldSignalStrengths(timeLimit);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
            Logger.logException("RO.SignalStrengthTrace", e, "clear SignalStrengthTrace database");
        }
    }

    /**
     * Drops records and pending samples but keeps the running sums and restored histograms, so
     * getQoNC is unaffected.
     */
    public void reset() {
        this.traceElements.clear();
        if (this.pendingHistograms != null) {
            this.pendingHistograms.clear();
        }
    }
}
