/*
 * Prices and counts basket contents and merges new entries into a Basket. A product group costs
 * its amount times its price, plus the price of each selected related product added once. A coupon
 * costs the sum of its product groups, or a two-for-one figure when its type id is 8 and its
 * subtype id is 1, or its own price when it has no groups. That coupon figure is then scaled by
 * the coupon's amount. Parallel methods repeat this with regular prices, or with Product and
 * Coupon arrays. The add methods raise an existing amount instead of appending a duplicate.
 */
package com.belderel.dominospizza.businesslogic;

import java.util.ArrayList;
import java.util.Collections;

public class BasketManager {

    /**
     * Returns total price for given products and coupons.
     *
     * @param productGroups list of products with selected options
     * @param couponGroups  list of coupons
     * @return total price
     */
    public float getTotalAmount(ProductGroup[] productGroups, CouponGroup[] couponGroups) {
        // Product groups include their selected related products. Coupon groups follow the
        // store-dependent amount rule of getTotalAmountForCouponGroups.
        return getTotalAmountForProductGroups(productGroups) + getTotalAmountForCouponGroups(couponGroups);
    }


    /**
     * Coupons only, with the same store-dependent amount rule.
     */
    public float getTotalAmount(CouponGroup[] couponGroups) {
        return getTotalAmountForCouponGroups(couponGroups);
    }

    /**
     * Unlike the current-price total, this always multiplies by the coupon amount and has no
     * two-for-one case.
     */
    public float getTotalRegularAmount(CouponGroup[] couponGroups) {
        return getTotalRegularAmountForCouponGroups(couponGroups);
    }

    /**
     * Returns total price for given products and coupons.
     *
     * @param productGroups list of products with selected options
     * @param couponGroups  list of coupons
     * @return total price
     */
    public float getTotalAmount(Product[] productGroups, Coupon[] couponGroups) {
        // Products count only amount × price, with no related products. Coupons always scale by
        // their amount.
        return getTotalAmountForProducts(productGroups) + getTotalAmountForCoupons(couponGroups);
    }

    /**
     * Returns total regular price for given products and coupons.
     *
     * @param productGroups list of products with selected options
     * @param couponGroups  list of coupons
     * @return total regular price
     */
    public float getTotalRegularAmount(Product[] productGroups, Coupon[] couponGroups) {
        return getTotalRegularAmountForProducts(productGroups) + getTotalRegularAmountForCoupons(couponGroups);
    }

    /**
     * Returns total price for given product groups.
     *
     * @param productGroups list of products with selected options
     * @return total price
     */
    public float getTotalAmountForProductGroups(ProductGroup[] productGroups) {
        // Related product prices are added once per group, not multiplied by the group amount. For
        // example, amount 2 at 10 with one selected extra at 1.5 gives 2 × 10 + 1.5 = 21.5. Null
        // related products add nothing, and an empty array returns 0.
        float totalAmount = 0;

        for (int i = 0; i < productGroups.length; i++) {
            totalAmount += productGroups[i].getAmount() * productGroups[i].getPrice();
            if (productGroups[i].getRelatedProducts() != null) {
                for (int j = 0; j < productGroups[i].getRelatedProducts().length; j++) {
                    if (productGroups[i].getRelatedProducts()[j].getSelected()) {
                        totalAmount += productGroups[i].getRelatedProducts()[j].getPrice();
                    }
                }
            }
        }
        return totalAmount;
    }

    /**
     * Regular-price counterpart of getTotalAmountForProductGroups, with the same rule that extras
     * are added once.
     */
    public float getTotalRegularAmountForProductGroups(ProductGroup[] productGroups) {
        float totalAmount = 0;

        for (int i = 0; i < productGroups.length; i++) {
            totalAmount += productGroups[i].getAmount() * productGroups[i].getRegularPrice();
            if (productGroups[i].getRelatedProducts() != null) {
                for (int j = 0; j < productGroups[i].getRelatedProducts().length; j++) {
                    if (productGroups[i].getRelatedProducts()[j].getSelected()) {
                        totalAmount += productGroups[i].getRelatedProducts()[j].getRegularPrice();
                    }
                }
            }
        }
        return totalAmount;
    }

