package com.cylevik.pxl;

import java.util.Currency;

/**
 * Optional fields of a register, deposit or dynamic event. TrackerRequestBuilder adds each one
 * that is set and belongs to the event's phase.
 */
class DataObject {
	private String mUserId;
	private String mFreeText;
	private String mItemId;
	private String mCurrency;
	private String mEventName;
	private float mAmount;
	private int mUnits;

	String getUserId() {
		return mUserId;
	}

	void setUserId(String userId) {
		mUserId = userId;
	}

	String getFreeText() {
		return mFreeText;
	}

	void setFreeText(String freeText) {
		mFreeText = freeText;
	}

	String getItemId() {
		return mItemId;
	}

	void setItemId(String itemId) {
		mItemId = itemId;
	}

	String getCurrency() {
		return mCurrency;
	}

	void setCurrency(String currency) {
		mCurrency = currency;
	}

	String getEventName() {
		return mEventName;
	}

	void setEventName(String eventName) {
		mEventName = eventName;
	}

	float getAmount() {
		return mAmount;
	}

	void setAmount(float amount) {
		mAmount = amount;
	}

	int getUnits() {
		return mUnits;
	}

	void setUnits(int units) {
		mUnits = units;
	}

	/**
	 * True for an ISO 4217 code such as "PLN" or "EUR".
	 */
	boolean isCurrenySupported() {
		try {
			Currency.getInstance(mCurrency);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
