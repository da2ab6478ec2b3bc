/*
 * Holds app-wide constants and a few mutable static values: layout sizes, row limits, timeouts,
 * storage paths and the web service URLs, which are assembled from baseURL and apiPath when the
 * class loads.
 */
package com.belderel.dominospizza.core;

import java.util.Locale;

public class Settings {
	public final static int tabbarHeight = 49;
	public final static int statusBarHeight = 30;
	public final static int navigationBarHeight = 26;
	public final static int couponRowsLimit = 30;
	public final static int productRowsLimit = 30;
	public final static int orderRowsLimit = 30;
	public final static int maxItemsToOrder = 30;
	public static final int requestTimeout = 60;
    public static String currentLanguage = "en";
    public static int backstackCount = 0;
	public static int trackerStatusCheckFrequency = 10000;
	public static int splashScreenDuration = 2000;
	private static final String apiPath = "/api/rest/";
	public static final String PATH_TO_SDCARD = "/Android/data/com.belderel.dominospizza/files/";
	public static final String PATH_TO_IMAGES = "symbols/";
	public static final String PATH_TO_CUSTOM_IMAGES = "my_symbols/";
    public static final String PATH_TO_VOICES = "voices/";
    
	/**
	 * Read once from the shop.baseUrl system property at class load, with a fixed default; later
	 * property changes affect neither this nor DB_FULL_URL.
	 */
	public static final String baseURL = System.getProperty("shop.baseUrl", "https://shop-api.example");
    
	public static final String DB_URL = apiPath + "get-streets/";
	public static final String DB_FILENAME = "streets.sqlite";
	/**
	 * The concatenation gives baseURL followed by /api/rest/get-streets/streets.sqlite.
	 */
	public static final String DB_FULL_URL = baseURL + DB_URL + DB_FILENAME;
	
	public static String getApiUrl() {
		return baseURL + apiPath;
	}

	private static String mDeviceType = "1";
	public static String getDeviceType() {
		return mDeviceType;
	}
	public static void setDeviceType(String value) {
		mDeviceType = value;
	}
	
	/**
	 * Sets currentLanguage to "pl" when the default locale's language is "pl", and otherwise
	 * returns what it already holds, "en" unless assigned elsewhere; once set it stays "pl" even
	 * if the locale changes later.
	 */
	public static String getCurrentlanguage(){
		if(Locale.getDefault().getLanguage().equals("pl")){
			currentLanguage = Locale.getDefault().getLanguage();
		}
		return currentLanguage;
	}
	
	public static int getSplashScreenDuration() {
		return splashScreenDuration;
	}
	
	public static int DB_VERSION = 1;
}
