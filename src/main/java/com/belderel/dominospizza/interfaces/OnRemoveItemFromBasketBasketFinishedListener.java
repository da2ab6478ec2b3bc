/*
 * Callback signalling that removing an item from the basket has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnRemoveItemFromBasketBasketFinishedListener
{
    void removeItemFromBasketBasketFinished();
}
