/*
 * Tests of the street download that RegisterWithoutAccountActivity starts when it launches. A
 * complete download fills the city suggestions. A download removed before it is polled must end
 * the polling task and report the missing file. Unmounted storage must queue nothing. The first
 * two tests wait for getDownloadManager to be non-null before they touch the download, because it
 * is set after setup returns.
 */
package com.belderel.dominospizza.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.DownloadManagerAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTest {

	@Test
	public void launcherDownloadsStreetsAndSuggestsCities() throws Exception {
		RegisterWithoutAccountActivity activity = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		AutoCompleteTextView city = (AutoCompleteTextView) activity.findViewById(R.id.cityAutoCompleteTextView);

		waitFor(() -> activity.getDownloadManager() != null);
		// completeDownloads, from AppTest, finishes the queued download so that the city adapter
		// can be filled; the two cities are then sorted as listed.
		completeDownloads(activity);

		ListAdapter cities = city.getAdapter();
		assertEquals(2, cities.getCount());
		assertEquals("KRAKÓW", cities.getItem(0));
		assertEquals("WARSZAWA", cities.getItem(1));
	}

	@Test
	public void downloadThatEndsWithoutItsFileEndsThePollingAndShowsTheError() throws Exception {
		RegisterWithoutAccountActivity activity = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		waitFor(() -> activity.getDownloadManager() != null);
		// The download is removed before the task polls it, so the query finds no row.
		List<Runnable> held = new ArrayList<>();
		DownloadManagerAsyncTask task = new DownloadManagerAsyncTask(activity);
		// The executor only stores the task's runnable and does not run it, so the remove below
		// happens before the polling starts.
		task.executeOnExecutor(held::add);
		activity.getDownloadManager().remove(activity.getEnqueue());
		Thread polling = new Thread(held.get(0));
		polling.start();
		// The join is capped at two seconds, so a poll that never ends leaves the thread alive and
		// makes ended false instead of hanging the test.
		polling.join(2000);
		boolean ended = !polling.isAlive();
		// cancel runs before the assertion, so the task is cancelled even when the check fails.
		task.cancel(true);
		assertTrue(ended);

		// Reported done with no file written: the copy fails and says so.
		activity.onDownloadCompleted();
		assertTrue(AccountTest.errorShown(activity).contains("streets.sqlite"));
	}

	@Test
	public void unmountedStorageQueuesNoDownload() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		RegisterWithoutAccountActivity activity = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		// With the storage unmounted, calling the check again must still create no download
		// manager and leave the progress dialog closed.
		activity.checkStreetsDatabaseRequestFinished();

		assertNull(activity.getDownloadManager());
		assertFalse(activity.getProgressDialog().isShowing());
	}
}
