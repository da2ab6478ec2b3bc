package com.cylevik.pxl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made on first use and kept in the tracker's private preferences, so it stays the
 * same for the life of the installation.
 */
class DeviceUuidFactory {
	private static final String PREF_NAME = "com.cylevik";
	private static final String DEVICE_UUID_KEY = "deviceUuid";

	private final UUID mUuid;

	DeviceUuidFactory(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String savedUuid = preferences.getString(DEVICE_UUID_KEY, null);
		if (savedUuid == null) {
			savedUuid = UUID.randomUUID().toString();
			preferences.edit().putString(DEVICE_UUID_KEY, savedUuid).commit();
		}
		mUuid = UUID.fromString(savedUuid);
	}

	UUID getDeviceUuid() {
		return mUuid;
	}
}
