package com.tm.monitoring;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.evrezo.observer.DisplayStateListener;
import com.evrezo.observer.DisplayStateReceiver;
import com.evrezo.observer.MonitoringListeners;
import com.evrezo.observer.ServiceStateListener;
import com.lanberio.runtime.RuntimeHub;
import com.tm.app.pkginfo.AppPackages;
import com.tm.autotest.AutoTestManager;
import com.tm.background.BackgroundTraffic;
import com.tm.consent.TaskQueue;
import com.tm.consent.TrafficDatabase;
import com.tm.json.JsonBuilder;
import com.tm.limit.LimitManager;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.location2.LocationTracker;
import com.tm.message.UploadParams;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.monitoring.battery.BatteryTrace;
import com.tm.monitoring.calllog.CallMonitor;
import com.tm.monitoring.connection.ConnectionTestManager;
import com.tm.monitoring.usage.CdrCollector;
import com.tm.network2.AppOptimizationInfo;
import com.tm.network2.DataSaverMonitor;
import com.tm.p.servicestate.ServiceStateTrace;
import com.tm.physicalchannel.SignalStrengthTrace;
import com.tm.qos.QosTracker;
import com.tm.qos.ServiceStateMonitor;
import com.tm.service.TotalTrafficTrace;
import com.tm.service.UidTracker;
import com.tm.service.WifiStore;
import com.tm.service.usage.UsageCollector;
import com.tm.service.usage.UsageCollectorFactory;
import com.tm.wifi.WifiCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * One monitoring session: created when the monitoring starts, it creates the collectors, starts and
 * stops them, hands them out and builds and uploads the reports.
 */
public class TelephonyMonitor {

    public final Handler handler = new Handler(Looper.getMainLooper());

    private final NetPerformMonitor mediator;
    private final TrafficDatabase database;
    private long startTime;

    private final ThrottledRefresher refresher = new ThrottledRefresher();
    private final LocationNotifier locationNotifier = new LocationNotifier();
    private final ServiceStateStore serviceStateStore = new ServiceStateStore();
    private final TelephonyDisplayInfoStore displayInfoStore = new TelephonyDisplayInfoStore();
    private final ChannelConfigStore channelConfigStore = new ChannelConfigStore();
    private final LocationTracker locationTrace = new LocationTracker();

    private WifiCollector wifiCollector;
    private CallMonitor callMonitor;
    private ConnectionTestManager connectionTestManager;
    private CdrCollector cdrCollector;
    private QosTracker qosTracker;
    private ServiceStateMonitor serviceStateMonitor;
    private ServiceStateTrace signalMonitor;
    private UsageCollector usageCollector;
    private UidTracker uidTracker;
    private TotalTrafficTrace totalTrafficTrace;
    private DataSaverMonitor dataSaverMonitor;
    private AppOptimizationInfo appOptimizationInfo;
    private BackgroundTraffic backgroundTraffic;
    private LimitManager limitManager;
    private AutoTestManager autoTestManager;
    private BatteryTrace batteryTrace;
    private ReportBuilder reportBuilder;
    private UploadScheduler uploadScheduler;
    private ScheduledTaskRunner scheduledTaskRunner;

    private final Runnable statusCheck = this::collectCallRecords;

    private final Runnable databaseSave = new Runnable() {
        @Override
        public void run() {
            saveToDatabase();
            handler.postDelayed(this, TaskQueue.nextInterval());
        }
    };

