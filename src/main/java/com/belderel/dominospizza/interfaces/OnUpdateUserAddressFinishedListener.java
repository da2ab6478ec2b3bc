/*
 * Callback that receives the Address returned after updating a user address.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Address;

public interface OnUpdateUserAddressFinishedListener
{
    void updateUserAddressFinished(Address address);
}