    /**
     * Returns total price for given products.
     *
     * @param productGroups list of products
     * @return total price
     */
    public float getTotalAmountForProducts(Product[] productGroups) {
        // Plain amount × price per product. An empty array gives 0.
        float totalAmount = 0;
        for (int i = 0; i < productGroups.length; i++) {
            totalAmount += productGroups[i].getAmount() * productGroups[i].getPrice();
        }
        return totalAmount;
    }

    /**
     * The same plain sum for groups. Unlike getTotalAmountForProductGroups, it ignores related
     * products.
     */
    public float getTotalAmountForProducts(ProductGroup[] productGroups) {
        float totalAmount = 0;
        for (int i = 0; i < productGroups.length; i++) {
            totalAmount += productGroups[i].getAmount() * productGroups[i].getPrice();
        }
        return totalAmount;
    }

    /**
     * Returns total price for all coupons.
     *
     * @param couponGroups list of coupons with selected products or product groups
     * @return total price
     */
    public float getTotalAmountForCouponGroups(CouponGroup[] couponGroups) {
        float totalAmount = 0;

        for (int i = 0; i < couponGroups.length; i++) {
            float couponAmount;
            final CouponGroup couponGroup = couponGroups[i];

            if (couponGroup.getProductgroups() != null && couponGroup.getProductgroups().length > 0) {
                // Type 8 with subtype 1 goes to getTotalAmountForTwoForOneCouponGroup. That method
                // charges only the group with the higher regular price, whereas the
                // array-of-coupons totals add the other group's fixed price.
                if (couponGroup.getTypeid() == 8 && couponGroup.getSubTypeId() == 1) {//Two for one

                    couponAmount = getTotalAmountForTwoForOneCouponGroup(couponGroup);

                } else {
                    couponAmount = getTotalAmountForProductGroups(couponGroup.getProductgroups());
                }
            } else {
                // A coupon whose product groups are null or empty falls back to its own price.
                couponAmount = couponGroup.getPrice();
            }

            // The coupon amount multiplies the price only when the current user has a non-empty
            // store id; otherwise each coupon counts once. For example, amount 3 at 5 gives 15
            // with a store and 5 without.
            if (User.getUserinstance().getStoreId() != null && User.getUserinstance().getStoreId().length() > 0) {
                totalAmount += couponGroup.getAmount() * couponAmount;
            } else {
                totalAmount += couponAmount;
            }

        }
        return totalAmount;
    }

    public float getTotalRegularAmountForProducts(Product[] productGroups) {
        float totalAmount = 0;
        for (int i = 0; i < productGroups.length; i++) {
            totalAmount += productGroups[i].getAmount() * productGroups[i].getRegularPrice();
        }
        return totalAmount;
    }

    public float getTotalRegularAmountForCouponGroups(CouponGroup[] couponGroups) {
        float totalAmount = 0;

        for (int i = 0; i < couponGroups.length; i++) {
            float couponAmount;
            final CouponGroup couponGroup = couponGroups[i];

            if (couponGroup.getProductgroups() != null && couponGroup.getProductgroups().length > 0) {
                // No two-for-one case here: every coupon with groups uses the regular prices of
                // those groups.
                couponAmount = getTotalRegularAmountForProductGroups(couponGroup.getProductgroups());
            } else {
                couponAmount = couponGroup.getPrice();
            }

            totalAmount += couponGroup.getAmount() * couponAmount;
        }
        return totalAmount;
    }

