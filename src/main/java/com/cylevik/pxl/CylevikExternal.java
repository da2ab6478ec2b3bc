package com.cylevik.pxl;

import android.content.Context;

import java.util.zip.ZipFile;

/**
 * Looks for an install token shipped inside the APK by an external tracker.
 */
final class CylevikExternal {

	/**
	 * The token is the APK's zip file comment. The listener gets that text, or null when the APK
	 * carries none or can't be read; trackInstall then sends the install without a token.
	 */
	static void getTokenFromAPK(Context context, ExternalListener listener) {
		String token = null;
		try (ZipFile apk = new ZipFile(context.getPackageCodePath())) {
			token = apk.getComment();
		} catch (Exception e) {
			// An unreadable APK carries no token.
		}
		listener.onTokenFound(token);
	}
}
