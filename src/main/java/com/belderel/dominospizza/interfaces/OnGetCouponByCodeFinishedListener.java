/*
 * Callback that receives the Coupon found for a requested code.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Coupon;

public interface OnGetCouponByCodeFinishedListener
{
    void getCouponByCodeFinished(Coupon coupon);
}
