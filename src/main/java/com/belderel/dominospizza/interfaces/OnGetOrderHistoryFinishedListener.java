/*
 * Callback that receives the Order array of the user's order history.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Order;

public interface OnGetOrderHistoryFinishedListener
{
    void getOrderHistoryFinished(Order[] orders);
}
