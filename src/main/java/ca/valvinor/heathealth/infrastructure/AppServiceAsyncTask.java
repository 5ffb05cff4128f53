/*
 * Base class for background operations that turns an Android AsyncTask into a Bolts Task. A
 * subclass supplies onDoInBackground, and doInBackground checks connectivity before running it on
 * a worker thread, storing any thrown exception in _exception instead of letting it escape.
 * onPostExecute then runs on the main thread, calls the success or failure hook and completes the
 * Task with the result or the error. A cancellation token, if given, cancels the AsyncTask, and
 * AsyncTask's onCancelled callbacks then mark the Task cancelled.
 */
package ca.valvinor.heathealth.infrastructure;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import bolts.Task;

import ca.valvinor.heathealth.Commons;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.errors.ServiceException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public abstract class AppServiceAsyncTask<TResult> extends AsyncTask<Object, Object, TResult> {

	protected final String _operationName;
	/**
	 * Owns the Bolts Task handed out by getTask; it is completed either in onPostExecute or in
	 * onCancelled.
	 */
	protected final Task<TResult>.TaskCompletionSource _taskCompletionSource;
	/**
	 * Written on the worker thread by doInBackground and read in onPostExecute; a non-null value
	 * selects the failure path.
	 */
	protected Exception _exception;
	protected Context mContext;

	protected AppServiceAsyncTask(String operationName, CancellationToken cancellationToken, Context context) {
		Preconditions.shouldNotBeNull(operationName, "operationName");

		mContext = context;
		_operationName = operationName;
		_taskCompletionSource = Task.create();

		// A null token means the operation cannot be cancelled from outside; cancel(true) also
		// asks AsyncTask to interrupt a running worker thread.
		if (cancellationToken != null) {
			cancellationToken.registerObserver(new CancellationToken.OnCancelListener() {
				@Override
				public void onCancel() {
					AppServiceAsyncTask.this.cancel(true);
				}
			});
		}
	}

	public Task<TResult> getTask() {
		return _taskCompletionSource.getTask();
	}

	@Override
	protected final TResult doInBackground(Object... params) {

		// if network is not available return no internet error
		if (!Commons.isNetworkConnected(mContext)) {

			// No request is attempted offline; the null result is discarded because onPostExecute
			// sees _exception and fails the Task with NoConnectionException.
			_exception = new NoConnectionException();

			return null;

		}
		// otherwise perform task
		else {

			TResult result = null;

			// Encoding and JSON errors are also logged and reported through WLog, while
			// ServiceException and other exceptions are only stored, so every caught failure
			// reaches the Task through onPostExecute instead of crashing the worker thread.
			try {
				result = onDoInBackground();
			}
			catch (UnsupportedEncodingException ex) {
				WLog.e(Constants.LogTag, String.format("Could not encode HTTP entity '%s' operation. Error: %s", _operationName, ex.getMessage()));
				WLog.sendException(ex);
				_exception = ex;
			}
			catch (JSONException ex) {
				WLog.e(Constants.LogTag, String.format("Error parsing JSON for '%s' operation. Error: %s", _operationName, ex.getMessage()));
				WLog.sendException(ex);
				_exception = ex;
			}
			catch (ServiceException ex) {
				_exception = ex;
			}
			catch (Exception ex) {
				_exception = ex;
			}

			return result;

		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		_taskCompletionSource.setCancelled();
	}

	@Override
	protected void onCancelled(TResult result) {
		super.onCancelled(result);
	}

	/**
	 * Runs on the main thread, so the hooks may touch UI; each hook runs before the Task is
	 * completed, so its side effects are done before continuations on the Task are triggered.
	 */
	@Override
	protected final void onPostExecute(TResult result) {
		if (_exception != null) {

			// Write the failure to the log.
			if(_exception instanceof NoConnectionException) ;
			
			WLog.i(Constants.LogTag, String.format("'%s' operation failed", _operationName) + " (AppServiceAsyncTask::onPostExecute)");
			
			onPostExecuteFailed(_exception);

			_taskCompletionSource.setError(_exception);
		}
		else {
			WLog.i(Constants.LogTag, String.format("'%s' operation succeeded", _operationName) + " (AppServiceAsyncTask::onPostExecute)");

			onPostExecuteSucceeded(result);

			_taskCompletionSource.setResult(result);
		}
	}

	/**
	 * Optional hook run on the main thread before the Task gets its result; the default does
	 * nothing.
	 */
	protected void onPostExecuteSucceeded(TResult result) {
		// do nothing by default
	}

	/**
	 * Optional hook run on the main thread before the Task is failed; the default does nothing.
	 */
	protected void onPostExecuteFailed(Exception error) {
		// do nothing by default
	}

	/** Runs onPostExecuteFailed on the main thread, for a failure that onDoInBackground handles itself. */
	protected void postExecuteFailedOnMainThread(final Exception error) {
		// This only reports through the hook: it neither sets _exception nor completes the Task,
		// so the Task still finishes with whatever onDoInBackground returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onPostExecuteFailed(error);
			}
		});
	}

	/**
	 * Runs on the worker thread; throwing a listed exception or any runtime exception fails the
	 * Task rather than crashing.
	 */
	protected abstract TResult onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException;
}