    private final Runnable backgroundSample = new Runnable() {
        @Override
        public void run() {
            if (backgroundTraffic.sampleOnce()) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public TelephonyMonitor(NetPerformMonitor mediator) {
        this.mediator = mediator;
        this.database = NetPerformMonitor.getTrafficDatabase();
        this.startTime = SystemInfo.elapsedRealtime();
    }

    /**
     * Creates the collectors of the session.
     */
    public void init() {
        wifiCollector = new WifiCollector();
        callMonitor = new CallMonitor(mediator, RuntimeHub.getNetworkProvider(), this, wifiCollector);
        connectionTestManager = new ConnectionTestManager(mediator);
        cdrCollector = new CdrCollector(database);
        qosTracker = new QosTracker();
        serviceStateMonitor = new ServiceStateMonitor(mediator);
        signalMonitor = ServiceStateTrace.create();
        usageCollector = UsageCollectorFactory.create();
        uidTracker = new UidTracker();
        totalTrafficTrace = new TotalTrafficTrace();
        dataSaverMonitor = new DataSaverMonitor();
        appOptimizationInfo = new AppOptimizationInfo();
        backgroundTraffic = new BackgroundTraffic(mediator);
        limitManager = new LimitManager();
        autoTestManager = new AutoTestManager();
        batteryTrace = new BatteryTrace(database);
        reportBuilder = new ReportBuilder(mediator, this);
        uploadScheduler = new UploadScheduler(mediator, this);
        scheduledTaskRunner = new ScheduledTaskRunner(this, database);

        MonitoringListeners listeners = mediator.getMonitoringListeners();
        listeners.addListener(serviceStateStore);
        listeners.addListener((ServiceStateListener) (serviceState, subscriptionId) -> {
            if (serviceState.hasServiceState()) {
                qosTracker.onServiceStateChanged(serviceState.getServiceState());
                serviceStateMonitor.onServiceStateChanged(serviceState.getServiceState());
            }
        });
        listeners.addDisplayInfoListener(displayInfoStore);
        listeners.addCellInfoListener(channelConfigStore);
        listeners.addPowerStateListener(batteryTrace);
        listeners.addDisplayStateListener(new DisplayStateListener() {
            @Override
            public void onDisplayOn(DisplayStateReceiver.DisplayState state) {
                usageCollector.setEnabled(true);
            }

            @Override
            public void onDisplayOff(DisplayStateReceiver.DisplayState state) {
                usageCollector.setEnabled(false);
            }
        });
        listeners.addRoamingStateListener(NetPerformMonitor.getEventDispatcher()::notifyStateChanged);
        NetPerformMonitor.getEventDispatcher().addVersionListener(
                (oldVersion, newVersion) -> scheduledTaskRunner.runTasks(false));
    }

    /**
     * Starts the collectors.
     */
    public void startMonitoring() {
        startTime = SystemInfo.elapsedRealtime();
        qosTracker.restoreFromDatabase(database);
        usageCollector.register(database);
        handler.postDelayed(databaseSave, TaskQueue.nextInterval());
        backgroundTraffic.start();
        handler.post(backgroundSample);
        limitManager.reload();
        appOptimizationInfo.detectInstalledApps();
        refresher.refreshIfStale();
        autoTestManager.startTest();
    }

    /**
     * Stops the collectors and keeps what they hold.
     */
    public void stopMonitoring() {
        handler.removeCallbacks(statusCheck);
        handler.removeCallbacks(databaseSave);
        handler.removeCallbacks(backgroundSample);
        if (backgroundTraffic.isCollecting()) {
            backgroundTraffic.stop();
        }
        autoTestManager.stopTest();
        collectCallRecords();
        batteryTrace.save();
        saveToDatabase();
        refresher.flush();
    }

    public void shutdown() {
        stopMonitoring();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The hourly job: collects the app traffic, checks the limits, runs a connection test and uploads when an
     * upload is due.
     */
    public void onSchedulerTick() {
        usageCollector.collectUsage(trackedUids(), SystemInfo.getCurrentTime(), NetworkUtils.isMobileConnection(false));
        limitManager.updateAll();
        batteryTrace.update();
        batteryTrace.save();
        connectionTestManager.onTrigger(SystemInfo.elapsedRealtime(), "sched");
        if (uploadScheduler.isUploadDue()) {
            upload(new UploadParams());
        } else {
            uploadScheduler.sendPendingReport();
        }
    }

    /**
     * Builds the report into the parameters and starts the upload.
     */
    public void upload(UploadParams params) {
        uploadScheduler.sendReport(reportBuilder.buildReport(params));
    }

    public void appendDebugInfo(StringBuilder sb) {
        reportBuilder.appendReport(sb);
    }

    /**
     * Called when a call ended: moves the finished call tickets into the call records.
     */
    public void triggerStatusCheck() {
        handler.removeCallbacks(statusCheck);
        handler.post(statusCheck);
    }

    /**
     * Hands the rows the collectors hold to the database.
     */
    private void saveToDatabase() {
        TaskQueue queue = new TaskQueue(database);
        queue.addTask(qosTracker);
        queue.addTask(usageCollector);
        queue.flush();
    }

    /**
     * @return the uids of the apps that had traffic since the last check
     */
    private List<Integer> trackedUids() {
        SparseArray<AppPackages.PackageSnapshot> tracked = uidTracker.filterTracked();
        List<Integer> uids = new ArrayList<>(tracked.size());
        for (int i = 0; i < tracked.size(); i++) {
            uids.add(tracked.keyAt(i));
        }
        return uids;
    }

    private void collectCallRecords() {
        try {
            cdrCollector.collect(callMonitor.drainTickets());
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * @return true while the data saver restricts the background data of the app
     */
    public boolean isDataSaverRestricting() {
        return dataSaverMonitor.isActive();
    }

    /** The voice call records changed: check the voice limits. */
    public void pauseCollection() {
        limitManager.refreshVoiceLimits();
    }

    /** The data usage changed: check the data limits. */
    public void resumeCollection() {
        limitManager.refreshDataLimits();
    }

    /** The app traces were reset. */
    public void pauseMonitoring() {
        usageCollector.reset();
    }

    /** The service state trace was reset. */
    public void resetTelephonyCache() {
        qosTracker.resetStats();
    }

    /** The battery trace was reset. */
    public void stopPowerMonitor() {
        batteryTrace.reset();
    }

    /** The signal strength trace was reset. */
    public void resetSignalStrength() {
        SignalStrengthTrace.getInstance().reset();
    }

    public long getStartTime() {
        return startTime;
    }

    public ThrottledRefresher getRefresher() {
        return refresher;
    }

    public LocationNotifier getLocationNotifier() {
        return locationNotifier;
    }

    public ServiceStateStore getServiceStateStore() {
        return serviceStateStore;
    }

    public CallMonitor getCallMonitor() {
        return callMonitor;
    }

    public CdrCollector getCdrCollector() {
        return cdrCollector;
    }

    public AutoTestManager getAutoTestManager() {
        return autoTestManager;
    }

    public LocationTracker getLocationTrace() {
        return locationTrace;
    }

    public WifiCollector getWifiCollector() {
        return wifiCollector;
    }

    public UsageCollector getUsageCollector() {
        return usageCollector;
    }

    public AppOptimizationInfo getAppOptimizationInfo() {
        return appOptimizationInfo;
    }

    public QosTracker getQosTracker() {
        return qosTracker;
    }

    public ServiceStateTrace getSignalMonitor() {
        return signalMonitor;
    }

    public SparseArray<AppPackages.PackageSnapshot> getTrackedPackages() {
        return uidTracker.filterTracked();
    }

    public BatteryInfo getBatteryInfo() {
        return batteryTrace.update();
    }

    public WifiStore getWifiStore() {
        return new WifiStore();
    }

    /**
     * @return the current Wi-Fi state as a report section, or null when not available
     */
    public JsonBuilder flushProbe() {
        return wifiCollector.getWifiReport();
    }
}
