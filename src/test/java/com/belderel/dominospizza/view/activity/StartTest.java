package com.belderel.dominospizza.view.activity;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void launcherDownloadsStreetsAndSuggestsCities() throws Exception {
		RegisterWithoutAccountActivity activity = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		AutoCompleteTextView city = (AutoCompleteTextView) activity.findViewById(R.id.cityAutoCompleteTextView);

		waitFor(() -> activity.getDownloadManager() != null);
		completeDownloads(activity);

		ListAdapter cities = city.getAdapter();
		assertEquals(2, cities.getCount());
		assertEquals("KRAKÓW", cities.getItem(0));
		assertEquals("WARSZAWA", cities.getItem(1));
	}
}
