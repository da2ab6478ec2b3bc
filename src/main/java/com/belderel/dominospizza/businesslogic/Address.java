/*
 * Holds one delivery address as a plain bean: every setter stores its value unchanged and every
 * getter returns it, with no checks, so null or empty strings pass straight through.
 */
package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

/**
 * One delivery address of the user. Serializable because orders hold it and travel in bundles.
 */
public class Address implements Serializable {

	/**
	 * Kept fixed so that an address serialized by one build can still be read by another whose
	 * class changed only compatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until set; UserManager also restores 0 when no identifier was saved.
	 */
	private int			mIdentifier;
	private String		mName;
	private String		mStreet;
	private String		mHouseNumber;
	private String		mFlatNumber;
	private String		mCity;
	private String		mPostalCode;
	private String		mPostDirection;
	private String		mPhone;
	/**
	 * Starts as FALSE rather than null, because the address list prints it and the address form
	 * unboxes it.
	 */
	private Boolean		mIsDefault = Boolean.FALSE;
	/**
	 * A primitive, so it is false by default and can never be null, unlike mIsDefault.
	 */
	private boolean		mIsInDifferentStore = false;

	public int getIdentifier() {
		return mIdentifier;
	}
	public void setIdentifier(int identifier) {
		mIdentifier = identifier;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	public String getStreet() {
		return mStreet;
	}
	public void setStreet(String street) {
		mStreet = street;
	}
	public String getHouseNumber() {
		return mHouseNumber;
	}
	public void setHouseNumber(String houseNumber) {
		mHouseNumber = houseNumber;
	}
	public String getFlatNumber() {
		return mFlatNumber;
	}
	public void setFlatNumber(String flatNumber) {
		mFlatNumber = flatNumber;
	}
	public String getCity() {
		return mCity;
	}
	public void setCity(String city) {
		mCity = city;
	}
	public String getPostalCode() {
		return mPostalCode;
	}
	public void setPostalCode(String postalCode) {
		mPostalCode = postalCode;
	}
	public String getPostDirection() {
		return mPostDirection;
	}
	public void setPostDirection(String postDirection) {
		mPostDirection = postDirection;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String phone) {
		mPhone = phone;
	}
	public Boolean getIsDefault() {
		return mIsDefault;
	}
	/**
	 * Accepts null, which replaces the FALSE start; UserManager saves such a null as false.
	 */
	public void setIsDefault(Boolean isDefault) {
		mIsDefault = isDefault;
	}
	public boolean getIsInDifferentStore() {
		return mIsInDifferentStore;
	}
	public void setIsInDifferentStore(boolean isInDifferentStore) {
		mIsInDifferentStore = isInDifferentStore;
	}
}
