/*
 * Callback signalling that the password reminder request has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnRemindPasswordFinishedListener
{
    void remindPasswordFinished();
}