    /**
     * Returns total price for all coupons.
     *
     * @param couponGroups list of coupons with selected products or product groups
     * @return total price
     */
    public float getTotalAmountForCoupons(Coupon[] couponGroups) {
        float totalAmount = 0;

        for (int i = 0; i < couponGroups.length; i++) {
            float couponAmount;
            final Coupon couponGroup = couponGroups[i];

            // The two-for-one case here uses the Coupon overload, which adds the cheaper group's
            // fixed price.
            if (couponGroup.getProductgroups() != null && couponGroup.getProductgroups().length > 0) {

                if (couponGroup.getTypeid() == 8 && couponGroup.getSubTypeId() == 1) {//Two for one

                    couponAmount = getTotalAmountForTwoForOneCoupon(couponGroup);

                } else {
                    couponAmount = getTotalAmountForProductGroups(couponGroup.getProductgroups());
                }
            } else {
                couponAmount = couponGroup.getPrice();
            }

            // No store check here, unlike getTotalAmountForCouponGroups: the amount always
            // applies.
            totalAmount += couponGroup.getAmount() * couponAmount;
        }
        return totalAmount;
    }

    /**
     * Differs from getTotalAmountForCouponGroups in two ways: the amount always applies, and
     * two-for-one uses price plus fixed price.
     */
    public float getTotalAmountForCoupons(CouponGroup[] couponGroups) {

        float totalAmount = 0;

        for (int i = 0; i < couponGroups.length; i++) {
            float couponAmount;
            final CouponGroup couponGroup = couponGroups[i];

            if (couponGroup.getProductgroups() != null && couponGroup.getProductgroups().length > 0) {

                if (couponGroup.getTypeid() == 8 && couponGroup.getSubTypeId() == 1) {//Two for one

                    // couponGroup has the static type CouponGroup, so the compiler picks the
                    // CouponGroup overload of getTotalAmountForTwoForOneCoupon rather than the
                    // Coupon one.
                    couponAmount = getTotalAmountForTwoForOneCoupon(couponGroup);

                } else {
                    couponAmount = getTotalAmountForProductGroups(couponGroup.getProductgroups());
                }
            } else {
                couponAmount = couponGroup.getPrice();
            }

            totalAmount += couponGroup.getAmount() * couponAmount;
        }
        return totalAmount;
    }

    /**
     * Regular-price coupon total with no two-for-one case. A coupon without groups uses its own
     * price.
     */
    public float getTotalRegularAmountForCoupons(Coupon[] couponGroups) {

        float totalAmount = 0;

        for (int i = 0; i < couponGroups.length; i++) {
            float couponAmount;
            final Coupon couponGroup = couponGroups[i];

            if (couponGroup.getProductgroups() != null && couponGroup.getProductgroups().length > 0) {
                couponAmount = getTotalRegularAmountForProductGroups(couponGroup.getProductgroups());
            } else {
                couponAmount = couponGroup.getPrice();
            }

            totalAmount += couponGroup.getAmount() * couponAmount;
        }
        return totalAmount;
    }

    /**
     * Returns an ultimate price for two for one two amount, holds higher price.
     *
     * @return total price
     */
    public float getTotalAmountForTwoForOneCouponGroup(CouponGroup couponGroup) {

        float couponAmount = 0;
        // Needs exactly two groups, both non-null; otherwise it returns 0. Only the group with the
        // higher regular price counts, as amount × regular price, and on a tie the second is
        // taken. For example, 1 × 12 and 1 × 8 give 12.
        if (couponGroup.getProductgroups().length == 2) {
            final ProductGroup firstProductGroup = couponGroup.getProductgroups()[0];
            final ProductGroup secondProductGroup = couponGroup.getProductgroups()[1];

            if (firstProductGroup != null && secondProductGroup != null) {
                if (firstProductGroup.getRegularPrice() > secondProductGroup.getRegularPrice()) {
                    couponAmount = firstProductGroup.getAmount() * firstProductGroup.getRegularPrice();
                } else {
                    couponAmount = secondProductGroup.getAmount() * secondProductGroup.getRegularPrice();
                }
            }
        }
        return couponAmount;
    }

