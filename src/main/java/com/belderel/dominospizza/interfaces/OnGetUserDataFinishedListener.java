/*
 * Callback that receives the UserData returned by a profile request.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.UserData;

public interface OnGetUserDataFinishedListener
{
    void getUserDataFinished(UserData userData);
}
