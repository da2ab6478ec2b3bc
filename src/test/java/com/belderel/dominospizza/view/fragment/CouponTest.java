/*
 * Drives the coupon screens of the running app under Robolectric, either in store mode after an
 * address is entered or logged in with a new account. It checks the coupon grid, code entry,
 * coupon details, product choice, categories on the tablet layout, cancelling and screen turns.
 * Tests chain small helpers: coupons opens the grid, choose taps one coupon and its Choose button,
 * add taps a product row and its Add button, and added checks the closing dialog and the badge.
 * The helpers find each screen by its fragment tag and wait until its view or adapter is visible
 * before acting. The local Basket singleton and the logged-in User carry state from one step of a
 * test to the next.
 */
package com.belderel.dominospizza.view.fragment;

import static com.belderel.dominospizza.view.fragment.ProductsTest.assertNoCallbackFailed;
import static com.belderel.dominospizza.view.fragment.ProductsTest.recreate;
import static com.belderel.dominospizza.view.fragment.ProductsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.view.activity.MainListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coupon jobs: list, code entry, details and verification, products, categories, cancel. */
public class CouponTest extends AppTest {

	/**
	 * Position 2 of the grid is C300. Its name is loaded into a WebView as HTML, so the name is
	 * read from the shadow's last loaded data rather than from a TextView.
	 */
	@Test
	public void drawerCouponsShowsGridFromStub() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		AdapterView<?> grid = coupons(main);

