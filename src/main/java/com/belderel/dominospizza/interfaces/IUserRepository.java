/*
 * Declares the user account requests: sign-in, registration, password reminder, address listing
 * and edits, profile data and logout. Each request is paired with a finished method that takes the
 * raw response string. authenticate and remindPassword take plain strings instead of a User.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserData;

/**
 * UserRepository interface
 */
public interface IUserRepository
{

    // The following methods handle all communication with the server
    void authenticate(String username, String password);
    void authenticateRequestFinished(String data);

    void register(User user);
    void registerRequestFinished(String data);

    void remindPassword(String email);
    void remindPasswordRequestFinished(String data);

    /**
     * The address list is paged with pageNumber and rowCount, like the other lists.
     */
    void getUserAddress(User user, int pageNumber, int rowCount);
    void getUserAddressRequestFinished(String data);

    void addUserAddress(Address address, User user);
    void addUserAddressRequestFinished(String data);

    void updateUserAddress(Address address, User user);
    void updateUserAddressRequestFinished(String data);

    void removeUserAddress(Address address, User user);
    void removeUserAddressRequestFinished(String data);

    void updateUserData(UserData userData, User user);
    /**
     * Named without the RequestFinished suffix that the other finished methods use, so
     * implementations must match this exact name.
     */
    void updateUserDataFinished(String data);

    void getUserData(User user);
    void getUserDataRequestFinished(String data);

    void logout(User user);
    void logoutRequestFinished(String data);
}
