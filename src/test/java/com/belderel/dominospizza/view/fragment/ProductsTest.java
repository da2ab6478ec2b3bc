/*
 * Drives the product menu under Robolectric. It covers opening a category, the details screen with
 * its size, crust, dip and quantity choices and the price that follows them, and adding to the
 * local basket in store mode or to the server basket when logged in. It also covers coming back
 * after the screen turns in the middle of a request. Its public static helpers are shared with the
 * other screen tests. tap and text read views; openCategory, openDetails and openDips step through
 * screens by waiting for their views; recreate hands over the new activity; closeDialog and
 * assertNoCallbackFailed inspect message dialogs and skip the progress dialog.
 */
package com.belderel.dominospizza.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.ui.ProductListAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ProductsTest extends AppTest {

	@Test
	public void categoryListsProductsWithPricesAndImages() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		ListView list = openCategory(main, 0);

		// The repeat-last-order button stays hidden in this address-only session.
		assertEquals(View.GONE, main.findViewById(R.id.repeatLastOrderButton).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Margherita", text(list.getChildAt(0), R.id.productNameTextView));
		// Prices are shown with a leading space, two decimals and the currency.
		assertEquals(" 29.90 zł", text(list.getChildAt(0), R.id.productPriceTextView));
		assertEquals("Hawaiian", text(list.getChildAt(2), R.id.productNameTextView));
		assertEquals(" 36.90 zł", text(list.getChildAt(2), R.id.productPriceTextView));
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.productImageView);
		// The image loads asynchronously. The wait needs a bitmap 64 pixels wide, so any other
		// drawable keeps it going.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void detailsOfferOnlyTheSentVariantsAndPriceFollowsChoice() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		openDetails(main, openCategory(main, 0), 0);

		assertEquals("Margherita", text(main, R.id.productNameTextView));
		assertEquals("Tomato sauce, mozzarella, basil", text(main, R.id.productDescriptionTextView).trim());
		assertEquals("29.90", text(main, R.id.priceAmmountTextView));
		// At the default medium size, Margherita shows every size and every crust except cheese
		// crust.
		assertShown(main, true, R.id.sizeSmall, R.id.sizeMedium, R.id.sizeLarge, R.id.thickCrustRadioButton, R.id.thinCrustRadioButton,
				R.id.hotDogRadioButton, R.id.tortillaCrustRadioButton, R.id.dipsButton);
		assertShown(main, false, R.id.cheeseCrustRadioButton);
		ImageView image = (ImageView) main.findViewById(R.id.productImageView);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		// Choosing large raises the price from 29.90 to 37.90 and changes the crusts: cheese
		// appears, and hot dog and tortilla go.
		main.findViewById(R.id.sizeLarge).performClick();
		assertEquals("37.90", text(main, R.id.priceAmmountTextView));
		assertShown(main, true, R.id.thickCrustRadioButton, R.id.thinCrustRadioButton, R.id.cheeseCrustRadioButton);
		assertShown(main, false, R.id.hotDogRadioButton, R.id.tortillaCrustRadioButton);

		// A quantity of 2 doubles the large price: 2 × 37.90 = 75.80.
		main.findViewById(R.id.quantityPlusButton).performClick();
		assertEquals("2", text(main, R.id.quantityChoiceTextView));
		assertEquals("75.80", text(main, R.id.priceAmmountTextView));
	}

	@Test
	public void crustAndSizeChoicesHideAndShowEachOther() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		// Hawaiian: large, medium and small thin, and a medium hot-dog crust.
		openDetails(main, openCategory(main, 0), 2);
		assertShown(main, true, R.id.sizeSmall, R.id.sizeMedium, R.id.sizeLarge, R.id.thinCrustRadioButton, R.id.hotDogRadioButton);
		assertShown(main, false, R.id.thickCrustRadioButton, R.id.cheeseCrustRadioButton, R.id.tortillaCrustRadioButton);

		// Hot dog crust exists only in medium, so choosing it hides the other sizes and sets the
		// price to 41.90.
		main.findViewById(R.id.hotDogRadioButton).performClick();
		assertEquals("41.90", text(main, R.id.priceAmmountTextView));
		assertShown(main, true, R.id.sizeMedium);
		assertShown(main, false, R.id.sizeSmall, R.id.sizeLarge);

		// Thin crust exists in all three sizes, so they all come back. Small thin costs 26.90 and
		// hides hot dog, which has no small variant.
		main.findViewById(R.id.thinCrustRadioButton).performClick();
		assertShown(main, true, R.id.sizeSmall, R.id.sizeMedium, R.id.sizeLarge);
		main.findViewById(R.id.sizeSmall).performClick();
		assertEquals("26.90", text(main, R.id.priceAmmountTextView));
		assertShown(main, true, R.id.thinCrustRadioButton);
		assertShown(main, false, R.id.hotDogRadioButton);
	}

	@Test
	public void chosenDipsAddTheirPriceOnce() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		openDetails(main, openCategory(main, 0), 0);
		// The quantity is raised to 2 before any dip is chosen, so the dip price is checked
		// against two pizzas.
		main.findViewById(R.id.quantityPlusButton).performClick();

		ListView dips = openDips(main);
		assertEquals("Salsa dip", text(dips.getChildAt(2), R.id.dipNameTextView));
		// Salsa is raised once, while the first dip is raised and then lowered again, leaving it
		// at 0.
		dips.getChildAt(2).findViewById(R.id.dipPlusButton).performClick();
		dips.getChildAt(0).findViewById(R.id.dipPlusButton).performClick();
		dips.getChildAt(0).findViewById(R.id.dipMinusButton).performClick();
		assertEquals("1", text(dips.getChildAt(2), R.id.dipQuantityChoiceTextView));
		assertEquals("0", text(dips.getChildAt(0), R.id.dipQuantityChoiceTextView));
		closeDips(main);

		// The expected price is 2 × 29.90 plus 3.00: 59.80 + 3.00 = 62.80. The chosen dip is
		// counted once, not once per pizza.
		assertEquals("62.80", text(main, R.id.priceAmmountTextView));
	}

	@Test
	public void storeModeAddGoesToLocalBasketAndMerges() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		ListView list = openCategory(main, 0);
		openDetails(main, list, 0);
		main.findViewById(R.id.addButton).performClick();

		assertEquals("The product was added to the basket.", closeDialog());
		assertEquals("1", text(main, R.id.actionbar_notifcation_textview));
		// PD Fragment is the details tag. Waiting until it is gone makes sure the list is back
		// before details are opened again.
		waitFor(() -> main.getFragmentManager().findFragmentByTag("PD Fragment") == null);

		openDetails(main, list, 0);
		main.findViewById(R.id.quantityPlusButton).performClick();
		main.findViewById(R.id.addButton).performClick();
		closeDialog();
		// The second add, with a quantity of 2, merges into the same line: 1 + 2 = 3, still in a
		// single ProductGroup.
		assertEquals("3", text(main, R.id.actionbar_notifcation_textview));
		assertEquals(1, Basket.getBasketInstance().getProductGroups().size());
		ProductGroup line = Basket.getBasketInstance().getProductGroups().get(0);
		assertEquals("P01-M-TC", line.getProductCode());
		assertEquals(3, line.getAmount());
	}

	@Test
	public void loggedInAddGoesToServerBasket() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		openDetails(main, openCategory(main, 0), 1);
		main.findViewById(R.id.quantityPlusButton).performClick();
		// Chooses the second dip, which the server basket must then list as selected.
		openDips(main).getChildAt(1).findViewById(R.id.dipPlusButton).performClick();
		closeDips(main);
		main.findViewById(R.id.addButton).performClick();

		assertEquals("The product was added to the basket.", closeDialog());
		// The badge shows 2, the pizza quantity; the dip adds nothing to it.
		assertEquals("2", text(main, R.id.actionbar_notifcation_textview));
		String basket = call("basketList", "token", User.getUserinstance().getToken());
		assertTrue(basket, basket.matches(".*\"productcode\":\"P02-M-TC\".*\"itemquantity\":\"2\".*"));
		assertTrue(basket, basket.matches(".*\"productcode\":\"DIP2\"[^}]*\"selected\":\"true\".*"));
	}

	@Test
	public void failedAddRollsTheBadgeBack() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		openDetails(main, openCategory(main, 0), 2);
		// Another device moves the account to Kraków, where the Hawaiian is not sold.
		String address = "{\"street\":\"DŁUGA\",\"housenumber\":\"1\",\"city\":\"KRAKÓW\",\"isdefault\":\"1\"}";
		call("userAddAddress", "token", User.getUserinstance().getToken(), "address", address);
		main.findViewById(R.id.addButton).performClick();

		// The server refuses P03-M-TC for the new default address, and the app shows the server's
		// message.
		assertEquals("No data for product P03-M-TC", closeDialog());
		// The drawer rebuilds the action bar (and recommits the badge) when it closes; Robolectric
		// draws no frames, so its slide never ends and the test does that step.
		main.invalidateOptionsMenu();
		waitFor(() -> true);
		// After the refused add, the badge is back at 0.
		assertEquals("0", text(main, R.id.actionbar_notifcation_textview));
	}

	@Test
	public void quantityStaysBetweenOneAndMaximum() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		openDetails(main, openCategory(main, 1), 0);
		// The product in category 1 has no sizes, crusts or dips, so all of those controls are
		// hidden.
		assertShown(main, false, R.id.sizeTextView, R.id.sizeMedium, R.id.crustTextView, R.id.thinCrustRadioButton, R.id.dipsButton);
		View minus = main.findViewById(R.id.quantityMinusButton), plus = main.findViewById(R.id.quantityPlusButton);

		// Minus at 1 keeps the quantity at 1.
		minus.performClick();
		assertEquals("1", text(main, R.id.quantityChoiceTextView));
		assertEquals("9.90", text(main, R.id.priceAmmountTextView));
		// Starting from 1, 31 presses would reach 32, but the quantity stops at 30: 30 × 9.90 =
		// 297.00.
		for (int i = 0; i < 31; i++) {
			plus.performClick();
		}
		assertEquals("30", text(main, R.id.quantityChoiceTextView));
		assertEquals("297.00", text(main, R.id.priceAmmountTextView));
		// One press of minus takes the quantity down to 29, which the badge shows once the product
		// is added.
		minus.performClick();
		main.findViewById(R.id.addButton).performClick();
		closeDialog();
		assertEquals("29", text(main, R.id.actionbar_notifcation_textview));
	}

	@Test
	public void recycledRowShowsThePriceAHidingCouponHid() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		ListView list = openCategory(main, 0);
		Product[] products = { (Product) list.getAdapter().getItem(0) };
		// A type 2 coupon of subtype 0, like C300, hides the prices of the products it offers.
		Coupon hiding = new Coupon();
		hiding.setCode("C300");
		hiding.setTypeid(2);
		ProductListAdapter adapter = new ProductListAdapter(main);
		// The first getView builds a row with the prices hidden. Reusing that row as the
		// convertView for a list without a coupon must show the price again.
		adapter.setProductArray(products, hiding);
		View row = adapter.getView(0, null, list);

		adapter.setProductArray(products, null);
		row = adapter.getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.productPriceLabelTextView).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.productPriceTextView).getVisibility());
		assertEquals(" 29.90 zł", text(row, R.id.productPriceTextView));
	}

	@Test
	public void listAndDetailsComeBackWhenTheScreenTurnsDuringTheirRequests() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		// The grid may not exist yet or have no cells, so the wait checks for both before the tap.
		waitFor(() -> main.findViewById(R.id.menuGridView) != null && ((AdapterView<?>) main.findViewById(R.id.menuGridView)).getChildCount() > 0);
		AdapterView<?> grid = main.findViewById(R.id.menuGridView);
		// Each tap is followed by a turn of the screen, before the tap's request is answered.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity turned = recreate(main);
		// Rows are looked up on the recreated activity, which must reload all three products
		// itself.
		waitFor(() -> turned.findViewById(R.id.productListView) != null && ((ListView) turned.findViewById(R.id.productListView)).getChildCount() == 3);

		ListView list = (ListView) turned.findViewById(R.id.productListView);
		list.performItemClick(list.getChildAt(2), 2, 2);
		Activity again = recreate(turned);
		waitFor(() -> again.findViewById(R.id.addButton) != null && again.findViewById(R.id.addButton).getVisibility() == View.VISIBLE);
		assertEquals("Hawaiian", text(again.getFragmentManager().findFragmentByTag("PD Fragment").getView(), R.id.productNameTextView));
		assertNoCallbackFailed();
	}

	/** Opens the category in the menu grid's given cell and gives the product list once it is filled. */
	public static ListView openCategory(Activity main, int cell) {
		// Waits until the grid has a child for the wanted cell, because tap uses a laid-out child.
		waitFor(() -> main.findViewById(R.id.menuGridView) != null && ((AdapterView<?>) main.findViewById(R.id.menuGridView)).getChildCount() > cell);
		tap((AdapterView<?>) main.findViewById(R.id.menuGridView), cell);
		waitFor(() -> main.findViewById(R.id.productListView) != null && ((ListView) main.findViewById(R.id.productListView)).getChildCount() > 0);
		return (ListView) main.findViewById(R.id.productListView);
	}

	static ListView openDips(Activity main) {
		main.findViewById(R.id.dipsButton).performClick();
		// Waits for exactly three dip rows, so a dip list of any other size never ends the wait.
		waitFor(() -> main.findViewById(R.id.dipListView) != null && ((ListView) main.findViewById(R.id.dipListView)).getChildCount() == 3);
		return (ListView) main.findViewById(R.id.dipListView);
	}

	static void closeDips(Activity main) {
		main.onBackPressed();
		// Back must remove the dip list before the details screen is used again.
		waitFor(() -> main.findViewById(R.id.dipListView) == null);
	}

	public static void openDetails(Activity main, ListView list, int row) {
		tap(list, row);
		// The Add button being VISIBLE is what marks the details as loaded.
		waitFor(() -> main.findViewById(R.id.addButton) != null && main.findViewById(R.id.addButton).getVisibility() == View.VISIBLE);
	}

	/** Has the system recreate the activity, as a rotation does, and gives the new one. */
	public static Activity recreate(Activity activity) {
		// Waits for the old instance to be destroyed, then looks among the resumed activities for
		// one of exactly the same class.
		activity.recreate();
		waitFor(activity::isDestroyed);
		for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (shown.getClass() == activity.getClass()) {
				return shown;
			}
		}
		throw new AssertionError("not recreated");
	}

	/**
	 * Fails if an answer made its callback throw: HttpRequestAsyncTask only logs that, and a
	 * repository that catches it shows the exception's message as a failure.
	 */
	public static void assertNoCallbackFailed() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpRequestAsyncTask")) {
			if (item.throwable != null) {
				// Fails with the log message and the cause of the logged throwable.
				throw new AssertionError(item.msg, item.throwable.getCause());
			}
		}
		// Compares against null so that a failure shows the text of any message dialog that is
		// open.
		assertEquals(null, messageDialog() == null ? null : shadowOf(messageDialog()).getMessage());
	}

	public static void tap(AdapterView<?> list, int position) {
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition. The item id is taken from the adapter.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		waitFor(() -> true);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static void assertShown(Activity activity, boolean shown, int... ids) {
		for (int id : ids) {
			// The resource entry name labels any failure. A hidden control must be GONE, so an
			// INVISIBLE one fails.
			assertEquals(activity.getResources().getResourceEntryName(id), shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	/** The latest message dialog on screen, under any progress dialog, or null. */
	private static AlertDialog messageDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from the newest shown dialog backwards. ProgressDialog extends AlertDialog, so it
		// has to be excluded explicitly.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/** Waits for a message dialog (not the progress one), taps its positive button and gives its message. */
	public static String closeDialog() {
		waitFor(() -> messageDialog() != null);
		AlertDialog dialog = messageDialog();
		// The message is read before the click, because the positive button closes the dialog.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the dialog is actually closed, so the next messageDialog call cannot find it
		// again.
		waitFor(() -> !dialog.isShowing());
		return message;
	}
}
