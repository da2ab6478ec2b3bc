/*
 * Exposes the download id, a download state integer and the DownloadManager, each with a getter
 * and setter, plus a read-only ProgressDialog.
 */
package com.belderel.dominospizza.interfaces;

import android.app.DownloadManager;
import android.app.ProgressDialog;

public interface IDownloadManagerAsyncTask
{
    /**
     * A long, matching the id type that DownloadManager.enqueue returns.
     */
    long getEnqueue();
    void setEnqueue(long enqueue);

    int getDownloadManagerState();
    void setDownloadManagerState(int downloadManagerState);

    DownloadManager getDownloadManager();
    void setDownloadManager(DownloadManager downloadManager);

    ProgressDialog getProgressDialog();
}
