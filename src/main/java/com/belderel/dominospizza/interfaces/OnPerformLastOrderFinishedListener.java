/*
 * Callback signalling that repeating the last order has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnPerformLastOrderFinishedListener
{
    void performLastOrderFinished();
}
