/*
 * Describes one menu entry that bundles variants: the currently chosen size and flavor codes, the
 * lists of size and flavor choices, the concrete Product variants and related products, plus
 * pricing, quantity and order ids. Utilities reads the chosen codes together with getSizeCodes,
 * getFlavorCodes and getProducts to show and check only the radio buttons that a real Product
 * variant backs. Every accessor stores or returns the reference as is, so arrays handed out are
 * shared with the caller.
 */
package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

public class ProductGroup implements Serializable {

	/**
	 * Fixed serialization version for this layout; keep it in step with field changes so stored or
	 * passed groups still deserialize.
	 */
	private static final long serialVersionUID = -5830259174508468248L;
	private int mStoreId;
    private String mCategoryCode;
    private String mCouponcode;
    private String mProductCode;
    private String mProductName;
    private String mProductDescription;
    private float mPrice;
    /**
     * Current size choice; Utilities maps "L" and "M" to large and medium and any other value to
     * small, and calls equals on it, so it must not be null when the size radio group is set up.
     */
    private String mSizeCode;
    /**
     * Current flavor choice, mapped by Utilities.getFlavorValueByCode; a null here throws in
     * setUpRadioGroupForFlavor because that method switches on the string.
     */
    private String mFlavorCode;
    private String mOptionType;
    /**
     * The choice lists; the Utilities update methods loop over them without null checks, so both
     * must be set before those methods run.
     */
    private SizeObject[] mSizeCodes;
    private Flavor[] mFlavorCodes;
    private Product[] mRelatedProducts;
    /**
     * Concrete variants; isProduct scans these for one whose size and flavor codes both equal the
     * pair asked about.
     */
    private Product[] mProducts;
    /**
     * Starts at 1, whereas Product's amount starts at 0.
     */
    private int mAmount =1;
    private int mOrderProductId;
    private String mImageUrl;
    private int mDiscountitemId;
    private float mRegularPrice;
    private float mFixedPrice;

    public int getStoreid() {
        return mStoreId;
    }

    public void setStoreid(int mStoreid) {
        this.mStoreId = mStoreid;
    }

    public String getCategoryCode() {
        return mCategoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        mCategoryCode = categoryCode;
    }

    public String getCouponcode() {
        return mCouponcode;
    }

    public void setCouponcode(String couponcode) {
        this.mCouponcode = couponcode;
    }

    public String getProductCode() {
        return mProductCode;
    }

    public void setProductCode(String productCode) {
        this.mProductCode = productCode;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public String getProductDescription() {
        return mProductDescription;
    }

    public void setProductDescription(String productDescription) {
        this.mProductDescription = productDescription;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        this.mPrice = price;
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

    public SizeObject[] getSizeCodes() {
        return mSizeCodes;
    }

    public void setSizeCodes(SizeObject[] sizeCodes) {
        mSizeCodes = sizeCodes;
    }

    public Flavor[] getFlavorCodes() {
        return mFlavorCodes;
    }

    public void setFlavorCodes(Flavor[] flavorCodes) {
        this.mFlavorCodes = flavorCodes;
    }

    public Product[] getRelatedProducts() {
        return mRelatedProducts;
    }

    public void setRelatedProducts(Product[] relatedProducts) {
        this.mRelatedProducts = relatedProducts;
    }

    public Product[] getProducts() {
        return mProducts;
    }

    public void setProducts(Product[] products) {
        this.mProducts = products;
    }

    public int getAmount() {
        return mAmount;
    }

    public void setAmount(int amount) {
        this.mAmount = amount;
    }

    public int getOrderProductId() {
        return mOrderProductId;
    }

    public void setOrderProductId(int mOrderProductId) {
        this.mOrderProductId = mOrderProductId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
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

    public float getFixedPrice() {
        return mFixedPrice;
    }

    public void setFixedPrice(float mFixedPrice) {
        this.mFixedPrice = mFixedPrice;
    }
}
