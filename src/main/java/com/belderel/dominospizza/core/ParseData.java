/*
 * Normalizes strings from parsed data, treating both Java null and the literal text "null" as
 * absent, and can put an alternative in place of an absent value.
 */
package com.belderel.dominospizza.core;

public abstract class ParseData {
	public static String toString(String data) {
		String result = data;
		if(result == null)
			result = null;
		else if(result.equals("null"))
			result = null;
		
		return result;
	}
	
	public static String toString(String data, String alternative) {
		String result = data;
		if(result == null)
			result = alternative;
		else if(result.equals("null"))
			result = alternative;
		
		return result;
	}
}
