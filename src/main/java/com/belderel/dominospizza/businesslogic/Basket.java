/*
 * Holds one shared basket made of a coupon group list and a product group list, both set from
 * outside and handed back as the live lists. Removing an item deletes its first match. It then
 * also drops every coupon flagged as requiring pizza, unless the caller asked to keep coupons or
 * some product group whose category code starts with "Pizza" is still in the basket, either loose
 * or inside a coupon. Clearing empties both lists through that same removal path, products first.
 */
package com.belderel.dominospizza.businesslogic;

import java.util.ArrayList;

public class Basket {

    /**
     * Declared volatile so the double-checked lock in getBasketInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile Basket basketInstance = null;

    /**
     * Both lists stay null until their setters run, and removeItem reads the list for the item's
     * type without checking for null, so that list must be set first.
     */
    private ArrayList<CouponGroup> mCouponGroups;
    private ArrayList<ProductGroup> mProductGroups;

    private Basket() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static Basket getBasketInstance() {
        if (basketInstance == null) {
            synchronized (Basket.class) {
                if (basketInstance == null) {
                    basketInstance = new Basket();
                }
            }
        }
        return basketInstance;
    }

    public void removeItem(Object item) {
        removeItem(item, false);
    }

    /**
     * Passing true skips the pizza-coupon pruning. The scans below can only raise leaveCoupons to
     * true, never lower it. An item that is neither a Coupon nor a ProductGroup, null included,
     * changes nothing.
     */
    public void removeItem(Object item, Boolean leaveCoupons) {
        if (item instanceof Coupon) {
            final Coupon couponToRemove = (Coupon) item;
            Coupon coupon;

            for (int i = 0; i < mCouponGroups.size(); i++) {
                coupon = mCouponGroups.get(i);
                // A coupon is identified by its code plus the number of product groups it holds.
                // Only the first match is removed.
                if (coupon.getCode().equals(couponToRemove.getCode()) && coupon.getProductgroups().length == couponToRemove.getProductgroups().length) {
                    mCouponGroups.remove(i);
                    break;
                }
            }

            // A pizza category group inside any remaining coupon is enough to keep the flagged
            // coupons.
            for (int j = 0; j < mCouponGroups.size(); j++) {
                coupon = mCouponGroups.get(j);
                if (coupon.getProductgroups() != null && coupon.getProductgroups().length > 0) {
                    for (int n = 0; n < coupon.getProductgroups().length; n++) {
                        final ProductGroup productGroup = coupon.getProductgroups()[n];
                        if (productGroup.getCategoryCode().startsWith("Pizza")) {
                            leaveCoupons = true;
                            break;
                        }
                    }
                }
            }
            if (mProductGroups != null && mProductGroups.size() > 0) {
                for (int j = 0; j < mProductGroups.size(); j++) {
                    final ProductGroup productGroup = mProductGroups.get(j);
                    if (productGroup.getCategoryCode().startsWith("Pizza")) {
                        leaveCoupons = true;
                        break;
                    }
                }
            }
            // With no pizza left anywhere, collects the position of every coupon whose
            // requiresPizza is true. Null counts as not required.
            if (!leaveCoupons) {
                final ArrayList<Integer> indexes = new ArrayList<Integer>();
                if (mCouponGroups != null && mCouponGroups.size() > 0) {

                    for (int n = 0; n < mCouponGroups.size(); n++) {
                        coupon = mCouponGroups.get(n);
                        if (coupon.getRequiresPizza() != null && coupon.getRequiresPizza()) {
                            indexes.add(mCouponGroups.indexOf(coupon));
                        }
                    }

                    // Positions are removed from the highest down so that earlier removals do not
                    // shift positions still waiting to be removed. For example, [1, 3] removes 3,
                    // then 1. index is an int, so remove deletes by position, not by value.
                    final int lastIndex = indexes.size() - 1;
                    for (int z = lastIndex; z > -1; z--) {
                        final int index = indexes.get(z);
                        mCouponGroups.remove(index);
                    }
                }
            }
        } else if (item instanceof ProductGroup) {

            final ProductGroup productGroupToRemove = (ProductGroup) item;
            // A product group matches on product code and amount. When both sides have related
            // products, the number of related products must match too. Only the first match is
            // removed.
            for (int i = 0; i < mProductGroups.size(); i++) {
                final ProductGroup productGroup = mProductGroups.get(i);
                if (productGroup.getRelatedProducts() != null && productGroupToRemove.getRelatedProducts() != null) {
                    if (productGroup.getProductCode().equals(productGroupToRemove.getProductCode()) && productGroup.getRelatedProducts().length == productGroupToRemove.getRelatedProducts().length &&
                            productGroup.getAmount() == productGroupToRemove.getAmount()) {
                        mProductGroups.remove(i);
                        break;
                    }
                } else if (productGroup.getProductCode().equals(productGroupToRemove.getProductCode()) &&
                        productGroup.getAmount() == productGroupToRemove.getAmount()) {
                    mProductGroups.remove(i);
                    break;
                }
            }

            // The same pizza checks as in the coupon branch, run on the lists after the removal.
            for (int j = 0; j < mProductGroups.size(); j++) {
                final ProductGroup productGroup = mProductGroups.get(j);
                if (productGroup.getCategoryCode().startsWith("Pizza")) {
                    leaveCoupons = true;
                    break;
                }
            }

            if (mCouponGroups != null && mCouponGroups.size() > 0) {
                for (int j = 0; j < mCouponGroups.size(); j++) {
                    final Coupon coupon = mCouponGroups.get(j);
                    if (coupon.getProductgroups() != null && coupon.getProductgroups().length > 0) {
                        for (int n = 0; n < coupon.getProductgroups().length; n++) {
                            final ProductGroup productGroup = coupon.getProductgroups()[n];
                            if (productGroup.getCategoryCode().startsWith("Pizza")) {
                                leaveCoupons = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!leaveCoupons) {

                final ArrayList<Integer> indexes = new ArrayList<Integer>();
                if (mCouponGroups != null && mCouponGroups.size() > 0) {

                    for (int n = 0; n < mCouponGroups.size(); n++) {
                        final Coupon coupon = mCouponGroups.get(n);
                        if (coupon.getRequiresPizza() != null && coupon.getRequiresPizza()) {
                            indexes.add(mCouponGroups.indexOf(coupon));
                        }
                    }

                    final int lastIndex = indexes.size() - 1;
                    for (int z = lastIndex; z > -1; z--) {
                        final int index = indexes.get(z);
                        mCouponGroups.remove(index);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; BasketManager appends to it in place.
     */
    public ArrayList<CouponGroup> getCouponGroups() {
        return mCouponGroups;
    }

    public void setCouponGroups(ArrayList<CouponGroup> couponGroups) {
        this.mCouponGroups = couponGroups;
    }

    public ArrayList<ProductGroup> getProductGroups() {
        return mProductGroups;
    }

    public void setProductGroups(ArrayList<ProductGroup> productGroups) {
        this.mProductGroups = productGroups;
    }

    /**
     * Products go first so that removeItem can already prune pizza-dependent coupons before the
     * coupon loop starts. Each call removes index 0, because an entry matches itself before any
     * later entry.
     */
    public void clear() {
        if (mProductGroups != null) {
            while (mProductGroups.size() > 0) {
                removeItem(mProductGroups.get(0));
            }
        }
        if (mCouponGroups != null) {
            while (mCouponGroups.size() > 0) {
                removeItem(mCouponGroups.get(0));
            }
        }
    }
}
