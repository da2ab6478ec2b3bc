// Stand-in for the Google Analytics v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";
}
