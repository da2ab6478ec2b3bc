package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Coupon;

public interface OnGetCouponsforPageFinishedListener
{
    /**
     * Receives one page of coupons, sized by the rowCount of the request.
     */
    void getCouponsforPageFinished(Coupon[] coupons);
}
