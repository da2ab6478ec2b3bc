/*
 * Callback signalling that the coupon verification request has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnVerifyCouponFinishedListener
{
    void verifyCouponRequestFinished();
}
