/*
 * Callback signalling that the user logout request has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnLogoutUserFinishedListener
{
    void logoutUserFinished();
}
