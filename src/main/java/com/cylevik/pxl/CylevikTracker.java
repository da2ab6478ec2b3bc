/*
 * Reports app lifecycle and user events to a tracking server as HTTP GET requests. The public
 * entry points first resend any saved install or update URL, then build an event URL with
 * TrackerRequestBuilder and pass it to sendRequest. sendRequest fetches the URL on its own thread
 * after adding the stored token and, for installs, the seconds since install. Pref holds the
 * shared state: failed install or update URLs to resend, whether the install was sent, and the app
 * version stored on success, which later starts compare against to detect an upgrade.
 */
package com.cylevik.pxl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class CylevikTracker {
	static final String SDK_VERSION = "2.4.2";

	/**
	 * Both bases can be redirected through the "tracker.baseUrl" system property, read once at
	 * class load; installs go to the conversion path, every other phase to the app event path.
	 */
	private static final String BASE_CONVERSION_URL = System.getProperty("tracker.baseUrl", "https://events.sdk.example") + "/cn/?";
	private static final String BASE_APPEVENT_URL = System.getProperty("tracker.baseUrl", "https://events.sdk.example") + "/ae/?";

	private static final String CONVERSION_TIME_FIELD = "conversion_time";

	private static final String LOG_TAG = "CylevikTracker";

	/**
	 * The phase decides the base URL, whether conversion_time is appended, and what requestFailed
	 * and requestSucceeded store in Pref.
	 */
	public enum AppPhase {
		Install(0), Start(1), Update(2), Register(3), Deposit(4), Dynamic_Event(5);

		final int value;

		private AppPhase(int v) {
			value = v;
		}
	}

	/**
	 * Set to the package name by every public entry point and by trackInstall; sendStartRequest
	 * and trackUpgrade only read it, so one of those must run first.
	 */
	static String appId;

	/**
	 * Picks one of four paths. If the install was sent, it sends an update when the version rose,
	 * then a start. Otherwise, with an external tracker and no stored token, it installs once a
	 * token is found. With no token, it installs after 5 s. With a token stored, it runs
	 * StartRequestIfNotSent after 5 s. The timer callbacks cast context to Activity, so these
	 * paths need an Activity.
	 */
	public static void trackAppStart(final Context context, final boolean externalTrackerExist) {
		appId = context.getPackageName();

		try {
			sendCachedRequests(context);
			if (Pref.wasInstallSent(context)) {
				int oldVer = Pref.getAppVersion(context);
				int newVer = getAppVersion(context);

				if (newVer > oldVer)
					trackUpgrade(context);

				sendStartRequest(context);
			} else if (externalTrackerExist && !Pref.isTokenAvailable(context)) {
				CylevikExternal.getTokenFromAPK(context, new ExternalListener() {
					@Override
					public void onTokenFound(String token) {
						trackInstall(context, token);

						// The install request runs on its own thread, so this start follows it by
						// 2 s; nothing waits for the install response.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sendStartRequest(context); // send start call after install. This code will be
																	// running on UI thread
									}
								});
							}
						}, 2000);
					}
				});
			} else if (!Pref.isTokenAvailable(context)) {
				Log.d(LOG_TAG, "waiting 5 secs for install intent...");
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Rechecked after the wait, because an install that succeeded
								// during those 5 s has already set the flag.
								if (!Pref.wasInstallSent(context))
									trackInstall(context, null); // send install call. This code will be
																	// running on UI thread
							}
						});
					}
				}, 5000);
			} else {
				// A token is stored but no install was recorded as sent.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						((Activity) context).runOnUiThread(new StartRequestIfNotSent(context));
					}
				}, 5000);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackAppStart " + e.toString());
		}

	}

	/**
	 * Saved URLs already carry token= and conversion_time=, so the append steps in sendRequest
	 * leave them as they are and the original conversion time is reused. A saved URL is removed
	 * only on success; another failure stores it again.
	 */
	static void sendCachedRequests(final Context context) {
		String installReq = Pref.getInstallRequest(context);
		if (installReq != null && !installReq.equals("")) {
			sendRequest(context, installReq, AppPhase.Install);
			Log.d(LOG_TAG, "had saved install request");
		}
		String updateReq = Pref.getUpdateRequest(context);
		if (updateReq != null && !updateReq.equals("")) {
			sendRequest(context, updateReq, AppPhase.Update);
			Log.d(LOG_TAG, "had saved udpate request");
		}
	}

	static void sendStartRequest(Context context) {
		final String finalUrl = TrackerRequestBuilder.buildTrackerString(context, appId, BASE_APPEVENT_URL,
				AppPhase.Start, null);
		sendRequest(context, finalUrl, AppPhase.Start);
	}

	static void trackUpgrade(Context appContext) {
		try {
			// Read before the version: a resend that succeeds stores the version, then removes it.
			String updateReq = Pref.getUpdateRequest(appContext);
			int oldVer = Pref.getAppVersion(appContext);
			int newVer = getAppVersion(appContext);

			Log.d(LOG_TAG, "old app version: " + oldVer);
			Log.d(LOG_TAG, "new app version: " + newVer);

			// A stored version of -1 skips the update event even when the new version is higher. So
			// does a saved update request, which sendCachedRequests has just resent.
			if (oldVer != -1 && newVer > oldVer && (updateReq == null || updateReq.equals(""))) {
				final String finalUrl = TrackerRequestBuilder.buildTrackerString(appContext, appId, BASE_APPEVENT_URL,
						AppPhase.Update, null);
				sendRequest(appContext, finalUrl, AppPhase.Update);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackUpgrade " + e.toString());
		}
	}

	/**
	 * Sends only when userId is non-empty; a null freeText is simply left out.
	 */
	public static void trackAppRegister(Context context, boolean externalTrackerExist, String userId, String freeText) {
		try {
			appId = context.getPackageName();
			sendCachedRequests(context);

			if (userId == null || userId.length() == 0)
				Log.d(LOG_TAG, "error sending register track, user id is null! ");
			else {
				DataObject dataOb = new DataObject();
				dataOb.setUserId(userId);

				if (freeText != null)
					dataOb.setFreeText(freeText);

				final String finalUrl = TrackerRequestBuilder.buildTrackerString(context, appId, BASE_APPEVENT_URL,
						AppPhase.Register, dataOb);
				sendRequest(context, finalUrl, AppPhase.Register);
			}

		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackAppRegister " + e.toString());
		}
	}

	/**
	 * The checks run in order and the first failure only logs and returns. For example, amount 0
	 * with valid ids and currency logs the amount error and sends nothing. Units must also be at
	 * least 1.
	 */
	public static void trackAppDeposit(Context context, boolean externalTrackerExist, String userId, String itemId, float amount,
			String currency, int units, String freeText) {
		try {
			appId = context.getPackageName();
			DataObject dataOb = new DataObject();
			sendCachedRequests(context);

			if (userId == null || userId.length() == 0)
				Log.d(LOG_TAG, "error sending Deposit track, user id is null! ");
			else {
				dataOb.setUserId(userId);

				if (itemId == null || itemId.length() == 0)
					Log.d(LOG_TAG, "error sending Deposit track, item id is null! ");
				else {
					dataOb.setItemId(itemId);

					if (currency == null || currency.length() == 0)
						Log.d(LOG_TAG, "error sending Deposit track, currency is null! ");
					else {
						dataOb.setCurrency(currency);

						if (!dataOb.isCurrenySupported())
							Log.d(LOG_TAG, "error sending Deposit track, currency is not supported! ");
						else {
							if (amount <= 0)
								Log.d(LOG_TAG, "error sending Deposit track, amount must be higher then 0!");
							else {
								dataOb.setAmount(amount);

								if (units <= 0)
									Log.d(LOG_TAG, "error sending Deposit track, units must be higher then 0!");
								else {
									dataOb.setUnits(units);

									if (freeText != null)
										dataOb.setFreeText(freeText);

									final String finalUrl = TrackerRequestBuilder.buildTrackerString(context, appId, BASE_APPEVENT_URL,
											AppPhase.Deposit, dataOb);
									sendRequest(context, finalUrl, AppPhase.Deposit);
								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDeposit " + e.toString());
		}
	}

	/**
	 * Needs a non-empty userId and eventName; the log messages reuse the deposit wording.
	 */
	public static void trackAppDynamicEvent(Context context, boolean externalTrackerExist, String userId, String eventName,
			String freeText) {
		try {
			appId = context.getPackageName();
			DataObject dataOb = new DataObject();
			sendCachedRequests(context);

			if (userId == null || userId.length() == 0)
				Log.d(LOG_TAG, "error sending Deposit track, user id is null! ");
			else {
				dataOb.setUserId(userId);

				if (eventName == null || eventName.length() == 0)
					Log.d(LOG_TAG, "error sending Deposit track, eventName is null! ");
				else {
					dataOb.setEventName(eventName);

					if (freeText != null)
						dataOb.setFreeText(freeText);

					final String finalUrl = TrackerRequestBuilder.buildTrackerString(context, appId, BASE_APPEVENT_URL,
							AppPhase.Dynamic_Event, dataOb);
					sendRequest(context, finalUrl, AppPhase.Dynamic_Event);
				}
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDynamicEvent " + e.toString());
		}
	}

	/**
	 * Does nothing once an install was recorded as sent. The install time and token are stored
	 * before the URL is built, so appendConversionTime and appendToken can read them on the send
	 * thread.
	 */
	static void trackInstall(Context appContext, String token) {
		appId = appContext.getPackageName();
		if (!Pref.wasInstallSent(appContext)) {
			Pref.setInstallTime(appContext);
			Pref.setToken(appContext, token);

			final String finalUrl = TrackerRequestBuilder.buildTrackerString(appContext, appId, BASE_CONVERSION_URL,
					AppPhase.Install, null);

			sendRequest(appContext, finalUrl, AppPhase.Install);
		}
	}

	private static boolean isInternetAvailable(Context cont) {
		ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Skipped when the URL already has token=, so a resent URL does not get a second one. A null
	 * stored token leaves the URL unchanged.
	 */
	private static String appendToken(Context context, String url) {

		try {
			if (!url.contains("token=")) {
				String token = Pref.getToken(context);

				if (token != null)
					url = url + "&token=" + TrackerRequestBuilder.encode(token);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDynamicEvent " + e.toString());
			return "";
		}

		return url;
	}

	/**
	 * Whole seconds since the stored install time, truncated by integer division. For example,
	 * install at 1,000,000 ms and now 1,090,500 ms gives 90. A missing install time (0 or less)
	 * sends 0.
	 */
	private static String appendConversionTime(Context context, String url) {

		try {
			if (!url.contains(CONVERSION_TIME_FIELD + "=")) {
				long currTimeMilis = System.currentTimeMillis();
				long installTimeMilis = Pref.getInstallTime(context);
				int conversionTime = 0;
				if (installTimeMilis > 0)
					conversionTime = (int) ((currTimeMilis - installTimeMilis) / 1000);

				url = url + "&" + CONVERSION_TIME_FIELD + "=" + String.valueOf(conversionTime);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDynamicEvent " + e.toString());
			return "";
		}

		return url;
	}

	/**
	 * Returns at once; the request runs on a new thread, so callers get no result.
	 */
	private synchronized static void sendRequest(final Context appContext, final String url, final AppPhase phase) {
		new Thread(new Runnable() {
			public void run() {
				switch (phase) {
				case Install:
					Log.d(LOG_TAG, "install sendRequest");
					break;
				case Start:
					Log.d(LOG_TAG, "AppStart sendRequest");
					break;
				case Update:
					Log.d(LOG_TAG, "update sendRequest");
					break;
				case Register:
					Log.d(LOG_TAG, "Register sendRequest");
					break;
				case Deposit:
					Log.d(LOG_TAG, "Deposit sendRequest");
					break;
				case Dynamic_Event:
					Log.d(LOG_TAG, "Event sendRequest");
					break;
				default:
					break;
				}

				try {
					String updUrl;

					// Conversion time is appended before the token, so a saved install URL has
					// both and is resent unchanged.
					if (phase == AppPhase.Install) {
						updUrl = appendConversionTime(appContext, url);
						updUrl = appendToken(appContext, updUrl);
					} else
						updUrl = appendToken(appContext, url);

					HttpClient httpclient = new DefaultHttpClient();
					// The values are URL-encoded already, so the URL is parsed as it is. The
					// multi-argument URI constructor would encode each '%' once more.
					URL u = new URI(updUrl).toURL();

					// When offline, the already extended URL is stored through requestFailed,
					// keeping the conversion time measured now.
					if (!isInternetAvailable(appContext)) {
						requestFailed(appContext, updUrl, phase);
					} else {
						HttpGet request = new HttpGet(u.toString());
						request.addHeader("Accept-Language", TrackerRequestBuilder.getLocaleProper());
						HttpResponse response = httpclient.execute(request);
						// Only HTTP 200 counts as success; any other status or a missing status
						// line is treated as a failure.
						if (response != null && response.getStatusLine() != null
								&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
							requestSucceeded(appContext, phase);
						else
							requestFailed(appContext, updUrl, phase);
					}
					httpclient.getConnectionManager().shutdown();

				} catch (Exception ex) {
					// Exceptions are only logged and are not passed to requestFailed, so nothing
					// is saved for resending in that case.
					if (ex.getMessage() != null)
						Log.e(LOG_TAG, ex.getMessage());
				}
			}
		}).start();

	}

	/**
	 * Only install and update URLs are kept for resending, each in a single slot that a later
	 * failure overwrites. Start, register, deposit and event requests that fail are dropped.
	 */
	private static void requestFailed(Context appContext, String url, AppPhase phase) {
		switch (phase) {
		case Install:
			Pref.setInstallRequest(appContext, url);
			Log.d(LOG_TAG, "install requestFailed");
			break;
		case Start:
			Log.d(LOG_TAG, "AppStart requestFailed");
			break;
		case Update:
			Pref.setUpdateRequest(appContext, url);
			Log.d(LOG_TAG, "update requestFailed");
			break;
		case Register:
			Log.d(LOG_TAG, "Register requestFailed");
			break;
		case Deposit:
			Log.d(LOG_TAG, "Deposit requestFailed");
			break;
		case Dynamic_Event:
			Log.d(LOG_TAG, "Event requestFailed");
			break;
		default:
			break;
		}
	}

	private static void requestSucceeded(Context ctx, AppPhase phase) {
		switch (phase) {
		// The stored version becomes the baseline that trackAppStart compares against, and setting
		// the sent flag routes later starts to the start and upgrade path.
		case Install:
			Pref.removeInstallTime(ctx);
			Pref.setInstallSent(ctx);
			Pref.setAppVersion(ctx, getAppVersion(ctx));

			Log.d(LOG_TAG, "install requestSucceeded");
			Pref.removeInstallRequest(ctx);
			break;
		case Start:
			Log.d(LOG_TAG, "AppStart requestSucceeded");
			break;
		case Update:
			// Storing the new version stops the next start from sending the same update again.
			Pref.setAppVersion(ctx, getAppVersion(ctx));
			Pref.removeUpdateRequest(ctx);
			Log.d(LOG_TAG, "update requestSucceeded");
			break;
		case Register:
			Log.d(LOG_TAG, "Register requestSucceeded");
			break;
		case Deposit:
			Log.d(LOG_TAG, "Deposit requestSucceeded");
			break;
		case Dynamic_Event:
			Log.d(LOG_TAG, "Event requestSucceeded");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns versionCode, or 0 when the package is not found or the code is -1.
	 */
	private static int getAppVersion(Context ctx) {
		PackageInfo pi;
		try {
			pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
		if (pi == null || pi.versionCode == -1) {
			return 0;
		}
		return pi.versionCode;
	}

	private static long getInstallTimeMilis(Context appContext, int trueApiLevel) {
		long installTime = -1;
		if (trueApiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			String myPackageName = appContext.getPackageName();
			PackageInfo myPackageInfo = null;
			try {
				myPackageInfo = appContext.getPackageManager().getPackageInfo(myPackageName, 0);
			} catch (Exception ex) {
			}
			if (myPackageInfo != null) {
				Field installTimeField = null;
				try {
					installTimeField = myPackageInfo.getClass().getField("firstInstallTime");
				} catch (Exception ex) {
				}
				if (installTimeField != null) {
					try {
						installTime = (Long) installTimeField.get(myPackageInfo);
					} catch (Exception ex) {
					}
				}
			}
		}
		return installTime;
	}

}
