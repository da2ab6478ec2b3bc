/*
 * Tests of the basket, driven through the UI as a user would. They run in store mode, where
 * enterAddress is used and the Basket singleton holds the basket, and logged in, where logIn is
 * used and the server holds it. Products and coupons are added through the drawer, menu and coupon
 * screens, and basket rows are compared as bracketed visible texts built by rowText. Row 0 is the
 * coupon header, the coupon rows follow, then the product header and the product rows, then the
 * summary row; the last row opens checkout. An empty basket therefore has 4 rows. Each helper
 * reads fragments through main and waits with waitFor, because requests and fragment changes
 * finish asynchronously.
 */
package com.belderel.dominospizza.view.fragment;

import static com.belderel.dominospizza.view.fragment.ProductsTest.assertNoCallbackFailed;
import static com.belderel.dominospizza.view.fragment.ProductsTest.closeDialog;
import static com.belderel.dominospizza.view.fragment.ProductsTest.recreate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Payment;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.ui.BasketAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.RegisterActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Viewing and changing the basket, in store mode (local basket) and logged in (server basket). */
public class BasketTest extends AppTest {

	/**
	 * Set at the start of each test before any helper runs; every helper finds fragments and views
	 * through it.
	 */
	private Activity main;

	@Test
	public void storeBasketShowsLinesFeesSavingsAndTotal() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addProduct(0, 0, 0);
		addCoupon(0, 0);
		AbsListView list = openBasket();

