/*
 * Holds one orderable item's codes, text, image link, quantity, store and several float prices,
 * with a plain getter and setter per field and no checks or derived values. It is Serializable so
 * a whole object can be passed or stored, and Utilities matches its size and flavor codes when
 * deciding which choices of a ProductGroup are offered.
 */
package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

public class Product implements Serializable {

	/**
	 * Fixed stream version: serialized Products read back only while this value and the field
	 * layout stay compatible, so change it deliberately when fields change.
	 */
	private static final long serialVersionUID = 746381531131444237L;
	private String mCategoryCode;
    private String mCode;
    private String mName;
    private String mDescription;
    /**
     * All prices are float, so amounts carry binary rounding; Utilities.convertFloatToMoneyString
     * takes a float when formatting one.
     */
    private float mPrice;
    private String mImageUrl;
    /**
     * Size and flavor codes must be non-null when this product sits in a ProductGroup passed to
     * the Utilities radio-group methods, since isProduct calls equals on them.
     */
    private String mSizeCode;
    private String mFlavorCode;
    private String mOptionType;
    /**
     * Starts at 0, unlike ProductGroup whose amount starts at 1.
     */
    private int mAmount;
    private int mStoreId;
    private int mDiscountitemId;
    private float mRegularPrice;
    private float mCouponPrice;
    private float mFixedPrice;
    /**
     * Package-private and boxed: it starts false, but setSelected accepts null, so a caller that
     * unboxes getSelected() can throw.
     */
    Boolean mSelected = false;

    public Boolean getSelected() {
        return mSelected;
    }

    public void setSelected(Boolean selected) {
        mSelected = selected;
    }

    public int getStoreId() {
        return mStoreId;
    }

    public void setStoreId(int mStoreid) {
        this.mStoreId = mStoreid;
    }

    public String getCategoryCode() {
        return mCategoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.mCategoryCode = categoryCode;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String mCode) {
        this.mCode = mCode;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float mPrice) {
        this.mPrice = mPrice;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getSizeCode() {
        return mSizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.mSizeCode = sizeCode;
    }

    public String getFlavorCode() {
        return mFlavorCode;
    }

    public void setFlavorCode(String flavorCode) {
        this.mFlavorCode = flavorCode;
    }

    public String getOptionType() {
        return mOptionType;
    }

    public void setOptionType(String optionType) {
        this.mOptionType = optionType;
    }

    public int getAmount() {
        return mAmount;
    }

    public void setAmount(int amount) {
        this.mAmount = amount;
    }

    public int getDiscountitemId() {
        return mDiscountitemId;
    }

    public void setDiscountitemId(int mDiscountitemId) {
        this.mDiscountitemId = mDiscountitemId;
    }

    public float getRegularPrice() {
        return mRegularPrice;
    }

    public void setRegularPrice(float mRegularPrice) {
        this.mRegularPrice = mRegularPrice;
    }

    public float getCouponPrice() {
        return mCouponPrice;
    }

    public void setCouponPrice(float mCouponPrice) {
        this.mCouponPrice = mCouponPrice;
    }

    public float getFixedPrice() {
        return mFixedPrice;
    }

    public void setFixedPrice(float mFixedPrice) {
        this.mFixedPrice = mFixedPrice;
    }
}
