/*
 * Static wrappers over Android's Log.d that turn ints into text and pick a tag; Helper gives a
 * marker string for null checks inside log lines.
 */
package com.belderel.dominospizza.core;

import android.util.Log;

public class DG {
	public static void d(String messageSource, String message) {
		// A null tag falls back to "DEBUG", and a null message is skipped instead of logged.
		if(messageSource == null)
			messageSource = "DEBUG";
		if(message != null)
			Log.d(messageSource, message);
	}
	
	public static void d(String messageSource, int message) {
		Log.d(messageSource, Integer.toString(message));
	}
	
	public static void d(int message) {
		Log.d("DEBUG", Integer.toString(message));
	}
	
	/**
	 * The tag is the runtime class name of source, so a subclass logs under its own name.
	 */
	public static void d(Object source, String message) {
		Log.d(source.getClass().getName(), message);
	}
	
	public static void d(Object source, int message) {
		Log.d(source.getClass().getName(), Integer.toString(message));
	}
	
	public static class Helper {
		private final static String IS_NULL = "NULL";
		private final static String IS_NOT_NULL = "NOT NULL";
		
		public static String isNull(Object o) {
			return o == null ? IS_NULL : IS_NOT_NULL;
		}
	}
}
