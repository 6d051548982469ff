/*
 * Acts as the process-wide hub of the monitoring SDK. initialize creates the single instance, and
 * setup builds the collaborators and rejects an SDK downgrade. start and stop then drive a
 * LifecycleHandler state machine whose enter and exit callbacks create, stop and clear the
 * TelephonyMonitor session on executor threads. Most static accessors read through the shared
 * instance, and several of them return a fallback when it is absent. Exceptions reported from
 * anywhere accumulate in one collector and are appended to report bodies on request. Callers must
 * run initialize, then setup, then start, because the start and stop paths use fields that only
 * setup fills.
 */
package com.tm.monitoring;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;

import com.client.sdk.events.RoEventListener;
import com.sdk.api.ConfigException;
import com.sdk.core.SdkStateCallback;
import com.sdk.api.service.ServiceController;
import com.tm.cell.CellData;
import com.tm.concurrent.TaskExecutor;
import com.tm.config.CoreConfig;
import com.tm.config.FileConfigRepository;
import com.tm.config.RemoteConfigUpdater;
import com.tm.consent.ConsentManager;
import com.tm.consent.FileStorage;
import com.tm.consent.Logger;
import com.tm.consent.MessageBuffer;
import com.tm.consent.MessageRegistry;
import com.tm.consent.SdkLogger;
import com.tm.consent.TrafficDatabase;
import com.tm.logging.events.RemoteTaskLogger;
import com.tm.heartbeat.HeartBeatMonitor;
import com.tm.jobs.TaskScheduler;
import com.tm.json.JsonBuilder;
import com.tm.app.pkginfo.AppPackages;
import com.tm.app.pkginfo.InstalledPackages;
import com.tm.g.network.MultiSimDetector;
import com.tm.qos.ServiceStateInfo;
import com.tm.lifecycle.LifecycleHandler;
import com.tm.lifecycle.StateListenerAdapter;
import com.tm.lifecycle.StateMachine;
import com.tm.location.LocationHelper;
import com.tm.location.SystemInfo;
import com.tm.message.UploadClient;
import com.tm.message.UploadListener;
import com.tm.message.UploadParams;
import com.tm.message.UploadStatus;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.monitoring.battery.BatteryTrace;
import com.tm.monitoring.scheduler.Scheduler;
import com.tm.network.SdkState;
import com.evrezo.observer.MonitoringListeners;
import com.evrezo.observer.StateListener;
import com.tm.config2.FlagConfig;
import com.tm.config2.PersonalizationManager;
import com.tm.config2.PersonalizationMode;
import com.tm.roaming.RoamingDetector;
import com.lanberio.runtime.RuntimeBuilder;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.Services;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.service.ServiceTracer;
import com.tm.service.WifiStore;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsProvider;
import com.tm.prefs.StatsStore;
import com.tm.task.TaskFileStore;
import com.tm.task.TaskManager;
import com.tm.v.remote.RemoteTaskId;
import com.tm.v.remote.RemoteTaskIdManager;
import com.tm.location2.LocationTracker2;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives three kinds of callbacks: lifecycle state transitions from the LifecycleHandler, job
 * dispatches from the Scheduler, and upload results from UploadClient.
 */
public final class NetPerformMonitor implements StateMachine.Listener, Scheduler.JobDispatchListener, UploadListener {

    /**
     * Set once by the first initialize call and never cleared here; the static methods that
     * dereference it without a null check must only be called after initialize.
     */
    static NetPerformMonitor instance;
    private RemoteTaskIdManager remoteTaskMapper;
    private TaskManager remoteTaskStore;
    private RemoteConfigUpdater configTracker;
    /**
     * Assigned on the monitor executor in onStarting and cleared in onInactive, so readers copy it
     * into a local first and then test that local, which keeps the value they check the same as
     * the value they use.
     */
    protected TelephonyMonitor session;
    AppProfileStats reporter;
    private TaskScheduler taskScheduler;
    private TrafficDatabase trafficDatabase;
    private AppInfo appIdentity;
    /**
     * Built in setup from the package name and version code; for example, "com.example" at version
     * 42 gives "com.example-42.dump".
     */
    String dumpFileName;
    private TimedEventReceiver pingScheduler;
    private MessageBuffer messageBuffer;
    private MonitoringListeners monitoringListeners;
    private MultiSimDetector cellProbe;
    private ServiceTracer serviceTracer;

