/*
 * Fetches product categories from the shop web service for a fragment: getAllCategories requests
 * the full list, and getCategories requests one page of promo categories for a coupon code. Both
 * post form pairs to Settings.getApiUrl() through HttpRequestAsyncTask, with callbacks found by
 * name through reflection. Each success callback turns the verified response into a Category array
 * and casts mFragment to the matching listener.
 */
package com.belderel.dominospizza.dataaccess;

import android.app.Fragment;
import android.content.Context;

import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnGetAllCategoriesFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetCategoriesByCodeFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CategoryRepository extends BaseRepository {
	/**
	 * Set only by the Fragment constructor; the callbacks cast it to
	 * OnGetAllCategoriesFinishedListener or OnGetCategoriesByCodeFinishedListener, so the fragment
	 * must implement the one its request triggers.
	 */
	private Fragment mFragment;
	
	public CategoryRepository(Fragment fragment) {
		super(fragment.getActivity());
		mFragment = fragment;
	}
	
	public CategoryRepository(Context context) {
		super(context);
	}
	
	public void getAllCategories(User user) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);
		
		dataPairs.add(new BasicNameValuePair("method","categoryList"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		dataPairs.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		// The store id comes from the user and is sent along with the token and device type.
		dataPairs.add(new BasicNameValuePair("storeid",user.getStoreId()));

		try {
			Method onRequestFinshedCallback = getClass().getMethod("getAllCategoriesRequestFinished", String.class); 
			Method onRequestFailedCallback = getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, onRequestFinshedCallback, onRequestFailedCallback, Settings.getApiUrl(), dataPairs);
		} catch(Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}
	
	/**
	 * This callback method is called automatically when the Web Service request finished with success.
	 * @param data Web Service response
	 */
	public void getAllCategoriesRequestFinished(String data) {
		JSONObject mainJO = verifyResponse(data);
		Category[] categories = translateToCategories(mainJO);
		((OnGetAllCategoriesFinishedListener)mFragment).getAllCategoriesFinished(categories);
	}
	
	/**
	 * pagenumber and rowcount are sent as decimal text with no range check, so page 2 with 30 rows
	 * sends "2" and "30".
	 */
	public void getCategories(User user, String code, int pagenumber, int rowcount) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);

		dataPairs.add(new BasicNameValuePair("method","promoCategoryList"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		dataPairs.add(new BasicNameValuePair("storeid",user.getStoreId()));
		dataPairs.add(new BasicNameValuePair("couponcode",code));
		dataPairs.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		
		dataPairs.add(new BasicNameValuePair("pagenumber", Integer.toString(pagenumber)));
		dataPairs.add(new BasicNameValuePair("rowcount", Integer.toString(rowcount)));

		try {
			// The callback name differs from the method name; getMethod needs this exact public
			// name with one String parameter, or the catch reports the lookup failure through
			// onRepositoryFailed.
			Method onRequestFinshedCallback = getClass().getMethod("getCategoriesByCodeRequestFinished", String.class); 
			Method onRequestFailedCallback = getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, onRequestFinshedCallback, onRequestFailedCallback, Settings.getApiUrl(), dataPairs);
		} catch(Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}
	
	/**
	 * This callback method is called automatically when the Web Service request finished with success.
	 * @param data Web Service response
	 */
	public void getCategoriesByCodeRequestFinished(String data) {
		JSONObject mainJO = verifyResponse(data);
		// The translation is the same as in getAllCategoriesRequestFinished; only the listener
		// that gets notified differs.
		Category[] categories = translateToCategories(mainJO);
		((OnGetCategoriesByCodeFinishedListener)mFragment).getCategoriesByCodeFinished(categories);
	}
}
