/*
 * Callback that receives the order tracker stage as an integer.
 */
package com.belderel.dominospizza.interfaces;

public interface OnGetTrackerStatusFinishedListener
{
    void getTrackerStatusFinished(int stage);
}
