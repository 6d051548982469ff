/*
 * Finds out which apps from a fixed list of device-maker manager apps are installed and writes
 * them as a brace-delimited text block. The constructor seeds knownApps with package names and
 * their ManagerType. detectInstalledApps asks the runtime package provider about each entry and
 * collects the matches in detectedApps, marking them installed and storing their version code. The
 * same AppEntry objects are shared by both lists, so detection changes the entries in knownApps as
 * well. appendTo reruns detection on every call before it writes anything.
 */
package com.tm.network2;

import com.tm.app.pkginfo.AppPackages;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PackageInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class AppOptimizationInfo {

    private List<AppEntry> knownApps;
    private List<AppEntry> detectedApps;


    public AppOptimizationInfo() {
        knownApps = new ArrayList<>();
        detectedApps = new ArrayList<>();
        knownApps.add(new AppEntry("com.samsung.android.sm", ManagerType.SAMSUNG_SMART_MANAGER));
        knownApps.add(new AppEntry("com.samsung.android.lool", ManagerType.SAMSUNG_SMART_MANAGER));

        knownApps.add(new AppEntry("com.huawei.systemmanager", ManagerType.HUAWEI_SYSTEM_MANAGER));
    }


public void detectInstalledApps() {
    // A fresh list on each call keeps earlier results from building up. If the provider is null,
    // the list stays empty and hasDetectedApps reports false.
    detectedApps = new ArrayList<>();
    try {
        PackageInfoProvider  pm = RuntimeHub.getPackageProvider();
        if (pm == null) return;
        for (final AppEntry app : knownApps) {
            AppPackages.PackageSnapshot pi = null;
            try {
                pi = pm.getAppPackageInfo(app.packageName);
            } catch (final Exception e) {
                // a package that cannot be queried counts as not installed
            }
            // The returned snapshot must name the same package that was queried; otherwise the app
            // is not counted.
            if (pi != null && pi.getPackageName().equals(app.packageName)) {
                app.installed = true;
                app.versionCode = pi.getVersionCode();
                detectedApps.add(app);
            }
        }
    } catch (final Exception e) {
        // A failure here stops the loop, so detectedApps keeps only the apps found before the
        // error.
        NetPerformMonitor.reportError(e);
    }
}

    public boolean hasDetectedApps() {
        if (detectedApps == null || detectedApps.isEmpty())
            return false;
        else
            return true;
    }

    public void appendTo(final StringBuilder sb) {
        detectInstalledApps();
        if(hasDetectedApps()) {
            sb.append("appOpt{");
            // With two detected apps the output is "appOpt{i0{pn{...}ty{...}vc{...}}i1{...}}".
            // Nothing is appended when no app is detected.
            for (int i = 0; i < detectedApps.size(); i++) {
                sb.append("i");
                sb.append(i);
                sb.append("{");
                sb.append(detectedApps.get(i).describe());
                sb.append("}");
            }
            sb.append("}");
        }
    }


    /* APP ENTRY */

    public class AppEntry {
        String packageName;
        ManagerType type;
        /**
         * Stays -1 until detection finds the package.
         */
        int versionCode = -1;
        boolean installed = false;

        AppEntry(final String pn, final ManagerType ty) {
            this.packageName = pn;
            this.type = ty;
        }

        public String describe() {
            final StringBuilder sb = new StringBuilder(1024);
            sb.append("pn{");
            sb.append(this.packageName);
            sb.append("}");
            sb.append("ty{");
            sb.append(this.type.toString());
            sb.append("}");
            sb.append("vc{");
            sb.append(this.versionCode);
            sb.append("}");
            return sb.toString();
        }


    }

    public enum ManagerType {
        SAMSUNG_SMART_MANAGER,
        HUAWEI_SYSTEM_MANAGER,
        UNKNOWN
    }


}
