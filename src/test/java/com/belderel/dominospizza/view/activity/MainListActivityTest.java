/*
 * Runs the main screen with the xlarge qualifier, where it opens as MainListActivity: a list
 * fragment of module rows beside a detail container. rows and detail reach those two panes by id,
 * and tests tap rows with ProductsTest's helper, then wait for the detail pane to hold the
 * expected fragment class. The tests cover each row's module and the basket button, Change
 * address, repeating an order with no history, logout ending the server session, a saved login
 * reopening this screen, a session timeout made by moving the stub server's clock, and recreation
 * keeping only the module that was shown.
 */
package com.belderel.dominospizza.view.activity;

import static com.belderel.dominospizza.view.fragment.ProductsTest.closeDialog;
import static com.belderel.dominospizza.view.fragment.ProductsTest.openCategory;
import static com.belderel.dominospizza.view.fragment.ProductsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.view.fragment.BasketFragment;
import com.belderel.dominospizza.view.fragment.CouponListFragment;
import com.belderel.dominospizza.view.fragment.MenuFragment;
import com.belderel.dominospizza.view.fragment.PrivacyPolicyFragment;
import com.belderel.dominospizza.view.fragment.SettingsFragment;
import com.belderel.dominospizza.view.fragment.TrackerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Under this qualifier the app opens MainListActivity, while the default configuration in the
 * other tests opens MainActivity_smartphones.
 */
@Config(qualifiers = "xlarge")
public class MainListActivityTest extends AppTest {

	@Test
	public void eachRowOpensItsModuleInTheDetailPane() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		assertTrue(main instanceof MainListActivity);
		ListView rows = rows(main);
		// A guest sees seven rows, the last one being Change address.
		assertEquals(7, rows.getAdapter().getCount());
		assertEquals("Change address", rows.getAdapter().getItem(6));
		waitFor(() -> detail(main) instanceof MenuFragment);

		Class<?>[] modules = {MenuFragment.class, CouponListFragment.class, BasketFragment.class, TrackerFragment.class,
				SettingsFragment.class, PrivacyPolicyFragment.class};
		// Going from the last module back to the menu makes each tap change the pane, since the
		// menu is already shown at start.
		for (int row = modules.length - 1; row >= 0; row--) {
			tap(rows, row);
			Class<?> module = modules[row];
			waitFor(() -> module.isInstance(detail(main)));
			if (module == PrivacyPolicyFragment.class) {
				assertEquals(main.getString(R.string.privacyPolicyTextView), ((TextView) main.findViewById(R.id.privacyPolicyTextView)).getText().toString());
			}
		}
		main.findViewById(R.id.basketMenuItem).performClick();
		waitFor(() -> detail(main) instanceof BasketFragment);

		// Without a login, row 6 opens the address form and finishes this screen.
		tap(rows, 6);
		assertEquals(RegisterWithoutAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void repeatLastOrderWorksAfterAProductListAndLogoutEndsTheSession() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		assertTrue(main instanceof MainListActivity);
		String token = User.getUserinstance().getToken();
		openCategory(main, 0);
		main.onBackPressed();
		// Back removes the product list tagged PL Fragment; the wait keeps the button press from
		// landing before it is gone.
		waitFor(() -> main.getFragmentManager().findFragmentByTag("PL Fragment") == null);

		main.findViewById(R.id.repeatLastOrderButton).performClick();
		// A new account has no earlier order, and the dialog says so.
		assertEquals("No previous order", closeDialog());

		tap(rows(main), 6);
		Activity address = openStarted(main);
		assertTrue(address instanceof RegisterWithoutAccountActivity);
		// Logged in, row 6 logs out, and the server then refuses the old token with code -8.
		assertTrue(call("basketList", "token", token).contains("\"code\":-8"));
	}

	@Test
	public void savedUserOpensTheTabletScreenAndSessionTimeoutGoesToLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginEditText)).setText(newAccount());
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret1");
		((CheckBox) login.findViewById(R.id.rememberPasswordCheckBox)).setChecked(true);
		login.findViewById(R.id.loginButton).performClick();
		openStarted(login);

		// Memory is cleared; the saved login makes the address form forward straight to the main
		// screen.
		User.getUserinstance().clear();
		Activity main = openStarted(Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get());
		assertTrue(main instanceof MainListActivity);
		waitFor(() -> detail(main) instanceof MenuFragment);
		// Moving the stub server's clock 25 hours ahead ends the session, so the next row tap
		// sends the user to login and the saved user is removed.
		server.advanceClock(25L * 3600_000);
		tap(rows(main), 1);

		assertTrue(openStarted(main) instanceof LoginActivity);
		assertNull(new UserManager().getUser(main));
	}

	@Test
	public void recreatedScreenShowsOnlyTheModuleItHad() {
		enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		ActivityController<MainListActivity> screen = Robolectric.buildActivity(MainListActivity.class).setup();
		tap(rows(screen.get()), 4);
		waitFor(() -> detail(screen.get()) instanceof SettingsFragment);

		// recreate tears the activity down and builds it again; the settings module comes back and
		// no menu fragment is added on top.
		Activity recreated = screen.recreate().get(); // as after a rotation
		waitFor(() -> detail(recreated) != null);
		assertTrue(detail(recreated) instanceof SettingsFragment);
		assertNull(recreated.getFragmentManager().findFragmentByTag("menuFragment"));
	}

	private static ListView rows(Activity main) {
		// The rows sit in the support fragment manager, while detail reads the framework fragment
		// manager, so the two panes are looked up in different managers.
		return ((ListFragment) ((MainListActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_list)).getListView();
	}

	private static Fragment detail(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.main_detail_container);
	}
}
