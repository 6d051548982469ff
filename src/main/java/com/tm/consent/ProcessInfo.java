/*
 * Builds one process record type on top of RunningAppProcessInfo from four sources: a running app
 * process, a running service, a pid plus package name matched against installed packages, or a
 * package name with a uid. Each public constructor tags the record with a ProcessSource, so
 * readers can tell which fields were really filled. Sources that have no importance value store -1
 * there. Records can also be rebuilt from a Parcel through CREATOR, which goes through the private
 * Parcel constructor.
 */
package com.tm.consent;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.tm.app.pkginfo.AppPackages;

import java.util.List;

public class ProcessInfo extends ActivityManager.RunningAppProcessInfo {

    public enum ProcessSource {
        RUNNING_APP_PROC_INFO,
        RUNNING_SERVICE_INFO,
        PROCESS_STATS,
        SIG_TRAFFIC
    }

    static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {

        @Override
        public ProcessInfo createFromParcel(Parcel source) {
            return new ProcessInfo(source);
        }

        @Override
        public ProcessInfo[] newArray(int size) {
            return new ProcessInfo[size];
        }
    };

    private ProcessSource type;

    public ProcessInfo(ActivityManager.RunningAppProcessInfo _runningAppProcInfo) {
        this.type = ProcessSource.RUNNING_APP_PROC_INFO;
        this.importance = _runningAppProcInfo.importance;
        this.importanceReasonCode = _runningAppProcInfo.importanceReasonCode;
        this.importanceReasonComponent = _runningAppProcInfo.importanceReasonComponent;
        this.lru = _runningAppProcInfo.lru;
        this.pid = _runningAppProcInfo.pid;
        // The package array is assigned by reference, not copied, so this record and the source
        // object share the same array.
        this.pkgList = _runningAppProcInfo.pkgList;
        this.processName = _runningAppProcInfo.processName;
        this.uid = _runningAppProcInfo.uid;
    }

    public ProcessInfo(ActivityManager.RunningServiceInfo _serviceInfo) {
        this.type = ProcessSource.RUNNING_SERVICE_INFO;
        // A service record has no importance of its own, so -1 marks it as unknown; lru and the
        // importance reason fields keep the values the superclass constructor gave them.
        this.importance = -1;
        this.pid = _serviceInfo.pid;
        this.pkgList = new String[] { _serviceInfo.process };
        this.processName = _serviceInfo.process;
        this.uid = _serviceInfo.uid;
    }

    public ProcessInfo(int _pid, String _pkgName, List<AppPackages.PackageSnapshot> installedPackages) {
        this.type = ProcessSource.PROCESS_STATS;
        this.importance = -1;
        this.pid = _pid;
        this.pkgList = new String[] { _pkgName };
        this.processName = _pkgName;
        // uid comes from the first installed package whose name equals the given one; if none
        // matches, uid keeps the superclass default. With a null name, equals never matches.
        for (AppPackages.PackageSnapshot pi : installedPackages) {
            if (pi.getPackageName().equals(_pkgName)) {
                this.uid = pi.getUid();
                break;
            }
        }
    }

    public ProcessInfo(String _pkgName, int _uid) {
        this.type = ProcessSource.SIG_TRAFFIC;
        this.importance = -1;
        // Traffic-based entries have no known process id, so pid is -1, the same as importance.
        this.pid = -1;
        this.pkgList = new String[] { _pkgName };
        this.processName = _pkgName;
        this.uid = _uid;
    }

    private ProcessInfo(Parcel source) {
        // Only fields that the framework's readFromParcel reads are restored here.
        readFromParcel(source);
    }
}
