package com.belderel.dominospizza.dataaccess;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.HttpMethod;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Sends one request off the UI thread and hands the answer to a repository method found by
 * reflection. The parameters are the repository, its success and failure methods (each taking one
 * String), the URL and the pairs to post; null pairs make the request a GET. Both methods run on
 * the UI thread: since API 30 an AsyncTask reports to the main looper whichever thread executes
 * it, so the tracker timer thread may start one too. Nothing here touches views before that.
 */
public class HttpRequestAsyncTask extends AsyncTask<Object, Void, String> {

	private static final String LOG_TAG = "HttpRequestAsyncTask";

	private Context mContext;
	private Object mRepository;
	private Method mSuccessMethod;
	private Method mFailureMethod;
	/**
	 * Set in doInBackground when the request fails. onPostExecute then calls the failure method
	 * with it instead of the success method.
	 */
	private String mErrorMessage;

	public HttpRequestAsyncTask(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		mRepository = params[0];
		mSuccessMethod = (Method) params[1];
		mFailureMethod = (Method) params[2];
		String url = (String) params[3];
		// Every repository builds its pairs as a List<NameValuePair>.
		@SuppressWarnings("unchecked")
		List<NameValuePair> pairs = (List<NameValuePair>) params[4];

		if (!Utilities.isNetworkAvailable(mContext)) {
			mErrorMessage = mContext.getString(R.string.unableConnectError);
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(Settings.requestTimeout * 1000);
			connection.setReadTimeout(Settings.requestTimeout * 1000);
			connection.setRequestMethod(pairs == null ? HttpMethod.GET.name() : HttpMethod.POST.name());
			if (pairs != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream body = connection.getOutputStream();
				body.write(URLEncodedUtils.format(pairs, "UTF-8").getBytes("UTF-8"));
				body.close();
			}
			// Any answer but 200 is a failure, so an error page never reaches the JSON parsing.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOG_TAG, url + " answered " + connection.getResponseCode());
				mErrorMessage = mContext.getString(R.string.unableConnectError);
				return null;
			}
			return Utilities.convertStreamToString(connection.getInputStream());
		} catch (Exception e) {
			Log.e(LOG_TAG, url, e);
			mErrorMessage = mContext.getString(R.string.unableConnectError);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A callback that throws (several parse a failed answer after verifyResponse already reported
	 * it) is only logged, so the exception does not reach the looper.
	 */
	@Override
	protected void onPostExecute(String result) {
		try {
			if (mErrorMessage != null) {
				mFailureMethod.invoke(mRepository, mErrorMessage);
			} else {
				mSuccessMethod.invoke(mRepository, result);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "callback failed", e);
		}
	}
}
