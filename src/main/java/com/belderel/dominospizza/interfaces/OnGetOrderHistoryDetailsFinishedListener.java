/*
 * Callback that receives order history detail items as an untyped Object array.
 */
package com.belderel.dominospizza.interfaces;

public interface OnGetOrderHistoryDetailsFinishedListener
{
    void getOrderHistoryDetailsFinished(Object[] items);
}
