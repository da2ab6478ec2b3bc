/*
 * Callback that receives the Address array of the user's addresses.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Address;

public interface OnGetUserAddressFinishedListener
{
    void getUserAddressFinished(Address[] addresses);
}
