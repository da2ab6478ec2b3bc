/*
 * Serializable record of a placed order. It holds identity, name, payment amount and product
 * count, date and time as strings, and the delivery and store addresses. It also holds the coupon
 * and product groups it contains, comments, payment type, service method and description. It has
 * no logic; each field has a plain getter and setter.
 */
package com.belderel.dominospizza.businesslogic;

import com.belderel.dominospizza.businesslogic.order.OrderPaymentType;
import com.belderel.dominospizza.businesslogic.order.OrderServiceMethod;

import java.io.Serializable;

public class Order implements Serializable {

	/**
	 * A fixed id keeps serialized orders readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 2688595447884649473L;

	/**
	 * Stays 0 until set, like the other numeric fields.
	 */
	private int 		mIdentifier;
	private String		mName;
	private float		mPaymentAmount;
	private int			mProductCount;
	/**
	 * Date and time are kept as separate strings; this class does not parse them or check their
	 * format.
	 */
	private String		mDate;
	private String		mTime;
	private Address		mAddress;
	private Address		mStoreAddress;
	/**
	 * The setters store the given arrays themselves, so later changes to an array show up in the
	 * order.
	 */
	private CouponGroup[] mCouponGroups;
	private ProductGroup[] mProductGroups;
	private String		mComments;
	private OrderPaymentType mPaymentType;
	private OrderServiceMethod mServiceMethod;
	private String		mDescription;
					
	/**
	 * These two accessors keep the field's m prefix in their names, unlike the others, so callers
	 * must use getmDescription and setmDescription.
	 */
	public String getmDescription() {
		return mDescription;
	}
	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}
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
	public float getPaymentAmount() {
		return mPaymentAmount;
	}
	public void setPaymentAmount(float paymentAmount) {
		mPaymentAmount = paymentAmount;
	}
	public int getProductCount() {
		return mProductCount;
	}
	public void setProductCount(int productCount) {
		mProductCount = productCount;
	}
	public String getDate() {
		return mDate;
	}
	public void setDate(String date) {
		mDate = date;
	}
	public String getTime() {
		return mTime;
	}
	public void setTime(String time) {
		mTime = time;
	}
	public Address getAddress() {
		return mAddress;
	}
	public void setAddress(Address address) {
		mAddress = address;
	}
	public Address getStoreAddress() {
		return mStoreAddress;
	}
	public void setStoreAddress(Address storeAddress) {
		mStoreAddress = storeAddress;
	}
	public CouponGroup[] getCouponGroups() {
		return mCouponGroups;
	}
	public void setCouponGroups(CouponGroup[] couponGroups) {
		mCouponGroups = couponGroups;
	}
	public ProductGroup[] getProductGroups() {
		return mProductGroups;
	}
	public void setProductGroups(ProductGroup[] productGroups) {
		mProductGroups = productGroups;
	}
	public String getComments() {
		return mComments;
	}
	public void setComments(String comments) {
		mComments = comments;
	}
	public OrderPaymentType getPaymentType() {
		return mPaymentType;
	}
	public void setPaymentType(OrderPaymentType paymentType) {
		mPaymentType = paymentType;
	}
	public OrderServiceMethod getServiceMethod() {
		return mServiceMethod;
	}
	/**
	 * Stores the given value as the order's service method.
	 */
	public void setServiceMethod(OrderServiceMethod deliveryType) {
		mServiceMethod = deliveryType;
	}
	
	
}
