/*
 * Callback invoked when adding a product to the basket has completed.
 */
package com.belderel.dominospizza.interfaces;

public interface OnAddProductToBasketFinishedListener
{
    void addProductToBasketFinished();
}
