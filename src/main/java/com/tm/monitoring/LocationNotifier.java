/*
 * Hands the current session's LocationNotifier to waiting LocationListener2 callbacks through one
 * static dispatcher. getCurrent resolves the notifier from the active session. The dispatcher
 * gives it to every registered listener once and then drops them all.
 */
package com.tm.monitoring;

import com.tm.concurrent.Cancellable;
import com.tm.concurrent.TaskExecutor;
import com.evrezo.observer.ListenerObservable;
import com.tm.physicalchannel.SignalStrengthReporter;
import com.tm.physicalchannel.WifiInfoMonitor;

import java.util.concurrent.TimeUnit;

public class LocationNotifier {

	static final ListenerDispatcher notifier;

	static {
		notifier = new ListenerDispatcher();
	}

	private WifiInfoMonitor probe = null;
	private SignalStrengthReporter gpsProbe = null;

	public static LocationNotifier getCurrent() {
		return NetPerformMonitor.getSession() != null
				? NetPerformMonitor.getSession().getLocationNotifier() : null;
	}

	LocationNotifier() {
		super();
	}

	private static class ListenerDispatcher
			extends
				ListenerObservable<LocationListener2> {

		private static Cancellable pendingTask;

		@Override
		public void startObserving() {
			// Delivery is delayed by 150 ms; if no session exists at that point, listeners are
			// neither called nor removed. pendingTask is static, so it holds only the latest
			// scheduled task, which stopObserving cancels.
			pendingTask = TaskExecutor.getScheduled().schedule(150L,
					TimeUnit.MILLISECONDS, () -> {
						final LocationNotifier jobCont = LocationNotifier
								.getCurrent();
						if (jobCont != null) {
							// Inside the lambda, this is the dispatcher, the same monitor that
							// notifyListeners locks, so notifying and clearing happen as one step.
							synchronized (this) {
								notifyListeners(jobCont);
								removeAllListeners();
							}
						}
					});
		}

		@Override
		public void stopObserving() {
			pendingTask.cancel();
		}

		private synchronized void notifyListeners(LocationNotifier instance) {
			for (LocationListener2 listener : getListeners()) {
				listener.onLocation(instance);
			}

		}
	}

	public interface LocationListener2 {
		void onLocation(LocationNotifier result);
	}

}
