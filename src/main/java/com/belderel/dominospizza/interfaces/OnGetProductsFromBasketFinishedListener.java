/*
 * Callback that receives the basket contents as an untyped Object array.
 */
package com.belderel.dominospizza.interfaces;

public interface OnGetProductsFromBasketFinishedListener
{
    void getProductsFromBasketFinished(Object[] items);
}
