package com.belderel.dominospizza.dataaccess;

import android.app.Fragment;
import android.content.Context;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnGetCouponByCodeFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetCouponsforPageFinishedListener;
import com.belderel.dominospizza.interfaces.OnVerifyCouponFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponRepository extends BaseRepository {

	private Fragment mFragment;
	
	public CouponRepository(Fragment fragment) {
		super(fragment.getActivity());
		this.mFragment = fragment;
	}
	
	public CouponRepository(Context context) {
		super(context);
	}
	
	public void getCoupons(User user, int pagenumber, int rowcount) {
		
		// Initialize params
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		
		// Add calling params
		params.add(new BasicNameValuePair("method", "promoList"));
		params.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		params.add(new BasicNameValuePair("token", user.getToken()));
		params.add(new BasicNameValuePair("storeid", user.getStoreId()));
		params.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		
		// Add search params
		params.add(new BasicNameValuePair("pagenumber", Integer.toString(pagenumber)));
		params.add(new BasicNameValuePair("rowcount", Integer.toString(rowcount)));
		
		// Make a call to the service
		try {
			Method cb = this.getClass().getMethod("getCouponsforPageRequestFinished", String.class);
			Method eb = this.getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, cb, eb, Settings.getApiUrl(), params);
		} catch (Exception e) {
			onRepositoryFailed(e.getMessage());
		}
		
	}
	
	// Public so it can be looked up by reflection
	public void getCouponsforPageRequestFinished(String strResult) {
		// Error check response
		JSONObject jobj = verifyResponse(strResult);
		
		// Translate JSON response to object[]
		Coupon[] coupons = translateToCoupons(jobj);
		
		// Notify listener with results
		((OnGetCouponsforPageFinishedListener)mFragment).getCouponsforPageFinished(coupons);
	}
	
	public void verifyCoupon(User user, String code) {
		
		// Initialize params
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		
		// Add calling params
		params.add(new BasicNameValuePair("method", "promoVerifyCoupon"));
		params.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		params.add(new BasicNameValuePair("token", user.getToken()));
		params.add(new BasicNameValuePair("couponcode", code));
		
		// Make a call to the service
		try {
			Method cb = this.getClass().getMethod("verifyCouponRequestFinished", String.class);
			Method eb = this.getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, cb, eb, Settings.getApiUrl(), params);
		} catch (Exception e) {
			onRepositoryFailed(e.getMessage());
		}
	}
	
	public void getCoupon(User user, String code) {
		// Initialize params
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		
		// Add calling params
		params.add(new BasicNameValuePair("method", "promoDetails"));
		params.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		params.add(new BasicNameValuePair("token", user.getToken()));
		params.add(new BasicNameValuePair("storeid", user.getStoreId()));
		params.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		
		// Add search params
		params.add(new BasicNameValuePair("couponcode", code));
		
		// Make a call to the service
		try {
			Method cb = this.getClass().getMethod("getCouponByCodeRequestFinished", String.class);
			Method eb = this.getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, cb, eb, Settings.getApiUrl(), params);
		} catch (Exception e) {
			onRepositoryFailed(e.getMessage());
		}
	}
	
	// Public so it can be looked up by reflection
	public void getCouponByCodeRequestFinished(String strResult) {
		// Error check response
		JSONObject jobj = verifyResponse(strResult);
		
		if (jobj != null) {
			// Translate JSON response to Coupon
			Coupon coupon = translateToCoupon(jobj);
			
			// Notify listener with the coupon
			((OnGetCouponByCodeFinishedListener)mFragment).getCouponByCodeFinished(coupon);
		}
	}
	
	// Public so it can be looked up by reflection
	public void verifyCouponRequestFinished(String strResult) {
		// Error check response
		
		verifyResponse(strResult);
		try {
			JSONObject jobj = (JSONObject) translateToJSON(strResult);
			JSONObject scalarobj = jobj.getJSONObject("result");
			Boolean result = Boolean.valueOf(scalarobj.getString("scalar"));
			int code = Integer.valueOf(jobj.getString("code"));

			if(code == 1 && result) {
				// Fire Event that coupon has been verified
				((OnVerifyCouponFinishedListener)mFragment).verifyCouponRequestFinished();
			} else {
				onRepositoryFailed(mFragment.getActivity().getResources().getString(R.string.noPizzaInBasket));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
