package com.cylevik.pxl;

import android.content.Context;

/**
 * Looks for an install token shipped inside the APK by an external tracker.
 */
final class CylevikExternal {

	/**
	 * This app bundles no external tracker, so no token ships with it and the listener always
	 * gets null; trackInstall then sends the install without a token.
	 */
	static void getTokenFromAPK(Context context, ExternalListener listener) {
		listener.onTokenFound(null);
	}
}
