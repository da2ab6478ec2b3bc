/*
 * Callback that receives the Product array found for a category.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Product;

public interface OnGetProductsforCategoryFinishedListener
{
    void getProductsforCategoryFinished(Product[] products);
}
