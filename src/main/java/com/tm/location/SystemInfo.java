/*
 * Gathers device and app facts for a monitoring component: byte counts and paths of the data and
 * external volumes via StatFs, a list of running or known processes, this app's own storage use,
 * its debuggable flag, and clock values taken from RuntimeHub's time provider. Process listing
 * depends on foreground state: in the foreground it reads running app processes directly;
 * otherwise buildProcessList merges installed packages, running services, optional ps output and
 * the session's tracked packages into one map keyed by uid, then marks the uid picked from usage
 * stats as foreground. Package storage uses a reflective observer call below Android O and the
 * StorageStats API from O on, and both add the database file length. All methods are static and
 * keep no state of their own; they rely on what RuntimeHub and NetPerformMonitor supply.
 */
package com.tm.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.SparseArray;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.ActivityManagerAccess;
import com.lanberio.runtime.provider.PackageInfoProvider;
import com.lanberio.runtime.provider.StorageStatsProvider;
import com.lanberio.runtime.provider.UsageStatsProvider;
import com.tm.app.pkginfo.AppPackages;
import com.tm.consent.Logger;
import com.tm.consent.ProcessInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.TelephonyMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SystemInfo {
    /**
     * True when the external volume is mounted read-write or read-only, so the external getters
     * still report sizes for a read-only volume.
     */
    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state) ||
                android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Bytes usable by the app on the data volume as a decimal string, computed as available blocks
     * times block size; for example, 1000 blocks of 4096 bytes give "4096000". Returns an empty
     * string when the data directory is null or does not exist.
     */
    public static String getDataAvailableBytes() {
        File data = android.os.Environment.getDataDirectory();
        String result = "";

        if (data != null && data.exists()) {
            StatFs stat_fs = new StatFs(data.getPath());
            long block_size = stat_fs.getBlockSize();
            long available_blocks = stat_fs.getAvailableBlocks();

            result = Long.toString(available_blocks * block_size);
        }

        return result;
    }

    /**
     * Same as getDataAvailableBytes but counts all free blocks, which StatFs reports including
     * reserved blocks that normal apps cannot use, so this is at least the available figure.
     */
    public static String getDataFreeBytes() {
        File data = android.os.Environment.getDataDirectory();
        String result = "";

        if (data != null && data.exists()) {
            StatFs stat_fs = new StatFs(data.getPath());
            long block_size = stat_fs.getBlockSize();
            long free_blocks = stat_fs.getFreeBlocks();

            result = Long.toString(free_blocks * block_size);
        }

        return result;
    }

    /**
     * Total capacity of the data volume, computed as block count times block size, or an empty
     * string when the directory is absent.
     */
    public static String getDataTotalBytes() {
        File data = android.os.Environment.getDataDirectory();
        String result = "";

        if (data != null && data.exists()) {
            StatFs stat_fs = new StatFs(data.getPath());
            long block_size = stat_fs.getBlockSize();
            long total_blocks = stat_fs.getBlockCount();

            result = Long.toString(total_blocks * block_size);
        }

        return result;
    }

    /**
     * Unlike the data-volume getters, the external ones return null rather than an empty string
     * when the volume is not mounted or its directory is missing, so callers must handle null.
     */
    public static String getExternalAvailableBytes() {
        String result = null;

        if (isExternalStorageMounted()) {
            File data = android.os.Environment.getExternalStorageDirectory();

            if (data != null && data.exists()) {
                StatFs stat_fs = new StatFs(data.getPath());
                long block_size = stat_fs.getBlockSize();
                long available_blocks = stat_fs.getAvailableBlocks();

                result = Long.toString(available_blocks * block_size);
            }
        }

        return result;
    }

    /**
     * Free blocks, reserved ones included, times block size for the external volume; null under
     * the same conditions as getExternalAvailableBytes.
     */
    public static String getExternalFreeBytes() {
        String result = null;

        if (isExternalStorageMounted()) {
            File data = android.os.Environment.getExternalStorageDirectory();

            if (data != null && data.exists()) {
                StatFs stat_fs = new StatFs(data.getPath());
                long block_size = stat_fs.getBlockSize();
                long free_blocks = stat_fs.getFreeBlocks();

                result = Long.toString(free_blocks * block_size);
            }
        }

        return result;
    }

    /**
     * Total external capacity as block count times block size; null when the volume is unmounted
     * or its directory is missing.
     */
    public static String getExternalTotalBytes() {
        String result = null;

        if (isExternalStorageMounted()) {
            File data = android.os.Environment.getExternalStorageDirectory();

            if (data != null && data.exists()) {
                StatFs stat_fs = new StatFs(data.getPath());
                long block_size = stat_fs.getBlockSize();
                long total_blocks = stat_fs.getBlockCount();

                result = Long.toString(total_blocks * block_size);
            }
        }

        return result;
    }

    /**
     * Path of the data directory, or an empty string when it is null or does not exist.
     */
    public static String getDataPath() {
        File data = android.os.Environment.getDataDirectory();
        String result = "";

        if (data != null && data.exists()) {
            result = data.getPath();
        }

        return result;
    }

    /**
     * Returns an empty string, not null, when external storage is unmounted or its directory is
     * missing.
     */
    public static String getExternalPath() {
        String result = "";

        if (isExternalStorageMounted()) {
            File data = android.os.Environment.getExternalStorageDirectory();

            if (data != null && data.exists()) {
                result = data.getPath();
            }
        }

        return result;
    }

    /**
     * Passes the intent to RuntimeHub's alarm scheduler, with the delay in milliseconds counted
     * from now.
     */
    public static void scheduleAlarm(PendingIntent intent, long delayMs) {
        RuntimeHub.getAlarmScheduler().setExactAfter(intent, delayMs);
    }

    /**
     * Checks the permission against this app's own package name through the package manager of
     * NetPerformMonitor's context; only PERMISSION_GRANTED counts as true.
     */
    public static boolean hasPermission(String permission) {
        Context context = NetPerformMonitor.getContext();
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mirrors the branch order of getProcessList: foreground uses running app process info,
     * otherwise the proc flag selects the ps-based path, and the remaining case relies on
     * installed, service and tracked-package sources, so the two methods must change together.
     */
    public static ProcessInfo.ProcessSource getProcessInfoSource() {
        if (NetPerformMonitor.getInstance().isForeground()) {
            return ProcessInfo.ProcessSource.RUNNING_APP_PROC_INFO;
        }

        if (NetPerformMonitor.getConfig().isProcFlag()) {
            return ProcessInfo.ProcessSource.PROCESS_STATS;
        }

        return ProcessInfo.ProcessSource.SIG_TRAFFIC;
    }

    /**
     * In the foreground the list comes straight from running app processes and is empty when the
     * activity manager or its result is null; in the background buildProcessList is used, with ps
     * parsing only when the config's proc flag is set.
     */
    public static List<ProcessInfo> getProcessList() {
        List<ProcessInfo> appProcesses = new ArrayList<>();
        final NetPerformMonitor netMonitor = NetPerformMonitor.getInstance();

        if (!netMonitor.isForeground()) {
            appProcesses = buildProcessList(NetPerformMonitor.getConfig().isProcFlag());
        } else {
            ActivityManagerAccess mgr = RuntimeHub.getActivityManager();

            if (mgr != null) {
                List<ActivityManager.RunningAppProcessInfo> processList = mgr.getRunningAppProcesses();

                if (processList != null) {
                    for (ActivityManager.RunningAppProcessInfo entry : processList) {
                        appProcesses.add(new ProcessInfo(entry));
                    }
                }
            }
        }

        return appProcesses;
    }

    /**
     * Merge order decides which entry wins for a uid: installed packages go in first, running
     * services overwrite by uid unconditionally, and ps rows and tracked packages only fill uids
     * still absent. For example, a uid present both as an installed package and as a running
     * service keeps the service entry, and a ps row for that uid is dropped. An empty installed
     * list returns an empty list without consulting any other source.
     */
    private static List<ProcessInfo> buildProcessList(boolean requestProcessInfo) {
        List<AppPackages.PackageSnapshot> pendingJobs = NetPerformMonitor.getInstance().getInstalledPackages();

        if (pendingJobs.isEmpty()) {
            return new ArrayList<>();
        }

        List<ProcessInfo> appProcesses = new ArrayList<>();
        HashMap<Integer, ProcessInfo> uidMap = new HashMap<>();

        for (AppPackages.PackageSnapshot entry : pendingJobs) {
            uidMap.put(entry.getUid(), new ProcessInfo(entry.getPackageName(), entry.getUid()));
        }

        // Computed from the installed list before merging; -1 when no foreground package is found.
        int foregroundUid = findForegroundUid(pendingJobs);

        ActivityManagerAccess mgr = RuntimeHub.getActivityManager();

        if (mgr != null) {
            try {
                // Asks for at most 200 running services; any exception is reported and skipped,
                // leaving the installed-package entries as they are.
                List<ActivityManager.RunningServiceInfo> msgList = mgr.getRunningServices(200);

                for (ActivityManager.RunningServiceInfo msg : msgList) {
                    uidMap.put(msg.uid, new ProcessInfo(msg));
                }
            } catch (Exception ex) {
                NetPerformMonitor.reportError(ex);
            }
        }

        if (requestProcessInfo) {
            List<ProcessInfo> processList = parsePsOutput(pendingJobs);

            for (ProcessInfo entry : processList) {
                if (!uidMap.containsKey(entry.uid)) {
                    uidMap.put(entry.uid, entry);
                }
            }
        }

        TelephonyMonitor ses = NetPerformMonitor.getSession();

        if (ses != null) {
            SparseArray<AppPackages.PackageSnapshot> sig = ses.getTrackedPackages();
            List<ProcessInfo> ps = SystemInfo.fromSparseArray(sig);

            for (ProcessInfo entry : ps) {
                if (!uidMap.containsKey(entry.uid)) {
                    uidMap.put(entry.uid, entry);
                }
            }
        }

        // Every merged entry is added, in HashMap iteration order rather than any sorted order;
        // only the entry whose uid equals foregroundUid is raised to IMPORTANCE_FOREGROUND.
        if (!uidMap.isEmpty()) {
            for (Map.Entry<Integer, ProcessInfo> entry : uidMap.entrySet()) {
                if (entry.getValue().uid == foregroundUid) {
                    entry.getValue().importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }

                appProcesses.add(entry.getValue());
            }
        }

        return appProcesses;
    }

    /**
     * Runs the ps command and reads its whole standard output before calling waitFor, so the child
     * cannot stall on a full output pipe. Any failure is logged and the rows parsed so far are
     * returned, which is none when exec or reading fails.
     */
    private static List<ProcessInfo> parsePsOutput(List<AppPackages.PackageSnapshot> batteryInstalled) {
        List<ProcessInfo> appProcesses = new ArrayList<>();

        InputStreamReader reader = null;

        try {
            final Process ps = Runtime.getRuntime().exec("ps");

            StringBuilder out = new StringBuilder(128);
            reader = new InputStreamReader(ps.getInputStream());

            char[] buf = new char[1024];
            int numRead;

            while ((numRead = reader.read(buf)) != -1) {
                out.append(buf, 0, numRead);
            }

            ps.waitFor();

            String strOut = out.toString();
            String[] lines = strOut.split("\n");

            for (String line : lines) {
                // Splits each row on runs of whitespace. The usual header row "USER PID PPID VSZ
                // RSS WCHAN ADDR S NAME" also has nine tokens, but "PID" fails parseInt and is
                // skipped by the NumberFormatException catch.
                String[] colItems = line.split("[\\s]+");

                // only rows with nine columns: pid in column 1, process name in column 8
                if (colItems.length == 9) {
                    try {
                        int pid = Integer.parseInt(colItems[1]);
                        String name = colItems[8];

                        appProcesses.add(new ProcessInfo(pid, name, batteryInstalled));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(SystemInfo.class, ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return appProcesses;
    }

    /**
     * Turns each tracked snapshot into a ProcessInfo from its package name and uid; a null or
     * empty array gives an empty list.
     */
    private static List<ProcessInfo> fromSparseArray(SparseArray<AppPackages.PackageSnapshot> sigApps) {
        List<ProcessInfo> list = new ArrayList<>();

        if ((sigApps != null) && (sigApps.size() > 0)) {
            int size = sigApps.size();

            for (int i = 0; i < size; i++) {
                AppPackages.PackageSnapshot sigApp = sigApps.valueAt(i);
                ProcessInfo pi = new ProcessInfo(sigApp.getPackageName(), sigApp.getUid());

                list.add(pi);
            }
        }

        return list;
    }

    /**
     * Requires SDK 23 or later, a non-empty package list and an available phone state provider. It
     * queries usage stats over the last minute, picks the package with the smallest gap between
     * now and its last use, and maps that name to a uid through the installed list. For example,
     * with now = 100000, package A last used at 40000 (gap 60000) and B at 90000 (gap 10000), B is
     * chosen. It returns -1 if any condition fails or the package is not in the list.
     */
    private static int findForegroundUid(List<AppPackages.PackageSnapshot> pkgInfos) {
        int foregroundUid = -1;

        if (((RuntimeHub.getSdkVersion() >= 23) && (pkgInfos != null) && !pkgInfos.isEmpty()) && NetPerformMonitor.getPhoneStateProvider().isAvailable()) {
            long currentTime = getCurrentTime();
            final long statTime = currentTime - TimeUnit.MINUTES.toMillis(1);
            String foregroundPkg = "";

            UsageStatsProvider mgr = RuntimeHub.getUsageStatsProvider();

            if (mgr != null) {
                List<UsageStats> usageStatsList = mgr.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, statTime, currentTime);

                if ((usageStatsList != null) && !usageStatsList.isEmpty()) {
                    // Holds the smallest gap found so far; starting at Long.MAX_VALUE lets the
                    // first entry with any smaller gap be taken.
                    long lastTimeUsed = Long.MAX_VALUE;

                    // the package with the most recent usage timestamp is taken as foreground
                    for (UsageStats usageStats : usageStatsList) {
                        long timeAsleep = currentTime - usageStats.getLastTimeUsed();

                        if (timeAsleep < lastTimeUsed) {
                            lastTimeUsed = timeAsleep;
                            foregroundPkg = usageStats.getPackageName();
                        }
                    }

                    if ((foregroundPkg != null) && (foregroundPkg.length() > 0)) {
                        for (AppPackages.PackageSnapshot pi : pkgInfos) {
                            if (pi.getPackageName().equals(foregroundPkg)) {
                                foregroundUid = pi.getUid();
                                break;
                            }
                        }
                    }
                }
            }
        }

        return foregroundUid;
    }

    /**
     * Looks up the uid of the package named by NetPerformMonitor.getPackageName() through the
     * package provider; returns -1 when the lookup returns null or throws.
     */
    public static int getTopAppUid() {
        int topAppUid = -1;

        try {
            PackageInfoProvider mgr = RuntimeHub.getPackageProvider();
            AppPackages.AppInfoSnapshot procInfo = mgr.getAppUsageInfo(NetPerformMonitor.getPackageName(), PackageManager.GET_META_DATA);

            if (procInfo != null) {
                topAppUid = procInfo.getUid();
            }
        } catch (Exception ex) {
            NetPerformMonitor.reportError(ex);
        }

        return topAppUid;
    }

    /**
     * All clock reads go through RuntimeHub's time provider, so they follow whichever provider is
     * installed there.
     */
    public static long getCurrentTime() {
        return RuntimeHub.getTimeProvider().getCurrentTime();
    }

    public static long nanoTime() {
        return RuntimeHub.getTimeProvider().nanoTime();
    }

    public static long uptimeMillis() {
        return RuntimeHub.getTimeProvider().uptimeMillis();
    }

    public static long elapsedRealtime() {
        return RuntimeHub.getTimeProvider().elapsedRealtime();
    }

    public static Date currentDate() {
        return RuntimeHub.getTimeProvider().currentDate();
    }

    /**
     * Below Android O the reflective path is used and null is returned when it yields nothing;
     * from O on the StorageStats result is returned, which may itself be null. In both cases
     * databaseSize is -1 when the database lookup throws.
     */
    public static PackageSizes getPackageStorageStats() {
        if (RuntimeHub.getSdkVersion() < Build.VERSION_CODES.O) {
            PackageStats ps = getPackageStatsViaReflection();

            if (ps != null) {
                return new PackageSizes(ps.codeSize, ps.dataSize, ps.cacheSize, getDatabaseSize());
            }
        } else {
            return getStorageStatsFromApi26();
        }

        return null;
    }

    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.O)
    private static PackageSizes getStorageStatsFromApi26() {
        StorageStats stats = queryStorageStats();

        if (stats != null) {
            return new PackageSizes(stats.getAppBytes(), stats.getDataBytes(), stats.getCacheBytes(), getDatabaseSize());
        }

        return null;
    }

    /**
     * Runs only when GET_PACKAGE_SIZE is granted. It looks up getPackageSizeInfo(String,
     * IPackageStatsObserver) on the provider's runtime class, invokes it with an observer, and
     * waits for the callback. A callback that arrives after the wait leaves the result null.
     * NoSuchMethodException returns null silently, while other exceptions are reported.
     */
    private static PackageStats getPackageStatsViaReflection() {
        PackageStats stats = null;

        try {
            if (SystemInfo.hasPermission(Manifest.permission.GET_PACKAGE_SIZE)) {
                final PackageInfoProvider mgr = RuntimeHub.getPackageProvider();
                final CountDownLatch latch = new CountDownLatch(1);
                AppPackages.PackageSnapshot packageData = mgr.getAppPackageData(NetPerformMonitor.getPackageName(), PackageManager.GET_PERMISSIONS);

                @SuppressLint("ObsoleteSdkInt") final Method getPkgSizeInfo = mgr.getClass().getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class});

                if ((packageData != null) && (getPkgSizeInfo != null)) {
                    final PackageStats[] results = new PackageStats[1];

                    // the observer callback fills the result; wait at most 100 ms for it
                    getPkgSizeInfo.invoke(mgr, packageData.getPackageName(), new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats ps, boolean succeeded) throws RemoteException {
                            try {
                                results[0] = ps;
                            } catch (Exception ex) {
                                NetPerformMonitor.reportError(ex);
                            } finally {
                                // Counting down in finally releases the waiting thread even if
                                // storing the result throws.
                                latch.countDown();
                            }
                        }
                    });

                    // The await result is ignored: on timeout results[0] is simply still null and
                    // null is returned.
                    latch.await(100, TimeUnit.MILLISECONDS);

                    stats = results[0];
                }
            }
        } catch (NoSuchMethodException ignored) {
            // returning null here
        } catch (Exception ex) {
            NetPerformMonitor.reportError(ex);
        }

        return stats;
    }

    /**
     * Length in bytes of the configured database file; File.length gives 0 for a missing file, so
     * -1 appears only when the lookup throws.
     */
    private static long getDatabaseSize() {
        long size = -1;

        try {
            String dbName = NetPerformMonitor.getConfig().getDbName();
            Context ctx = NetPerformMonitor.getContext();
            File databaseFile = new File(ctx.getDatabasePath(dbName).getPath());
            size = databaseFile.length();
        } catch (Exception ex) {
            NetPerformMonitor.reportError(ex);
        }

        return size;
    }

    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.O)
    private static StorageStats queryStorageStats() {
        StorageStats stats = null;

        try {
            StorageStatsProvider mgr = RuntimeHub.getStorageStatsProvider();
            UUID storageId = StorageManager.UUID_DEFAULT;
            stats = mgr.queryStorageStats(storageId, android.os.Process.myUid());
        } catch (Exception ex) {
            NetPerformMonitor.reportError(ex);
        }

        return stats;
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application context's ApplicationInfo; false when that info
     * is null or the lookup throws.
     */
    public static boolean isDebuggable(Context ctx) {
        try {
            Context appCtx = ctx.getApplicationContext();
            ApplicationInfo appinfo = appCtx.getApplicationInfo();

            if (appinfo != null) {
                return (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        }
        catch (Exception ex) {
            NetPerformMonitor.reportError(ex);
        }

        return false;
    }

    /**
     * Holds four byte counts for this app; the constructor takes them in the order code, data,
     * cache, database, which differs from the field declaration order.
     */
    public static class PackageSizes {
        public long databaseSize;
        public long codeSize;
        public long dataSize;
        public long cacheSize;

        public PackageSizes(long code, long data, long cache, long db) {
            codeSize = code;
            dataSize = data;
            cacheSize = cache;
            databaseSize = db;
        }
    }
}
