/*
 * Callback that receives the User produced when authentication finishes.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.User;

public interface OnAuthenticationFinishedListener
{
    void authenticationFinished(User user);
}
