package com.cylevik.pxl;

import static org.junit.Assert.assertTrue;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.view.activity.RegisterWithoutAccountActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class CylevikTrackerTest extends AppTest {

	private static List<String> hitsSince(int from) {
		List<String> hits = server.getTrackerHits();
		return hits.subList(from, hits.size());
	}

	@Test
	public void firstStartSendsInstallLaterStartsSendStart() {
		// A first start of a fresh install: the library keeps its preferences in a static, which outlives a test here.
		Pref.init(RuntimeEnvironment.getApplication());
		int before = server.getTrackerHits().size();
		RegisterWithoutAccountActivity form = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		// The library waits 5 s on a real Timer before the install event.
		waitFor(() -> Pref.wasInstallSent(form));
		assertTrue(hitsSince(before).stream().anyMatch(hit -> hit.startsWith("/cn/?phase=0&app_id=com.belderel.dominospizza&")
				&& hit.contains("&mk_version=1.0&") && hit.contains("&sdk_version=2.4.2&os=android&") && hit.contains("&conversion_time=")));

		int later = server.getTrackerHits().size();
		Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup();
		waitFor(() -> hitsSince(later).stream().anyMatch(hit -> hit.startsWith("/ae/?phase=1&app_id=com.belderel.dominospizza&")));
	}

	@Test
	public void anExternalTrackersInstallSendsTheTokenTheApkCarriesAsItsZipComment() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.setComment("campaign42");
		}
		Pref.init(RuntimeEnvironment.getApplication());
		int before = server.getTrackerHits().size();
		RegisterWithoutAccountActivity form = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		// The device installs the app from that file.
		ReflectionHelpers.setField(ReflectionHelpers.getField(form.getBaseContext(), "mPackageInfo"), "mAppDir", apk.getPath());

		CylevikTracker.trackAppStart(form, true);
		waitFor(() -> Pref.wasInstallSent(form));
		assertTrue(hitsSince(before).stream().anyMatch(hit -> hit.startsWith("/cn/?phase=0&") && hit.contains("&token=campaign42")));
	}
}
