package com.belderel.dominospizza.dataaccess;

import android.app.Fragment;
import android.content.Context;

import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnGetProductByCodeFinishedFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductsforCategoryAndCouponCodeFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductsforCategoryFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * This one does all the product-related interaction with the back end.
 */
public class ProductRepository extends BaseRepository {

	/**
	 * Set only by the fragment constructor. The handlers cast it to the listener interface for
	 * their request, so the fragment must implement the listeners for every request it starts.
	 * Without a fragment they cast the context instead.
	 */
	private Fragment mFragment;

	/**
	 * Uses the fragment's activity as the context, so build this only while the fragment is
	 * attached.
	 */
	public ProductRepository(Fragment fragment) {
		super(fragment.getActivity());
		mFragment = fragment;
	}

	/**
	 * No fragment is kept, so the response handlers report to the context, which must implement
	 * the listeners for every request it starts.
	 */
	public ProductRepository(Context applicationContext) {
		super(applicationContext);
	}

	/**
	 * Gets all products which are categorized under the specified Category.
	 * @param user
	 * @param category
	 * @param pagenumber
	 * @param rowcount
	 */
	public void getProducts(User user, Category category, int pagenumber, int rowcount) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "productList"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		parameters.add(new BasicNameValuePair("storeid", user.getStoreId()));
		parameters.add(new BasicNameValuePair("categorycode", category.getCode()));
		parameters.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		parameters.add(new BasicNameValuePair("pagenumber", Integer.toString(pagenumber)));
		parameters.add(new BasicNameValuePair("rowcount", Integer.toString(rowcount)));
		try {
			// Handlers are found by name through reflection, so they must stay public and take a
			// single String. A renamed handler fails at runtime and is reported through
			// onRepositoryFailed.
			Method success = getClass().getMethod("getProductsforCategoryRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);
			HttpRequestAsyncTask requestProductsTask = new HttpRequestAsyncTask(mContext);
			// Runs asynchronously; the result arrives later through the named handler.
			requestProductsTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Handle the response back from 'get products for category request'.
	 * @param json
	 */
	public void getProductsforCategoryRequestFinished(String json) {
		JSONObject response = verifyResponse(json);
		Product[] products = translateToProducts(response);
		((OnGetProductsforCategoryFinishedListener)(mFragment != null ? mFragment : mContext)).getProductsforCategoryFinished(products);
	}

	/**
	 * Gets all products in the specified category group,
	 * but only those which are members of the specified coupon code.
	 * This overload sends no discount item id.
	 * @param user
	 * @param category
	 * @param couponCode
	 * @param pagenumber
	 * @param rowcount
	 */
	public void getProducts(User user, Category category, String couponCode, int pagenumber, int rowcount) {
		// -1 tells the full overload to leave out "discountitemid".
		getProducts(user, category, couponCode, pagenumber, rowcount, -1);
	}

	/**
	 * Gets all products in the specified category group,
	 * but only those which are members of the specified coupon code.
	 * The discount item id is sent only when it is not negative.
	 * @param user
	 * @param category
	 * @param couponCode
	 * @param pagenumber
	 * @param rowcount
	 * @param discountitemid
	 */
	public void getProducts(User user, Category category, String couponCode, int pagenumber, int rowcount, int discountitemid) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "promoProductList"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		parameters.add(new BasicNameValuePair("storeid", user.getStoreId()));
		parameters.add(new BasicNameValuePair("categorycode", category.getCode()));
		parameters.add(new BasicNameValuePair("couponcode", couponCode));
		parameters.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		parameters.add(new BasicNameValuePair("pagenumber", Integer.toString(pagenumber)));
		parameters.add(new BasicNameValuePair("rowcount", Integer.toString(rowcount)));
		// Negative ids mean no discount item, so the parameter is omitted. Zero is still sent.
		if(discountitemid > -1)
			parameters.add(new BasicNameValuePair("discountitemid", Integer.toString(discountitemid)));
		try {
			// Both getProducts overloads with a coupon code end in this handler, while the plain
			// category overload uses getProductsforCategoryRequestFinished.
			Method success = getClass().getMethod("getProductsforCategoryAndCouponCodeRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);
			HttpRequestAsyncTask requestProductsTask = new HttpRequestAsyncTask(mContext);
			requestProductsTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Handle the response from a 'get products for category and coupon code' request.
	 * This just translates from HTTP JSON response to Java/fragment logic.
	 * @param json
	 */
	public void getProductsforCategoryAndCouponCodeRequestFinished(String json) {
		JSONObject response = verifyResponse(json);
		Product[] products = translateToProducts(response);
		((OnGetProductsforCategoryAndCouponCodeFinishedListener)(mFragment != null ? mFragment : mContext)).getProductsforCategoryAndCouponCodeFinished(products);
	}

	/**
	 * Gets the specified product, without a coupon code.
	 * @param user
	 * @param code
	 */
	public void getProduct(User user, String code) {
		// An empty coupon code means the "couponcode" parameter is not sent.
		getProduct(user, code, "");
	}

	/**
	 * Gets the specified product in the context of the given coupon code,
	 * without a discount item id.
	 * @param user
	 * @param code
	 * @param couponCode
	 */
	public void getProduct(User user, String code, String couponCode) {
		// -1 means no "discountitemid" parameter is sent.
		getProduct(user, code, couponCode, -1);
	}

	/**
	 * Gets the specified product. The coupon code is sent only when not empty,
	 * the discount item id only when not negative.
	 * @param user
	 * @param code
	 * @param couponCode
	 * @param discountitemid
	 */
	public void getProduct(User user, String code, String couponCode, int discountitemid) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "product"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		parameters.add(new BasicNameValuePair("storeid", user.getStoreId()));
		parameters.add(new BasicNameValuePair("productcode", code));
		// couponCode must be non-null. A null value throws here, before the try block, so
		// onRepositoryFailed is not called.
		if (couponCode.length() > 0)
			parameters.add(new BasicNameValuePair("couponcode", couponCode));
		parameters.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		// Same rule as promoProductList: only non-negative ids are sent.
		if(discountitemid > -1)
			parameters.add(new BasicNameValuePair("discountitemid", Integer.toString(discountitemid)));
			
		try {
			Method success = getClass().getMethod("getProductByCodeRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);

			HttpRequestAsyncTask requestProductsTask = new HttpRequestAsyncTask(mContext);
			requestProductsTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}

	}

	/**
	 * Handle the response from a 'get product by code' request.
	 * @param json
	 */
	public void getProductByCodeRequestFinished(String json) {
		// There is no try block here, so translation errors propagate to whoever invoked this
		// handler.
		JSONObject response = verifyResponse(json);
		ProductGroup productGroup = translateToProductGroup(response);
		((OnGetProductByCodeFinishedFinishedListener)(mFragment != null ? mFragment : mContext)).getProductByCodeFinished(productGroup);
	}
}
