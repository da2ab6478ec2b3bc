package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.User;

/**
 * CouponRepository Interface
 */
public interface ICouponRepository
{
    // The following methods handle all communication with the server

    void getCoupon(User user,String code);
    void getCouponByCodeRequestFinished(String data);

    /**
     * Paged like the other list requests: pageNumber picks the page, and rowCount sets its size.
     */
    void getCoupons(User user,int pageNumber, int rowCount);
    void getCouponsforPageRequestFinished(String data);
}
