/*
 * Fans monitoring events out to listeners kept in five static lists: version changes, lifecycle
 * start and stop, limit reached and reset, roaming state, and rx/tx speed values. Because the
 * lists are static, every MonitoringDispatcher instance shares the same registrations. Each add
 * method skips a listener already present by equals, and each notify method holds the matching
 * list's monitor while it walks the list, so an add on another thread waits until the walk ends.
 * Limit notifications wrap each listener call in a task for TaskExecutor; all other notifications
 * call listeners directly on the caller's thread, in registration order.
 */
package com.tm.monitoring;

import com.tm.background.CellStateListener;
import com.tm.concurrent.TaskExecutor;
import com.tm.limit.BaseLimit;
import com.tm.limit.LimitObserver;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.evrezo.observer.RoamingStateListener;

import java.util.ArrayList;

public class MonitoringDispatcher {
	private static final ArrayList<MonitorLifecycle> lifecycleListeners = new ArrayList<MonitorLifecycle>();
	private static final ArrayList<RoamingStateListener> stateChangeListeners = new ArrayList<RoamingStateListener>();
	private static final ArrayList<LimitObserver> limitListeners = new ArrayList<LimitObserver>();
	private static final ArrayList<CellStateListener> speedListeners = new ArrayList<>();
	private static final ArrayList<ChangeListener> versionListeners = new ArrayList<>();

	/**
	 * Returns the shared static list itself, so callers see and change the same list that
	 * notifyRxSpeed and notifyTxSpeed walk under its monitor.
	 */
	public ArrayList<CellStateListener> getSpeedListeners() {
		return speedListeners;
	}

	public void addVersionListener(final ChangeListener listener) {
		synchronized (versionListeners) {
			if (!versionListeners.contains(listener)) {
				versionListeners.add(listener);
			}
		}
	}

	public void addLifecycleListener(final MonitorLifecycle listener) {
		synchronized (lifecycleListeners) {
			if (!lifecycleListeners.contains(listener)) {
				lifecycleListeners.add(listener);
			}
		}
	}

	public void addLimitListener(final LimitObserver listener) {
		synchronized (limitListeners) {
			if (!limitListeners.contains(listener)) {
				limitListeners.add(listener);
			}
		}
	}

	public void addStateChangeListener(final RoamingStateListener listener) {
		synchronized (stateChangeListeners) {
			if (!stateChangeListeners.contains(listener)) {
				stateChangeListeners.add(listener);
			}
		}
	}

	public void notifyVersionChange(final int oldVersion, final int newVersion) {
		synchronized (versionListeners) {
			if (!versionListeners.isEmpty()) {
				for (final ChangeListener listener : versionListeners) {
					listener.onChanged(oldVersion, newVersion);
				}
			}
		}
	}

	/**
	 * The rx value reaches each speed listener through onCellAdded, while notifyTxSpeed sends the
	 * tx value to the same listeners through onCellRemoved.
	 */
	public void notifyRxSpeed(final long rxSpeeds) {
		synchronized (speedListeners) {
			if (!speedListeners.isEmpty()) {
				for (final CellStateListener speedListener : speedListeners) {
					speedListener.onCellAdded(rxSpeeds);
				}
			}
		}
	}


	public void notifyTxSpeed(final long txSpeeds) {
		synchronized (speedListeners) {
			if (!speedListeners.isEmpty()) {
				for (final CellStateListener speedListener : speedListeners) {
					speedListener.onCellRemoved(txSpeeds);
				}
			}
		}
	}

	public void notifyStart() {
		synchronized (lifecycleListeners) {
			if (!lifecycleListeners.isEmpty()) {
				for (final MonitorLifecycle managingListener : lifecycleListeners) {
					managingListener.start();
				}
			}
		}
	}

	public void notifyStop() {
		synchronized (lifecycleListeners) {
			if (!lifecycleListeners.isEmpty()) {
				for (final MonitorLifecycle managingListener : lifecycleListeners) {
					managingListener.stop();
				}
			}
		}
	}

	/**
	 * The list monitor is held only while tasks are submitted, one per listener, so three
	 * registered observers queue three tasks for a single limit; when each onLimitReached runs
	 * relative to this return depends on TaskExecutor.
	 */
	public void notifyLimitExceeded(final BaseLimit limitContainer) {
		synchronized (limitListeners) {
			if (!limitListeners.isEmpty()) {
				for (final LimitObserver managingListener : limitListeners) {
					TaskExecutor.getInstance().execute(() -> {
						managingListener.onLimitReached(limitContainer);
					});
				}
			}
		}
	}

	public void notifyLimitCleared(final BaseLimit limitContainer) {
		synchronized (limitListeners) {
			if (!limitListeners.isEmpty()) {
				for (final LimitObserver managingListener : limitListeners) {
					TaskExecutor.getInstance().execute(() -> {
						managingListener.onLimitReset(limitContainer);
					});
				}
			}
		}
	}

	public void notifyStateChanged(final RoamingState state) {
		synchronized (stateChangeListeners) {
			if (!stateChangeListeners.isEmpty()) {
				for (final RoamingStateListener listener : stateChangeListeners) {
					listener.onStateChanged(state);
				}
			}
		}
	}
}
