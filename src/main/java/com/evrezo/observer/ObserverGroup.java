/*
 * Presents several per-subscription observers as one Observable. At construction and on rebuild,
 * the factory creates one observer per SIM subscription from that subscription's telephony
 * provider. Add, remove and clear calls go to all of them. Registering as a Restartable lets
 * rebuild swap in observers for the current subscriptions while keeping the listeners.
 */
package com.evrezo.observer;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.g.network.SimInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObserverGroup<Observer extends Observable<Listener>, Listener> implements
		Observable<Listener>,
		Restartable
{
	interface ObserverFactory<O>
	{
		O create(TelephonyProvider source);
	}

	private final List<Observer> observers = new ArrayList<>();
	private final ObserverFactory<Observer> factory;

	ObserverGroup(ObserverFactory<Observer> supplier,
				  MonitoringListeners roObserver)
	{
		this.factory = supplier;
		this.initObservers();
		// Registered only after the first observers are built.
		roObserver.addRestartable(this);
	}

	private synchronized void initObservers()
	{
		this.createObservers(factory,
							 RuntimeHub.getSubscriptionProvider().getSubscriptions());
	}

	private synchronized void createObservers(ObserverFactory<Observer> factory,
											  List<SimInfo> subscriptionIds)
	{
		for (SimInfo id : subscriptionIds)
		{
			observers.add(factory.create(RuntimeHub.getNetworkProvider().forSubscription(id.getSubscriptionId())));
		}
	}

	@Override
	public synchronized void addListener(Listener listener)
	{
		// With no subscriptions the list is empty and the listener is dropped; a later rebuild
		// will not restore it.
		for (Observer obs : observers)
		{
			obs.addListener(listener);
		}
	}

	@Override
	public synchronized void removeListener(Listener listener)
	{
		for (Observer obs : observers)
		{
			obs.removeListener(listener);
		}
	}

	@Override
	public synchronized void removeAllListeners()
	{
		for (Observer obs : observers)
		{
			obs.removeAllListeners();
		}
	}

	@Override
	public synchronized List<Listener> getListeners()
	{
		// A set merges duplicates: a listener on two SIM observers appears once, and order is not
		// kept.
		Set<Listener> listeners = new HashSet<>();
		for (Observer obs : observers)
		{
			listeners.addAll(obs.getListeners());
		}
		return new ArrayList<>(listeners);
	}

	@Override
	public void rebuild()
	{
		// The lock spans snapshot, teardown and re-add so no add or remove can slip in between;
		// the nested synchronized calls re-enter it.
		synchronized (this)
		{
			List<Listener> listeners = getListeners();
			removeAllListeners();
			observers.clear();
			createObservers(factory,
							RuntimeHub.getSubscriptionProvider().getSubscriptions());
			for (Listener l : listeners)
			{
				addListener(l);
			}
		}
	}
}
