/*
 * Keeps an ordered list of observers for one named event source, logging and ignoring duplicate
 * registrations and removals of unknown observers instead of raising errors. notifyObservers logs
 * the current observers, then runs a caller-supplied action on each in registration order. The
 * name appears only in log messages. The list is a plain ArrayList with no locking, so callers
 * must not use one instance from several threads at once.
 */
package ca.valvinor.heathealth.infrastructure;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager<TObserver> implements TypedObservable<TObserver> {

	private final List<TObserver> _observers;
	private final String _name;

	public ObserverManager(String name) {
		Preconditions.shouldNotBeNull(name, "name");

		_name = name;
		_observers = new ArrayList<TObserver>();
	}

	@Override
	public void registerObserver(TObserver observer) {

		Preconditions.shouldNotBeNull(observer, "observer");

		// contains and remove use equals, so two equal observers count as a single registration.
		if (_observers.contains(observer)) {
			WLog.v(Constants.LogTag, String.format("Attempted to register %s as a %s observer but it was already registered", observer, _name.toLowerCase()));
		}
		else {
			_observers.add(observer);
			WLog.v(Constants.LogTag, String.format("Registered %s observer: %s. # observers: %d", _name.toLowerCase(), observer, _observers.size()));
		}
	}

	@Override
	public void unregisterObserver(TObserver observer) {

		Preconditions.shouldNotBeNull(observer, "observer");

		if (!_observers.contains(observer)) {
			WLog.v(Constants.LogTag, String.format("Attempted to unregister %s as a %s observer but it was not previously registered", observer, _name.toLowerCase()));
		}
		else {
			_observers.remove(observer);
			WLog.v(Constants.LogTag, String.format("Unregistered %s observer: %s. # observers: %d", _name.toLowerCase(), observer, _observers.size()));
		}
	}

	public void notifyObservers(Action1<TObserver> action, String actionDescription) {
		
		Preconditions.shouldNotBeNull(action, "action");

		// A null description just drops the " that ..." suffix; for example, 2 observers named
		// "Foo" with description "x" log "Notifying 2 foo observers that x".
		StringBuilder sb = new StringBuilder(String.format("Notifying %d %s observers%s", _observers.size(), _name.toLowerCase(), (actionDescription == null ? "" : " that " + actionDescription)));

		for (TObserver observer : _observers) {
			sb.append(String.format("\n- %s", observer));
		}

		WLog.v(Constants.LogTag, sb.toString());

		// This iterates the live list, so an action must not register or unregister observers
		// while it runs, or ArrayList's iterator throws ConcurrentModificationException.
		for (TObserver observer : _observers) {
			action.execute(observer);
		}
	}
	
	/**
	 * Removes every observer without logging; CancellationToken calls this after notifying.
	 */
	public void clearObservers() {
		_observers.clear();
	}
}
