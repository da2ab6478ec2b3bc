/*
 * String constants naming error domains and the keys under which error details are filed; each
 * value equals its constant's name.
 */
package com.belderel.dominospizza.businesslogic;

/**
 * Error Domains
 */
public class Error {
	
	/**
	 * Repository domain
	 */
	public static final String SLRepositoryStatusErrorDomain = "SLRepositoryStatusErrorDomain";
	/**
	 * Validation domain
	 */
	public static final String SLValidationStatusErrorDomain = "SLValidationStatusErrorDomain";
	/**
	 * Error keys
	 */	
	public static final String SLErrorFailingValidationErrorKey = "SLErrorFailingValidationErrorKey";
	/**
	 * Each of these keys matches its own constant name, so the key text can be compared directly
	 * against the constant.
	 */
	public static final String SLErrorFailingResponseTranslateErrorKey = "SLErrorFailingResponseTranslateErrorKey";
	public static final String SLErrorFailingTranslateErrorKey = "SLErrorFailingTranslateErrorKey";
	public static final String SLErrorFailingRequestErrorKey = "SLErrorFailingRequestErrorKey";
}