		// Row 2, the product header, is skipped: the coupon comes right after its own header.
		assertEquals("[Coupons]", row(list, 0));
		assertEquals("[Any medium pizza for 24.99 zł][][1][24.99 zł][Delete]", row(list, 1));
		assertEquals("[Margherita][][1][29.90 zł][Delete]", row(list, 3));
		// 54.89 is below 60.00, so the stub charges delivery; the savings are the coupon's 29.90 - 24.99.
		assertEquals("[Total][59.89 zł][Surcharges][5.00 zł]-[Savings][4.91 zł][Add 5.11 zł for free delivery]", row(list, 4));
		// The badge counts the items: one coupon plus one product.
		assertEquals("2", badge());
	}

	@Test
	public void serverBasketOpensFromTheBadge() throws Exception {
		main = logIn(newAccount(), "secret1");
		addProduct(0, 1, 0);
		addCoupon(1, 0);
		assertEquals("2", badge());

		((View) badgeView().getParent()).performClick();
		AbsListView list = basketList();
		assertEquals("[Drink at half price with a pizza][Needs a pizza in the basket.][1][3.25 zł][Delete]", row(list, 1));
		assertEquals("[Pepperoni][][1][33.90 zł][Delete]", row(list, 3));
		// 3.25 + 33.90 = 37.15, plus 5.00 gives 42.15, and 60.00 - 37.15 = 22.85.
		assertEquals("[Total][42.15 zł][Surcharges][5.00 zł]-[Savings][3.25 zł][Add 22.85 zł for free delivery]", row(list, 4));
	}

	@Test
	public void productChangesInStoreBasket() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addProduct(0, 0, 0);
		editProduct(openBasket(), 2);
		// With no coupon, the product sits at row 2 and the summary at row 3; the quantity of 2
		// also raises the badge to 2.
		assertRow("[Margherita][][2][78.30 zł][Delete]", 2);
		// 78.30 reaches free delivery: the fees were asked for again.
		assertRow("[Total][78.30 zł]----", 3);
		// The local product group's code has changed with the size chosen in editProduct.
		assertEquals("P01-L-TC", Basket.getBasketInstance().getProductGroups().get(0).getProductCode());
		assertEquals("2", badge());
	}

	@Test
	public void productChangesInServerBasket() throws Exception {
		main = logIn(newAccount(), "secret1");
		addProduct(0, 0, 0);
		editProduct(openBasket(), 2);
		// Reloaded from the stub: large thin crust twice plus one garlic dip.
		assertRow("[Margherita][][2][78.30 zł][Delete]", 2);
		assertRow("[Total][78.30 zł]----", 3);
		assertEquals("2", badge());
	}

	@Test
	public void productChangeIsSavedWhenTheScreenTurnsDuringIt() throws Exception {
		main = logIn(newAccount(), "secret1");
		addProduct(0, 0, 0);
		// Opens the product row and raises its quantity to 2, but unlike editProduct it leaves the
		// size unchanged.
		openBasket().performItemClick(null, 2, 0);
		view("basketProductDetailsFragment", R.id.quantityPlusButton).performClick();
		// The screen turns before the change's request is answered.
		view("basketProductDetailsFragment", R.id.addButton).performClick();
		main = recreate(main);
		basketList();
		String basket = call("basketList", "token", User.getUserinstance().getToken());
		// The server basket must hold quantity 2 of the medium code, which proves the change sent
		// before the recreate was stored.
		assertTrue(basket, basket.matches(".*\"productcode\":\"P01-M-TC\".*\"itemquantity\":\"2\".*"));
		assertNoCallbackFailed();
	}

	@Test
	public void couponQuantityChangesInStoreBasket() throws Exception {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addCoupon(0, 0);
		editCoupon(openBasket());
		assertRow("[Any medium pizza for 24.99 zł][][2][49.98 zł][Delete]", 1);
		// 2 × 24.99 = 49.98, plus 5.00 gives 54.98; savings are 2 × 4.91 = 9.82, and 60.00 - 49.98
		// = 10.02.
		assertRow("[Total][54.98 zł][Surcharges][5.00 zł]-[Savings][9.82 zł][Add 10.02 zł for free delivery]", 3);
		assertEquals(2, Basket.getBasketInstance().getCouponGroups().get(0).getAmount());
		assertEquals("2", badge());
	}

	@Test
	public void couponQuantityChangesInServerBasket() throws Exception {
		main = logIn(newAccount(), "secret1");
		addCoupon(0, 0);
		editCoupon(openBasket());
		// Reloaded from the stub on leaving the coupon screen.
		assertRow("[Total][54.98 zł][Surcharges][5.00 zł]-[Savings][9.82 zł][Add 10.02 zł for free delivery]", 3);
		assertEquals("2", badge());
	}

	@Test
	public void rowButtonRemovesAfterConfirmation() throws Exception {
		main = logIn(newAccount(), "secret1");
		addProduct(0, 0, 0);
		addProduct(1, 0, 0);
		addCoupon(1, 0);
		AbsListView list = openBasket();

		// Row 3 is Margherita: coupon header, coupon, product header, then the first product.
		// closeDialog returns the confirmation's message.
		child(list, 3).findViewById(R.id.deleteButton).performClick();
		assertEquals("Delete Margherita ?", closeDialog());
		// The stub dropped the half-price drink too: no pizza is left for it.
		waitFor(() -> basketList().getAdapter().getCount() == 5);
		assertRow("[Garlic bread][][1][9.90 zł][Delete]", 2);
		assertEquals("1", badge());
	}

	@Test
	public void actionModeRemovesCheckedRowsFromTheLocalBasket() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addProduct(0, 0, 0);
		addProduct(1, 0, 0);
		addProduct(3, 0, 0);
		AbsListView list = openBasket();

		// The long press checks row 2 (Margherita) and starts the action mode, in which the row's
		// own delete button is hidden.
		longPress(list, 2);
		assertEquals(View.GONE, child(list, 2).findViewById(R.id.deleteButton).getVisibility());
		// While the action mode is on, a tap checks row 4, the third product, so deleting leaves
		// only garlic bread.
		list.performItemClick(child(list, 4), 4, 0);
		fragment("basketFragment", BasketFragment.class).getActionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
		waitFor(() -> basketList().getAdapter().getCount() == 5);

		assertRow("[Garlic bread][][1][9.90 zł][Delete]", 2);
		assertEquals(1, Basket.getBasketInstance().getProductGroups().size());
		assertEquals("1", badge());
	}

	@Test
	public void actionModeRemovesCheckedRowsOnTheServer() throws Exception {
		main = logIn(newAccount(), "secret1");
		addProduct(0, 0, 0);
		addProduct(1, 0, 0);
		addCoupon(1, 0);
		AbsListView list = openBasket();
		// Row 1 is the coupon and row 4 is garlic bread, so Margherita is the only product left.
		longPress(list, 1);
		list.performItemClick(child(list, 4), 4, 0);
		fragment("basketFragment", BasketFragment.class).getActionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
		waitFor(() -> basketList().getAdapter().getCount() == 5);
		assertRow("[Margherita][][1][29.90 zł][Delete]", 2);
		assertEquals("1", badge());
	}

	@Test
	public void checkoutNeedsItemsAndTheMinimum() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		AbsListView list = openBasket();
		// In the empty basket, row 3 is the checkout row.
		list.performItemClick(null, 3, 0);
		assertEquals("Your basket is empty.", closeDialog());

		addProduct(1, 0, 0);
		list = openBasket();
		list.performItemClick(null, 4, 0);
		// One garlic bread at 9.90 is below the 25.00 minimum.
		assertEquals("Minimum delivery order is 25.00 zł, basket 9.90 zł", closeDialog());

		addProduct(0, 0, 0);
		list = openBasket();
		// With both products the checkout row moves to 5 and the order form opens; in store mode
		// it offers registration.
		list.performItemClick(null, 5, 0);
		waitFor(() -> fragment("basketOrderFragment", BasketOrderFragment.class) != null);
		assertEquals(View.VISIBLE, view("basketOrderFragment", R.id.registerButton).getVisibility());
	}

	@Test
	public void recycledRowDeletesTheItemItShows() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addProduct(0, 0, 0);
		addProduct(1, 0, 0);
		AbsListView list = openBasket();

		// The list hands the cell of row 2 back to the adapter to show row 3, as when it scrolls.
		View cell = list.getAdapter().getView(3, child(list, 2), list);
		// The recycled cell now shows row 3, so its button must delete garlic bread and not the
		// Margherita that was drawn there before.
		cell.findViewById(R.id.deleteButton).performClick();
		assertEquals("Delete Garlic bread ?", closeDialog());
		waitFor(() -> basketList().getAdapter().getCount() == 5);
		assertEquals("Margherita", Basket.getBasketInstance().getProductGroups().get(0).getProductName());
		assertEquals("1", badge());
	}

	@Test
	public void recycledSummaryRowShowsTheLinesItHidBefore() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addCoupon(0, 0);
		AbsListView list = openBasket();
		BasketAdapter adapter = (BasketAdapter) list.getAdapter();
		// The first entry of the adapter's basket array is the coupon groups.
		assertEquals(1, ((CouponGroup[]) adapter.getBasketArray()[0]).length);

		// The summary cell is drawn with no fees, then drawn again when they are known.
		adapter.setPaymentSummary(new Payment());
		View cell = adapter.getView(3, null, list);
		Payment fees = new Payment();
		fees.setSurcharges(5);
		fees.setPayments(2);
		fees.setMessage("Add 5.11 zł for free delivery");
		adapter.setPaymentSummary(fees);
		// 24.99 + 5.00 in surcharges + 2.00 in payments = 31.99; the 4.91 in savings still comes
		// from the coupon.
		assertEquals("[Total][31.99 zł][Surcharges][5.00 zł][Payments][2.00 zł][Savings][4.91 zł][Add 5.11 zł for free delivery]",
				rowText(adapter.getView(3, cell, list)));
	}

	@Test
	public void storeOrderChecksTheFormThenIsPlaced() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addProduct(0, 0, 0);
		openOrderForm();

		view("basketOrderFragment", R.id.orderButton).performClick();
		// All failing checks are reported together, one per line.
		assertEquals("First name cannot be empty\nLast name cannot be empty\nPhone cannot be empty\n", closeDialog());
		type(R.id.firstnameEditText, "Ewa");
		type(R.id.phoneEditText, "+48 501 234 567");
		view("basketOrderFragment", R.id.orderButton).performClick();
		assertEquals("Last name cannot be empty\nThe phone number is not valid\n", closeDialog());
		type(R.id.lastnameEditText, "Lis");
		type(R.id.phoneEditText, "0 501-234-567"); // the leading zero and the separators are dropped
		// nanoTime makes the note unique, so the last stored order can be matched to this test.
		type(R.id.commentEditText, "Ring twice " + System.nanoTime());
		String note = ((TextView) view("basketOrderFragment", R.id.commentEditText)).getText().toString();
		view("basketOrderFragment", R.id.orderButton).performClick();

		assertEquals("Your order has been placed.", closeDialog());
		List<Map<String, String>> orders = server.getOrders(null);
		Map<String, String> order = orders.get(orders.size() - 1);
		assertEquals(note, order.get("note"));
		// The store total 34.90 is 29.90 plus the 5.00 fee.
		assertEquals("1 1 34.90", order.get("servicemethod") + " " + order.get("paymenttypeid") + " " + order.get("total"));
		// Placing the order clears the local basket's product groups to null and sets the badge
		// back to 0.
		assertNull(Basket.getBasketInstance().getProductGroups());
		assertEquals("0", badge());
		waitFor(() -> fragment("basketOrderFragment", Fragment.class) == null);
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
		// The basket uncovered underneath is empty, so the order can't be sent again.
		assertEquals(4, basketList().getAdapter().getCount());
	}

	@Test
	public void loggedInOrderByCardForCarryOutEmptiesTheServerBasket() throws Exception {
		String email = newAccount();
		main = logIn(email, "secret1");
		addProduct(0, 0, 0);
		openOrderForm();
		// The logged-in form is filled from the account, and registration is hidden.
		assertEquals("Anna", ((TextView) view("basketOrderFragment", R.id.firstnameEditText)).getText().toString());
		assertEquals(View.GONE, fragment("basketOrderFragment", Fragment.class).getView().findViewById(R.id.registerButton).getVisibility());
		view("basketOrderFragment", R.id.card).performClick();
		view("basketOrderFragment", R.id.withCarryOut).performClick();
		view("basketOrderFragment", R.id.orderButton).performClick();

		assertEquals("Your order has been placed.", closeDialog());
		Map<String, String> order = server.getOrders(email).get(0);
		// The carry-out total of 29.90 has no delivery fee added.
		assertEquals("2 2 29.90", order.get("servicemethod") + " " + order.get("paymenttypeid") + " " + order.get("total"));
		assertEquals("0", badge());
		waitFor(() -> fragment("basketOrderFragment", Fragment.class) == null);
		assertEquals(4, openBasket().getAdapter().getCount());
	}

	@Test
	public void checkoutOffersRegistration() {
		main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		addProduct(0, 0, 0);
		openOrderForm();
		view("basketOrderFragment", R.id.registerButton).performClick();

		// peek leaves the intent in place, so openStarted can still open it.
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("basket", false));
		Activity register = openStarted(main);
		assertEquals("MARSZAŁKOWSKA", ((TextView) register.findViewById(R.id.streetEditText)).getText().toString());
		String[] form = { "ewa" + System.nanoTime() + "@example.com", "pass1", "pass1", "Ewa", "Lis", "501234567" };
		int[] ids = { R.id.loginEditText, R.id.passwordEditText, R.id.RepeatPasswordEditText, R.id.firstnameEditText, R.id.lastnameEditText, R.id.phoneEditText };
		for (int i = 0; i < ids.length; i++) {
			((TextView) register.findViewById(ids[i])).setText(form[i]);
		}
		((CheckBox) register.findViewById(R.id.termsOfBusinessCheckBox)).setChecked(true);
		register.findViewById(R.id.registerButton).performClick();
		assertEquals("Account " + form[0] + " created", closeDialog());
		// Opened from the basket, the form stays instead of going to the login screen.
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers driving the app

	/** Holds a finger on the row past the long-press time. */
	static void longPress(AbsListView list, int position) {
		// Touches 4 px inside the row's left edge at half its height; the one-second idle between
		// down and up exceeds the long-press time.
		View row = child(list, position);
		float x = row.getLeft() + 4, y = row.getTop() + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The long press is done once the list reports the row as checked.
		waitFor(() -> list.isItemChecked(position));
	}

	void type(int id, String text) {
		((TextView) view("basketOrderFragment", id)).setText(text);
	}

	/** Opens the basket and taps its last row. */
	void openOrderForm() {
		AbsListView list = openBasket();
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		view("basketOrderFragment", R.id.orderButton);
	}

	/**
	 * A visible TextView gives its trimmed text in brackets and a hidden one gives nothing. A
	 * hidden view of any other kind gives "-", and a visible group joins its children in order.
	 * For example, a summary with its four fee lines hidden reads "[Total][78.30 zł]----".
	 */
	static String rowText(View v) {
		if (v instanceof TextView) {
			return v.getVisibility() == View.VISIBLE ? "[" + ((TextView) v).getText().toString().trim() + "]" : "";
		}
		if (v.getVisibility() != View.VISIBLE) {
			return "-";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			text.append(rowText(((ViewGroup) v).getChildAt(i)));
		}
		return text.toString();
	}

	/** Waits for the basket row to show the text (the fees come after the list when the basket is local). */
	void assertRow(String expected, int position) {
		// waitFor throws AssertionError on timeout; assertEquals then runs once more so the
		// failure shows the expected and actual row texts.
		try {
			waitFor(() -> expected.equals(row(basketList(), position)));
		} catch (AssertionError timeout) {
			assertEquals(expected, row(basketList(), position));
		}
	}

	/** The visible texts of a list row on screen; "-" for a hidden line. */
	static String row(AbsListView list, int position) {
		return rowText(child(list, position));
	}

	static View child(AbsListView list, int position) {
		// Child indexes count from the first visible row, so the wait holds until that child has
		// been laid out.
		waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	<T extends Fragment> T fragment(String tag, Class<T> type) {
		Fragment fragment = main.getFragmentManager().findFragmentByTag(tag);
		// Returns null unless the tagged fragment has the requested type and a view.
		return type.isInstance(fragment) && fragment.getView() != null ? type.cast(fragment) : null;
	}

	View view(String tag, int id) {
		// Waits until the view is visible too, so a click is never sent to a screen still being
		// built.
		waitFor(() -> fragment(tag, Fragment.class) != null && fragment(tag, Fragment.class).getView().findViewById(id).getVisibility() == View.VISIBLE);
		return fragment(tag, Fragment.class).getView().findViewById(id);
	}

	/** Waits for the list to have an adapter and a click listener, then taps a row. */
	void tapRow(String tag, int id, int position) {
		// The click listener is set after the list appears, so a tap made earlier would be lost.
		waitFor(() -> fragment(tag, Fragment.class) != null && ((AbsListView) view(tag, id)).getOnItemClickListener() != null);
		((AbsListView) view(tag, id)).performItemClick(null, position, 0);
	}

	/**
	 * Drawer rows as used here: 0 opens the menu, 1 the coupons and 2 the basket.
	 */
	void drawer(int position) {
		((AbsListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
	}

	TextView badgeView() {
		// The badge lives in the action bar, so it is looked up from the window's decor view
		// rather than from the content.
		return (TextView) main.getWindow().getDecorView().findViewById(R.id.actionbar_notifcation_textview);
	}

	String badge() {
		return badgeView().getText().toString();
	}

	/** Menu → category → product → plus taps → Add, as a user adds a product; ends on the menu. */
	void addProduct(int category, int product, int plus) {
		drawer(0);
		tapRow("menuFragment", R.id.menuGridView, category);
		tapRow("PL Fragment", R.id.productListView, product);
		for (int i = 0; i < plus; i++) {
			view("PD Fragment", R.id.quantityPlusButton).performClick();
		}
		view("PD Fragment", R.id.addButton).performClick();
		assertEquals("The product was added to the basket.", closeDialog());
	}

	/** Coupons → coupon → Choose → product → Add, for a coupon of one item. */
	void addCoupon(int coupon, int product) {
		drawer(1);
		tapRow("couponsFragment", R.id.couponsGridView, coupon);
		view("couponDetailsFragment", R.id.chooseButton).performClick();
		tapRow("couponProductListFragment", R.id.productListView, product);
		view("couponProductDetailsFragment", R.id.addButton).performClick();
		assertEquals("The coupon was added to the basket.", closeDialog());
	}

	AbsListView basketList() {
		// The request dialog must also be closed, so the rows read afterwards show the basket
		// after the latest request.
		waitFor(() -> fragment("basketFragment", Fragment.class) != null && ((AbsListView) view("basketFragment", R.id.basketListView)).getAdapter() != null
				&& !((BaseActivity) main).mRequestDialog.isShowing());
		return (AbsListView) view("basketFragment", R.id.basketListView);
	}

	/** Taps the drawer's basket row. */
	AbsListView openBasket() {
		drawer(2);
		return basketList();
	}

	/** Opens the product row, sets quantity 2, large size and the first dip, saves and goes back. */
	void editProduct(AbsListView list, int position) {
		list.performItemClick(null, position, 0);
		view("basketProductDetailsFragment", R.id.quantityPlusButton).performClick();
		view("basketProductDetailsFragment", R.id.sizeLarge).performClick();
		// The first dip's plus adds one dip; back closes the dip list, and the price must then
		// read 78.30.
		view("basketProductDetailsFragment", R.id.dipsButton).performClick();
		child((AbsListView) view("basketProductDipListFragment", R.id.dipListView), 0).findViewById(R.id.dipPlusButton).performClick();
		main.onBackPressed();
		waitFor(() -> fragment("basketProductDipListFragment", Fragment.class) == null);
		assertEquals("78.30", ((TextView) view("basketProductDetailsFragment", R.id.priceAmmountTextView)).getText().toString());
		view("basketProductDetailsFragment", R.id.addButton).performClick();
		assertEquals("The product was updated in the basket.", closeDialog());
		// The second back leaves the product details, uncovering the basket list for the checks
		// that follow.
		main.onBackPressed();
		waitFor(() -> fragment("basketProductDetailsFragment", Fragment.class) == null);
	}

	/** Opens the first coupon row, raises its quantity to 2, saves and goes back. */
	void editCoupon(AbsListView list) {
		list.performItemClick(null, 1, 0);
		view("basketCouponProductListFragment", R.id.quantityPlusButton).performClick();
		// A single plus on a new coupon line takes its quantity from 1 to 2.
		assertEquals("2", ((TextView) view("basketCouponProductListFragment", R.id.quantityChoiceTextView)).getText().toString());
		view("basketCouponProductListFragment", R.id.saveButton).performClick();
		assertEquals("The product was updated in the basket.", closeDialog());
		main.onBackPressed();
		waitFor(() -> fragment("basketCouponProductListFragment", Fragment.class) == null);
	}
}
