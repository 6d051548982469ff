package com.tm.app.pkginfo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.evrezo.observer.IntentListener;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PackageInfoProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches the installed package list, refreshed when empty, every 20 seconds, or on package add or
 * remove.
 */
public class InstalledPackages implements IntentListener
{
    private final List<AppPackages.PackageSnapshot> packageInfos = new CopyOnWriteArrayList<>();
    /**
     * Lets a concurrent refresh be skipped instead of waited for.
     */
    private final Lock refreshLock = new ReentrantLock();
    /**
     * List is refreshed after 20000ms
     */
    private long lastRefreshTime = SystemInfo.elapsedRealtime();

    /**
     * Retrieve all installed packages not older than 20 seconds.
     * On the first call it might return an empty list, so please call this a
     * second time.
     *
     * @return list of all installed packages
     */
    public List<AppPackages.PackageSnapshot> getPackages()
    {
        synchronized (packageInfos)
        {
            long now = SystemInfo.elapsedRealtime();
            // Math.abs also triggers a refresh when the clock moved back by more than 20000 ms. An
            // empty list retries on every call.
            if (packageInfos.isEmpty() || (Math.abs(now - lastRefreshTime) > 20000))
            {
                refreshPackages();
                // Set even when the refresh was skipped or got no data, so a non-empty stale list
                // waits another 20 s.
                lastRefreshTime = now;
            }
        }

        // Returns the live list, so callers see later refreshes; iterating it during a refresh is
        // safe.
        return packageInfos;
    }

    private void refreshPackages()
    {
        // Another thread already refreshing means this call returns at once, keeping the current
        // list.
        if (refreshLock.tryLock())
        {
            try
            {
                PackageInfoProvider provider;

                if (NetPerformMonitor.getInstance() != null)
                {
                    NetPerformMonitor.getInstance().getMonitoringListeners().addApplicationListener(this);
                }

                provider = RuntimeHub.getPackageProvider();

                if (provider == null)
                {
                    return;
                }

                List<PackageInfo> list = provider.getInstalledPackages(PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);

                // An empty result keeps the previous list.
                if (!list.isEmpty())
                {
                    // Only refresh the list, it has valid data
                    synchronized (packageInfos)
                    {
                        packageInfos.clear();
                        for (PackageInfo pi : list)
                        {
                            if (pi != null)
                            {
                                packageInfos.add(AppPackages.PackageSnapshot.fromPackageInfo(pi));
                            }

                        }
                    }
                }
            }
            finally
            {
                refreshLock.unlock();
            }
        }

    }

    @Override
    public void onPackageAdded(Intent intent)
    {
        refreshPackages();
    }

    @Override
    public void onPackageRemoved(Intent intent)
    {
        refreshPackages();
    }

    /**
     * Forces a refresh of the package list.
     */
    public void forceRefresh()
    {
        refreshPackages();
    }
}
