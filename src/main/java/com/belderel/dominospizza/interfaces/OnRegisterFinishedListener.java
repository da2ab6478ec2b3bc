/*
 * Callback for registration completion, which receives an error message string.
 */
package com.belderel.dominospizza.interfaces;

public interface OnRegisterFinishedListener
{
    public void registerFinished(String errorMessage);
}
