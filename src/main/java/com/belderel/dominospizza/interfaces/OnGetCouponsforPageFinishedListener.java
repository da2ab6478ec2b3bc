package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Coupon;

public interface OnGetCouponsforPageFinishedListener
{
    /**
     * Receives one page of coupons, sized by the itemsPerPage of the request.
     */
    void getCouponsforPageFinished(Coupon[] coupons);
}
