package com.tm.service;

import android.os.Debug;
import android.os.Process;

import com.lanberio.runtime.RuntimeHub;
import com.tm.monitoring.NetPerformMonitor;

/**
 * Memory use of the own process (in kB), read when the snapshot is created.
 */
public class WifiStore {
	private final MemoryValue totalPrivateDirty;
	private final MemoryValue totalSharedDirty;
	private final MemoryValue totalPss;

	public WifiStore() {
		int privateDirty = -1;
		int sharedDirty = -1;
		int pss = -1;
		try {
			Debug.MemoryInfo[] infos = RuntimeHub.getActivityManager().getProcessMemoryInfo(new int[]{Process.myPid()});
			if (infos.length > 0 && infos[0] != null) {
				privateDirty = infos[0].getTotalPrivateDirty();
				sharedDirty = infos[0].getTotalSharedDirty();
				pss = infos[0].getTotalPss();
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		totalPrivateDirty = new MemoryValue(privateDirty);
		totalSharedDirty = new MemoryValue(sharedDirty);
		totalPss = new MemoryValue(pss);
	}

	public MemoryValue getTotalPrivateDirty() {
		return totalPrivateDirty;
	}

	public MemoryValue getTotalSharedDirty() {
		return totalSharedDirty;
	}

	public MemoryValue getTotalPss() {
		return totalPss;
	}

	public static class MemoryValue {
		private final int value;

		MemoryValue(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
