package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.User;

/**
 * StoreRepository interface
 */
public interface IStoreRepository
{
    // The following methods handle all communication with the server
    void getStoreIDByOfflineUserAddressRequestFinished(String data);

    /**
     * Its response is handled by getStoreIDByOfflineUserAddressRequestFinished, declared above it.
     */
    void getStoreIdByOfflineUserAddress(User user);
}
