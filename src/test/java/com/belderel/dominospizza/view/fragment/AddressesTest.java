/*
 * Tests of the address list and address form in settings for a logged-in user. They cover adding
 * and editing an address, making it the default, deleting through the action mode, the highlight
 * of a checked row in a scrolled list, a screen turn during the list request, a default address
 * moved to another store, and the tablet layout. Helpers from SettingsTest and ProductsTest open
 * settings and read row texts. The helpers here open the address entry, tap rows, save the form
 * and find dialogs by their message. A new account holds one default address, PUŁAWSKA 3, so its
 * list shows that row followed by the trailing add row.
 */
package com.belderel.dominospizza.view.fragment;

import static com.belderel.dominospizza.view.fragment.ProductsTest.assertNoCallbackFailed;
import static com.belderel.dominospizza.view.fragment.ProductsTest.recreate;
import static com.belderel.dominospizza.view.fragment.SettingsTest.list;
import static com.belderel.dominospizza.view.fragment.SettingsTest.openSettings;
import static com.belderel.dominospizza.view.fragment.SettingsTest.startAndLogIn;
import static com.belderel.dominospizza.view.fragment.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.view.activity.MainListActivity;
import com.belderel.dominospizza.view.activity.RegisterWithoutAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AddressesTest extends AppTest {

	private static ListView openAddresses(Activity main, int rows) {
		// Row 1 of the settings list opens the addresses; rows is the count the list must reach,
		// which is the address rows plus the add row, so a new account gives 2.
		shadowOf(openSettings(main, 4)).performItemClick(1);
		return list(main, R.id.addressesListView, rows);
	}

	/** Taps an address row (or the trailing add row) and waits for the form. */
	private static void openForm(Activity main, ListView addresses, int row) {
		shadowOf(addresses).performItemClick(row);
		// The form counts as open once its default switch exists in the activity.
		waitFor(() -> main.findViewById(R.id.defaultSwitch) != null);
	}

	/** Saves the form and waits for the list it returns to, with this name in its first row. */
	private static void saveAndWaitForList(Activity main, String firstRow) {
		main.findViewById(R.id.saveButton).performClick();
		// Three conditions are waited for: the form is gone, the list has drawn rows, and the
		// first row shows firstRow. Matching the name tells the reloaded list apart from one drawn
		// before the save.
		waitFor(() -> main.findViewById(R.id.defaultSwitch) == null && ((ListView) main.findViewById(R.id.addressesListView)).getChildCount() > 0
				&& text((ListView) main.findViewById(R.id.addressesListView), 0, R.id.addressTextView).equals(firstRow));
	}

	/** The showing dialog with this message (the list reload shows its progress dialog over it). */
	private static AlertDialog shownDialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into the text "null", so a dialog without a
			// message is compared instead of throwing.
			if (dialog.isShowing() && dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		// Returns null when no showing alert has this message; callers poll with waitFor until one
		// appears.
		return null;
	}

	@Test
	public void addressIsAddedWithStreetSuggestionsThenEditedIntoTheDefault() throws Exception {
		Activity main = startAndLogIn(newAccount());
		ListView addresses = openAddresses(main, 2);
		assertEquals("PUŁAWSKA 3", text(addresses, 0, R.id.addressTextView));
		assertEquals("Default", text(addresses, 0, R.id.addressDefaultTextView));

		// With one address, row 1 is the add row, so the empty form opens.
		openForm(main, addresses, 1);
		type(main, R.id.nameEditText, "Office");
		type(main, R.id.cityAutoCompleteTextView, "WARSZAWA");
		AutoCompleteTextView street = (AutoCompleteTextView) main.findViewById(R.id.streetAutoCompleteTextView);
		street.requestFocus();
		// Focusing the street field loads the street suggestions for the city typed above; the
		// test data holds four of them for WARSZAWA.
		assertEquals(4, street.getAdapter().getCount());
		street.setText("NOWY ŚWIAT");
		type(main, R.id.houseflatEditText, "7");
		saveAndWaitForList(main, "PUŁAWSKA 3");
		// The list now has 3 rows: two addresses plus the add row. The new address is not the
		// default, so PUŁAWSKA 3 stays first and Office is second with an empty default label.
		addresses = list(main, R.id.addressesListView, 3);
		assertEquals("Office", text(addresses, 1, R.id.addressTextView));
		assertEquals("NOWY ŚWIAT", text(addresses, 1, R.id.addressStreetTextView));
		assertEquals("", text(addresses, 1, R.id.addressDefaultTextView));

		openForm(main, addresses, 1);
		assertEquals("7", ((EditText) main.findViewById(R.id.houseflatEditText)).getText().toString());
		type(main, R.id.houseflatEditText, "9");
		((Switch) main.findViewById(R.id.defaultSwitch)).setChecked(true);
		// Once the switch makes Office the default, it moves to row 0, and that is why the wait
		// looks for its name there.
		saveAndWaitForList(main, "Office");
		addresses = (ListView) main.findViewById(R.id.addressesListView);
		assertEquals("Default", text(addresses, 0, R.id.addressDefaultTextView));
		assertEquals("", text(addresses, 1, R.id.addressDefaultTextView));
		// The cached user's addresses follow the same order: the new default is first.
		assertEquals("NOWY ŚWIAT", User.getUserinstance().getAddresses()[0].getStreet());
	}

	@Test
	public void checkedAddressIsDeletedThroughTheActionMode() throws Exception {
		String email = newAccount();
		// The token comes from the login reply's result object; it is used to add the second
		// address directly on the server before the app logs in, so the list opens with three
		// rows.
		String token = new JSONObject(call("userLogin", "email", email, "password", "secret1")).getJSONObject("result").getString("token");
		call("userAddAddress", "token", token,
				"address", "{\"name\":\"Office\",\"street\":\"NOWY ŚWIAT\",\"housenumber\":\"7\",\"city\":\"WARSZAWA\",\"isdefault\":false}");
		Activity main = logIn(email, "secret1");
		ListView addresses = openAddresses(main, 3);

		addresses.setItemChecked(1, true); // what a long press does in this list: checks the row and starts the action mode
		addresses.setItemChecked(2, true); // the add row, checked too, has no address to remove
		AddressesFragment fragment = (AddressesFragment) main.getFragmentManager().findFragmentByTag("secondItemFragment");
		// The action mode's delete item is triggered by its id, as a tap on the menu would do.
		fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
		// Only Office is removed, so the reloaded list has the default address and the add row.
		ListView reloaded = list(main, R.id.addressesListView, 2);
		assertEquals("PUŁAWSKA 3", text(reloaded, 0, R.id.addressTextView));
	}

	@Test
	public void checkedRowOfAScrolledListIsHighlightedUntilTheActionModeEnds() throws Exception {
		String email = newAccount();
		String token = new JSONObject(call("userLogin", "email", email, "password", "secret1")).getJSONObject("result").getString("token");
		// Ten added addresses, the default one and the add row give the 12 rows waited for below,
		// which is more than the screen shows.
		for (int house = 1; house <= 10; house++) {
			call("userAddAddress", "token", token, "address", "{\"street\":\"NOWY ŚWIAT\",\"housenumber\":\"" + house + "\",\"city\":\"WARSZAWA\"}");
		}
		Activity main = logIn(email, "secret1");
		shadowOf(openSettings(main, 4)).performItemClick(1);
		waitFor(() -> main.findViewById(R.id.addressesListView) != null && ((ListView) main.findViewById(R.id.addressesListView)).getCount() == 12);
		ListView addresses = (ListView) main.findViewById(R.id.addressesListView);
		addresses.setSelection(2);
		// The wait holds until row 2 is at the top and the last visible position is below 11, so
		// the add row at position 11 is off screen.
		waitFor(() -> addresses.getFirstVisiblePosition() == 2 && addresses.getLastVisiblePosition() < 11);

		int last = addresses.getChildCount() - 1; // an address row: the add row is further down
		// Child index last shows adapter position 2 + last, because child indexes count from the
		// first visible position, which is 2.
		addresses.setItemChecked(2 + last, true);
		// The checked row is drawn with the selected gray; finishing the action mode must reset
		// the same child to the normal background.
		assertEquals(main.getColor(R.color.grayListItemSelected), ((ColorDrawable) addresses.getChildAt(last).getBackground()).getColor());
		((AddressesFragment) main.getFragmentManager().findFragmentByTag("secondItemFragment")).getActionMode().finish();
		assertEquals(main.getColor(R.color.grayListItemBackground), ((ColorDrawable) addresses.getChildAt(last).getBackground()).getColor());
	}

	@Test
	public void addressListComesBackWhenTheScreenTurnsDuringItsRequest() throws Exception {
		Activity main = startAndLogIn(newAccount());
		// The screen turns before the address request is answered.
		shadowOf(openSettings(main, 4)).performItemClick(1);
		// recreate, from ProductsTest, rebuilds the activity while the request is still pending;
		// the new activity must still get the list, and assertNoCallbackFailed checks that the
		// reply to the old one raised no failure.
		main = recreate(main);
		assertEquals("PUŁAWSKA 3", text(list(main, R.id.addressesListView, 2), 0, R.id.addressTextView));
		assertNoCallbackFailed();
	}

	@Test
	public void defaultAddressMovedToAnotherStoreWarnsThenRestartsAtTheAddressForm() throws Exception {
		Activity main = startAndLogIn(newAccount());
		openForm(main, openAddresses(main, 2), 0);
		// A KRAKÓW address for the default triggers the differentStore warning on save.
		type(main, R.id.cityAutoCompleteTextView, "KRAKÓW");
		type(main, R.id.streetAutoCompleteTextView, "DŁUGA");
		type(main, R.id.houseflatEditText, "5");
		main.findViewById(R.id.saveButton).performClick();

		String warning = main.getString(R.string.differentStore);
		waitFor(() -> shownDialog(warning) != null);
		shownDialog(warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the warning clears the stored user and restarts at
		// RegisterWithoutAccountActivity, with the flags listed below.
		assertNull(new UserManager().getUser(main));
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(RegisterWithoutAccountActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletAddressFormWithAStaleStreetsDatabaseSavesWithoutError() throws Exception {
		MainListActivity main = (MainListActivity) logIn(newAccount(), "secret1"); // no streets database yet
		// On the xlarge layout, settings are opened by tapping row 4 of the list fragment in
		// main_list instead of going through openSettings.
		shadowOf(((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_list)).getListView()).performItemClick(4);
		shadowOf(list(main, R.id.settingsListView, 4)).performItemClick(1);
		openForm(main, list(main, R.id.addressesListView, 2), 0);
		type(main, R.id.houseflatEditText, "8");
		saveAndWaitForList(main, "PUŁAWSKA 3");
		// After the request dialog closes, no dialog may remain showing; an error raised by the
		// save would still be on screen.
		waitFor(() -> !main.mRequestDialog.isShowing());

		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}
}
