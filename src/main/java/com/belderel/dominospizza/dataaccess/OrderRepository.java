/*
 * Builds form-parameter requests for the ordering API (sending an order, repeating the last order,
 * order history, history details and tracker status) and sends each one through
 * HttpRequestAsyncTask, together with this object and two reflected callback methods. Each request
 * method is paired by name with a public handler that runs verifyResponse on the JSON reply,
 * translates it, and reports to the listener interface that mFragment is cast to. Exceptions
 * caught while building a request, or inside the order and last-order handlers, go to
 * onRepositoryFailed with the exception message. The fragment must implement the listener for
 * every request it starts.
 */
package com.belderel.dominospizza.dataaccess;

import android.app.Fragment;
import android.content.Context;

import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.OrderPayment;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnGetOrderHistoryDetailsFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetOrderHistoryFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetTrackerStatusFinishedListener;
import com.belderel.dominospizza.interfaces.OnOrderFinishedListener;
import com.belderel.dominospizza.interfaces.OnPerformLastOrderFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This one interacts with the API to support users actually making orders.
 */
public class OrderRepository extends BaseRepository {

	/**
	 * Target of every handler's listener cast; only the fragment constructor sets it.
	 */
	private Fragment mFragment;

	/**
	 * The context comes from the fragment's activity, so the fragment should be attached when this
	 * runs.
	 */
	public OrderRepository(Fragment fragment) {
		super(fragment.getActivity());
		mFragment = fragment;
	}

	/**
	 * Leaves mFragment null, so any response handler reached through this constructor has no
	 * listener to report to.
	 */
	public OrderRepository(Context applicationContext) {
		super(applicationContext);
	}

