package com.cylevik.pxl;

/**
 * Told the install token that CylevikExternal found, or null when there is none.
 */
interface ExternalListener {
	void onTokenFound(String token);
}