		assertEquals(Arrays.asList("C100", "C200", "C300", "C400", "C500", "C600"), codes(grid));
		View cell = grid.getAdapter().getView(2, null, grid);
		assertEquals("Two sides 20% off", shadowOf((WebView) cell.findViewById(R.id.couponNameWebView)).getLastLoadData().data);
		// The price text starts with a space and ends with the currency, as the cell formats it.
		assertEquals(" 15.84 zł", text(cell, R.id.couponPriceTextView));
		// The image is set only after an asynchronous load, so the test waits for a drawable
		// instead of asserting it at once.
		waitFor(() -> ((ImageView) cell.findViewById(R.id.couponImageView)).getDrawable() != null);
	}

	@Test
	public void couponCodeOpensDetailsOrTellsItIsUnknown() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		coupons(main);
		EditText code = main.findViewById(R.id.couponCodeEditText);
		View confirm = main.findViewById(R.id.couponCodeButton);

		// With an empty code, the only check is that no details fragment was pushed onto the back
		// stack.
		confirm.performClick();
		waitFor(() -> true);
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());

		// An unknown code must show couponCodeFailed, add no details fragment and leave the back
		// stack empty.
		code.setText("X999");
		confirm.performClick();
		waitFor(() -> main.getString(R.string.couponCodeFailed).equals(dialog()));
		assertNull(main.getFragmentManager().findFragmentByTag("couponDetailsFragment"));
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());

		// The test expects the lower-case c300 to open C300's details.
		code.setText("c300");
		confirm.performClick();
		shown(main, "couponDetailsFragment", R.id.chooseButton);
		assertEquals("Any two sides.", text(main.getFragmentManager().findFragmentByTag("couponDetailsFragment").getView(), R.id.couponDescriptionTextView).trim());
	}

	@Test
	public void storeModeChoiceNeedsPizzaInLocalBasket() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		// The local basket is empty here, so choosing C200 is refused with noRequiredPizzaInBasket
		// and no product list opens.
		choose(main, "C200");
		waitFor(() -> main.getString(R.string.noRequiredPizzaInBasket).equals(dialog()));
		assertNull(main.getFragmentManager().findFragmentByTag("couponProductListFragment"));

		// Puts one medium pizza line with category code Pizza straight into the local Basket. The
		// details fragment is still shown, so pressing Choose again now opens C200's drink list.
		ProductGroup pizza = new ProductGroup();
		pizza.setCategoryCode("Pizza");
		pizza.setProductCode("P01-M-TC");
		Basket.getBasketInstance().setProductGroups(new ArrayList<ProductGroup>(Arrays.asList(pizza)));
		shown(main, "couponDetailsFragment", R.id.chooseButton).performClick();
		assertEquals(Arrays.asList("DR01", "DR02"), codes(loaded(main, "couponProductListFragment", R.id.productListView)));
	}

	@Test
	public void loggedInChoiceIsVerifiedByServerBasket() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		choose(main, "C200");
		// When logged in, the refusal uses a different message, noPizzaInBasket.
		waitFor(() -> main.getString(R.string.noPizzaInBasket).equals(dialog()));
		assertNull(main.getFragmentManager().findFragmentByTag("couponProductListFragment"));

		// Fills the server basket through the API rather than the UI, with an empty coupon code
		// and a quantity of 1.
		call("basketAddProduct", "token", User.getUserinstance().getToken(), "productcode", "P01-M-TC", "couponcode", "", "itemquantity", "1");
		shown(main, "couponDetailsFragment", R.id.chooseButton).performClick();
		assertEquals(Arrays.asList("DR01", "DR02"), codes(loaded(main, "couponProductListFragment", R.id.productListView)));
	}

	@Test
	public void storeModeCouponsGoToLocalBasket() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		choose(main, "C300");
		AdapterView<?> list = loaded(main, "couponProductListFragment", R.id.productListView);
		// C300 hides its products' prices both in the list row and on the details screen.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.productPriceTextView).getVisibility());
		tap(list, 0);
		View details = details(main);
		assertEquals(View.GONE, details.findViewById(R.id.priceAmmountTextView).getVisibility());
		// Three presses of plus leave the quantity at 2. The basket line then records SI01 with an
		// amount of 2.
		for (int i = 0; i < 3; i++) {
			details.findViewById(R.id.quantityPlusButton).performClick();
		}
		assertEquals("2", text(details, R.id.quantityChoiceTextView));
		details.findViewById(R.id.addButton).performClick();
		// The badge counts the whole coupon as 1, not its two sides.
		added(main, "1");
		ProductGroup sides = Basket.getBasketInstance().getCouponGroups().get(0).getProductgroups()[0];
		assertEquals("SI01 2", sides.getProductCode() + " " + sides.getAmount());

		// Two for one: the prices stay hidden, and the second pizza gets its regular price back.
		choose(main, "C400");
		// The pizza in row 1 is the coupon's second item, the one whose price is checked below.
		add(main, 0);
		add(main, 1);
		added(main, "2");
		// C400 is the second coupon in the basket, so it sits at index 1. The expected coupon
		// total is the same 44.9 as its second item's price.
		CouponGroup twoForOne = Basket.getBasketInstance().getCouponGroups().get(1);
		assertEquals(44.9f, twoForOne.getProductgroups()[1].getPrice(), 0.001f);
		assertEquals(44.9f, new BasketManager().getTotalAmountForCoupons(new CouponGroup[] {twoForOne}), 0.001f);
	}

	@Test
	public void loggedInCouponByDiscountItemsGoesToServerBasket() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		choose(main, "C500");
		AdapterView<?> pizzas = loaded(main, "couponProductListFragment", R.id.productListView);
		// C500 starts with pizzas. The list hides the price label, yet the details screen shows
		// 29.99 and no quantity plus button.
		assertEquals(Arrays.asList("P01-M-TC", "P02-M-TC", "P03-M-TC"), codes(pizzas));
		assertEquals(View.GONE, pizzas.getAdapter().getView(0, null, pizzas).findViewById(R.id.productPriceLabelTextView).getVisibility());
		tap(pizzas, 0);
		View details = details(main);
		assertEquals("29.99", text(details, R.id.priceAmmountTextView));
		assertEquals(View.GONE, details.findViewById(R.id.quantityPlusButton).getVisibility());
		// Picks the first dip on the coupon's own dip screen and goes back before adding, so the
		// pizza carries a selected related product.
		details.findViewById(R.id.dipsButton).performClick();
		ListView dips = (ListView) shown(main, "couponDipListFragment", R.id.dipListView);
		waitFor(() -> dips.getChildCount() > 0);
		dips.getChildAt(0).findViewById(R.id.dipPlusButton).performClick();
		main.onBackPressed();
		waitFor(() -> true);
		// After the pizza, the coupon offers sides and then drinks; each add opens the next list.
		details.findViewById(R.id.addButton).performClick();
		assertEquals(Arrays.asList("SI01", "SI02"), codes(loaded(main, "couponProductListFragment", R.id.productListView)));
		add(main, 0);
		assertEquals(Arrays.asList("DR01", "DR02"), codes(loaded(main, "couponProductListFragment", R.id.productListView)));
		add(main, 0);
		added(main, "1");

		// Reads the server basket back to check that the coupon holds one item per step, in order.
		// The chosen dip must be marked selected with the string true.
		JSONObject coupon = new JSONObject(call("basketList", "token", User.getUserinstance().getToken())).getJSONObject("result").getJSONArray("coupongroups").getJSONObject(0);
		JSONArray items = coupon.getJSONArray("productgroups");
		assertEquals("C500 P01-M-TC SI01 DR01", coupon.getString("couponcode") + " " + items.getJSONObject(0).getString("productcode")
				+ " " + items.getJSONObject(1).getString("productcode") + " " + items.getJSONObject(2).getString("productcode"));
		assertEquals("true", items.getJSONObject(0).getJSONArray("related_products").getJSONObject(0).getString("selected"));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void couponOverSeveralCategoriesIsFilledCategoryByCategory() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		choose(main, "C600");
		// On the tablet layout, the coupon first shows a category grid. Once a salad is added, its
		// category drops out and only Drinks is left.
		AdapterView<?> categories = loaded(main, "couponCategoriesFragment", R.id.categoryGridView);
		assertEquals(Arrays.asList("Salads", "Drinks"), codes(categories));
		tap(categories, 0);
		add(main, 0);
		waitFor(() -> categories.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("Drinks"), codes(categories));
		tap(categories, 0);
		// Row 1 of the drinks list is DR02, which the basket check below confirms.
		add(main, 1);
		added(main, "1");
		ProductGroup[] items = Basket.getBasketInstance().getCouponGroups().get(0).getProductgroups();
		assertEquals("C600 SA01 DR02", Basket.getBasketInstance().getCouponGroups().get(0).getCode() + " " + items[0].getProductCode() + " " + items[1].getProductCode());
	}

	@Test
	public void backInsideCouponOnPhoneCancelsIt() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		choose(main, "C300");
		// One side is added while the coupon is still open, so cancelling must drop a partly
		// filled coupon. The coupon count is then 0, and the grid opens a coupon's details again.
		add(main, 0);
		loaded(main, "couponProductListFragment", R.id.productListView);
		cancel(main);
		assertEquals(0, new BasketManager().getTotalQuantityForBasket(null, Basket.getBasketInstance().getCouponGroups()));
		tap((AdapterView<?>) main.findViewById(R.id.couponsGridView), 0);
		shown(main, "couponDetailsFragment", R.id.chooseButton);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void backInsideCouponOnTabletCancelsIt() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		choose(main, "C600");
		loaded(main, "couponCategoriesFragment", R.id.categoryGridView);
		cancel(main);
	}

	@Test
	public void couponScreensComeBackWhenTheScreenTurnsDuringTheirRequests() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		// Each tap is followed by a turn of the screen, before the tap's request is answered.
		((AdapterView<?>) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		// Each recreate returns a new activity, so every later lookup uses the returned instance
		// instead of the old one.
		main = recreate(main);
		AdapterView<?> grid = loaded(main, "couponsFragment", R.id.couponsGridView);
		tap(grid, codes(grid).indexOf("C300"));
		shown(main, "couponDetailsFragment", R.id.chooseButton).performClick();
		main = recreate(main);
		AdapterView<?> list = loaded(main, "couponProductListFragment", R.id.productListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		main = recreate(main);
		assertEquals("Garlic bread", text(details(main), R.id.productNameTextView));
		// Ends by checking that no request sent before a turn made its callback throw and that no
		// message dialog is open.
		assertNoCallbackFailed();
	}

	/** Back asks cancelCoupon; "no" keeps the coupon screen, "yes" leaves it for the coupon grid. */
	private static void cancel(Activity main) {
		// The depth is recorded so the test can show that a negative answer leaves the back stack
		// as it was.
		int depth = main.getFragmentManager().getBackStackEntryCount();
		main.onBackPressed();
		waitFor(() -> main.getString(R.string.cancelCoupon).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals(depth, main.getFragmentManager().getBackStackEntryCount());
		main.onBackPressed();
		waitFor(() -> main.getString(R.string.cancelCoupon).equals(dialog()));
		// The positive answer must empty the back stack, and the coupons fragment must still have
		// a view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.getFragmentManager().getBackStackEntryCount() == 0);
		assertNotNull(main.getFragmentManager().findFragmentByTag("couponsFragment").getView());
	}

	/** Opens the coupon grid from the drawer (phone) or the master list (tablet) and gives it once loaded. */
	private static AdapterView<?> coupons(Activity main) {
		// Position 1 is the coupons entry in both lists. MainListActivity keeps its list in a
		// support ListFragment, while other activities use the drawer.
		tap(main instanceof MainListActivity
				? ((ListFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_list)).getListView()
				: (AdapterView<?>) main.findViewById(R.id.left_drawer), 1);
		return loaded(main, "couponsFragment", R.id.couponsGridView);
	}

	/** Taps the coupon with this code and its Choose button once the details are shown. */
	private static void choose(Activity main, String code) {
		AdapterView<?> grid = coupons(main);
		// The code must be in the grid, since indexOf gives -1 for a missing one.
		tap(grid, codes(grid).indexOf(code));
		shown(main, "couponDetailsFragment", R.id.chooseButton).performClick();
	}

	/** Taps a row of the coupon's product list and adds that product to the coupon. */
	private static void add(Activity main, int row) {
		tap(loaded(main, "couponProductListFragment", R.id.productListView), row);
		details(main).findViewById(R.id.addButton).performClick();
		// The always-true wait lets the work queued by the click run before the next step.
		waitFor(() -> true);
	}

	/** The coupon product details screen once its product arrived. */
	private static View details(Activity main) {
		shown(main, "couponProductDetailsFragment", R.id.addButton);
		return main.getFragmentManager().findFragmentByTag("couponProductDetailsFragment").getView();
	}

	/** The coupon went into the basket: the dialog says so, the badge counts it and the grid is back. */
	private static void added(Activity main, String badge) {
		waitFor(() -> main.getString(R.string.couponAddedToBasket).equals(dialog()));
		assertEquals(badge, text(main.getWindow().getDecorView(), R.id.actionbar_notifcation_textview));
		// Waits until the back stack is empty before dismissing. dialog() reads the latest dialog,
		// so if this one were left showing, its message would still satisfy the next wait.
		waitFor(() -> main.getFragmentManager().getBackStackEntryCount() == 0);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** The view of the fragment with this tag once it is visible. */
	private static View shown(Activity main, String tag, int id) {
		// Returns false while the fragment is missing, its view is not yet built or the wanted
		// child is not VISIBLE, so a GONE or INVISIBLE child keeps the wait going.
		waitFor(() -> {
			Fragment fragment = main.getFragmentManager().findFragmentByTag(tag);
			View view = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
			return view != null && view.getVisibility() == View.VISIBLE;
		});
		return main.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	/** The list or grid of the fragment with this tag once its rows arrived. */
	private static AdapterView<?> loaded(Activity main, String tag, int id) {
		// The wait nests shown's own wait and then needs an adapter. The view is fetched again
		// afterwards, so the one returned is current.
		waitFor(() -> ((AdapterView<?>) shown(main, tag, id)).getAdapter() != null);
		return (AdapterView<?>) shown(main, tag, id);
	}

	private static void tap(AdapterView<?> view, int position) {
		// Builds the row with getView instead of taking a laid-out child, so it works for
		// positions that have no child view. The id passed is the position.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		waitFor(() -> true);
	}

	/** The codes of the coupons, products or categories an adapter view shows. */
	private static List<String> codes(AdapterView<?> view) {
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			// Each item must be a Coupon, a Product or a Category; any other type fails the cast
			// to Category.
			codes.add(item instanceof Coupon ? ((Coupon) item).getCode() : item instanceof Product ? ((Product) item).getCode() : ((Category) item).getCode());
		}
		return codes;
	}

	/** The message of the alert dialog on screen, if any. */
	private static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog was shown or the latest one is closed, so a wait that compares
		// against a string keeps going. The shadow gives the message as a CharSequence, which
		// String.valueOf turns into a String.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}
}
