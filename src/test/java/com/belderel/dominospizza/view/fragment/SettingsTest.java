/*
 * Robolectric tests of the settings module. They drive the app through the drawer and the settings
 * list, poll with waitFor until fragments and their lists have filled, and compare the shown rows,
 * dialogs and stored user data. A logged-in user sees four settings rows; a logged-out or
 * store-mode user sees two. TrackerTest reuses the helper text, and list and openSettings build on
 * each other.
 */
package com.belderel.dominospizza.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.RegisterWithoutAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

	/** Starts the app at the address form, lets the streets database arrive, and logs in with "remember me" ticked. */
	static Activity startAndLogIn(String email) throws Exception {
		// setup() takes the activity through create, start and resume, so the form is on screen
		// before anything is waited on or clicked.
		RegisterWithoutAccountActivity start = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		// completeDownloads works on the activity's download manager, so the test waits until that
		// manager exists.
		waitFor(() -> start.getDownloadManager() != null);
		completeDownloads(start);
		start.findViewById(R.id.loginButton).performClick();
		// openStarted returns the activity the click started, here the login screen.
		Activity login = openStarted(start);
		((EditText) login.findViewById(R.id.loginEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret1");
		((CheckBox) login.findViewById(R.id.rememberPasswordCheckBox)).setChecked(true);
		// Ticking remember me before the click makes the app keep the user locally, which the
		// personal-data test reads back through UserManager.
		login.findViewById(R.id.loginButton).performClick();
		// The activity started by a successful login is the main screen the tests drive.
		return openStarted(login);
	}

	static ListView list(Activity main, int id, int rows) {
		// Both conditions must hold together: the list must exist and show exactly rows children.
		// This keeps callers from asserting on a list whose adapter has not filled yet.
		waitFor(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getChildCount() == rows);
		return (ListView) main.findViewById(id);
	}

	static String text(ListView list, int row, int id) {
		// getChildAt counts laid-out children only, so row must be a row that is visible on
		// screen.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	static ListView openSettings(Activity main, int rows) {
		// Drawer position 4 opens settings. The caller passes the row count expected for the
		// current mode.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(4);
		return list(main, R.id.settingsListView, rows);
	}

	/** Taps a settings row, checks that its screen shows and has loaded, then goes Back to the list. */
	private static void opensAndReturns(Activity main, ListView settings, int row, int screenView) {
		shadowOf(settings).performItemClick(row);
		// Waiting for mRequestDialog to close makes the check cover a screen that has finished
		// loading, not one that is only inflated.
		waitFor(() -> main.findViewById(screenView) != null && !((BaseActivity) main).mRequestDialog.isShowing());
		main.onBackPressed();
		// The view disappearing confirms that Back removed the screen and left the list.
		waitFor(() -> main.findViewById(screenView) == null);
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null both when no dialog was ever shown and when the latest one was dismissed,
		// so an absent dialog can be told apart from an empty message.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void settingsListTheRowsOfTheModeAndEachRowOpensItsScreen() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		ListView settings = openSettings(main, 4);
		assertEquals("Personal data", text(settings, 0, R.id.settingsTextView));
		assertEquals("Addresses", text(settings, 1, R.id.settingsTextView));
		assertEquals("About", text(settings, 3, R.id.settingsTextView));
		opensAndReturns(main, settings, 0, R.id.firstnameEditText);
		opensAndReturns(main, settings, 1, R.id.addressesListView);
		opensAndReturns(main, settings, 3, R.id.aboutWebView);

		User.getUserinstance().setToken(""); // logged out, then the same settings screen is shown again
		// Detaching and reattaching the shown fragment in one commitNow rebuilds its view at once.
		// The list is then built again with the empty token and has two rows.
		Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_detail_container);
		main.getFragmentManager().beginTransaction().detach(shown).attach(shown).commitNow();
		// With no token, row 1 is the privacy policy, where a logged-in user had Addresses.
		opensAndReturns(main, list(main, R.id.settingsListView, 2), 1, R.id.privacyPolicyTextView);

		// Entering an address without logging in reaches store mode, which shows the same two
		// rows.
		Activity store = enterAddress("WARSZAWA", "PUŁAWSKA", "3");
		ListView every = openSettings(store, 2);
		assertEquals("About", text(every, 0, R.id.settingsTextView));
		assertEquals("Privacy policy", text(every, 1, R.id.settingsTextView));
		opensAndReturns(store, every, 1, R.id.privacyPolicyTextView);
	}

	@Test
	public void personalDataIsShownEditedSavedAndRememberedAgain() throws Exception {
		String email = newAccount();
		// startAndLogIn ticks remember me, which the final UserManager assertion depends on.
		Activity main = startAndLogIn(email);
		shadowOf(openSettings(main, 4)).performItemClick(0);
		// The fields fill only after the user data arrives, so an empty first name means the data
		// has not loaded yet.
		waitFor(() -> main.findViewById(R.id.firstnameEditText) != null
				&& ((EditText) main.findViewById(R.id.firstnameEditText)).length() > 0);
		EditText firstname = (EditText) main.findViewById(R.id.firstnameEditText);
		EditText phone = (EditText) main.findViewById(R.id.phoneEditText);
		assertEquals("Anna", firstname.getText().toString());
		assertEquals("Kowalska", ((EditText) main.findViewById(R.id.lastnameEditText)).getText().toString());
		assertEquals(email, ((EditText) main.findViewById(R.id.emailEditText)).getText().toString());
		assertEquals("501234567", phone.getText().toString());

		String changed = "new." + email;
		firstname.setText("Ewa");
		((EditText) main.findViewById(R.id.emailEditText)).setText(changed);
		// The phone is typed with spaces. The saved value is expected without them: 502 345 678
		// becomes 502345678.
		phone.setText("502 345 678");
		main.findViewById(R.id.saveButton).performClick();
		// The form closes only after a successful save, so its disappearance marks the save as
		// finished.
		waitFor(() -> main.findViewById(R.id.firstnameEditText) == null);
		assertEquals("502345678", User.getUserinstance().getPhone());
		assertEquals(changed, User.getUserinstance().getEmail());
		// A server login with the new address proves the email changed there, and its result holds
		// the stored profile.
		JSONObject stored = new JSONObject(call("userLogin", "email", changed, "password", "secret1")).getJSONObject("result");
		assertEquals("Ewa", stored.getString("firstname"));
		assertEquals("502345678", stored.getString("phone"));
		// Reads the locally remembered user, not the one held in memory.
		assertEquals("Ewa", new UserManager().getUser(main).getFirstName());
	}

	@Test
	public void emptyPersonalDataFieldsAreJoinedInOneDialog() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		shadowOf(openSettings(main, 4)).performItemClick(0);
		waitFor(() -> main.findViewById(R.id.firstnameEditText) != null
				&& ((EditText) main.findViewById(R.id.firstnameEditText)).length() > 0);
		for (int id : new int[] {R.id.firstnameEditText, R.id.lastnameEditText, R.id.emailEditText, R.id.phoneEditText}) {
			((EditText) main.findViewById(id)).setText("");
		}
		main.findViewById(R.id.saveButton).performClick();

		// All four errors come back as one message, one line per field in form order, each line
		// ending in a newline.
		assertEquals("First name cannot be empty\nLast name cannot be empty\nEmail cannot be empty\nPhone cannot be empty\n", dialogMessage());
		// The form stays open because the save was refused.
		assertNotNull(main.findViewById(R.id.firstnameEditText));
	}

	@Test
	public void privacyPolicyAndAboutShowTheirTextOverTheModuleAndBackReturns() {
		Activity main = enterAddress("WARSZAWA", "PUŁAWSKA", "3");
		// Drawer position 5 opens the privacy policy directly. It is shown over the menu, whose
		// grid stays in the view tree.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(5);
		waitFor(() -> main.findViewById(R.id.privacyPolicyTextView) != null);
		assertEquals(main.getString(R.string.privacyPolicyTextView), ((TextView) main.findViewById(R.id.privacyPolicyTextView)).getText().toString());
		assertNotNull(main.findViewById(R.id.menuGridView));
		main.onBackPressed();
		// Back removes only the policy, so the menu grid must still be found afterwards.
		waitFor(() -> main.findViewById(R.id.privacyPolicyTextView) == null);
		assertNotNull(main.findViewById(R.id.menuGridView));

		shadowOf(openSettings(main, 2)).performItemClick(0);
		waitFor(() -> main.findViewById(R.id.aboutWebView) != null);
		// The HTML handed to the WebView is read back from the shadow, not from any rendered
		// content.
		String page = shadowOf((WebView) main.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data;
		// The page is the about text with a version paragraph appended.
		assertEquals(main.getString(R.string.aboutText) + "<p>Version 1.0</p>", page);
		main.onBackPressed();
		waitFor(() -> main.findViewById(R.id.aboutWebView) == null);
		// Back from About returns to the settings list, not to the menu.
		assertNotNull(main.findViewById(R.id.settingsListView));
	}
}
