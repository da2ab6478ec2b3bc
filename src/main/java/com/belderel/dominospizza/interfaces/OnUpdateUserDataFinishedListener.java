/*
 * Callback that receives the UserData returned after a profile update.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.UserData;

public interface OnUpdateUserDataFinishedListener
{
    void updateUserDataFinished(UserData userData);
}
