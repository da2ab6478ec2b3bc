/*
 * Callback signalling that updating an item in the basket has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnUpdateItemInBasketFinishedListener
{
    public void updateItemInBasketFinished();
}
