/*
 * Callback that receives the Address returned after adding a user address.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Address;

public interface OnAddUserAddressFinishedListener
{
    void addUserAddressFinished(Address address);
}