    /**
     * Returns an ultimate price for two for one two amount, holds higher price.
     *
     * @return total price
     */
    public float getTotalAmountForTwoForOneCoupon(Coupon couponGroup) {

        float couponAmount = 0;
        // Needs exactly two groups, otherwise the result is 0. The dearer group pays its amount ×
        // price and the other its amount × fixed price; on a tie the second counts as the dearer.
        // For example, 1 × 12 + 1 × 2 gives 14 whichever group holds the 12.
        if (couponGroup.getProductgroups().length == 2) {
            final ProductGroup firstProductGroup = couponGroup.getProductgroups()[0];
            final ProductGroup secondProductGroup = couponGroup.getProductgroups()[1];

            if (firstProductGroup != null && secondProductGroup != null) {
                if (firstProductGroup.getPrice() > secondProductGroup.getPrice()) {
                    couponAmount = (firstProductGroup.getAmount() * firstProductGroup.getPrice()) + (secondProductGroup.getAmount() * secondProductGroup.getFixedPrice());
                } else {
                    couponAmount = (secondProductGroup.getAmount() * secondProductGroup.getPrice()) + (firstProductGroup.getAmount() * firstProductGroup.getFixedPrice());
                }
            }
        }
        return couponAmount;
    }

    /**
     * CouponGroup overload with the same price-plus-fixed-price rule as the Coupon version above.
     * It also returns 0 unless there are exactly two non-null groups.
     */
    public float getTotalAmountForTwoForOneCoupon(CouponGroup couponGroup) {

        float couponAmount = 0;
        if (couponGroup.getProductgroups().length == 2) {
            final ProductGroup firstProductGroup = couponGroup.getProductgroups()[0];
            final ProductGroup secondProductGroup = couponGroup.getProductgroups()[1];

            if (firstProductGroup != null && secondProductGroup != null) {
                if (firstProductGroup.getPrice() > secondProductGroup.getPrice()) {
                    couponAmount = (firstProductGroup.getAmount() * firstProductGroup.getPrice()) + (secondProductGroup.getAmount() * secondProductGroup.getFixedPrice());
                } else {
                    couponAmount = (secondProductGroup.getAmount() * secondProductGroup.getPrice()) + (firstProductGroup.getAmount() * firstProductGroup.getFixedPrice());
                }
            }
        }
        return couponAmount;
    }

    /**
     * Sums the amounts of the given groups. An empty array gives 0.
     */
    public int getTotalQuantityForCouponGroup(ProductGroup[] products) {

        int totalQuantity = 0;
        for (int i = 0; i < products.length; i++) {
            totalQuantity += products[i].getAmount();
        }
        return totalQuantity;
    }

    public int getTotalQuantityForCoupons(Product[] products) {

        int totalQuantity = 0;
        for (int i = 0; i < products.length; i++) {
            totalQuantity += products[i].getAmount();
        }
        return totalQuantity;
    }

    /**
     * Each coupon adds its own amount, not the amounts of its product groups. A null list adds
     * nothing. For example, products of amount 2 and 1 plus one coupon of amount 1 give 4.
     */
    public int getTotalQuantityForBasket(ArrayList<ProductGroup> productGroups, ArrayList<CouponGroup> couponGroups) {

        int totalQuantity = 0;
        if (productGroups != null) {
            for (ProductGroup productGroup : productGroups) {
                totalQuantity += productGroup.getAmount();
            }
        }

        if (couponGroups != null) {
            for (CouponGroup couponGroup : couponGroups) {
                totalQuantity += couponGroup.getAmount();
            }
        }
        return totalQuantity;
    }

