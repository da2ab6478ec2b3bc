/*
 * Round-trips the User singleton through UserManager under Robolectric. A token, store id, e-mail,
 * remember flag and two addresses are saved, the in-memory user is cleared, and everything is read
 * back from storage and compared. After removeUser, getUser returns null. Street names with Polish
 * letters check that non-ASCII text survives storage.
 */
package com.belderel.dominospizza.businesslogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belderel.dominospizza.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserManagerTest extends AppTest {

	private static Address address(int id, String street, boolean isDefault) {
		Address address = new Address();
		address.setIdentifier(id);
		address.setStreet(street);
		address.setCity("WARSZAWA");
		address.setIsDefault(isDefault);
		return address;
	}

	@Test
	public void keepsTheUserUntilRemoved() {
		Context context = RuntimeEnvironment.getApplication();
		UserManager manager = new UserManager();
		User user = User.getUserinstance();
		user.setToken("abc123");
		user.setStoreId("2");
		user.setEmail("ola@example.com");
		user.setRememberToken(true);
		user.setAddresses(new Address[] { address(7, "PUŁAWSKA", true), address(9, "NOWY ŚWIAT", false) });
		manager.saveUser(context, user);
		// Clearing the in-memory user first makes the reads below depend on what saveUser stored.
		user.clear();

		User saved = manager.getUser(context);
		assertEquals("abc123", saved.getToken());
		assertEquals("2", saved.getStoreId());
		assertEquals("ola@example.com", saved.getEmail());
		assertTrue(saved.getRememberToken());
		assertEquals(2, saved.getAddresses().length);
		// Address order is kept: index 1 is the second address, id 9, and the default flag stays
		// on the first.
		assertEquals(9, saved.getAddresses()[1].getIdentifier());
		assertEquals("NOWY ŚWIAT", saved.getAddresses()[1].getStreet());
		assertTrue(saved.getAddresses()[0].getIsDefault());

		manager.removeUser(context);
		assertNull(manager.getUser(context));
	}
}