    /**
     * collects exceptions from multiple places in the code in order to report them
     */
    private final ExceptionCollector exceptionCollector = new ExceptionCollector();
    /**
     * Holds the ReportSource headers registered through addTagHeader, which writeTagHeaders later
     * serialises.
     */
    private final MessageRegistry messageQueue = new MessageRegistry();
    private final LocationTracker2 locationTracker = new LocationTracker2();
    private final PersonalizationManager personalizationManager = new PersonalizationManager();
    /**
     * Stays true until setup replaces it with the result of detectForeground.
     */
    private boolean foregroundFlag = true;
    private final MonitoringDispatcher eventDispatcher = new MonitoringDispatcher();
    private final SdkState sdkState = SdkState.instance;
    private final ConsentManager consentManager = new ConsentManager();
    /**
     * Created during field initialisation with this object as its listener, so every state enter
     * and exit arrives at onStateEntered and onStateExited.
     */
    LifecycleHandler stateMachine = LifecycleHandler.create(this);
    private final Scheduler alarms = Scheduler.create();
    /**
     * Used only with tryLock, so a start or stop that overlaps another one returns at once instead
     * of waiting.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final RoamingDetector roamingDetector = new RoamingDetector();
    private final InstalledPackages installedPackages = new InstalledPackages();
    private final PhoneStateProvider phoneStateProvider;

    /**
     * a reference to the application context.
     */
    final Context appContext;
    private final CoreConfig config;
    private final FlagConfig flagConfig;

    /**
     * Keeps the application context, which lives as long as the process, rather than the caller's
     * context, and initialises PrefsProvider before anything else reads preferences.
     */
    private NetPerformMonitor(final Context context, final CoreConfig config)
    {
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.flagConfig = config.getSettingsStore();
        this.phoneStateProvider = new PhoneStateProvider(appContext);
        PrefsProvider.init(context, config);
    }

    /**
     * Only the first call builds the runtime and the instance; later calls ignore their arguments
     * and return the existing instance.
     */
    public static NetPerformMonitor initialize(final Context context, final CoreConfig config) {
        if (NetPerformMonitor.instance == null) {
            new RuntimeBuilder().build(context);
            NetPerformMonitor.instance = new NetPerformMonitor(context, config);
        }
        return NetPerformMonitor.instance;
    }

    /**
     * Gets the NetPerformMonitor instance. Can be null if no singleton object is
     * initialized yet.
     **/
    public static NetPerformMonitor getInstance() {
        return NetPerformMonitor.instance;
    }

    public static boolean isInitialized() {
        return NetPerformMonitor.instance != null;
    }

    /**
     * Gets the Android Application Context.
     **/
    public static Context getContext() {
        // Throws NullPointerException before initialize, because it dereferences instance
        // unchecked.
        return NetPerformMonitor.instance.appContext;
    }

    public static TrafficDatabase getTrafficDatabase() {
        return instance.trafficDatabase;
    }

    public static AppProfileStats getAppProfileStats() {
        return instance.reporter;
    }

    /**
     * @return seconds elapsed since the monitoring session started, or 0 without a session
     */
    public static long getUptimeSeconds() {
        // Example: a session that started at elapsed time 5,000 ms, read at 65,500 ms, gives
        // 60,500 / 1000 = 60 seconds, because integer division drops the fraction.
        long now = SystemInfo.elapsedRealtime();
        NetPerformMonitor monitor = instance;
        if (monitor != null) {
            TelephonyMonitor monitorSession = monitor.session;
            if (monitorSession != null) {
                return (now - monitorSession.getStartTime()) / 1000L;
            }
        }
        return 0L;
    }