    public void addProductGroups(ProductGroup[] productGroups, Basket basket) {
        // When the basket already has products, the new groups go into its live list and the
        // basket keeps the same list object. Otherwise the basket receives this newly built list.
        final ArrayList<ProductGroup> ProductGroupsArrayList = new ArrayList<ProductGroup>();
        Collections.addAll(ProductGroupsArrayList, productGroups);

        if (basket.getProductGroups() != null && basket.getProductGroups().size() > 0) {

            final ArrayList<ProductGroup> productGroupsFromBasket = basket.getProductGroups();

            for (ProductGroup productGroup : basket.getProductGroups()) {
                // Only the first incoming group is compared, and only by product code. On a match,
                // its amount is added to the existing entry and the method returns without
                // appending anything from the array. The array needs at least one element once the
                // basket holds products.
                if (productGroup.getProductCode().equals(productGroups[0].getProductCode())) {
                    productGroup.setAmount(productGroup.getAmount() + productGroups[0].getAmount());
                    return;
                }
            }

            productGroupsFromBasket.addAll(ProductGroupsArrayList);
            basket.setProductGroups(productGroupsFromBasket);
            return;
        }
        basket.setProductGroups(ProductGroupsArrayList);
    }

    public void addCouponGroups(CouponGroup[] couponGroups, Basket basket) {
        // Only the first incoming coupon group is compared with the basket. The array must not be
        // empty.
        final CouponGroup couponGroup = couponGroups[0];

        if (basket.getCouponGroups() != null && basket.getCouponGroups().size() > 0) {

            final CouponGroup[] basketCouponGroups = basket.getCouponGroups().toArray(new CouponGroup[basket.getCouponGroups().size()]);

            for (int i = 0; i < basketCouponGroups.length; i++) {
                if (equals(basketCouponGroups[i], couponGroup)) {
                    // A match raises the stored amount by exactly one, whatever the incoming
                    // amount.
                    basketCouponGroups[i].setAmount(basketCouponGroups[i].getAmount() + 1);
                    return;
                } else if (i == basketCouponGroups.length - 1) {
                    final ArrayList<CouponGroup> CouponGroupsArrayList = new ArrayList<CouponGroup>(basket.getCouponGroups());
                    Collections.addAll(CouponGroupsArrayList, couponGroups);
                    basket.setCouponGroups(CouponGroupsArrayList);
                }
            }
        } else {
            // An unset or empty coupon list is replaced outright by a new list of the incoming
            // groups.
            final ArrayList<CouponGroup> CouponGroupsArrayList = new ArrayList<CouponGroup>();
            Collections.addAll(CouponGroupsArrayList, couponGroups);
            basket.setCouponGroups(CouponGroupsArrayList);
        }
    }

    /**
     * @return true if both coupon codes and included product group count are the same, and every product group inside the coupon group has a matching product code
     */
    private Boolean equals(CouponGroup originalCouponGroup, CouponGroup couponGroup) {
        if (originalCouponGroup.getCode().equals(couponGroup.getCode()) && originalCouponGroup.getProductgroups().length == couponGroup.getProductgroups().length) {
            final Boolean[] mirrorProductGroups = new Boolean[couponGroup.getProductgroups().length];
            // Each product code of the original is looked up among the new group's codes. Because
            // the lookup runs from the original's side only, [X, X] against [X, Y] still returns
            // true.
            for (int i = 0; i < originalCouponGroup.getProductgroups().length; i++) {
                // Set to false explicitly because a new Boolean[] holds nulls, which would throw
                // when unboxed in the check below.
                mirrorProductGroups[i] = false;
                for (int j = 0; j < couponGroup.getProductgroups().length; j++) {
                    if (originalCouponGroup.getProductgroups()[i].getProductCode().equals(couponGroup.getProductgroups()[j].getProductCode())) {
                        mirrorProductGroups[i] = true;
                        break;
                    }
                }
            }
            for (Boolean isValid : mirrorProductGroups) {
                if (!isValid) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
