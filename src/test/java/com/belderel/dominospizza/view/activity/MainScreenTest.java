/*
 * Robolectric tests of the main screen that opens after a store address is entered. The first test
 * checks the drawer, the category grid and the action-bar button that slides the drawer shut and
 * open again. The second test checks the back-press guard at the root screen. After each drawer
 * toggle, settle must run before isDrawerOpen is checked, because the slide only finishes when its
 * time has passed and its last frame has been played.
 */
package com.belderel.dominospizza.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

	/** Robolectric draws no frames: lets the slide's time pass and plays the frame that ends it. */
	private static void settle(DrawerLayout drawer) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// computeScroll runs after the clock has moved, so the drawer's scroller finds its slide
		// over and jumps to the end position; the final idle then runs whatever that step posted.
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storeModeDrawerAndCategoryGrid() {
		Activity main = enterAddress("WARSZAWA", "PUŁAWSKA", "3");
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView rows = (ListView) main.findViewById(R.id.left_drawer);
		assertTrue(drawer.isDrawerOpen(rows));
		assertEquals(7, rows.getAdapter().getCount());
		assertEquals("Menu", rows.getAdapter().getItem(0));
		assertEquals("Change address", rows.getAdapter().getItem(6));

		GridView grid = (GridView) main.findViewById(R.id.menuGridView);
		// The grid gets its adapter asynchronously, so waitFor polls until it is set before the
		// count is read.
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(5, grid.getAdapter().getCount());
		View pizza = grid.getAdapter().getView(0, null, grid);
		assertEquals("Pizza", ((TextView) pizza.findViewById(R.id.infoTextView)).getText().toString());
		assertEquals(R.drawable.pizza, shadowOf(((ImageView) pizza.findViewById(R.id.infoImageView)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, main.findViewById(R.id.repeatLastOrderButton).getVisibility());

		// The menu button is the first child of the action bar's custom view.
		View menuButton = ((ViewGroup) main.getActionBar().getCustomView()).getChildAt(0);
		menuButton.performClick();
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(rows));
		menuButton.performClick();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(rows));
	}

	@Test
	public void backAtTheRootLeavesOnASecondPressWithinTwoSeconds() {
		Activity main = enterAddress("KRAKÓW", "FLORIAŃSKA", "1");
		main.onBackPressed();
		assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so the next press counts as a first press again:
		// it shows a second toast and does not finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());

		// This third press comes within two seconds of the second one, so it finishes the
		// activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
