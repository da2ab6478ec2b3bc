/*
 * Serializable requirement of a coupon: how many products of one category it needs, plus a
 * discount item id that groups the requirements of mixed coupons.
 */
package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

public class Option implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 5025343788478171218L;
	
	private int			mRequiredQuantity;
	private String 		mCategoryCode;
	private int 		mDiscountItemId;
	
	public int getRequiredQuantity() {
		return mRequiredQuantity;
	}
	public void setRequiredQuantity(int requiredQuantity) {
		mRequiredQuantity = requiredQuantity;
	}
	public String getCategoryCode() {
		return mCategoryCode;
	}
	public void setCategoryCode(String categoryCode) {
		mCategoryCode = categoryCode;
	}
	public int getDiscountItemId() {
		return mDiscountItemId;
	}
	public void setDiscountItemId(int discountItemId) {
		mDiscountItemId = discountItemId;
	}
	
	
}
