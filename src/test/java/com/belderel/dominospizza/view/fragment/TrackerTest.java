/*
 * Robolectric tests of the order tracker and its order history. placeOrder puts orders straight
 * onto the test server; the app is then logged in and the tracker is opened through the drawer.
 * The tracker polls the server for the order status. pollFaster shortens the polling period before
 * each test and stopPolling restores it afterwards. The server counts those requests per order in
 * trackerpolls, which polls reads. assertPollingStopped checks that this count stays still over an
 * interval. Status changes are driven with server.advanceClock and seen through the header image.
 */
package com.belderel.dominospizza.view.fragment;

import static com.belderel.dominospizza.view.fragment.ProductsTest.assertNoCallbackFailed;
import static com.belderel.dominospizza.view.fragment.ProductsTest.recreate;
import static com.belderel.dominospizza.view.fragment.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.view.activity.MainActivity_smartphones;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrackerTest extends AppTest {
	/**
	 * Polling period used during the tests; idle and assertPollingStopped treat it as milliseconds
	 * of wall time.
	 */
	private static final int PERIOD = 200;
	private static final String SIDES = "[{\"productcode\":\"SI01\",\"itemquantity\":\"3\"}]";
	/**
	 * Field initializers run when the test instance is built, before pollFaster changes the
	 * static, so this captures the app's own value for stopPolling to restore.
	 */
	private final int frequency = Settings.trackerStatusCheckFrequency;
	/**
	 * Kept in a field so stopPolling can reach the tracker fragment. It stays null if a test fails
	 * before assigning it.
	 */
	private Activity main;

	@Before
	public void pollFaster() {
		Settings.trackerStatusCheckFrequency = PERIOD;
	}

	/** Stops the polling a test left running, so its timer does not outlive the test. */
	@After
	public void stopPolling() {
		Settings.trackerStatusCheckFrequency = frequency;
		// The instanceof check below also covers a missing fragment and any other fragment under
		// that tag.
		Fragment tracker = main == null ? null : main.getFragmentManager().findFragmentByTag("trackerFragment");
		if (tracker instanceof TrackerFragment) {
			((TrackerFragment) tracker).stopCheckingTrackerStatus();
		}
	}

	/** Places a delivery order for the account: its server basket filled with the products, then sent. */
	static void placeOrder(String email, String products) throws Exception {
		// Gets a token straight from the server, without the app screens.
		String token = new JSONObject(call("userLogin", "email", email, "password", "secret1")).getJSONObject("result").getString("token");
		// Code 1 is asserted on both calls, so a failed setup stops the test here rather than
		// later in the UI.
		assertEquals(1, new JSONObject(call("basketAddProduct", "token", token, "products", products)).getInt("code"));
		String customer = "{\"firstname\":\"Anna\",\"lastname\":\"Kowalska\",\"phone\":\"501234567\",\"street\":\"PUŁAWSKA\","
				+ "\"housenumber\":\"3\",\"city\":\"WARSZAWA\",\"postalcode\":\"02-001\"}";
		assertEquals(1, new JSONObject(call("orderSend", "token", token, "storeid", "", "paymenttypeid", "1", "servicemethod", "1",
				"customer", customer)).getInt("code"));
	}

	private static int polls(String email) {
		// Parses trackerpolls of the last order in the server's list for the account. An account
		// with no orders makes get(-1) throw.
		return Integer.parseInt(server.getOrders(email).get(server.getOrders(email).size() - 1).get("trackerpolls"));
	}

	private static int header(ListView list) {
		ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.headerFirstImageView);
		// Identifies the header drawable by the resource it was created from, so a status can be
		// compared with an R.drawable id.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static String format(String pattern, String epochMillis) {
		// Formats server epoch milliseconds in Warsaw time. For example, "0" with HH:mm gives
		// 01:00, since Warsaw was one hour ahead of UTC then.
		return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("Europe/Warsaw")).format(Instant.ofEpochMilli(Long.parseLong(epochMillis)));
	}

	/** Lets a request already on its way land, then checks that no more status requests come; gives their count. */
	private static int assertPollingStopped(String email) {
		// The first wait lets a poll already in flight reach the server; otherwise it could raise
		// the count between the two reads.
		idle(5 * PERIOD);
		int before = polls(email);
		idle(5 * PERIOD);
		// No change over five periods, one second with PERIOD at 200, means no timer is polling
		// any more.
		assertEquals(before, polls(email));
		return before;
	}

	private static ListView openHistory(Activity main, ListView tracker, int orders) {
		// Row 4 of the tracker holds the history entry. The wait requires one history row per
		// order.
		shadowOf(tracker).performItemClick(4);
		waitFor(() -> main.findViewById(R.id.trackerHistoryListView) != null
				&& ((ListView) main.findViewById(R.id.trackerHistoryListView)).getChildCount() == orders);
		return (ListView) main.findViewById(R.id.trackerHistoryListView);
	}

	private static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Ends once the system clock passes end, so idle(1000) waits at least one second.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	private static ListView openTracker(Activity main) {
		// Drawer position 3 opens the tracker, which is ready once it shows its five rows.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
		waitFor(() -> main.findViewById(R.id.trackerListView) != null
				&& ((ListView) main.findViewById(R.id.trackerListView)).getChildCount() == 5);
		return (ListView) main.findViewById(R.id.trackerListView);
	}

	@Test
	public void trackerShowsLastOrderAndFollowsItsStatusUntilAnotherModuleOpens() throws Exception {
		String email = newAccount();
		placeOrder(email, SIDES);
		// The server clock moves an hour between the orders, so the tracker must show the second
		// order and not the first.
		server.advanceClock(60 * 60_000L);
		placeOrder(email, SIDES);
		// Index 1 is the second order placed, the one the tracker is expected to show.
		Map<String, String> last = server.getOrders(email).get(1);
		main = logIn(email, "secret1");
		ListView rows = openTracker(main);

		assertEquals(format("HH:mm", last.get("eta")), text(rows, 1, R.id.DeliveryTimeTextView));
		// The place and phone are the store's, not the customer address sent in placeOrder.
		assertEquals("MARSZAŁKOWSKA, WARSZAWA", text(rows, 2, R.id.deliveryPlaceTextView));
		assertEquals("+48 221234567", text(rows, 2, R.id.deliveryPlaceTelNumberTextView));
		assertEquals(format("yyyy-MM-dd", last.get("placedAt")), text(rows, 3, R.id.deliveryDetailsDateTextView));
		// Requiring a poll as well ties the first header to a status answered by the server.
		waitFor(() -> header(rows) == R.drawable.tracker_header_first && polls(email) > 0);
		// Sixteen server minutes later the header reaches the third image, and thirty more reach
		// the fifth.
		server.advanceClock(16 * 60_000L);
		waitFor(() -> header(rows) == R.drawable.tracker_header_third);
		server.advanceClock(30 * 60_000L);
		waitFor(() -> header(rows) == R.drawable.tracker_header_fifth);

		// Drawer position 0 opens another module, which must end the polling.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(0);
		assertPollingStopped(email);
	}

	@Test
	public void failedStatusRequestShowsErrorAndStopsPolling() throws Exception {
		String email = newAccount();
		placeOrder(email, SIDES);
		main = logIn(email, "secret1");
		openTracker(main);
		waitFor(() -> polls(email) > 0);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the next status request fails with the unable-to-connect
		// message.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		String error = main.getString(R.string.unableConnectError);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The network comes back before the check, so any poll that went on after the error would
		// reach the server and raise the count.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertPollingStopped(email);
	}

	@Test
	public void storeRowCallsTheStore() throws Exception {
		String email = newAccount();
		placeOrder(email, SIDES);
		main = logIn(email, "secret1");
		ListView rows = openTracker(main);

		rows.getChildAt(2).findViewById(R.id.deliveryPlaceTelNumberTextView).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The shown number +48 221234567 is dialled without its space.
		assertEquals("tel:+48221234567", call.getDataString());
	}

	@Test
	public void historyListsOrdersNewestFirstAndPausesPollingWhileOpen() throws Exception {
		String email = newAccount();
		placeOrder(email, SIDES);
		placeOrder(email, "[{\"productcode\":\"P01-M-TC\",\"itemquantity\":\"1\"},{\"productcode\":\"DR01\",\"itemquantity\":\"1\"}]");
		main = logIn(email, "secret1");
		ListView rows = openTracker(main);
		waitFor(() -> polls(email) > 0);

		ListView history = openHistory(main, rows, 2);
		// Newest first: the pizza order is row 0, named after its first product plus the count of
		// further lines, with two items.
		assertEquals("Margherita +1", text(history, 0, R.id.nameTextView));
		assertEquals("2", text(history, 0, R.id.quantityTextView));
		assertEquals("41.40 zł", text(history, 0, R.id.priceTextView));
		// The older garlic bread order is row 1, with the three pieces placed in SIDES.
		assertEquals("Garlic bread", text(history, 1, R.id.nameTextView));
		assertEquals("3", text(history, 1, R.id.quantityTextView));
		assertEquals("34.70 zł", text(history, 1, R.id.priceTextView));
		// While the history is open no polls arrive. The count is kept to prove that polling
		// resumes after Back.
		int paused = assertPollingStopped(email);

		main.onBackPressed();
		waitFor(() -> polls(email) > paused);
		// Back has also closed the history screen.
		assertEquals(null, main.findViewById(R.id.trackerHistoryListView));
	}

	@Test
	public void historyDetailsShowCouponAndProductLinesWithTotalAndSavings() throws Exception {
		String email = newAccount();
		// The pizza line carries a coupon code, so the details split into coupon and product
		// sections.
		placeOrder(email, "[{\"productcode\":\"P01-M-TC\",\"itemquantity\":\"1\",\"couponcode\":\"C100\"},"
				+ "{\"productcode\":\"SI01\",\"itemquantity\":\"2\"}]");
		main = logIn(email, "secret1");
		ListView history = openHistory(main, openTracker(main), 1);

		shadowOf(history).performItemClick(0);
		waitFor(() -> main.findViewById(R.id.basketListView) != null
				&& ((ListView) main.findViewById(R.id.basketListView)).getChildCount() == 5);
		ListView lines = (ListView) main.findViewById(R.id.basketListView);
		assertEquals("Coupons", text(lines, 0, R.id.basketHeaderTextView));
		assertEquals("Any medium pizza for 24.99 zł", text(lines, 1, R.id.nameTextView));
		assertEquals("One medium pizza of your choice.", text(lines, 1, R.id.descriptionTextView).trim());
		assertEquals("1", text(lines, 1, R.id.quantityTextView));
		assertEquals("24.99 zł", text(lines, 1, R.id.priceTextView));
		assertEquals("Products", text(lines, 2, R.id.basketHeaderTextView));
		assertEquals("Garlic bread", text(lines, 3, R.id.nameTextView));
		assertEquals("2", text(lines, 3, R.id.quantityTextView));
		assertEquals("19.80 zł", text(lines, 3, R.id.priceTextView));
		// The total adds the two lines: 24.99 + 19.80 = 49.79.
		assertEquals("49.79 zł", text(lines, 4, R.id.summaryPriceTextView));
		assertEquals("4.91 zł", text(lines, 4, R.id.summarySavingsPriceTextView));
	}

	@Test
	public void storeModeTrackerShowsEmptyRowsWithoutHistory() {
		main = enterAddress("WARSZAWA", "PUŁAWSKA", "3");
		// A guest whose token was never set (null) gets the same screen as one with an empty token.
		User.getUserinstance().setToken(null);
		ListView rows = openTracker(main);

		assertEquals("", text(rows, 1, R.id.DeliveryTimeTextView));
		assertEquals("", text(rows, 2, R.id.deliveryPlaceTelNumberTextView));
		assertEquals("", text(rows, 3, R.id.deliveryDetailsDateTextView));
		// Without an account there is no history, so its button is hidden.
		assertEquals(View.GONE, rows.getChildAt(4).findViewById(R.id.orderHistoryButton).getVisibility());
		rows.getChildAt(2).findViewById(R.id.deliveryPlaceTelNumberTextView).performClick();
		shadowOf(rows).performItemClick(4);
		// Runs any work the two clicks posted before asserting that neither had an effect.
		shadowOf(Looper.getMainLooper()).idle();
		// No call intent and no history screen came from the clicks.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(null, main.findViewById(R.id.trackerHistoryListView));
	}

	@Test
	public void moduleOpenedFromTheHistoryStopsPolling() throws Exception {
		String email = newAccount();
		placeOrder(email, SIDES);
		// Logs in only for its side effects; the activity it returns is not used.
		logIn(email, "secret1");
		// A main screen built here, so that the test can pause and resume it.
		ActivityController<MainActivity_smartphones> screen = Robolectric.buildActivity(MainActivity_smartphones.class).setup();
		main = screen.get();
		ListView rows = openTracker(main);
		waitFor(() -> polls(email) > 0);
		openHistory(main, rows, 1);
		// The screen goes off and on twice while the history is open.
		screen.pause().resume().pause().resume();
		// After history and the pause and resume cycles, leaving through the drawer must still end
		// the polling.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(0);
		assertPollingStopped(email);
	}

	@Test
	public void trackerComesBackWhenTheScreenTurnsDuringItsRequest() throws Exception {
		String email = newAccount();
		placeOrder(email, SIDES);
		main = logIn(email, "secret1");
		// The screen turns before the tracker's order request is answered.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
		// main is rebound to the recreated activity, so the checks and stopPolling reach the
		// tracker in it.
		main = recreate(main);
		waitFor(() -> main.findViewById(R.id.trackerListView) != null
				&& ((ListView) main.findViewById(R.id.trackerListView)).getChildCount() == 5);
		assertEquals("MARSZAŁKOWSKA, WARSZAWA", text((ListView) main.findViewById(R.id.trackerListView), 2, R.id.deliveryPlaceTextView));
		// The answer to the request made before recreation must not have failed in a callback.
		assertNoCallbackFailed();
	}
}
