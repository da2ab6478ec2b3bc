/*
 * Sends basket operations to the shop web service and passes the parsed results to the calling
 * fragment. Each request method builds a list of form pairs (the method name, the language code
 * and usually the user token). It looks up its success callback and onRepositoryFailed by
 * reflection, then starts an HttpRequestAsyncTask against Settings.getApiUrl(). On success the
 * matching *RequestFinished method parses the response and casts mFragment to a listener interface
 * to notify it. Exceptions caught at each stage go to onRepositoryFailed.
 */
package com.belderel.dominospizza.dataaccess;

import android.app.Fragment;
import android.content.Context;

import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Payment;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.IBasketRepository;
import com.belderel.dominospizza.interfaces.OnAddProductToBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetFeesFromBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductsFromBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnRemoveItemFromBasketBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnUpdateItemInBasketFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasketRepository extends BaseRepository implements IBasketRepository {
	/**
	 * The fragment each finished callback notifies; only the Fragment constructor sets it, and it
	 * must implement the listener interface that each callback casts it to.
	 */
	private Fragment mFragment;
	
	public BasketRepository(Fragment fragment) {
		// The fragment's activity is passed to the base repository as its context.
		super(fragment.getActivity());
		mFragment = fragment;
	}
	
	public BasketRepository(Context context) {
		super(context);
	}
	
	@Override
	public void addProductToBasket(ProductGroup group, User user) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);

		dataPairs.add(new BasicNameValuePair("method","basketAddProduct"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		
		dataPairs.add(new BasicNameValuePair("productcode",group.getProductCode()));
		dataPairs.add(new BasicNameValuePair("couponcode",group.getCouponcode()));
		dataPairs.add(new BasicNameValuePair("itemquantity",Integer.toString(group.getAmount())));
		
		// Related products go as one JSON object mapping each selected product's code to its
		// amount; unselected ones are left out.
		if(group.getRelatedProducts() != null && group.getRelatedProducts().length > 0) {
			JSONObject jsonDipObject = new JSONObject();
			for(int i = 0; i < group.getRelatedProducts().length; i++) {
				Product relatedproduct = group.getRelatedProducts()[i];
				if(relatedproduct.getSelected()) {
					try {
						jsonDipObject.put(relatedproduct.getCode(), relatedproduct.getAmount());
					} catch (JSONException e) {
						// A failed put is reported, but the loop goes on with the remaining
						// products and the request is still sent.
						onRepositoryFailed(e.getMessage());
					}
				}
			}
			String dataString = jsonDipObject.toString();
			// An object with no entries serializes to "{}", two characters, so the pair is added
			// only when at least one related product was selected; one selected product with
			// amount 2 gives an entry mapping its code to 2.
			if(dataString.length() > 2) {
				dataPairs.add(new BasicNameValuePair("relatedproducts",dataString));
			}
		}
		
		try {
			// getMethod finds only public methods with exactly this name and a single String
			// parameter; renaming the callback makes the lookup throw, and the catch turns that
			// into an onRepositoryFailed call instead of a request.
			Method onRequestFinshedCallback = getClass().getMethod("addProductToBasketRequestFinished", String.class); 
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
	@Override
	public void addProductToBasketRequestFinished(String data) {
		// verifyResponse runs before parsing, but its return value is unused here; the response is
		// read again through translateToJSON.
		verifyResponse(data);
		try {
			JSONObject dataJO = (JSONObject)translateToJSON(data);
			// The code arrives as a string and is parsed to int; a non-numeric code throws and
			// reaches onRepositoryFailed, and any numeric value other than 1 ends here with no
			// listener call.
			int result = Integer.valueOf(dataJO.getString("code"));
			if (result == 1) {
				((OnAddProductToBasketFinishedListener)mFragment).addProductToBasketFinished();
			}
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}
	
	/**
	 * Sends several product groups in one basketAddProduct request, as a JSON array under
	 * "products", and reuses addProductToBasketRequestFinished for the reply.
	 */
	@Override
	public void addProductsToBasket(ProductGroup[] groups, User user) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);

		dataPairs.add(new BasicNameValuePair("method","basketAddProduct"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		
		try {
			// This check sits inside the try, so a null groups array ends in onRepositoryFailed;
			// an empty array sends the request without a products pair.
			if (groups.length > 0)
			{
				JSONArray dataMainArray = new JSONArray();
				for (int j = 0; j < groups.length; j++) {
					JSONObject jsonObject = new JSONObject();
					ProductGroup group = groups[j];
					jsonObject.put("productcode", group.getProductCode());
					jsonObject.put("itemquantity", Integer.toString(group.getAmount()));
					jsonObject.put("couponcode", group.getCouponcode());
					// discountitemid is left out for negative values such as -1 and included for 0
					// and above.
					if(group.getDiscountitemId() > -1) {
						jsonObject.put("discountitemid", group.getDiscountitemId());
					}
					if(group.getRelatedProducts() != null && group.getRelatedProducts().length > 0) {
						JSONObject jsonDipObject = new JSONObject();
						for(int i = 0; i < group.getRelatedProducts().length; i++) {
							Product relatedProduct = group.getRelatedProducts()[i];
							if(relatedProduct.getSelected()) {
									// A JSONException here aborts the whole batch through the
									// outer catch, unlike the single-product method, which reports
									// it and continues.
									jsonDipObject.put(relatedProduct.getCode(), relatedProduct.getAmount());
							}
						}
						// Emptiness is tested with length() here, and relatedproducts is nested as
						// an object rather than sent as a separate string pair.
						if(jsonDipObject.length() > 0)
							jsonObject.put("relatedproducts", jsonDipObject);
					}
					dataMainArray.put(jsonObject);
				}
				dataPairs.add(new BasicNameValuePair("products",dataMainArray.toString()));
			}
			
			Method onRequestFinshedCallback = getClass().getMethod("addProductToBasketRequestFinished", String.class); 
			Method onRequestFailedCallback = getClass().getMethod("onRepositoryFailed", String.class);
			new HttpRequestAsyncTask(mContext).execute(this, onRequestFinshedCallback, onRequestFailedCallback, Settings.getApiUrl(), dataPairs);
		} catch(Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * The item must be a ProductGroup, identified by its order product id, or else a CouponGroup,
	 * identified by its order coupon id; any other type throws ClassCastException before the try
	 * and reaches the caller.
	 */
	@Override
	public void removeItemFromBasket(Object item, User user) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);

		dataPairs.add(new BasicNameValuePair("method","basketRemoveProduct"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		
		if(item instanceof ProductGroup) {
			ProductGroup group = (ProductGroup)item;
			dataPairs.add(new BasicNameValuePair("orderproductid",Integer.toString(group.getOrderProductId())));
		}
		else {
			CouponGroup group = (CouponGroup)item;
			dataPairs.add(new BasicNameValuePair("ordercouponid", Integer.toString(group.getOrderCouponId())));
		}
		
		try {
			Method onRequestFinshedCallback = getClass().getMethod("removeItemFromBasketBasketRequestFinished", String.class); 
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
	@Override
	public void removeItemFromBasketBasketRequestFinished(String data) {
		// As in the add callback, only a numeric code of 1 notifies the listener.
		verifyResponse(data);
		try {
			JSONObject dataJO = (JSONObject)translateToJSON(data);
			int result = Integer.valueOf(dataJO.getString("code"));
			if (result == 1) {
				((OnRemoveItemFromBasketBasketFinishedListener)mFragment).removeItemFromBasketBasketFinished();
			}
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * The method pair depends on the item type. A ProductGroup sends basketModifyProduct with
	 * product code, quantity and selected related products. A CouponGroup sends basketModifyCoupon
	 * with only its id and quantity. For any other type no method pair is added, and the request
	 * goes out with just language and token.
	 */
	@Override
	public void updateItemInBasket(Object item, User user) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		
		if(item instanceof ProductGroup) {
			dataPairs.add(new BasicNameValuePair("method","basketModifyProduct"));
			ProductGroup group = (ProductGroup)item;

			dataPairs.add(new BasicNameValuePair("orderproductid",Integer.toString(group.getOrderProductId())));
			dataPairs.add(new BasicNameValuePair("productcode",group.getProductCode()));
			dataPairs.add(new BasicNameValuePair("itemquantity",Integer.toString(group.getAmount())));
			
			if(group.getRelatedProducts() != null && group.getRelatedProducts().length > 0) {
				JSONObject jsonDipObject = new JSONObject();
				for(int i = 0; i < group.getRelatedProducts().length; i++) {
					Product relatedproduct = group.getRelatedProducts()[i];
					if(relatedproduct.getSelected()) {
						try {
							jsonDipObject.put(relatedproduct.getCode(), relatedproduct.getAmount());
						} catch (JSONException e) {
							onRepositoryFailed(e.getMessage());
						}
					}
				}
				String dataString = jsonDipObject.toString();
				// This is the same two-character test as in addProductToBasket: nothing is sent
				// when no related product is selected.
				if(dataString.length() > 2) {
					dataPairs.add(new BasicNameValuePair("relatedproducts",dataString));
				}
			}
		}
		else if(item instanceof CouponGroup) {
			dataPairs.add(new BasicNameValuePair("method","basketModifyCoupon"));
			CouponGroup group = (CouponGroup)item;

			dataPairs.add(new BasicNameValuePair("ordercouponid",Integer.toString(group.getOrderCouponId())));
			dataPairs.add(new BasicNameValuePair("itemquantity",Integer.toString(group.getAmount())));
		}
		
		try {
			Method onRequestFinshedCallback = getClass().getMethod("updateItemInBasketRequestFinished", String.class); 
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
	@Override
	public void updateItemInBasketRequestFinished(String data) {
		verifyResponse(data);
		try {
			JSONObject dataJO = (JSONObject)translateToJSON(data);
			int result = Integer.valueOf(dataJO.getString("code"));
			if (result == 1) {
				((OnUpdateItemInBasketFinishedListener)mFragment).updateItemInBasketFinished();
			}
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	@Override
	public void getProductsFromBasket(User user) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);

		dataPairs.add(new BasicNameValuePair("method","basketList"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("token",user.getToken()));
		// basketList is the only basket call here that also sends the device type from Settings.
		dataPairs.add(new BasicNameValuePair("devicetype", Settings.getDeviceType()));
		
		try {
			Method onRequestFinshedCallback = getClass().getMethod("getProductsFromBasketRequestFinished", String.class); 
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
	@Override
	public void getProductsFromBasketRequestFinished(String data) {
		// The JSONObject returned by verifyResponse is read three times, once by each translateTo
		// method.
		JSONObject mainJO = verifyResponse(data);
		CouponGroup[] couponGroups = translateToCouponGroups(mainJO);
		ProductGroup[] productGroups = translateToProductGroups(mainJO);
		Payment payment = translateToPayment(mainJO);
		// The listener receives a fixed three-slot array, with coupon groups at index 0, product
		// groups at 1 and payment at 2, so the receiving code must read it by these positions.
		Object[] items = new Object[3];
		items[0] = couponGroups;
		items[1] = productGroups;
		items[2] = payment;
		((OnGetProductsFromBasketFinishedListener)mFragment).getProductsFromBasketFinished(items);
	}
	
	/**
	 * Asks the service to calculate fees for a set of product groups, identified by store id
	 * instead of token, together with the total price and an optional address.
	 */
	public void getFeesFromBasket(User user, ProductGroup[] groups, float totalprice) {
		List<NameValuePair> dataPairs = new ArrayList<NameValuePair>(2);

		dataPairs.add(new BasicNameValuePair("method","basketCalculateFees"));
		dataPairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		dataPairs.add(new BasicNameValuePair("storeid",user.getStoreId()));

		// String.valueOf on a float gives text such as "25.5" for 25.5f.
		dataPairs.add(new BasicNameValuePair("totalprice",String.valueOf(totalprice)));
		
		try {
			// Only the first saved address is sent, as JSON with street, city and house number. A
			// user with no addresses sends none, and a null array throws inside the try and
			// reaches onRepositoryFailed.
			if(user.getAddresses().length > 0) {
				Address address = user.getAddresses()[0];
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("street", address.getStreet());
				jsonObject.put("city", address.getCity());
				jsonObject.put("housenumber", address.getHouseNumber());
				dataPairs.add(new BasicNameValuePair("address",jsonObject.toString()));
			}
		
			// The products array is built the same way as in addProductsToBasket.
			if (groups.length > 0)
			{
				JSONArray dataMainArray = new JSONArray();
				for (int j = 0; j < groups.length; j++) {
					JSONObject jsonObject = new JSONObject();
					ProductGroup group = groups[j];
					jsonObject.put("productcode", group.getProductCode());
					jsonObject.put("itemquantity", Integer.toString(group.getAmount()));
					jsonObject.put("couponcode", group.getCouponcode());
					if(group.getDiscountitemId() > -1) {
						jsonObject.put("discountitemid", group.getDiscountitemId());
					}
					if(group.getRelatedProducts() != null && group.getRelatedProducts().length > 0) {
						JSONObject jsonDipObject = new JSONObject();
						for(int i = 0; i < group.getRelatedProducts().length; i++) {
							Product relatedProduct = group.getRelatedProducts()[i];
							if(relatedProduct.getSelected()) {
									jsonDipObject.put(relatedProduct.getCode(), relatedProduct.getAmount());
							}
						}
						if(jsonDipObject.length() > 0)
							jsonObject.put("relatedproducts", jsonDipObject);
					}
					dataMainArray.put(jsonObject);
				}
				dataPairs.add(new BasicNameValuePair("products",dataMainArray.toString()));
			}
			
			Method onRequestFinshedCallback = getClass().getMethod("getFeesFromBasketRequestFinished", String.class); 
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
	public void getFeesFromBasketRequestFinished(String data) {
		// Only the payment part of the response is extracted and passed to the listener.
		JSONObject mainJO = verifyResponse(data);
		Payment payment = translateToPayment(mainJO);
		((OnGetFeesFromBasketFinishedListener)mFragment).getFeesFromBasketFinished(payment);
	}
}
