/*
 * Exposes an enqueued download id and a DownloadManager, with callbacks for completion, failure
 * and cancellation.
 */
package com.belderel.dominospizza.interfaces;

import android.app.DownloadManager;

public interface IDownloadBroadcastReceiver
{
    long getEnqueue();

    DownloadManager getDownloadManager();

    void onDownloadCompleted();

    void onDownloadFailed();

    void onDownloadCanceled();
}
