// Stand-in for the Google Tag Manager v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.tagmanager;

import android.content.Context;

/**
 * One instance per process, holding the data layer and the logger.
 */
public class TagManager {
	private static TagManager sInstance;

	private final DataLayer mDataLayer = new DataLayer();
	private final Logger mLogger = new Logger() {
		@Override
		public void setLogLevel(Logger.LogLevel logLevel) {
		}
	};

	private TagManager() {
	}

	public static synchronized TagManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TagManager();
		}
		return sInstance;
	}

	public DataLayer getDataLayer() {
		return mDataLayer;
	}

	public Logger getLogger() {
		return mLogger;
	}
}
