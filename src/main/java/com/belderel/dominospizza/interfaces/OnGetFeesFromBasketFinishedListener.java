/*
 * Callback that receives a Payment holding the fees taken from the basket.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Payment;

public interface OnGetFeesFromBasketFinishedListener
{
    void getFeesFromBasketFinished(Payment payment);
}
