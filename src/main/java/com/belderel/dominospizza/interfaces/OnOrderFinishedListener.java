/*
 * Callback signalling that placing an order has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnOrderFinishedListener
{
    void orderFinished();
}
