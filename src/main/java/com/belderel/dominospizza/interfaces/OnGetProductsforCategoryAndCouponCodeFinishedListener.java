/*
 * Callback that receives the products found for a category and a coupon code.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Product;

public interface OnGetProductsforCategoryAndCouponCodeFinishedListener
{
    void getProductsforCategoryAndCouponCodeFinished(Product[] products);
}