    public static CoreConfig getConfig() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.config : null;
    }

    public static FlagConfig getFlagConfig() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.flagConfig : null;
    }

    public static String getPackageName() {
        NetPerformMonitor monitor = instance;
        // The fallback covers only a missing instance; appIdentity itself is assigned in setup.
        return monitor != null ? monitor.appIdentity.getPackageName() : "";
    }

    public static int getAppVersionCode() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.appIdentity.getVersionCode() : 0;
    }

    public static int getStoredVersionCode() {
        return AppPrefs.getLastVersionCode();
    }

    public static String getAppVersionName() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.appIdentity.getVersionName() : "";
    }

    public static String getAppName() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.appIdentity.getAppLabel() : "";
    }

    public static TelephonyMonitor getSession() {
        return instance.session;
    }

    /**
     * @return the permission state of the monitoring, or null if not initialized
     */
    public static PhoneStateProvider getPhoneStateProvider() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.phoneStateProvider : null;
    }

    /**
     * @return the current platform state of the device
     */
    public DeviceStats getDeviceStats() {
        return new DeviceStats();
    }

    public MultiSimDetector getCellProbe() {
        return cellProbe;
    }

    public List<AppPackages.PackageSnapshot> getInstalledPackages() {
        return installedPackages.getPackages();
    }

    /**
     * @return the last known service state of the current subscription, or null without a session
     */
    public ServiceStateInfo getServiceState() {
        TelephonyMonitor monitorSession = session;
        return monitorSession != null ? monitorSession.getServiceStateStore().getCurrentServiceState() : null;
    }

    public LocationTracker2 getLocationProvider() {
        return locationTracker;
    }

    public void stopLocationUpdates() {
        locationTracker.stopUpdates();
    }

    /**
     * Requests updates in the given mode and, when a session exists, posts a stop on the session
     * handler 10 seconds later. Without a session the updates run until stopLocationUpdates is
     * called, and any failure is reported rather than thrown.
     */
    public void requestLocationUpdate(int locationRequestMode) {
        try {
            locationTracker.requestUpdates(locationRequestMode);
            TelephonyMonitor monitorSession = instance.session;
            if (monitorSession != null) {
                monitorSession.handler.postDelayed(locationTracker::stopUpdates, 10000L);
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void setup() throws ConfigException {
        // The steps run in order. The downgrade check comes before the database, stats, crash
        // handler and other collaborators are built, so a downgrade throws ConfigException and
        // leaves those fields null. storeVersionCode runs last, which means the version is
        // recorded only when every earlier step succeeded.
        appIdentity = AppInfo.fromContext(appContext);
        monitoringListeners = new MonitoringListeners(appContext, stateMachine);
        // A foreground transition sends ACTIVATE to the state machine; background transitions are
        // ignored.
        monitoringListeners.addStateListener(new StateListener() {
            @Override
            public void onForeground() {
                NetPerformMonitor.instance.stateMachine.handleEvent(StateMachine.Event.ACTIVATE);
            }

            @Override
            public void onBackground() {}
        });
        cellProbe = new MultiSimDetector(monitoringListeners);
        remoteTaskStore = new TaskManager(new TaskFileStore(config));
        taskScheduler = new TaskScheduler(remoteTaskStore);
        serviceTracer = new ServiceTracer(flagConfig.isTmsTrace(), this);
        eventDispatcher.addVersionListener(consentManager);
        alarms.addListener(this);
        // A detected downgrade aborts setup, and the exception message includes the version
        // description.
        if (SdkUpgradeDetector.detectChange() == SdkUpgradeDetector.SdkChangeType.DOWNGRADED) {
            String versions = SdkUpgradeDetector.describeVersions();
            throw new ConfigException("Invalid downgrade of NetPerform SDK: " + versions + "!");
        }
        trafficDatabase = new TrafficDatabase(appContext, config);
        reporter = StatsStore.loadPerfStats();
        dumpFileName = appIdentity.getPackageName() + "-" + appIdentity.getVersionCode() + ".dump";
        installCrashHandler();
        pingScheduler = new TimedEventReceiver(taskScheduler);
        personalizationManager.loadModes();
        // The foreground value is computed once, here, and isForeground returns this cached result
        // afterwards.
        foregroundFlag = detectForeground();
        messageBuffer = new MessageBuffer(appContext);
        remoteTaskMapper = new RemoteTaskIdManager(trafficDatabase);
        configTracker = new RemoteConfigUpdater(new FileConfigRepository(config), appContext, config);
        eventDispatcher.addVersionListener(configTracker);
        SdkUpgradeDetector.storeVersionCode();
    }

    public void start() {
        // Unlike start(callback), this path takes no lock and calls ensureConsent rather than
        // optIn, then schedules the hourly job before launching.
        consentManager.ensureConsent();
        scheduleHourlyJob();
        launch();
    }

    public void start(SdkStateCallback stateListener) {
        // If another start or stop holds the lock, this call does nothing, and the given callback
        // is not registered either.
        if (lock.tryLock()) {
            try {
                // The callback adapter is attached before optIn and launch, so it sees the
                // transitions that this call triggers.
                if (stateListener != null) {
                    LifecycleHandler handler = stateMachine;
                    handler.addListener(new StateListenerAdapter(handler, stateListener));
                }
                consentManager.optIn();
                launch();
            } finally {
                lock.unlock();
            }
        }
    }

    private void launch() {
        // Activates the state machine first; entering STARTING then builds the session, while the
        // service is started and bound right after.
        stateMachine.activate();
        startService();
    }

    public void stop(SdkStateCallback stateListener) {
        // Shares the same lock as start(callback), so an overlapping call is dropped. deactivate
        // drives the state machine, and the teardown runs in onActiveExit and onInactive when
        // those states are left or entered.
        if (lock.tryLock()) {
            try {
                if (stateListener != null) {
                    LifecycleHandler handler = stateMachine;
                    handler.addListener(new StateListenerAdapter(handler, stateListener));
                }
                consentManager.optOut();
                stateMachine.deactivate();
            } finally {
                lock.unlock();
            }
        }
    }

    private void startService() {
        startAndBindService();
    }

    private void startAndBindService() {
        // IllegalStateException from starting or binding is swallowed silently; any other
        // exception goes to reportException, and neither kind reaches the caller.
        try {
            ServiceController.start(appContext, Services.INSTANCE.getService());
            ServiceController.bind(appContext, Services.INSTANCE.getService());
        } catch (IllegalStateException e) {
            // ignored
        } catch (Exception e) {
            reportException(e);
        }
    }

    private void stopTrackers() {
        // Clears every monitoring listener and cancels pending timed events; pingScheduler stays
        // null until setup has run, hence the check.
        monitoringListeners.clearAll();
        TimedEventReceiver receiver = pingScheduler;
        if (receiver != null) {
            receiver.cancelPendingEvents();
        }
    }

    public void refreshIfStale() {
        TelephonyMonitor monitorSession = session;
        if (monitorSession != null) {
            monitorSession.getRefresher().refreshIfStale();
        }
    }

    public CdrData[] getCdrData() {
        // Returns null, not an empty array, when no session exists.
        TelephonyMonitor monitorSession = session;
        if (monitorSession != null) {
            return monitorSession.getCdrCollector().getRecords();
        }
        return null;
    }

    public static void reportException(Exception exception) {
        // Logs to both loggers and stores the exception in the collector; it does nothing before
        // initialize and swallows its own failures, so reporting never throws into the caller.
        try {
            if (instance != null) {
                SdkLogger.Log2.log(SdkLogger.Log2.Category.ERROR, exception.toString());
                Logger.exception("RO.Monitor", exception);
                instance.exceptionCollector.collect(exception);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static void reportError(Throwable tr) {
        // Null is ignored. A Throwable that is not an Exception, such as an Error, is wrapped in a
        // new Exception whose message is "RO.caughtError: " followed by its toString.
        if (tr != null) {
            try {
                if (tr instanceof Exception) {
                    reportException((Exception) tr);
                } else {
                    String message = "RO.caughtError: " + tr.toString();
                    reportException(new Exception(message));
                }
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    static void appendExceptions(StringBuilder sb) {
        // Copies the collected exceptions into a report body; without an instance the builder is
        // left untouched.
        NetPerformMonitor monitor = instance;
        if (monitor != null) {
            monitor.exceptionCollector.appendTo(sb);
        }
    }

    public void addTagHeader(ReportSource message) {
        messageQueue.register(message);
    }

    void writeTagHeaders() {
        // Headers are written only while the metadata file is empty, so they appear once at the
        // start of that file. Each header becomes "title=summary#" under the tag "tag_headers";
        // for example, title "mode" with summary "x" gives "mode=x#".
        if (FileStorage.isEmpty("ro_metadata.dat")) {
            for (ReportSource header : messageQueue.getAll()) {
                writeMetadata("tag_headers", header.getTitle() + "=" + header.getSummary() + "#");
            }
        }
    }

    private void installCrashHandler() {
        try {
            // The new handler wraps the previous default handler. The default handler is global to
            // the JVM, so setting it on a separate thread still applies to the whole process, but
            // the switch happens asynchronously.
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            CrashHandler crashHandler = new CrashHandler(defaultUncaughtExceptionHandler);
            new Thread(() -> Thread.setDefaultUncaughtExceptionHandler(crashHandler)).start();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onRemoteTasksReceived(List<RemoteTaskId> remoteTaskIds) {
        // The mapper returns the ids to load, and each of them is loaded from the task store.
        // Every received task is then logged with a flag telling whether its id was among the
        // loaded ones.
        List<Long> list = remoteTaskMapper.collectIds(remoteTaskIds);
        for (Long id : list) {
            long longValue = id;
            remoteTaskStore.loadTask(longValue);
        }
        for (RemoteTaskId taskId : remoteTaskIds) {
            RemoteTaskLogger.logTask(taskId, list.contains(Long.valueOf(taskId.getTaskId())));
        }
    }

    @Override
    public void onConfigUpdated(long configID) {
        // Routing checks heartbeat ids first, then personalization ids, and sends everything else
        // to the config tracker, which applies an id only if it is newer. An id matching both
        // checks goes to the heartbeat path only.
        boolean isHeartbeatConfig = HeartBeatMonitor.isAnyCode(configID);
        boolean isPersonalizationConfig = PersonalizationManager.isPersonalizationConfig(configID);
        if (isHeartbeatConfig) {
            HeartBeatMonitor.activateOnCode(configID);
        } else if (isPersonalizationConfig) {
            personalizationManager.onConfigId(configID);
        } else {
            configTracker.updateIfNewer(configID);
        }
    }

    public void writeMetadata(String tag, String msg) {
        // Null tag or message is ignored. Both strings are encoded with String.getBytes, which
        // uses the platform default charset, and nothing is stored when encodeRecord returns null.
        if (tag != null && msg != null) {
            byte[] bs = FileStorage.encodeRecord(tag.getBytes(), msg.getBytes());
            if (bs != null) {
                storeMetadata(bs);
            }
        }
    }

    private void storeMetadata(final byte[] msg) {
        writeToFile(msg, "ro_metadata.dat");
    }

    public void writeToFile(final byte[] msg, final String fileName) {
        // The write runs on the IO executor, so this returns before the bytes reach the file.
        TaskExecutor.getIoExecutor().execute(() -> FileStorage.write(msg, fileName));
    }

    public static CellData getCellData(TelephonyProvider telephonyManager) {
        // Returns null unless the data-cell flag is on; it needs an initialised instance.
        if (instance.flagConfig.isDataCell()) {
            return telephonyManager.getServingCellData();
        }
        return null;
    }

    public static Location getLastLocation() {
        return LocationHelper.bestLocation();
    }

    public static Location getTrackedLocation() {
        // Returns null unless at least one of the GPS, WLAN or cell location flags is enabled.
        if (!instance.flagConfig.isLocationGps() && !instance.flagConfig.isLocationWlan() && !instance.flagConfig.isLocationCell()) {
            return null;
        }
        return instance.locationTracker.getLastLocation();
    }

    public void upload(JsonBuilder message) {
        // Sends an opt-in upload with no caller listener; like uploadWithListener, it is dropped
        // silently when no session exists.
        sendUpload(new UploadParams().optIn().setExtension(message.toString()));
    }

    public void uploadWithListener(JsonBuilder message, UploadListener listener) {
        // Uses opt-out parameters carrying the caller's listener, and also registers this monitor
        // with UploadClient before sending.
        UploadParams params = new UploadParams(listener).optOut().setExtension(message.toString());
        UploadClient.addListener(this);
        sendUpload(params);
    }

    private void sendUpload(UploadParams parameter) {
        TelephonyMonitor monitorSession = session;
        if (monitorSession != null) {
            monitorSession.upload(parameter);
        }
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public void addEventListener(RoEventListener listener) {
        TimedEventReceiver receiver = pingScheduler;
        if (receiver != null) {
            receiver.addListener(listener);
        }
    }

    public void onTimedEvent(TmEvent event) {
        // Forwards to the timed event receiver; before setup the event is dropped.
        TimedEventReceiver receiver = pingScheduler;
        if (receiver != null) {
            receiver.sendEvent(event);
        }
    }

    public PersonalizationManager getPersonalizationManager() {
        return personalizationManager;
    }

    public static boolean isUserOnlyConsent() {
        // Returns false when there is no instance or no personalization manager; otherwise it
        // reports whether the USER_ONLY mode is present.
        NetPerformMonitor monitor = instance;
        return monitor != null && monitor.getPersonalizationManager() != null
                ? instance.getPersonalizationManager().hasMode(PersonalizationMode.ModeType.USER_ONLY) : false;
    }

    public boolean isForeground() {
        return foregroundFlag;
    }

    private boolean detectForeground() {
        // On API 23 and above the answer is always false. On API 21 and 22 the running process
        // list decides: an empty list gives false, a single entry gives true only when its pid is
        // not this process's pid, more entries give true, and an exception is reported and gives
        // true. Below API 21 the result is true.
        int sdkVersion = RuntimeHub.getSdkVersion();
        if (sdkVersion >= 23) {
            return false;
        }
        if (RuntimeHub.getSdkVersion() >= 21) {
            try {
                List<ActivityManager.RunningAppProcessInfo> processes = RuntimeHub.getActivityManager().getRunningAppProcesses();
                if (!processes.isEmpty()) {
                    if (processes.size() == 1) {
                        int myPid = android.os.Process.myPid();
                        return processes.get(0).pid != myPid;
                    }
                    return true;
                }
                return false;
            } catch (Exception e) {
                reportException(e);
                return true;
            }
        }
        return true;
    }

    static void appendMessages(StringBuilder sbBody) {
        // Moves the buffered messages into the report body through flushTo; without an instance
        // the body is unchanged.
        NetPerformMonitor monitor = instance;
        if (monitor != null) {
            monitor.messageBuffer.flushTo(sbBody);
        }
    }

    public static MonitoringDispatcher getEventDispatcher() {
        return instance.eventDispatcher;
    }

    public MonitoringListeners getMonitoringListeners() {
        return monitoringListeners;
    }

    public BatteryInfo getBatteryInfo() {
        // Without a session this returns BatteryTrace's default value instead of null.
        TelephonyMonitor monitorSession = session;
        if (monitorSession != null) {
            return monitorSession.getBatteryInfo();
        }
        return BatteryTrace.getDefault();
    }

    public ServiceTracer getServiceTracer() {
        return serviceTracer;
    }

    public SdkState getSdkState() {
        return sdkState;
    }

    private void onStarting() {
        // Starts the executors, registers for upload callbacks and schedules the hourly job. It
        // then builds the session on the monitor executor, where the session is published before
        // init and startMonitoring run.
        TaskExecutor.start();
        UploadClient.addListener(this);
        scheduleHourlyJob();
        TaskExecutor.getMonitorExecutor().execute(() -> {
            TelephonyMonitor started = new TelephonyMonitor(this);
            session = started;
            started.init();
            started.startMonitoring();
            // If a stop arrived while the session was starting, the machine is INACTIVE after
            // MONITOR_STARTED. In that case the session field is cleared only if it still refers
            // to this session, and the stop and shutdown are handed to the general executor.
            stateMachine.handleEvent(StateMachine.Event.MONITOR_STARTED);
            if (stateMachine.getState() == StateMachine.State.INACTIVE) {
                // stopped while starting: undo what leaving ACTIVE undoes
                if (session == started) {
                    session = null;
                }
                TaskExecutor.getInstance().execute(() -> {
                    started.stopMonitoring();
                    stopTrackers();
                    TaskExecutor.shutdown();
                });
            }
        });
    }

    private void onActive() {
        // Records the opt-in time each time the ACTIVE state is entered.
        consentManager.recordOptInTime();
    }

    private void onActiveExit() {
        // Stops monitoring, clears the trackers and shuts the executors down, but leaves the
        // session field set; onInactive is what clears it.
        TelephonyMonitor monitorSession = session;
        if (monitorSession != null) {
            monitorSession.stopMonitoring();
        }
        stopTrackers();
        TaskExecutor.shutdown();
    }

    private void onHeartbeatExit() {
        // peekInstance is used so that only an existing heartbeat monitor is deactivated and none
        // is created here.
        if (HeartBeatMonitor.peekInstance() != null) {
            HeartBeatMonitor.peekInstance().deactivate();
        }
    }

    private void onInactive() {
        // Opts out without notifying the callback, drops the session reference and stops the
        // scheduler's alarms.
        consentManager.optOutWithoutCallback();
        session = null;
        alarms.stop();
    }

    private void onHeartbeat() {
        // getInstance creates the heartbeat monitor if needed, then activates it.
        HeartBeatMonitor.getInstance(appContext).activate();
    }

    @Override
    public void onJobDispatched(int jobId) {
        // The two ids match the ones passed in scheduleHourlyJob and scheduleRebootJob. The hourly
        // job traces and ticks the session, the reboot job only traces, and any other id is
        // ignored.
        if (jobId == 10121984) {
            getServiceTracer().trace(ServiceTracer.EventType.OnStartFromScheduler);
            TelephonyMonitor monitorSession = session;
            if (monitorSession != null) {
                monitorSession.onSchedulerTick();
            }
        } else if (jobId == 26031989) {
            getServiceTracer().trace(ServiceTracer.EventType.OnStartScheduledAfterReboot);
        }
    }

    public void shutdown() {
        // Stops the trackers and shuts the session down without changing the state machine or the
        // executors.
        stopTrackers();
        TelephonyMonitor monitorSession = session;
        if (monitorSession != null) {
            monitorSession.shutdown();
        }
    }

    public static LifecycleHandler getLifecycleHandler() {
        NetPerformMonitor monitor = instance;
        return monitor != null ? monitor.stateMachine : null;
    }

    @Override
    public void onStateEntered(StateMachine.State state) {
        // Only STARTING, ACTIVE, INACTIVE and HEARTBEAT have entry work; any other state is
        // ignored.
        switch (state) {
            case STARTING:
                onStarting();
                break;
            case ACTIVE:
                onActive();
                break;
            case INACTIVE:
                onInactive();
                break;
            case HEARTBEAT:
                onHeartbeat();
                break;
            default:
                break;
        }
    }

    @Override
    public void onUnhandled() {}

    @Override
    public void onStateExited(StateMachine.State state) {
        // Only leaving ACTIVE or HEARTBEAT triggers teardown.
        switch (state) {
            case ACTIVE:
                onActiveExit();
                break;
            case HEARTBEAT:
                onHeartbeatExit();
                break;
            default:
                break;
        }
    }

    private void scheduleHourlyJob() {
        // Uses a period of 3,600,000 ms, which is one hour, and the same id that onJobDispatched
        // checks.
        alarms.startPeriodic(10121984, 3600000L);
    }

    public void scheduleRebootJob() {
        // Schedules a single run 40,000 ms, or 40 seconds, later under the reboot job id.
        alarms.startOneShot(26031989, 40000L);
    }

    public RoamingDetector getRoamingDetector() {
        return roamingDetector;
    }

    public WifiStore getWifiStore() {
        // Without a session each call returns a new empty WifiStore that is not kept, so changes
        // made to it are lost.
        return getSession() != null ? getSession().getWifiStore() : new WifiStore();
    }

    public TaskManager getTaskManager() {
        return remoteTaskStore;
    }

    public MessageRegistry getMessageRegistry() {
        return messageQueue;
    }

    @Override
    public void onUploadStarted(UploadStatus status) {}

    @Override
    public void onUploadSucceeded(UploadStatus status) {}

    @Override
    public void onUploadFailed(UploadStatus status) {}

    public void onUploadCancelled(UploadStatus status) {}
}
