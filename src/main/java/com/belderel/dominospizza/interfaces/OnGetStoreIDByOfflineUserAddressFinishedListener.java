/*
 * Callback that receives the User after a store id lookup from an offline address.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.User;

public interface OnGetStoreIDByOfflineUserAddressFinishedListener
{
    void getStoreIDByOfflineUserAddressFinished(User user);
}
