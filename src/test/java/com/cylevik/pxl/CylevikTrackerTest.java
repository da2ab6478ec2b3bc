/*
 * Robolectric tests of the CylevikTracker library's requests to the test server's tracking
 * endpoint. Each test notes how many hits the server has recorded, triggers an app start, an
 * update or a deposit, and waits for new hits whose path and phase match. hitsSince returns only
 * the hits after the noted count, and query decodes a hit's parameters for comparison. Pref.init
 * is called first where a test needs the library's preferences set up again.
 */
package com.cylevik.pxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.view.activity.RegisterWithoutAccountActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class CylevikTrackerTest extends AppTest {

	private static List<String> hitsSince(int from) {
		List<String> hits = server.getTrackerHits();
		// subList is a view over the server's list from the noted count on; a count above the
		// current size throws.
		return hits.subList(from, hits.size());
	}

	/** The values of a hit's query, decoded as the endpoint decodes them. */
	private static Map<String, String> query(String hit) {
		Map<String, String> values = new HashMap<>();
		// Takes the text after the first '?'. When there is no '?', indexOf gives -1 and the whole
		// hit is parsed.
		for (String pair : hit.substring(hit.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			// Pairs with no '=' or with an empty name are skipped. Only the first '=' splits, so
			// "a=b=c" gives a mapped to "b=c".
			if (eq > 0) {
				// Decoding name and value separately keeps an encoded & or = inside a value, as
				// free_text needs.
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	@Test
	public void firstStartSendsInstallLaterStartsSendStart() {
		// A first start of a fresh install: the library keeps its preferences in a static, which outlives a test here.
		Pref.init(RuntimeEnvironment.getApplication());
		int before = server.getTrackerHits().size();
		RegisterWithoutAccountActivity form = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		// The library waits 5 s on a real Timer before the install event.
		waitFor(() -> Pref.wasInstallSent(form));
		// The install hit uses path /cn/ and phase 0, and must carry the app id, version, SDK
		// fields and a conversion time.
		assertTrue(hitsSince(before).stream().anyMatch(hit -> hit.startsWith("/cn/?phase=0&app_id=com.belderel.dominospizza&")
				&& hit.contains("&mk_version=1.0&") && hit.contains("&sdk_version=2.4.2&os=android&") && hit.contains("&conversion_time=")));

		int later = server.getTrackerHits().size();
		// A second start, with the install now recorded, must send a phase 1 start hit instead.
		Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup();
		waitFor(() -> hitsSince(later).stream().anyMatch(hit -> hit.startsWith("/ae/?phase=1&app_id=com.belderel.dominospizza&")));
	}

	@Test
	public void anExternalTrackersInstallSendsTheTokenTheApkCarriesAsItsZipComment() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			// The zip comment is the token the install hit is expected to carry.
			zip.setComment("campaign42");
		}
		Pref.init(RuntimeEnvironment.getApplication());
		int before = server.getTrackerHits().size();
		RegisterWithoutAccountActivity form = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		// The device installs the app from that file.
		ReflectionHelpers.setField(ReflectionHelpers.getField(form.getBaseContext(), "mPackageInfo"), "mAppDir", apk.getPath());

		// The start is triggered by hand after the app directory points at the file, so this start
		// can read the file's comment.
		CylevikTracker.trackAppStart(form, true);
		waitFor(() -> Pref.wasInstallSent(form));
		assertTrue(hitsSince(before).stream().anyMatch(hit -> hit.startsWith("/cn/?phase=0&") && hit.contains("&token=campaign42")));
	}

	@Test
	public void anUpdateThatFailedOfflineIsRecordedOnceWhenTheNextStartIsOnline() throws Exception {
		// The app was updated from version 0 after its install was sent.
		Context app = RuntimeEnvironment.getApplication();
		Pref.init(app);
		Pref.setInstallSent(app);
		// The install is marked as sent and the stored version set to 0, so the running app counts
		// as updated.
		Pref.setAppVersion(app, 0);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		CylevikTracker.trackAppStart(app, false);
		// While offline, the update is saved as a pending request in Pref.
		waitFor(() -> Pref.getUpdateRequest(app) != null);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		int before = server.getTrackerHits().size();
		CylevikTracker.trackAppStart(app, false);
		// Once online, the next start clears the saved request and sends its start hit.
		waitFor(() -> Pref.getUpdateRequest(app) == null && hitsSince(before).stream().anyMatch(hit -> hit.startsWith("/ae/?phase=1&")));
		// Lets an update sent beside the saved one land.
		Thread.sleep(500);
		// Exactly one phase 2 hit: the pending update is recorded once, not a second time.
		assertEquals(1, hitsSince(before).stream().filter(hit -> hit.startsWith("/ae/?phase=2&")).count());
	}

	@Test
	public void aDepositReachesTheEndpointWithItsValuesWhole() {
		String agent = "Dalvik/2.1.0 (Linux; U; Android 15; Pixel 8 Build/AP3A.240905.015)";
		// A known http.agent value lets app_ua be compared. The finally block clears the property
		// so it does not leak into other tests.
		System.setProperty("http.agent", agent);
		try {
			int before = server.getTrackerHits().size();
			// A plus sign in the user id, a fractional amount, and free text with spaces and an
			// ampersand all need URL encoding. Decoding each back to an equal value shows nothing
			// was cut or changed.
			CylevikTracker.trackAppDeposit(RuntimeEnvironment.getApplication(), false, "anna+1@example.com", "PZ01", 0.5f, "PLN", 1,
					"extra cheese & olives");
			waitFor(() -> hitsSince(before).stream().anyMatch(hit -> hit.startsWith("/ae/?phase=4&")));
			Map<String, String> deposit = query(hitsSince(before).stream().filter(hit -> hit.startsWith("/ae/?phase=4&")).findFirst().get());
			assertEquals("anna+1@example.com", deposit.get("userid"));
			assertEquals("extra cheese & olives", deposit.get("free_text"));
			assertEquals(agent, deposit.get("app_ua"));
			// The float 0.5f reaches the endpoint as "0.5".
			assertEquals("0.5", deposit.get("amount"));
		} finally {
			System.clearProperty("http.agent");
		}
	}
}
