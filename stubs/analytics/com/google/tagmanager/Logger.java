// Stand-in for the Google Tag Manager v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.tagmanager;

public interface Logger {

	enum LogLevel {
		VERBOSE
	}

	void setLogLevel(LogLevel logLevel);
}
