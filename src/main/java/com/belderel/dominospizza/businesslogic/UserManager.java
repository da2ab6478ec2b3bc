package com.belderel.dominospizza.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the remembered user in the app's private preferences, so a later start can skip the
 * address or login screen. The password is never stored. Every write is synchronous.
 */
public class UserManager {

	private static final String PREF_NAME = "user";
	private static final String TOKEN_KEY = "token";
	private static final String STORE_ID_KEY = "storeId";
	private static final String FIRST_NAME_KEY = "firstName";
	private static final String LAST_NAME_KEY = "lastName";
	private static final String EMAIL_KEY = "email";
	private static final String PHONE_KEY = "phone";
	private static final String AGREEMENT_PERSONAL_DATA_PROCESSING_KEY = "agreementPersonalDataProcessing";
	private static final String AGREEMENT_SENDOFFERS_KEY = "agreementSendoffers";
	private static final String AGREEMENT_REGULATIONS_KEY = "agreementRegulations";
	/**
	 * Always written, so its presence tells that a user is saved.
	 */
	private static final String REMEMBER_TOKEN_KEY = "rememberToken";
	private static final String ADDRESS_COUNT_KEY = "addressCount";

	/**
	 * Replaces whatever was saved before, so addresses removed since then are gone too.
	 */
	public void saveUser(Context context, User user) {
		SharedPreferences.Editor editor = getPreferences(context).edit().clear();
		editor.putString(TOKEN_KEY, user.getToken());
		editor.putString(STORE_ID_KEY, user.getStoreId());
		editor.putString(FIRST_NAME_KEY, user.getFirstName());
		editor.putString(LAST_NAME_KEY, user.getLastName());
		editor.putString(EMAIL_KEY, user.getEmail());
		editor.putString(PHONE_KEY, user.getPhone());
		editor.putBoolean(AGREEMENT_PERSONAL_DATA_PROCESSING_KEY, Boolean.TRUE.equals(user.getAgreementPersonalDataProcessing()));
		editor.putBoolean(AGREEMENT_SENDOFFERS_KEY, Boolean.TRUE.equals(user.getAgreementSendoffers()));
		editor.putBoolean(AGREEMENT_REGULATIONS_KEY, Boolean.TRUE.equals(user.getAgreementRegulations()));
		editor.putBoolean(REMEMBER_TOKEN_KEY, Boolean.TRUE.equals(user.getRememberToken()));

		Address[] addresses = user.getAddresses();
		int addressCount = addresses != null ? addresses.length : 0;
		editor.putInt(ADDRESS_COUNT_KEY, addressCount);
		for (int i = 0; i < addressCount; i++) {
			// Each field is kept under the address's index, e.g. "address0.street".
			String prefix = "address" + i + ".";
			editor.putInt(prefix + "identifier", addresses[i].getIdentifier());
			editor.putString(prefix + "name", addresses[i].getName());
			editor.putString(prefix + "street", addresses[i].getStreet());
			editor.putString(prefix + "houseNumber", addresses[i].getHouseNumber());
			editor.putString(prefix + "flatNumber", addresses[i].getFlatNumber());
			editor.putString(prefix + "city", addresses[i].getCity());
			editor.putString(prefix + "postalCode", addresses[i].getPostalCode());
			editor.putString(prefix + "postDirection", addresses[i].getPostDirection());
			editor.putString(prefix + "phone", addresses[i].getPhone());
			editor.putBoolean(prefix + "isDefault", Boolean.TRUE.equals(addresses[i].getIsDefault()));
			editor.putBoolean(prefix + "isInDifferentStore", addresses[i].getIsInDifferentStore());
		}
		editor.commit();
	}

	/**
	 * Returns null when no user is saved. Otherwise the saved user is loaded into the shared User
	 * instance, which is returned; User has no public constructor. Token and store id come back
	 * as "" rather than null, because the main screens take their length.
	 */
	public User getUser(Context context) {
		SharedPreferences preferences = getPreferences(context);
		if (!preferences.contains(REMEMBER_TOKEN_KEY)) {
			return null;
		}

		User user = User.getUserinstance();
		user.setToken(preferences.getString(TOKEN_KEY, ""));
		user.setStoreId(preferences.getString(STORE_ID_KEY, ""));
		user.setFirstName(preferences.getString(FIRST_NAME_KEY, null));
		user.setLastName(preferences.getString(LAST_NAME_KEY, null));
		user.setEmail(preferences.getString(EMAIL_KEY, null));
		user.setPhone(preferences.getString(PHONE_KEY, null));
		user.setAgreementPersonalDataProcessing(preferences.getBoolean(AGREEMENT_PERSONAL_DATA_PROCESSING_KEY, false));
		user.setAgreementSendoffers(preferences.getBoolean(AGREEMENT_SENDOFFERS_KEY, false));
		user.setAgreementRegulations(preferences.getBoolean(AGREEMENT_REGULATIONS_KEY, false));
		user.setRememberToken(preferences.getBoolean(REMEMBER_TOKEN_KEY, false));

		Address[] addresses = new Address[preferences.getInt(ADDRESS_COUNT_KEY, 0)];
		for (int i = 0; i < addresses.length; i++) {
			String prefix = "address" + i + ".";
			addresses[i] = new Address();
			addresses[i].setIdentifier(preferences.getInt(prefix + "identifier", 0));
			addresses[i].setName(preferences.getString(prefix + "name", null));
			addresses[i].setStreet(preferences.getString(prefix + "street", null));
			addresses[i].setHouseNumber(preferences.getString(prefix + "houseNumber", null));
			addresses[i].setFlatNumber(preferences.getString(prefix + "flatNumber", null));
			addresses[i].setCity(preferences.getString(prefix + "city", null));
			addresses[i].setPostalCode(preferences.getString(prefix + "postalCode", null));
			addresses[i].setPostDirection(preferences.getString(prefix + "postDirection", null));
			addresses[i].setPhone(preferences.getString(prefix + "phone", null));
			addresses[i].setIsDefault(preferences.getBoolean(prefix + "isDefault", false));
			addresses[i].setIsInDifferentStore(preferences.getBoolean(prefix + "isInDifferentStore", false));
		}
		user.setAddresses(addresses);
		return user;
	}

	/**
	 * Deletes the saved user and empties the shared one, so the next screen starts signed out.
	 */
	public void removeUser(Context context) {
		getPreferences(context).edit().clear().commit();
		User.getUserinstance().clear();
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