	/**
	 * Orders the provided order for the specified user.
	 * @param order
	 * @param user
	 */
	public void order(Order order, User user) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "orderSend"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		parameters.add(new BasicNameValuePair("storeid", user.getStoreId()));
		parameters.add(new BasicNameValuePair("paymenttypeid", String.valueOf(order.getPaymentType().getValue())));
		parameters.add(new BasicNameValuePair("servicemethod", String.valueOf(order.getServiceMethod().getValue())));
		parameters.add(new BasicNameValuePair("additionalnote", order.getComments()));
		// An empty address array throws here, before the try block, so the exception reaches the
		// caller instead of onRepositoryFailed.
		Address address = user.getAddresses()[0]; // only the first address is used
		// The customer goes out as one JSON string in the "customer" parameter, not as separate
		// form fields.
		JSONObject customer = new JSONObject();
		try {
			customer.put("firstname", user.getFirstName());
			customer.put("lastname", user.getLastName());
			customer.put("phone", user.getPhone());
			customer.put("street", address.getStreet());
			customer.put("housenumber", address.getHouseNumber());
			customer.put("flatnumber", address.getFlatNumber());
			customer.put("city", address.getCity());
			// These two checks read the singleton from User.getUserinstance(), not the user
			// argument: postal code is sent only when that token is non-empty.
			if (User.getUserinstance().getToken().length() > 0) 
				customer.put("postalcode", address.getPostalCode());
			// The offers agreement is sent only when the singleton user has a non-empty store id;
			// the same test picks the coupon branch below.
			if (User.getUserinstance().getStoreId() != null && User.getUserinstance().getStoreId().length() > 0 )
				customer.put("agrsendoffers", user.getAgreementPersonalDataProcessing());
			customer.put("postdirection", address.getPostDirection());
			parameters.add(new BasicNameValuePair("customer", customer.toString()));
			// With no product groups and no coupon groups, the "products" parameter is left out
			// entirely.
			if (order.getProductGroups().length > 0 || order.getCouponGroups().length > 0) {
				JSONObject product;
				JSONArray products = new JSONArray();
				JSONObject relatedProducts;
				for(int i = 0; i < order.getProductGroups().length;i++)
				{
					ProductGroup productGroup = order.getProductGroups()[i];
					product = new JSONObject();
					// Each plain product group becomes one entry; quantity travels as a string, as
					// in the coupon entries.
					product.put("productcode", productGroup.getProductCode());
					product.put("itemquantity", Integer.toString(productGroup.getAmount()));
					product.put("couponcode", productGroup.getCouponcode());
					relatedProducts = null;
					// Only selected related products are sent, as a code-to-amount map; the key is
					// omitted when none is selected.
					if (productGroup.getRelatedProducts() != null && productGroup.getRelatedProducts().length > 0) {
						for (int j = 0; j < productGroup.getRelatedProducts().length; j++) {
							Product rp = productGroup.getRelatedProducts()[j];
							if (rp.getSelected()) {
								if (relatedProducts == null) // instantiate the json object when we actually do have data
									relatedProducts = new JSONObject();
								relatedProducts.put(rp.getCode(), rp.getAmount());
							}
						}
						if (relatedProducts != null && relatedProducts.length() > 0) {
							product.put("relatedproducts", relatedProducts);
						}
						
					}
					products.put(product);
				}
				int juna = 0;
				for (int i = 0; i < order.getCouponGroups().length; i++) {
					CouponGroup couponGroup = order.getCouponGroups()[i];
					// With a store id, each coupon group's product groups are repeated amount
					// times and carry basket_tmp_code equal to the discount item id; for example,
					// amount 2 with 3 product groups yields 6 entries.
					if(User.getUserinstance().getStoreId() != null && User.getUserinstance().getStoreId().length() > 0 )
					{
						// An amount of 0 or less adds no entries for this coupon group in this
						// branch.
						for(int quantity = 0; quantity < couponGroup.getAmount(); quantity++)
						{
							for (int productgroupIndex = 0; productgroupIndex < couponGroup.getProductgroups().length; productgroupIndex++) {
								ProductGroup productGroup = couponGroup.getProductgroups()[productgroupIndex];
								product = new JSONObject();
								product.put("productcode", productGroup.getProductCode());
								product.put("itemquantity", Integer.toString(productGroup.getAmount()));
								product.put("couponcode", productGroup.getCouponcode());	
								product.put("discountitemid", Integer.toString(productGroup.getDiscountitemId()));
								product.put("basket_tmp_code", Integer.toString(productGroup.getDiscountitemId()));
								relatedProducts = null;
								if (productGroup.getRelatedProducts() != null && productGroup.getRelatedProducts().length > 0) {
									for (int j = 0; j < productGroup.getRelatedProducts().length; j++) {
										Product rp = productGroup.getRelatedProducts()[j];
										if (rp.getSelected()) {
											if (relatedProducts == null) // instantiate the json object when we actually do have data
												relatedProducts = new JSONObject();
											relatedProducts.put(rp.getCode(), rp.getAmount());
										}
									}
									if (relatedProducts != null && relatedProducts.length() > 0) {
										product.put("relatedproducts", relatedProducts);
									}
								}
								products.put(product);
								if(couponGroup.getAmount() > 1 )
								{
									juna++;
								}
							}
						}						
					}
					else
					{
						// Without a store id, each product group is emitted once whatever the
						// coupon amount, and no basket_tmp_code is sent.
						for (int productgroupIndex = 0; productgroupIndex < couponGroup.getProductgroups().length; productgroupIndex++) {
							ProductGroup productGroup = couponGroup.getProductgroups()[productgroupIndex];
							product = new JSONObject();
							product.put("productcode", productGroup.getProductCode());
							product.put("itemquantity", Integer.toString(productGroup.getAmount()));
							product.put("couponcode", productGroup.getCouponcode());	
							product.put("discountitemid", Integer.toString(productGroup.getDiscountitemId()));
							relatedProducts = null;
							if (productGroup.getRelatedProducts() != null && productGroup.getRelatedProducts().length > 0) {
								for (int j = 0; j < productGroup.getRelatedProducts().length; j++) {
									Product rp = productGroup.getRelatedProducts()[j];
									if (rp.getSelected()) {
										if (relatedProducts == null) // instantiate the json object when we actually do have data
											relatedProducts = new JSONObject();
										relatedProducts.put(rp.getCode(), rp.getAmount());
									}
								}
								if (relatedProducts != null && relatedProducts.length() > 0) {
									product.put("relatedproducts", relatedProducts);
								}
							}
							products.put(product);
						}
					}
					juna++;
				}
				parameters.add(new BasicNameValuePair(
						"products", products.toString()));
			}
			// getMethod looks up public methods by exact name and parameter type, so renaming a
			// handler throws NoSuchMethodException, which lands in onRepositoryFailed.
			Method success = getClass().getMethod("orderRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);
			HttpRequestAsyncTask requestTask = new HttpRequestAsyncTask(mContext);
			// The request runs asynchronously; the result arrives later through the success or
			// failed method invoked on this object.
			requestTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Handle the response from an order request. This just translates from HTTP JSON response to
	 * Java/fragment logic.
	 * @param json
	 */
	public void orderRequestFinished(String json) {
		// Runs before the try block, so whatever it throws is not routed to onRepositoryFailed.
		verifyResponse(json);
		try {
			// The "code" field is read as a string and parsed; a non-numeric value throws
			// NumberFormatException and is reported as a failure.
			int responseCode = Integer.valueOf(((JSONObject)translateToJSON(json)).getString("code"));
			// Any code other than 1 does nothing, and the listener is never called.
			if (responseCode == 1) {
				((OnOrderFinishedListener)mFragment).orderFinished();
			}
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Performs the last order of the specified user.
	 * @param user
	 */
	public void performLastOrder(User user) {
		// orderAgain needs only the token; store, payment and products are not sent.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "orderAgain"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));

		try {
			Method success = getClass().getMethod("performLastOrderRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);

			HttpRequestAsyncTask requestTask = new HttpRequestAsyncTask(mContext);
			requestTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}

	}

	/**
	 * Handle the response from an 'ordered last order' request.
	 * @param json
	 */
	public void performLastOrderRequestFinished(String json) {
		verifyResponse(json);
		try {
			// As with orderSend, only code 1 notifies the listener; any other code is ignored
			// without a report.
			int responseCode = Integer.valueOf(((JSONObject)translateToJSON(json)).getString("code"));
			if (responseCode == 1)
				((OnPerformLastOrderFinishedListener)mFragment).performLastOrderFinished();
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Asynchronously gets the order history of the specified user.
	 * @param user
	 * @param pagenumber the page number
	 * @param rowcount the paging size
	 */
	public void getOrderHistory(User user, int pagenumber, int rowcount) {
		// The page number and row count are passed through unchanged, so their range and base are
		// whatever the server expects.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "orderHistory"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		parameters.add(new BasicNameValuePair("pagenumber", Integer.toString(pagenumber)));
		parameters.add(new BasicNameValuePair("rowcount", Integer.toString(rowcount)));
		try {
			Method success = getClass().getMethod("getOrderHistoryRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);
			HttpRequestAsyncTask requestTask = new HttpRequestAsyncTask(mContext);
			requestTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Handle the response from an 'order history' request.
	 * @param json
	 */
	public void getOrderHistoryRequestFinished(String json) {
		// This handler has no try block, so a failed translation or a null mFragment throws out of
		// the callback.
		JSONObject response = verifyResponse(json);
		Order[] orders = translateToOrders(response);
		((OnGetOrderHistoryFinishedListener)mFragment).getOrderHistoryFinished(orders);
	}

	/**
	 * Asynchronously gets the order history details of the specified order/user.
	 * @param order
	 * @param user
	 */
	public void getOrderHistoryDetails(Order order, User user) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "orderDetails"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		// Unlike getTrackerStatus, a null order throws here, before the try block.
		parameters.add(new BasicNameValuePair("orderid", Integer.toString(order.getIdentifier())));
		try {
			Method success = getClass().getMethod("getOrderHistoryDetailsRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);
			HttpRequestAsyncTask requestTask = new HttpRequestAsyncTask(mContext);
			requestTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Handle the response from an 'order history details' request.
	 * This just translates from HTTP JSON response to Java/fragment logic.
	 * @param json
	 */
	public void getOrderHistoryDetailsRequestFinished(String json) {
		JSONObject response = verifyResponse(json);
		CouponGroup[] couponGroups = translateToCouponGroups(response);
		ProductGroup[] productGroups = translateToProductGroups(response);
		OrderPayment orderPayment = translateToOrderPayment(response);
		// The listener receives an untyped array and must read it by position: coupon groups at 0,
		// product groups at 1, payment at 2.
		Object[] results = { couponGroups, productGroups, orderPayment };
		((OnGetOrderHistoryDetailsFinishedListener)mFragment).getOrderHistoryDetailsFinished(results);
	}

	/**
	 * Gets a specific order's tracker status.
	 * @param order
	 * @param user
	 */
	public void getTrackerStatus(Order order, User user) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("method", "trackerDetails"));
		parameters.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
		parameters.add(new BasicNameValuePair("token", user.getToken()));
		// A null order sends an empty orderid, so the request identifies the order only by token
		// and phone.
		parameters.add(new BasicNameValuePair("orderid", order != null ? Integer.toString(order.getIdentifier()) : ""));
		parameters.add(new BasicNameValuePair("phone", user.getPhone()));
		try {
			Method success = getClass().getMethod("getTrackerStatusRequestFinished", String.class);
			Method failed = getClass().getMethod("onRepositoryFailed", String.class);
			HttpRequestAsyncTask requestTask = new HttpRequestAsyncTask(mContext);
			requestTask.execute(this, success, failed, Settings.getApiUrl(), parameters);
		} catch (Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}
	}

	/**
	 * Handles the response from a 'tracker status' request.
	 * @param json
	 */
	public void getTrackerStatusRequestFinished(String json) {
		JSONObject response = verifyResponse(json);
		// The translated status is passed on as a raw int; its meaning is defined by
		// translateToTrackerStatus.
		int statusCode = translateToTrackerStatus(response);
		((OnGetTrackerStatusFinishedListener)mFragment).getTrackerStatusFinished(statusCode);
	}
	
}
