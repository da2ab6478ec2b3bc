package com.belderel.dominospizza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.view.activity.LoginActivity;
import com.belderel.dominospizza.view.activity.RegisterWithoutAccountActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import shopstub.ShopServer;

/**
 * Base of the app's tests: starts the stub shop server once, points the app at it through the
 * system properties the app reads, and plays the device's part that Robolectric has none of
 * (granting the manifest's permissions, mounting external storage, fetching what
 * DownloadManager queued).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final ShopServer server = startServer();

	private static ShopServer startServer() {
		ShopServer shop = ShopServer.start(0);
		System.setProperty("shop.baseUrl", shop.getUrl());
		System.setProperty("shop.imageUrl", shop.getUrl());
		System.setProperty("tracker.baseUrl", shop.getUrl());
		return shop;
	}

	private static int accounts;

	@Before
	public void resetApp() throws Exception {
		User.getUserinstance().clear();
		Basket.getBasketInstance().clear();
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(application).grantPermissions(info.requestedPermissions);
		// A device's external storage is mounted; Robolectric starts with it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Creates a new account on the stub (Warsaw, store 1) and gives its e-mail; the password is "secret1". */
	public static String newAccount() throws Exception {
		String email = "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
		String data = "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"repeatpassword\":\"secret1\",\"firstname\":\"Anna\","
				+ "\"lastname\":\"Kowalska\",\"phone\":\"501234567\",\"street\":\"PUŁAWSKA\",\"housenumber\":\"3\",\"city\":\"WARSZAWA\","
				+ "\"postalcode\":\"02-001\",\"agrregulations\":\"1\"}";
		String reply = call("userRegister", "data", data);
		if (!reply.contains("\"code\":1")) {
			throw new AssertionError(reply);
		}
		return email;
	}

	/** Posts one API call to the stub as another client would and gives its reply. */
	public static String call(String method, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder("method=" + method + "&languagecode=en");
		for (int i = 0; i < pairs.length; i += 2) {
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/api/rest/").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Logs in through the login screen as a user does and gives the main screen it opens. */
	public static Activity logIn(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return openStarted(login);
	}

	/** Enters a delivery address without an account, as a user does, and gives the main screen it opens. */
	public static Activity enterAddress(String city, String street, String house) {
		RegisterWithoutAccountActivity form = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		((EditText) form.findViewById(R.id.cityAutoCompleteTextView)).setText(city);
		((EditText) form.findViewById(R.id.streetAutoCompleteTextView)).setText(street);
		((EditText) form.findViewById(R.id.houseflatEditText)).setText(house);
		form.findViewById(R.id.saveAndProceedButton).performClick();
		return openStarted(form);
	}

	/** Types the text into the activity's edit field with this id. */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until the activity starts another one, then builds and shows that one as the system would. */
	public static Activity openStarted(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does what the device's DownloadManager does: fetches each queued file and reports it done. */
	public static void completeDownloads(Activity activity) throws Exception {
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(manager);
		for (long id = 0; id <= shadow.getRequestCount(); id++) {
			DownloadManager.Request queued = shadow.getRequest(id);
			if (queued == null || shadowOf(queued).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
				continue;
			}
			ShadowDownloadManager.ShadowRequest request = shadowOf(queued);
			File destination = new File(request.getDestination().getPath());
			destination.getParentFile().mkdirs();
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			// A device hands a receiver the context that registered it; Robolectric hands its base context.
			Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
			for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(done)) {
				receiver.onReceive(activity, done);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
