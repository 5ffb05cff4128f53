/*
 * Broadcasts a cancel event to registered listeners through an ObserverManager;
 * AppServiceAsyncTask registers a listener that cancels its AsyncTask, and null or duplicate
 * listeners are handled by ObserverManager.
 */
package ca.valvinor.heathealth.infrastructure;

public class CancellationToken implements TypedObservable<CancellationToken.OnCancelListener> {

	private final ObserverManager<OnCancelListener> _observerManager;
	
	public CancellationToken() {
		_observerManager = new ObserverManager<CancellationToken.OnCancelListener>(this.toString());
	}
	
	@Override
	public void registerObserver(OnCancelListener observer) {
		_observerManager.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(OnCancelListener observer) {
		_observerManager.unregisterObserver(observer);
	}

	/**
	 * Because observers are cleared after notifying, a second cancel notifies nobody, and
	 * listeners registered afterwards fire only on a later cancel.
	 */
	public void cancel() {
		_observerManager.notifyObservers(new Action1<OnCancelListener>() {
			@Override
			public void execute(OnCancelListener observer) {
				observer.onCancel();
			}
		}, "task is being cancelled");
		
		// Also clear all of the observers so no duplicate method calls occur
		_observerManager.clearObservers();
	}
	
	//
	// Listener
	//
	
	public interface OnCancelListener {
		public void onCancel();
	}
	
}
