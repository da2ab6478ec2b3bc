/*
 * Fetches the given URL with HttpRequestAsyncTask and no parameters, then passes the raw response
 * string to the context, which must implement OnGetImageListener.
 */
package com.belderel.dominospizza.dataaccess;

import android.content.Context;

import com.belderel.dominospizza.interfaces.OnGetImageListener;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.http.NameValuePair;

public class ImageForContentRepository extends BaseRepository {

	public ImageForContentRepository(Context context) {
		super(context);
	}

	public void getImage(String path) {
		
		// Initialize params
		List<NameValuePair> params = null;
		
		// Make a call to the service
		try {
			// getMethod finds only public methods, so renaming this callback or making it
			// non-public makes the lookup throw, and that is reported through onRepositoryFailed.
			Method cb = this.getClass().getMethod("onGetImageResponse", String.class);
			Method eb = this.getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, cb, eb, path, params);
		} catch (Exception e) {
			onRepositoryFailed(e.getMessage());
		}	
	}
	
	// Public so it can be looked up by reflection
	public void onGetImageResponse(String strResult) {	
		((OnGetImageListener)mContext).didFinishLoadingImage(strResult);
	}
	
}
