/*
 * Serializable data object for a coupon: code, name, prices, type and subtype ids, required
 * options, product groups, products and flags. BasketManager prices a coupon from its product
 * groups, or from getPrice when there are none, and scales the result by getAmount. Basket
 * identifies a coupon by its code and product group count. Basket also prunes a coupon whose
 * getRequiresPizza is true once no pizza remains.
 */
package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

public class Coupon implements Serializable {

    /**
     * Fixed value so that serialized instances stay readable while the field layout remains
     * compatible.
     */
    private static final long serialVersionUID = 8643068301678279190L;
    private float mCouponPrice;
    /**
     * Starts at 1 so that a new coupon counts once in totals and quantities until setAmount
     * changes it.
     */
    private int mAmount = 1;
    /**
     * Boxed Booleans stay null until set. Basket treats a null requiresPizza as false.
     */
    private Boolean mRequiresPizza;
    private Boolean mIsFinished;
    private float mPrice;
    private String mName;
    private String mDescription;
    /**
     * BasketManager treats typeid 8 together with subtype id 1 as a two-for-one coupon.
     */
    private int mTypeid;
    private int mSubTypeId;
    private Option[] mRequiredoptions;
    /**
     * Null or empty makes BasketManager use the coupon's own price.
     */
    private ProductGroup[] mProductgroups;
    private Product[] mProducts;
    private String mCode;
    private int mOrderCouponId;
    private String mImageUrl;
    /**
     * Defaults to -1 instead of the int default of 0.
     */
    private int mCurrentDiscountItemId = -1;

    public float getCouponPrice() {
        return mCouponPrice;
    }

    public void setCouponPrice(float mCouponPrice) {
        this.mCouponPrice = mCouponPrice;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getTypeid() {
        return mTypeid;
    }

    public void setTypeid(int typeid) {
        this.mTypeid = typeid;
    }

    public Option[] getRequiredoptions() {
        return mRequiredoptions;
    }

    public void setRequiredoptions(Option[] requiredoptions) {
        this.mRequiredoptions = requiredoptions;
    }

    public ProductGroup[] getProductgroups() {
        return mProductgroups;
    }

    public void setProductgroups(ProductGroup[] productgroups) {
        this.mProductgroups = productgroups;
    }

    public Product[] getProducts() {
        return mProducts;
    }

    public void setProducts(Product[] products) {
        this.mProducts = products;
    }

    public Boolean getIsFinished() {
        return mIsFinished;
    }

    public void setIsFinished(Boolean isFinished) {
        this.mIsFinished = isFinished;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        this.mPrice = price;
    }

    public Boolean getRequiresPizza() {
        return mRequiresPizza;
    }

    public void setRequiresPizza(Boolean mRequiresPizza) {
        this.mRequiresPizza = mRequiresPizza;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getAmount() {
        return mAmount;
    }

    /**
     * BasketManager's merging raises this by one when the same coupon group is added again.
     */
    public void setAmount(int mAmount) {
        this.mAmount = mAmount;
    }

    public int getOrderCouponId() {
        return mOrderCouponId;
    }

    public void setOrderCouponId(int mOrderCouponId) {
        this.mOrderCouponId = mOrderCouponId;
    }

    public int getSubTypeId() {
        return mSubTypeId;
    }

    public void setSubTypeId(int subTypeId) {
        this.mSubTypeId = subTypeId;
    }

    public int getCurrentDiscountItemId() {
        return mCurrentDiscountItemId;
    }

    public void setCurrentDiscountItemId(int currentdiscountitemId) {
        this.mCurrentDiscountItemId = currentdiscountitemId;
    }
}
