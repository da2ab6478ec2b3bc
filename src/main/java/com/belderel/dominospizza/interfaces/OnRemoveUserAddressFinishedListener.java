/*
 * Callback signalling that removing a user address has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnRemoveUserAddressFinishedListener
{
    void removeUserAddressFinished();
}
