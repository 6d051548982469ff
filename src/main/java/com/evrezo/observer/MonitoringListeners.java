/*
 * Holds one observable per kind of device event and exposes add and remove methods that forward
 * listeners to them. The constructor builds every observable up front; the telephony ones come
 * from TelephonyObservers factories that receive this object. A ListenerRegistry is subscribed to
 * the SubscriptionObservable and collects Restartable objects through addRestartable. Several
 * overloaded addListener and register methods are aliases for the typed methods, and clearAll
 * detaches listeners from every observable at once.
 */
package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;

import com.tm.lifecycle.LifecycleHandler;
import com.lanberio.runtime.RuntimeHub;
import com.tm.observer.AudioModeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitoringListeners
{
	private final WifiObservable wifi;
	private final SubscriptionObservable subscription;
	private final AudioModeObservable audioMode;
	private final PowerStateObservable powerState;
	private final BatteryObservable battery;
	private final DisplayStateReceiver displayState;
	private final RoamingStateObservable roaming;
	private final AppStateObservable appState;
	private final DataSaverReceiver dataSaver;
	private final ActivityLifecycleObservable activityLifecycle;
	/**
	 * Collects Restartable objects; it is the only listener this class itself places on
	 * subscription.
	 */
	private final ListenerRegistry listenerRegistry;
	private final StateObservable stateObservable;
	private final Observable<CellSignalListener> cellSignal;
	private final Observable<com.evrezo.observer.SignalStrengthListener> signalStrength;
	private final Observable<DataActivityListener> dataActivity;
	private final Observable<CellLocationListener> cellLocation;
	private final Observable<DataConnectionListener> dataConnection;
	private final Observable<ServiceStateListener> serviceState;
	private final Observable<CallStateListener> callState;
	private final Observable<TelephonyEventListener> telephonyEvents;
	private final Observable<DisplayInfoListener> displayInfo;
	/**
	 * The only observable null-checked before use, in addCellInfoListener and clearAll.
	 */
	private final Observable<PhysicalChannelListener> cellInfo;
	private final SpeedometerRegistry speedometer;
	/**
	 * Copy-on-write, so notifyServiceIntent iterates a snapshot and a listener added or cleared
	 * during dispatch does not disrupt the loop.
	 */
	private final List<ServiceIntentListener> serviceIntentListeners = new CopyOnWriteArrayList<>();

	/**
	 * Construction order matters where noted: the registry must exist before the subscription
	 * hookup and before the telephony factories run.
	 */
	public MonitoringListeners(Context context, LifecycleHandler lifecycleHandler)
	{
		this.wifi = new WifiObservable(context);
		this.subscription = new SubscriptionObservable();
		this.audioMode = new AudioModeObservable();
		this.powerState = new PowerStateObservable(context);
		this.battery = new BatteryObservable(context);
		this.displayState = new DisplayStateReceiver(context);
		this.roaming = new RoamingStateObservable();
		this.appState = new AppStateObservable(context);
		this.dataSaver = new DataSaverReceiver(context);
		this.activityLifecycle = new ActivityLifecycleObservable();
		// Assigned before the TelephonyObservers calls below receive this, so any addRestartable
		// call they make during construction finds the registry set.
		this.listenerRegistry = new ListenerRegistry();
		// Lets the registry hear subscription changes; clearAll later removes it along with the
		// other subscription listeners.
		this.subscription.addListener(this.listenerRegistry);
		this.stateObservable = new StateObservable(context, lifecycleHandler);
		// Built from the shared network provider rather than through TelephonyObservers.
		this.cellSignal = new CellInfoNotifier(RuntimeHub.getNetworkProvider());
		this.signalStrength = TelephonyObservers.ofSignalStrength(this);
		this.dataActivity = TelephonyObservers.ofDataActivity(this);
		this.cellLocation = TelephonyObservers.ofCellLocation(this);
		this.dataConnection = TelephonyObservers.ofDataConnection(this);
		this.serviceState = TelephonyObservers.ofServiceState(this);
		this.callState = TelephonyObservers.ofCallState(this);
		this.telephonyEvents = TelephonyObservers.ofTelephonyEvents(this);
		this.displayInfo = TelephonyObservers.ofDisplayInfo(this);
		this.cellInfo = TelephonyObservers.ofCellInfo(this);
		this.speedometer = new SpeedometerRegistry();
	}

	/**
	 * Package-private, like the cell location pair, so only classes in this package can reach the
	 * signal strength observable.
	 */
	void addSignalStrengthListener(SignalStrengthListener l)
	{
		this.signalStrength.addListener(l);
	}

	void removeSignalStrengthListener(SignalStrengthListener l)
	{
		this.signalStrength.removeListener(l);
	}

	/**
	 * Public, unlike signal strength; register and addListener with a CellSignalListener reach
	 * this same observable.
	 */
	public void addCellSignalListener(CellSignalListener l)
	{
		this.cellSignal.addListener(l);
	}
	
	public void removeCellSignalListener(CellSignalListener l)
	{
		this.cellSignal.removeListener(l);
	}

	/**
	 * Network event, subscription, refreshable, telephony event, display info, active, cell info
	 * and service intent listeners have no remove method here; clearAll is the only way to drop
	 * them.
	 */
	public void addNetworkEventListener(NetworkEventListener l)
	{
		this.wifi.addListener(l);
	}

	public void addSubscriptionListener(SubscriptionChangedListener l)
	{
		this.subscription.addListener(l);
	}

	public void addAudioModeListener(AudioModeListener l)
	{
		this.audioMode.addListener(l);
	}

	public void removeAudioModeListener(AudioModeListener l)
	{
		this.audioMode.removeListener(l);
	}

	public void addDataActivityListener(DataActivityListener l)
	{
		this.dataActivity.addListener(l);
	}

	public void removeDataActivityListener(DataActivityListener l)
	{
		this.dataActivity.removeListener(l);
	}

	void addCellLocationListener(CellLocationListener l)
	{
		this.cellLocation.addListener(l);
	}

	void removeCellLocationListener(CellLocationListener l)
	{
		this.cellLocation.removeListener(l);
	}

	public void addPowerStateListener(PowerStateListener l)
	{
		this.powerState.addListener(l);
	}

	public void removePowerStateListener(PowerStateListener l)
	{
		this.powerState.removeListener(l);
	}

	public void addBatteryListener(BatteryListener l)
	{
		this.battery.addListener(l);
	}

	public void removeBatteryListener(BatteryListener l)
	{
		this.battery.removeListener(l);
	}

	public void addDisplayStateListener(DisplayStateListener l)
	{
		this.displayState.addListener(l);
	}

	public void removeDisplayStateListener(DisplayStateListener l)
	{
		this.displayState.removeListener(l);
	}

	public void addRoamingStateListener(RoamingStateListener l)
	{
		this.roaming.addListener(l);
	}

	public void removeRoamingStateListener(RoamingStateListener l)
	{
		this.roaming.removeListener(l);
	}

	public void addDataConnectionListener(DataConnectionListener l)
	{
		this.dataConnection.addListener(l);
	}

	public void removeDataConnectionListener(DataConnectionListener l)
	{
		this.dataConnection.removeListener(l);
	}

	public void addApplicationListener(IntentListener l)
	{
		this.appState.addListener(l);
	}

	public void removeApplicationListener(IntentListener l)
	{
		this.appState.removeListener(l);
	}

	public void addRefreshableListener(Refreshable l)
	{
		// Refreshable listeners are served by the data saver receiver and refreshed on each
		// background-restriction change.
		this.dataSaver.addListener(l);
	}

	public void addServiceStateListener(ServiceStateListener l)
	{
		this.serviceState.addListener(l);
	}

	public void removeServiceStateListener(ServiceStateListener l)
	{
		this.serviceState.removeListener(l);
	}
	
	public void addCallStateListener(CallStateListener l)
	{
		this.callState.addListener(l);
	}
	
	public void removeCallStateListener(CallStateListener l)
	{
		this.callState.removeListener(l);
	}

	public void addActivityLifecycleListener(ActivityLifecycleListener l)
	{
		this.activityLifecycle.addListener(l);
	}

	public void removeActivityLifecycleListener(ActivityLifecycleListener l)
	{
		this.activityLifecycle.removeListener(l);
	}

	public void addRestartable(Restartable listener)
	{
		// Restartables go to the registry rather than to an observable, and clearAll does not
		// touch the registry's contents.
		listenerRegistry.register(listener);
	}

	public ListenerRegistry getListenerRegistry()
	{
		// Returns the live registry instance, so changes callers make through it affect this
		// object.
		return this.listenerRegistry;
	}

	public void addStateListener(StateListener l)
	{
		this.stateObservable.addListener(l);
	}

	public void removeStateListener(StateListener l)
	{
		this.stateObservable.removeListener(l);
	}

	public void addTelephonyEventListener(TelephonyEventListener listener)
	{
		this.telephonyEvents.addListener(listener);
	}
	
	public void addDisplayInfoListener(DisplayInfoListener listener)
	{
		this.displayInfo.addListener(listener);
	}

	public void addActiveListener(ActiveListener listener)
	{
		this.speedometer.addListener(listener);
	}

	public void addCellInfoListener(PhysicalChannelListener l)
	{
		// Adding a cell info listener is silently skipped when the factory returned null.
		if (this.cellInfo != null)
		{
			this.cellInfo.addListener(l);
		}
	}

	public SpeedometerRegistry getSpeedometer()
	{
		return this.speedometer;
	}

	/**
	 * This and the following addListener, removeListener and register overloads are aliases that
	 * pick the typed method by argument type.
	 */
	public void addListener(CellSignalListener l)
	{
		addCellSignalListener(l);
	}

	public void register(CellSignalListener l)
	{
		addCellSignalListener(l);
	}

	public void addListener(CallStateListener l)
	{
		addCallStateListener(l);
	}

	public void removeListener(CallStateListener l)
	{
		removeCallStateListener(l);
	}

	public void addListener(DataActivityListener l)
	{
		addDataActivityListener(l);
	}

	public void addListener(ServiceStateListener l)
	{
		addServiceStateListener(l);
	}

	public void addListener(AudioModeListener l)
	{
		addAudioModeListener(l);
	}

	public void removeListener(AudioModeListener l)
	{
		removeAudioModeListener(l);
	}

	public void register(DataConnectionListener l)
	{
		addDataConnectionListener(l);
	}

	public void register(NetworkEventListener l)
	{
		addNetworkEventListener(l);
	}

	public void addListener(ServiceIntentListener l)
	{
		// Duplicates, judged by equals, are skipped, so a listener added twice is notified once
		// per intent.
		if (!serviceIntentListeners.contains(l))
		{
			serviceIntentListeners.add(l);
		}
	}

	/**
	 * Hands an intent the SDK's service was started with to the {@link ServiceIntentListener}s.
	 */
	public void notifyServiceIntent(Intent intent)
	{
		// Listeners run one after another in the caller's thread, in the order they were added.
		for (ServiceIntentListener l : serviceIntentListeners)
		{
			l.onServiceIntent(intent);
		}
	}

	public void clearAll()
	{
		// Releases listeners only; the observables themselves stay, so the typed add methods keep
		// working afterwards.
		signalStrength.removeAllListeners();
		cellSignal.removeAllListeners();
		wifi.removeAllListeners();
		// Also detaches listenerRegistry, added in the constructor, so it stops receiving
		// subscription changes.
		subscription.removeAllListeners();
		audioMode.removeAllListeners();
		dataActivity.removeAllListeners();
		cellLocation.removeAllListeners();
		powerState.removeAllListeners();
		battery.removeAllListeners();
		displayState.removeAllListeners();
		roaming.removeAllListeners();
		dataConnection.removeAllListeners();
		appState.removeAllListeners();
		dataSaver.removeAllListeners();
		serviceState.removeAllListeners();
		callState.removeAllListeners();
		activityLifecycle.removeAllListeners();
		stateObservable.removeAllListeners();
		telephonyEvents.removeAllListeners();
		displayInfo.removeAllListeners();
		if (cellInfo != null)
		{
			cellInfo.removeAllListeners();
		}
		// The speedometer registry is emptied with clear rather than removeAllListeners.
		speedometer.clear();
		serviceIntentListeners.clear();
	}
}
