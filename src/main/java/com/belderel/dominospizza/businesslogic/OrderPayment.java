/*
 * Holds an order's total price and total savings, both 0.0 until set.
 */
package com.belderel.dominospizza.businesslogic;

public class OrderPayment {
	private float			mTotalSavings = 0.0f;
	private float			mTotalPrice   = 0.0f;
	
	public float getTotalSavings() {
		return mTotalSavings;
	}
	public void setTotalSavings(float totalSavings) {
		mTotalSavings = totalSavings;
	}
	public float getTotalPrice() {
		return mTotalPrice;
	}
	public void setTotalPrice(float totalPrice) {
		mTotalPrice = totalPrice;
	}
	
	
}
