/*
 * Holds payment summary figures: surcharges, payments, total savings and a minimum delivery
 * amount, each 0.0 until set. It also holds a general message and a message about the minimum
 * delivery amount.
 */
package com.belderel.dominospizza.businesslogic;

public class Payment {
	/**
	 * Both messages stay null until set.
	 */
	private String			mMessage;
	private String			mMinDeliveryAmountMessage;
	private float			mSurcharges = 0.0f;
	private float			mPayments   = 0.0f;
	private float			mTotalSavings = 0.0f;
	private float			mMinDeliveryAmount = 0.0f;
	
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		mMessage = message;
	}
	public float getPayments() {
		return mPayments;
	}
	public void setPayments(float payments) {
		mPayments = payments;
	}
	public float getSurcharges() {
		return mSurcharges;
	}
	public void setSurcharges(float surcharges) {
		mSurcharges = surcharges;
	}
	public float getTotalSavings() {
		return mTotalSavings;
	}
	public void setTotalSavings(float totalSavings) {
		mTotalSavings = totalSavings;
	}
	public float getMinDeliveryAmount() {
		return mMinDeliveryAmount;
	}
	public void setMinDeliveryAmount(float minDeliveryAmount) {
		mMinDeliveryAmount = minDeliveryAmount;
	}
	public String getMinDeliveryAmountMessage() {
		return mMinDeliveryAmountMessage;
	}
	/**
	 * This setter keeps the m prefix in its name, unlike its getter getMinDeliveryAmountMessage.
	 */
	public void setmMinDeliveryAmountMessage(String MinDeliveryAmountMessage) {
		mMinDeliveryAmountMessage = MinDeliveryAmountMessage;
	}
	
	
	
}
