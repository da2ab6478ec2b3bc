/*
 * Callback signalling that the streets database check request has finished.
 */
package com.belderel.dominospizza.interfaces;

public interface OnCheckStreetsDatabaseRequestFinishedListener
{
    void checkStreetsDatabaseRequestFinished();
}
