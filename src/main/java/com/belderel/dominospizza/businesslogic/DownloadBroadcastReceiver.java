/*
 * Reacts to the system's download-complete broadcast by looking up the download whose id the
 * hosting context stored as its enqueue value. It reads that download's status and reports
 * success, failure or a missing entry back through the same context's callbacks. Nothing is
 * reported when the context holds no DownloadManager.
 */
package com.belderel.dominospizza.businesslogic;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.belderel.dominospizza.interfaces.IDownloadBroadcastReceiver;

/**
 * Notyfy download status
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// The receiver must run in a context that implements IDownloadBroadcastReceiver, because
		// that context is both the source of the download id and the callback target.
		IDownloadBroadcastReceiver baseActivity = (IDownloadBroadcastReceiver) context;

		String action = intent.getAction();

		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && baseActivity.getDownloadManager() != null) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(baseActivity.getEnqueue());
			Cursor c = baseActivity.getDownloadManager().query(query);
			// An empty cursor means DownloadManager no longer knows the id, which is reported as a
			// cancel; pending, running or paused statuses trigger no callback.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					baseActivity.onDownloadCompleted();
				} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
					baseActivity.onDownloadFailed();
				}
			}
			else {
				baseActivity.onDownloadCanceled();
			}
			c.close();
		}

	}
}
