/*
 * Coupon with no added fields or methods, only its own serialVersionUID.
 */
package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

public class CouponGroup extends Coupon implements Serializable {
    private static final long serialVersionUID = -8393768776883556565L;
}
