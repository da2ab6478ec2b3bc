/*
 * Downloads the database package into the app's external files directory and mirrors its progress
 * in a progress dialog. The hosting context, which must implement IDownloadManagerAsyncTask, holds
 * all shared state. On the UI thread, onPreExecute clears the directory, enqueues the request and
 * stores the DownloadManager and the enqueue id on that context. doInBackground then reads the id
 * back to poll the download.
 */
package com.belderel.dominospizza.businesslogic;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.IDownloadManagerAsyncTask;

import java.io.File;

public class DownloadManagerAsyncTask extends AsyncTask<Void, Integer, Void> {

	private Context mContext;

	public DownloadManagerAsyncTask(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		String state = Environment.getExternalStorageState();
		// Without mounted external storage the task cancels itself before anything is deleted or
		// enqueued.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			cancel(true);
			return;
		}

		File db_package = mContext.getExternalFilesDir(null);
		// Removes any earlier package from the target directory before the new one is downloaded
		// into it.
		Utilities.deleteDirectory(db_package);

		((IDownloadManagerAsyncTask) mContext).getProgressDialog().setProgress(0);
		((IDownloadManagerAsyncTask) mContext).setDownloadManager((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));

		Uri packageUri = Uri.parse(Settings.DB_FULL_URL);
		DownloadManager.Request request = new DownloadManager.Request(packageUri);
		request.setVisibleInDownloadsUi(false);
		request.setShowRunningNotification(true);
		request.setAllowedOverRoaming(false);
		// Roaming is excluded, but both mobile data and Wi-Fi are allowed.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		// The same directory getExternalFilesDir returned above; newer systems refuse it as a public dir.
		request.setDestinationInExternalFilesDir(mContext, null, Settings.DB_FILENAME);
		request.setTitle("download");
		((IDownloadManagerAsyncTask) mContext).setEnqueue(((IDownloadManagerAsyncTask) mContext).getDownloadManager().enqueue(request));
		((IDownloadManagerAsyncTask) mContext).getProgressDialog().show();
		((IDownloadManagerAsyncTask) mContext).setDownloadManagerState(Enums.DownloadManagerState.InProgress);
	}

	@Override
	protected Void doInBackground(Void... params) {
		DownloadManager downloadManger = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		// Reads the id that onPreExecute stored; AsyncTask runs onPreExecute to completion before
		// doInBackground starts, so the id is already set.
		long id = ((IDownloadManagerAsyncTask) mContext).getEnqueue();

		long bytes_downloaded = 0;
		long bytes_total = 0;

		int procent_downloaded = 0;
		int last_procent_downloaded = 0;

		Boolean isInProgress = true;

		// Polls until downloaded bytes equal the total, the download fails or is gone, or the task
		// is cancelled. Cancelling removes the download from DownloadManager.
		while (isInProgress) {
			if (isCancelled()) {
				downloadManger.remove(id);
				break;
			}

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);

			Cursor cursor = downloadManger.query(query);

			try {
				if (cursor.moveToFirst()) {
					bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// Float math keeps the fraction until the cast truncates it, e.g. 512000 of
					// 2048000 bytes gives 25.
					procent_downloaded = (int) (bytes_downloaded * 100.0f / bytes_total);
					// Publishes only when the whole percentage changes, so repeated polls at the
					// same percentage do not flood the UI thread.
					if (procent_downloaded != last_procent_downloaded) {
						publishProgress(procent_downloaded);
					}
					last_procent_downloaded = procent_downloaded;
					// Stops once the byte counts match or the status reads failed; other statuses
					// keep the loop polling.
					if (bytes_downloaded == bytes_total || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
						isInProgress = false;
					}
				} else {
					// An empty cursor means the download was removed, so polling ends.
					isInProgress = false;
				}
			} catch (Exception e) {
				// An exception is only printed, and the loop then queries again on its next pass.
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		((IDownloadManagerAsyncTask) mContext).getProgressDialog().setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
