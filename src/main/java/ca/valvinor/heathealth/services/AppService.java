/*
 * Base for the backend services: it starts AppServiceAsyncTask operations and performs blocking
 * HTTP requests that return the response body as text. The get and post helpers build an Apache
 * HttpGet or HttpPost only to carry the URL and method, and fetchContentAtServicePath then opens
 * an HttpURLConnection with that URL and method, reads the body and turns connection failures into
 * ServiceException. The HTTP helpers block, and the shown services call them inside
 * onDoInBackground on a worker thread.
 */
package ca.valvinor.heathealth.services;

import android.os.AsyncTask;
import android.os.Build;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class AppService {

	// Execute the operation on a parallel AsyncTask if we're on a device that supports it
	protected <TResult> Task<TResult> executeOperation(AppServiceAsyncTask<TResult> operation) {

		Preconditions.shouldNotBeNull(operation, "operation");

		// From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
		// thread pool lets several operations run at once; older versions already run execute() in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			operation.execute();
		}
		// The Task is returned at once and completes later, when the AsyncTask finishes or is
		// cancelled.
		return operation.getTask();
	}

	protected String getEndpointURL(String path, Object ... params) {
		// path is a format string; for example, path "a/%s" with param "x" yields the base URL
		// followed by "a/x". Callers that pass no params must keep "%" out of path, since it is
		// still parsed as a format specifier.
		return Constants.BaseProductionServicesURL + String.format(path, params);
	}

	protected String getContentAtServicePath(String path, boolean presentErrorsToUser) throws ServiceException {
		String endpointURL = getEndpointURL(path);

		WLog.i("End Point : ", endpointURL);

		HttpGet get = new HttpGet(endpointURL);

		return fetchContentAtServicePath(get, presentErrorsToUser);
	}

    /**
     * Unlike getContentAtServicePath, path is used as the complete URL, with no base URL and no
     * formatting.
     */
    protected String getContentAtServiceDirectPath(String path, boolean presentErrorsToUser) throws ServiceException {

        WLog.i("End Point : ", path);

        HttpGet get = new HttpGet(path);

        return fetchContentAtServicePath(get, presentErrorsToUser);
    }
	
	/**
	 * Sends a POST with no request body and returns whatever body the server answers with.
	 */
	protected String postToServicePath(String path, boolean presentErrorsToUser) throws ServiceException {

		String endpointURL = getEndpointURL(path);

		WLog.i("End Point : ", endpointURL);

		HttpPost post = new HttpPost(endpointURL);

		return fetchContentAtServicePath(post, presentErrorsToUser);
	}

	protected String fetchContentAtServicePath(HttpRequestBase request, boolean presentErrorsToUser) throws ServiceException {

		// Fetch the HTTP response content; malformed URLs and I/O failures are reported as ServiceException.
		InputStream inputStream = null;
		try {

			URL url = new URL(request.getURI().toString());
			WLog.i("End Point : ", request.getURI().toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Values are milliseconds: 15 seconds to connect and 10 seconds waiting for data,
			// after which the timeout IOException becomes a ServiceException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(request.getMethod());
			
			connection.connect();
			// For an error status, HttpURLConnection's getInputStream throws IOException, so HTTP
			// errors also surface as the connection-error ServiceException.
			connection.getResponseCode();
			inputStream = connection.getInputStream();

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			StringBuilder contentStringBuilder = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				// Every line gets a trailing newline, so line endings become "\n" and non-empty
				// content ends with one.
				contentStringBuilder.append(line).append('\n');
			}

			String content = contentStringBuilder.toString();
			bufferedReader.close();

			return content;
		}
		catch (MalformedURLException e) {
			WLog.sendException(e);
			throw new ServiceException("Server Error. Please try again later.");
		}catch (IOException e) {
			WLog.sendException(e);
			throw new ServiceException("Connection Error : please check your connection and try again later.");
		}
		finally {
			// Closing in finally covers every path; a close failure throws here, replacing both a
			// returned body and any earlier exception with the connection-error ServiceException.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (IOException e) {
				WLog.sendException(e);
				throw new ServiceException("Connection Error : please check your connection and try again later.");
			}
		}
	}

}
