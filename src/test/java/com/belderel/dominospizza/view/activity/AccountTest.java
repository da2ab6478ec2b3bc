/*
 * Walks the account screens against the stub shop server from AppTest: registration, login,
 * forgotten password, Back handling, logout and an expired session. Each test builds an activity
 * with Robolectric, fills fields with type, clicks a button, then follows the next started
 * activity with openStarted or reads the error dialog through errorShown. Server-side effects are
 * checked with direct calls to the server's methods through call. The User singleton and the user
 * saved by UserManager are asserted after the steps that change them.
 */
package com.belderel.dominospizza.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTest {

	/** The message of the activity's error dialog, once it shows. */
	static String errorShown(BaseActivity activity) {
		// The server answer arrives asynchronously, so this waits until the dialog is showing
		// before reading its message through the Robolectric shadow.
		waitFor(() -> activity.mExceptionDialog.isShowing());
		return shadowOf(activity.mExceptionDialog).getMessage().toString();
	}

	/** The registration form as the address screen opens it, filled with the given e-mail and passwords. */
	private static RegisterActivity registration(String email, String password, String repeat) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("basket", false);
		// setup runs the activity through create, start and resume, so its views are ready to
		// fill.
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(form, R.id.loginEditText, email);
		type(form, R.id.passwordEditText, password);
		type(form, R.id.RepeatPasswordEditText, repeat);
		type(form, R.id.firstnameEditText, "Ewa");
		type(form, R.id.lastnameEditText, "Nowak");
		type(form, R.id.phoneEditText, "601 222 333");
		type(form, R.id.streetEditText, "PUŁAWSKA");
		type(form, R.id.houseflatEditText, "10");
		type(form, R.id.cityEditText, "WARSZAWA");
		return form;
	}

	@Test
	public void registerShowsTheServerMessageThenLogin() {
		// nanoTime makes the e-mail differ on every run, so registration never meets an existing
		// account.
		String email = "ewa" + System.nanoTime() + "@example.com";
		RegisterActivity form = registration(email, "pass123", "pass123");
		((CheckBox) form.findViewById(R.id.termsOfBusinessCheckBox)).setChecked(true);
		form.findViewById(R.id.registerButton).performClick();

		waitFor(() -> form.mRegisterDialog != null);
		assertEquals("Registration", shadowOf(form.mRegisterDialog).getTitle().toString());
		assertEquals("Account " + email + " created", shadowOf(form.mRegisterDialog).getMessage().toString());
		form.mRegisterDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog opens login, and the just-registered credentials then reach the
		// main screen.
		assertTrue(openStarted(form) instanceof LoginActivity);
		assertTrue(logIn(email, "pass123") instanceof MainActivity_smartphones);
	}

	@Test
	public void registerFieldErrorsAreJoined() {
		RegisterActivity form = registration("jan@example.com", "pass123", "other");
		form.findViewById(R.id.registerButton).performClick();

		// Three faults are joined, each ending with a newline: the e-mail is taken, the passwords
		// differ and the terms box is left unchecked; no success dialog is built.
		assertEquals("E-mail already registered\nPasswords differ\nAccept the regulations\n", errorShown(form));
		assertNull(form.mRegisterDialog);
	}

	@Test
	public void loginOpensLoggedInMainScreenAndRemembers() throws Exception {
		String email = newAccount();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.loginEditText, email);
		type(login, R.id.passwordEditText, "secret1");
		((CheckBox) login.findViewById(R.id.rememberPasswordCheckBox)).setChecked(true);
		login.findViewById(R.id.loginButton).performClick();

		Activity main = openStarted(login);
		assertTrue(main instanceof MainActivity_smartphones);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Row 6 of the drawer reads Log out once logged in.
		assertEquals("Log out", drawer.getAdapter().getItem(6));
		// The session token is expected to be 32 characters long.
		assertEquals(32, User.getUserinstance().getToken().length());
		assertEquals("PUŁAWSKA", User.getUserinstance().getAddresses()[0].getStreet());
		// With the remember box checked, the user is saved and reads back from storage with the
		// e-mail and the remember flag set.
		User saved = new UserManager().getUser(login);
		assertEquals(email, saved.getEmail());
		assertTrue(saved.getRememberToken());
	}

	@Test
	public void wrongPasswordShowsTheServerMessage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.loginEditText, newAccount());
		type(login, R.id.passwordEditText, "wrong");
		login.findViewById(R.id.loginButton).performClick();

		assertEquals("Invalid e-mail or password", errorShown(login));
		// A failed login starts no other activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordSetsANewOneAndReturnsToLogin() throws Exception {
		String email = newAccount();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgotPasswordButton).performClick();
		// The forgot-password screen reuses the ids loginEditText and forgotPasswordButton, so the
		// same helpers fill it.
		BaseActivity forgot = (BaseActivity) openStarted(login);
		type(forgot, R.id.loginEditText, "nobody@example.com");
		forgot.findViewById(R.id.forgotPasswordButton).performClick();
		assertEquals("No account for nobody@example.com", errorShown(forgot));

		type(forgot, R.id.loginEditText, email);
		forgot.findViewById(R.id.forgotPasswordButton).performClick();
		assertTrue(openStarted(forgot) instanceof LoginActivity);
		// The stub server's outbox holds the new password sent for this e-mail; after the reset
		// the old password secret1 is refused.
		String password = server.getOutboxPassword(email);
		assertTrue(call("userLogin", "email", email, "password", "secret1").contains("Invalid e-mail or password"));
		assertTrue(logIn(email, password) instanceof MainActivity_smartphones);
	}

	@Test
	public void backOnLoginAndForgotPasswordClearsTheScreensAboveTheOneItOpens() {
		// On Back, both screens start an activity whose flags must equal exactly clear-top,
		// single-top and new-task together.
		for (Class<? extends Activity> screen : List.of(LoginActivity.class, ForgotPasswordActivity.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			activity.onBackPressed();
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
					shadowOf(activity).getNextStartedActivity().getFlags());
		}
	}

	@Test
	public void logoutEndsTheSessionAndOpensTheAddressForm() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		String token = User.getUserinstance().getToken();
		// The user is saved first so the test can see that logout removes it.
		new UserManager().saveUser(main, User.getUserinstance());
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(6);

		assertTrue(openStarted(main) instanceof RegisterWithoutAccountActivity);
		assertTrue(main.isFinishing());
		assertNull(new UserManager().getUser(main));
		// After logout the server refuses the old token with code -8.
		assertTrue(call("userGet", "token", token).contains("\"code\":-8"));
	}

	@Test
	public void expiredSessionGoesToTheAddressForm() throws Exception {
		Activity main = logIn(newAccount(), "secret1");
		new UserManager().saveUser(main, User.getUserinstance());
		// The session is ended on the server while the app still holds the token; the next drawer
		// tap runs into it.
		call("userLogOut", "token", User.getUserinstance().getToken());
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(0);

		assertTrue(openStarted(main) instanceof RegisterWithoutAccountActivity);
		assertTrue(main.isFinishing());
		assertNull(new UserManager().getUser(main));
		// The in-memory token is emptied as well as the saved user.
		assertEquals("", User.getUserinstance().getToken());
	}
}
