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
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import shopstub.ShopServer;

/**
 * Base of the app's tests: starts the stub shop server once, points the app at it through the
 * system properties the app reads, and plays the device's part that Robolectric has none of
 * (granting the manifest's permissions, fetching what DownloadManager queued).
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

	@Before
	public void grantPermissions() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(application).grantPermissions(info.requestedPermissions);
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
