/*
 * Exercises the address form, RegisterWithoutAccountActivity, against the stub server's stores and
 * the street database it downloads. fillForm opens the form, waits for its download manager,
 * completes the downloads, types a city and moves focus to the street field, copies the street
 * suggestions into streets, then enters a street and house number. The tests check that saving
 * opens store mode and remembers the address, that cities stored in mixed case are found, that the
 * register button opens a prefilled registration with the wake lock following the form's
 * visibility, and that a refused address shows an error.
 */
package com.belderel.dominospizza.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.dataaccess.StoreRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class AddressFormTest extends AppTest {

	/**
	 * Street suggestions captured by the last fillForm, in adapter order.
	 */
	private List<Object> streets;
	/**
	 * Kept so a test can drive the form's lifecycle after filling it.
	 */
	private ActivityController<RegisterWithoutAccountActivity> shown;

	/** Opens the address form and fills it as a user does, picking city and street from the suggestions. */
	private RegisterWithoutAccountActivity fillForm(String city, String street, String house) throws Exception {
		shown = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup();
		RegisterWithoutAccountActivity form = shown.get();
		// The download manager appears asynchronously; completeDownloads then plays the device's
		// part in finishing the downloads.
		waitFor(() -> form.getDownloadManager() != null);
		completeDownloads(form);
		AutoCompleteTextView cityView = (AutoCompleteTextView) form.findViewById(R.id.cityAutoCompleteTextView);
		AutoCompleteTextView streetView = (AutoCompleteTextView) form.findViewById(R.id.streetAutoCompleteTextView);
		cityView.setText(city);
		// The street suggestions are read only after the city is set and focus moves to the street
		// field.
		streetView.requestFocus();
		streets = new ArrayList<>();
		for (int i = 0; i < streetView.getAdapter().getCount(); i++) {
			streets.add(streetView.getAdapter().getItem(i));
		}
		streetView.setText(street);
		((EditText) form.findViewById(R.id.houseflatEditText)).setText(house);
		return form;
	}

	@Test
	public void addressWithoutAccountOpensStoreModeAndIsRemembered() throws Exception {
		RegisterWithoutAccountActivity form = fillForm("WARSZAWA", "PUŁAWSKA", "3");
		// Suggestions come sorted with the accented Ś after P, so ŚWIĘTOKRZYSKA is last.
		assertEquals(Arrays.asList("MARSZAŁKOWSKA", "NOWY ŚWIAT", "PUŁAWSKA", "ŚWIĘTOKRZYSKA"), streets);
		ProductGroup left = new ProductGroup();
		left.setProductCode("SI01");
		left.setCategoryCode("Sides");
		left.setAmount(2);
		// A line of two sides sits in the basket before saving; the main screen's basket counter
		// still shows 0 afterwards.
		Basket.getBasketInstance().setProductGroups(new ArrayList<>(Arrays.asList(left)));
		((CheckBox) form.findViewById(R.id.rememberMyAddressCheckBox)).setChecked(true);
		form.findViewById(R.id.saveAndProceedButton).performClick();

		Activity main = openStarted(form);
		assertTrue(main instanceof MainActivity_smartphones);
		assertTrue(form.isFinishing());
		// A store id with an empty token is the guest state this form leads to.
		assertEquals("1", User.getUserinstance().getStoreId());
		assertEquals("", User.getUserinstance().getToken());
		assertEquals("0", ((BaseActivity) main).mQuantityOfProductInBasket.getText().toString());

		// Only memory is cleared; the remembered address makes the reopened form forward to the
		// main screen and finish, restoring store and street.
		User.getUserinstance().clear();
		RegisterWithoutAccountActivity next = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		assertEquals(MainActivity_smartphones.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		assertTrue(next.isFinishing());
		assertEquals("1", User.getUserinstance().getStoreId());
		assertEquals("PUŁAWSKA", User.getUserinstance().getAddresses()[0].getStreet());
	}

	@Test
	public void streetsAreFoundForACityStoredInMixedCase() throws Exception {
		RegisterWithoutAccountActivity form = fillForm("WARSZAWA", "PUŁAWSKA", "3");
		// A row is written straight into the downloaded database with city and street in mixed
		// case.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(form.getDatabasePath("streets.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		database.execSQL("INSERT INTO Address VALUES ('Radom', 'Slowackiego', '3', 1, 9999)");
		database.close();

		StoreRepository repository = new StoreRepository(form);
		assertTrue(Arrays.asList(repository.getAllCities()).contains("RADOM"));
		// Both come back upper-cased, and the street is found by the upper-case city name.
		assertArrayEquals(new String[] {"SLOWACKIEGO"}, repository.getStreetsByCity("RADOM"));
	}

	@Test
	public void registerButtonOpensPrefilledRegistration() throws Exception {
		RegisterWithoutAccountActivity form = fillForm("KRAKÓW", "DŁUGA", "7");
		View register = form.findViewById(R.id.registerButton);
		assertEquals(View.VISIBLE, register.getVisibility());
		register.performClick();

		Activity registration = openStarted(form);
		assertTrue(registration instanceof RegisterActivity);
		// The Kraków address is served by store 2.
		assertEquals("2", User.getUserinstance().getStoreId());
		assertEquals("DŁUGA", ((EditText) registration.findViewById(R.id.streetEditText)).getText().toString());
		assertEquals("7", ((EditText) registration.findViewById(R.id.houseflatEditText)).getText().toString());
		assertEquals("KRAKÓW", ((EditText) registration.findViewById(R.id.cityEditText)).getText().toString());
		// The form is not finished, so Back returns to it from the registration screen.
		assertFalse(form.isFinishing());
		shown.pause().stop(); // the registration screen covers the form, which stays on the back stack
		// The wake lock is released while the form is stopped and held again once it restarts and
		// resumes.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		shown.restart().resume(); // Back returns to it
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void refusedAddressShowsTheError() throws Exception {
		RegisterWithoutAccountActivity form = fillForm("WARSZAWA", "KRÓTKA", "1");
		form.findViewById(R.id.saveAndProceedButton).performClick();

		// The error names the street and city; nothing is started and no user is saved.
		assertEquals("No store delivers to KRÓTKA, WARSZAWA", AccountTest.errorShown(form));
		assertNull(shadowOf(form).getNextStartedActivity());
		assertNull(new UserManager().getUser(form));
	}
}
