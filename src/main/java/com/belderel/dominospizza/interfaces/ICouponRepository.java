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
     * Paged like the other list requests: itemsPerPage sets the page size, and pageItem sets the
     * position.
     */
    void getCoupons(User user,int itemsPerPage, int pageItem);
    void getCouponsforPageRequestFinished(String data);
}
