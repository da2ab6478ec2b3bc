/*
 * Turns server response text into the app's business objects and passes errors to the hosting
 * context. verifyResponse handles the raw text: it parses it, checks the status, message and code
 * envelope, and returns only the inner "result" object. The translateTo methods each read one JSON
 * shape and nest into one another: coupons and product groups reuse the product translator, and
 * users and orders reuse the address translator. Most translators report a JSONException through
 * onRepositoryFailed and return whatever they built so far. Relative image paths get a host prefix
 * that is read once from the shop.imageUrl system property.
 */
package com.belderel.dominospizza.dataaccess;

import android.content.Context;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Flavor;
import com.belderel.dominospizza.businesslogic.Option;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.OrderPayment;
import com.belderel.dominospizza.businesslogic.Payment;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.SizeObject;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserData;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.core.ParseData;
import com.belderel.dominospizza.interfaces.IBaseRepository;
import com.belderel.dominospizza.interfaces.OnRepositoryFailedListener;
import com.belderel.dominospizza.interfaces.OnSessionTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * mContext is not declared here, so it is inherited from DataBaseRepository; both listener casts
 * below depend on it.
 */
public abstract class BaseRepository extends DataBaseRepository implements IBaseRepository {

	/**
	 * Read once when the class loads, so setting the property later has no effect. Example: a
	 * productimageurl of /p/1.png becomes the property value followed directly by /p/1.png, with
	 * no separator added.
	 */
	private static final String imageURL = System.getProperty("shop.imageUrl", "https://store.example");

	public BaseRepository(Context context) {
		super(context);
	}
	
	@Override
	public Object translateToJSON(String httpResponse) throws JSONException {
		// nextValue reads only the first JSON value, so the result may be a JSONObject, JSONArray,
		// string, number, boolean or JSONObject.NULL.
		return new JSONTokener(httpResponse).nextValue();
	}

	@Override
	public boolean isCommunicationSuccessful(JSONObject jsonObject) throws JSONException {
		return false;
	}

	@Override
	public String getErrorMessageFromJSon(JSONObject jsonObject)
			throws JSONException {
		return null;
	}
	
	/**
	 * Failure reports in this class funnel here. mContext must implement
	 * OnRepositoryFailedListener, or the cast throws ClassCastException.
	 */
	@Override
	public void onRepositoryFailed(String exceptionMessage) {
		((OnRepositoryFailedListener)mContext).repositoryFailed(exceptionMessage);
	}
	
	public String translateToRegisterMessage(JSONObject jsonObject) {
		// Stays null when "message" is missing, after the failure has been reported.
		String registerMessage = null;
		try {
			registerMessage = jsonObject.getString("message");
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return registerMessage;
	}
	
	@Override
	public User translateToUser(JSONObject jsonObject) {
		// Converting JSON Object.
		User user = User.getUserinstance();
		try {
			// Fields are set in order, so the first missing key stops parsing there. For example,
			// a response without phone keeps token, names and email but never reaches the address.
			user.setToken(jsonObject.getString("token"));
			user.setFirstName(jsonObject.getString("firstname"));
			user.setLastName(jsonObject.getString("lastname"));
			user.setEmail(jsonObject.getString("email"));
			user.setPhone(jsonObject.getString("phone"));
			
			// getJSONObject throws when defaultaddress is absent or not an object, so that case
			// goes to the catch and is reported rather than reaching the null check.
			JSONObject jsonAddress =  jsonObject.getJSONObject("defaultaddress");
			if(jsonAddress !=null){
				// If Address exist in JSON then set default address.
				Address[] address = new Address[1];
				// The user gets a one-element array that holds only the default address.
				address[0] = translateToAddress(jsonAddress);
				user.setAddresses(address);
			}
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return user;
	}
	
	@Override
	public UserData translateToUserData(JSONObject jsonUserData) {
		UserData userData = new UserData();
		// All four keys are required; the first missing one ends parsing, and the later fields
		// keep UserData's defaults.
		try {
			userData.setEmail(jsonUserData.getString("email"));
			userData.setFirstName(jsonUserData.getString("firstname"));
			userData.setLastName(jsonUserData.getString("lastname"));
			userData.setPhone(jsonUserData.getString("phone"));
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return userData;
	}
	
	@Override
	public Address translateToAddress(JSONObject jsonaddress) {
		Address address = new Address();

		try { 
			// Optional fields fall back to 0 or an empty string. Street, city, postal code and
			// phone rely on optString defaults alone.
			address.setIdentifier(jsonaddress.has("addressid") ? jsonaddress.optInt("addressid",0) : 0);
			address.setName(ParseData.toString(jsonaddress.has("name") ? jsonaddress.optString("name",""):""));
			address.setFlatNumber(ParseData.toString(jsonaddress.has("flatnumber") ? jsonaddress.optString("flatnumber",""):""));
			address.setHouseNumber(ParseData.toString(jsonaddress.has("housenumber") ? jsonaddress.optString("housenumber",""):""));
			address.setPostDirection(ParseData.toString(jsonaddress.has("postdirection") ? jsonaddress.optString("postdirection",""):""));
			address.setStreet(ParseData.toString(jsonaddress.optString("street","")));
			address.setCity(ParseData.toString(jsonaddress.optString("city","")));
			address.setPostalCode(ParseData.toString(jsonaddress.optString("postalcode","")));
			address.setPhone(ParseData.toString(jsonaddress.optString("phone","")));
			// Only the string "1" marks a default address; "true" or "0" give false.
			address.setIsDefault(jsonaddress.has("isdefault") && jsonaddress.getString("isdefault").equals("1"));
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return address;
	}
	
	@Override
	public Address[] translateToAddresses(JSONObject jsonaddresses) {
		// Delegates with the default array key.
		return translateToAddresses(jsonaddresses, "addresses");
	}
	
	@Override
	public Address[] translateToAddresses(JSONObject jsonaddresses, String keyJSONArray) {
		Address[] addresses = null;
		try {
			// A missing key means nothing is allocated, so null is returned after the report. A
			// bad element in mid-array leaves every later slot null.
			JSONArray jsonArray = jsonaddresses.getJSONArray(keyJSONArray);
			addresses = new Address[jsonArray.length()];
			for(int i=0;i<jsonArray.length();i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				addresses[i] = translateToAddress(jsonObject);
			}
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return addresses;
	}
	
	@Override
	public Category[] translateToCategories(JSONObject jsonObject) {
		Category[] categories = null;
		try {
			// Same pattern as the address list: a missing "categories" key returns null, and a bad
			// entry leaves the later slots null.
			JSONArray jsonarray = jsonObject.getJSONArray("categories");
			categories = new Category[jsonarray.length()];
			for(int i=0;i<jsonarray.length();i++) {
				Category category = new Category();
				JSONObject jscategory = jsonarray.getJSONObject(i);
				category.setCode(jscategory.getString("code"));
				category.setName(jscategory.has("name") ? jscategory.getString("name") : "");
				// Codes match exactly and case-sensitively. A code outside this list, such as
				// lowercase "pizza", gets no image from this method.
				if(category.getCode().equals("Sides")) {category.setImage(R.drawable.slides);} else 
				if(category.getCode().equals("Desserts")) {category.setImage(R.drawable.desserts);} else 
				if(category.getCode().equals("Drinks")) {category.setImage(R.drawable.drinks);} else 
				if(category.getCode().equals("PIWO")) {category.setImage(R.drawable.piwo);} else 
				if(category.getCode().equals("Pizza")) {category.setImage(R.drawable.pizza);} else 
				if(category.getCode().equals("Premium")) {category.setImage(R.drawable.ic_launcher);} else 
				if(category.getCode().equals("Salads")) {category.setImage(R.drawable.salads);} else 
				if(category.getCode().equals("Dzieci")) {category.setImage(R.drawable.dzieci);}
				categories[i] = category;
			}
		} catch (JSONException e) {onRepositoryFailed(e.getMessage()); }		
		return categories;
	}
	
	@Override
	public Product[] translateToProducts(JSONObject jsonObject) {
		return translateToProducts(jsonObject, "products");
	}
	
	@Override
	public Product[] translateToProducts(JSONObject jsonObject, String keyJSONArray) {
		Product[] products = null;
		try{
			// A missing array key returns null after the report; a missing productcode or
			// categorycode in one entry ends the loop and leaves later slots null.
			JSONArray jsonArray = jsonObject.getJSONArray(keyJSONArray);
			products = new Product[jsonArray.length()];
			for(int i=0;i<jsonArray.length();i++) {
				JSONObject jsonProduct = jsonArray.getJSONObject(i);
				Product product = new Product();	
				product.setCode(jsonProduct.getString("productcode"));
				product.setName(jsonProduct.has("productname") ? jsonProduct.getString("productname"):"");
				product.setDescription(jsonProduct.has("productdescription") ? jsonProduct.getString("productdescription") : "");
				// storeid is fetched as a string and then parsed, so both a numeric 12 and the
				// text "12" give 12.
				product.setStoreId(jsonProduct.has("storeid") ? Integer.valueOf(jsonProduct.getString("storeid")) : 0);
				product.setCategoryCode(jsonProduct.getString("categorycode"));
				// getString returns "null" for a JSON null, and that text gives 0. Any other value
				// is parsed; for example "24.99" gives 24.99f.
				product.setPrice(jsonProduct.has("price1-0") && !jsonProduct.getString("price1-0").equals("null") ? Float.valueOf(jsonProduct.getString("price1-0")) :0);
				// Image paths from the response are prefixed with the image host (the shop.imageUrl setting).
				product.setImageUrl(jsonProduct.has("productimageurl") ? imageURL + jsonProduct.getString("productimageurl") : "");
				product.setSizeCode(jsonProduct.has("sizecode") ? jsonProduct.getString("sizecode") : "");
				product.setFlavorCode(jsonProduct.has("flavorcode") ? jsonProduct.getString("flavorcode") : "");
				product.setOptionType(jsonProduct.has("optiontype") ? jsonProduct.getString("optiontype") : "");
				// Boolean.valueOf is true only for "true" in any letter case, so "1" gives false.
				product.setSelected(jsonProduct.has("selected") ? Boolean.valueOf(jsonProduct.getString("selected")) : false);
				// itemquantity has its own catch because NumberFormatException is not a
				// JSONException. A value like "2.5" sets 0 instead of aborting the whole product
				// list.
				try {
					product.setAmount(jsonProduct.has("itemquantity") ? Integer.valueOf(jsonProduct.getString("itemquantity")) : 0);
				} catch (Exception e) {
					product.setAmount(0);
				}
				// Regular and coupon prices follow the same rule as price1-0: absent or "null"
				// gives 0.
				product.setRegularPrice(jsonProduct.has("regularprice1-0") && !jsonProduct.getString("regularprice1-0").equals("null") ? Float.valueOf(jsonProduct.getString("regularprice1-0")) : 0);
				product.setCouponPrice(jsonProduct.has("couponprice1-0") && !jsonProduct.getString("couponprice1-0").equals("null") ? Float.valueOf(jsonProduct.getString("couponprice1-0")) : 0);
				products[i] = product;
			}
		} catch (JSONException e) {onRepositoryFailed(e.getMessage()); }
		return products;
	}
	
	@Override
	public ProductGroup translateToProductGroup(JSONObject jsonObject) {
		ProductGroup productgroup = new ProductGroup();
		try {
			// storeid is read with getInt here, unlike translateToProducts, which parses it from a
			// string.
			productgroup.setStoreid(jsonObject.has("storeid") ? jsonObject.getInt("storeid") : 0);
			productgroup.setCategoryCode(jsonObject.has("categorycode") ? jsonObject.getString("categorycode") : "" );
			productgroup.setProductCode(jsonObject.has("productcode") ? jsonObject.getString("productcode") : "");
			productgroup.setProductName(jsonObject.has("productname") ? jsonObject.getString("productname"):"");
			productgroup.setCouponcode(jsonObject.has("couponcode") ? jsonObject.getString("couponcode") : "");
			productgroup.setProductDescription(jsonObject.has("productdescription") ? jsonObject.getString("productdescription") : "");
			productgroup.setPrice(jsonObject.has("price1-0") && !jsonObject.getString("price1-0").equals("null") ? Float.valueOf(jsonObject.getString("price1-0")):0);
			productgroup.setImageUrl(jsonObject.has("productimageurl") ? imageURL + jsonObject.getString("productimageurl") : "");
			productgroup.setSizeCode(jsonObject.has("sizecode") ? jsonObject.getString("sizecode") : "");
			productgroup.setFlavorCode(jsonObject.has("flavorcode") ? jsonObject.getString("flavorcode") : "");
			productgroup.setOptionType(jsonObject.has("optiontype") ? jsonObject.getString("optiontype") : "");
			// orderproductid is parsed from its string form, so a non-numeric value throws
			// NumberFormatException, which the JSONException catch does not handle.
			productgroup.setOrderProductId(jsonObject.has("orderproductid") ? Integer.valueOf(jsonObject.getString("orderproductid")) : 0);
			productgroup.setRegularPrice(jsonObject.has("regularprice1-0") && !jsonObject.getString("regularprice1-0").equals("null") ? Float.valueOf(jsonObject.getString("regularprice1-0")) : 0);
			// Amount is left untouched when itemquantity is absent, unlike most fields here, which
			// get an explicit default.
			if(jsonObject.has("itemquantity")) productgroup.setAmount(jsonObject.getInt("itemquantity"));
			// Size and flavor entries carry their code under "scalar" and their display name under
			// "name".
			if(jsonObject.has("sizecodes")) {
				JSONArray jsonArray = jsonObject.getJSONArray("sizecodes");
				SizeObject[] sizeCodes = new SizeObject[jsonArray.length()];
				for(int i=0;i<jsonArray.length();i++) {
					JSONObject jsonSizeCode = jsonArray.getJSONObject(i);
					SizeObject sizeObject = new SizeObject();
					sizeObject.setCode(jsonSizeCode.has("scalar") ? jsonSizeCode.getString("scalar") : "");
					sizeObject.setName(jsonSizeCode.has("name") ? jsonSizeCode.getString("name"):"");
					sizeCodes[i] = sizeObject;
				}
				productgroup.setSizeCodes(sizeCodes);
			}
			if(jsonObject.has("flavorcodes")){
				JSONArray jsonArray = jsonObject.getJSONArray("flavorcodes");
				Flavor[] flavorCodes = new Flavor[jsonArray.length()];
				for(int i=0;i<jsonArray.length();i++) {
					JSONObject jsonFlavorCode = jsonArray.getJSONObject(i);
					Flavor flavorObject = new Flavor();
					flavorObject.setCode(jsonFlavorCode.has("scalar") ? jsonFlavorCode.getString("scalar") : "");
					flavorObject.setName(jsonFlavorCode.has("name") ? jsonFlavorCode.getString("name"):"");
					flavorCodes[i] = flavorObject;
				}
				productgroup.setFlavorCodes(flavorCodes);
			}
			// Related products reuse the product translator with a different array key. Each list
			// is set only when its key is present.
			if(jsonObject.has("related_products")) productgroup.setRelatedProducts(translateToProducts(jsonObject, "related_products"));
			if(jsonObject.has("products")) productgroup.setProducts(translateToProducts(jsonObject)) ;
		} catch (JSONException e1) {onRepositoryFailed(e1.getMessage()); }
		return productgroup;
	}
	
	/* Coupons */
	@Override
	public Coupon[] translateToCoupons(JSONObject jsonObject) {
		Coupon[] coupons = null;
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("coupons");
			coupons = new Coupon[jsonArray.length()];
			for(int couponCount=0; couponCount<jsonArray.length(); couponCount++) {
				// Coupons with this code are skipped and leave a null slot at their index, so
				// later entries keep their original positions until the null removal below.
				if (jsonArray.getJSONObject(couponCount).getString("couponcode").equals("I038")) {
					continue;
				}
				coupons[couponCount] = translateToCoupon(jsonArray.getJSONObject(couponCount));
			}
			// Before this call the array may hold nulls at the skipped indexes.
			coupons = Utilities.removeNullfromCoupons(coupons);
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return coupons;
	}
	
	@Override
	public Coupon translateToCoupon(JSONObject jsonObject) {
		Coupon coupon = null;
		try {
			// Created before parsing starts, so a failure returns a partly filled coupon, not
			// null.
			coupon = new Coupon();
			coupon.setCode(jsonObject.getString("couponcode"));
			coupon.setName(jsonObject.has("name") ? jsonObject.getString("name") : "");
			coupon.setDescription(jsonObject.has("description") ? jsonObject.getString("description"):"");
			// coupontypeid is required and must be an integer string. A failure here reaches the
			// broad catch below, which also catches NumberFormatException.
			coupon.setTypeid(Integer.valueOf(jsonObject.getString("coupontypeid")));
			coupon.setImageUrl(jsonObject.has("couponimageurl") ? imageURL + jsonObject.getString("couponimageurl") : "");
			// The subtype is set only when the key is present and its value is not JSON null.
			if (jsonObject.has("couponsubtype")) {
				if (!jsonObject.getString("couponsubtype").equals("null")) {
					if (jsonObject.has("couponsubtype")) 
						coupon.setSubTypeId(Integer.valueOf(jsonObject.getString("couponsubtype")));
				}
			}
			// Only "0" means no pizza is required; any other value, such as "no", sets true. An
			// absent key leaves the coupon's default.
			if (jsonObject.has("requirespizza")) {
				if (jsonObject.getString("requirespizza").equals("0"))
					coupon.setRequiresPizza(false);
				else coupon.setRequiresPizza(true);
			}
			// Price parse errors are silently ignored. If minimumprice is not numeric, couponPrice
			// is skipped too, because it is set second.
			try {
				coupon.setPrice(jsonObject.has("minimumprice") ? Float.valueOf(jsonObject.getString("minimumprice")) : 0);
				coupon.setCouponPrice(jsonObject.has("price1-0") ? Float.valueOf(jsonObject.getString("price1-0")) : 0);
			} catch (NumberFormatException e) {
			}
			// Options are keyed by name rather than listed in an array. i advances for every key,
			// so a value that is not an object leaves a null slot at its position. Example: keys a
			// (object), b (string), c (object) fill slots 0 and 2.
			if(jsonObject.has("requiredoptions")) {
				JSONObject jsonRequiredOptions = jsonObject.getJSONObject("requiredoptions");
				Option[] options = new Option[jsonRequiredOptions.length()];
				Iterator<?> iterator = jsonRequiredOptions.keys();
				int i = 0;
				while(iterator.hasNext()) {
					String currentKey = (String) iterator.next();
					if(jsonRequiredOptions.get(currentKey) instanceof JSONObject) {
						Option option = new Option();
						JSONObject jsonOption = (JSONObject) jsonRequiredOptions.get(currentKey);
						option.setCategoryCode(jsonOption.getString("categorycode"));
						option.setRequiredQuantity(Integer.valueOf(jsonOption.getString("requiredquantity")));
						option.setDiscountItemId(jsonOption.has("discountitemid") ? Integer.valueOf(jsonOption.getString("discountitemid")) : 0);
						options[i] = option;
					}
					i++;
				}
				coupon.setRequiredoptions(options);
			}
			// Products embedded in the coupon use the default "products" key.
			if(jsonObject.has("products")) coupon.setProducts(translateToProducts(jsonObject));
		} catch (Exception e) { onRepositoryFailed(e.getMessage()); }
		return coupon;
	}
	
	/* Product Groups */
	@Override
	public ProductGroup[] translateToProductGroups(JSONObject jsonObject) {
		// Delegates with the default array key.
		return translateToProductGroups(jsonObject, "productgroups");
	}
	
	@Override
	public ProductGroup[] translateToProductGroups(JSONObject jsonObject, String keyJSONArray) {
		ProductGroup[] productgroup = null;
		try{
			// A missing key returns null after the report. Each element goes through
			// translateToProductGroup, which catches its own errors, so one bad group does not
			// stop the loop.
			JSONArray jsonArray = jsonObject.getJSONArray(keyJSONArray);
			productgroup = new ProductGroup[jsonArray.length()];
			for(int i=0;i<jsonArray.length();i++) {
				JSONObject jsProductGroup = jsonArray.getJSONObject(i);
				productgroup[i] = translateToProductGroup(jsProductGroup);
			}
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return productgroup;
	}
	
	@Override
	public CouponGroup translateToCouponGroup(JSONObject jsonObject) {
		// Created inside the try, so a failure after construction returns a partly filled group,
		// not null.
		CouponGroup couponGroup = null;
		try {
			couponGroup = new CouponGroup();
			couponGroup.setCode(jsonObject.getString("couponcode"));
			// Name and description come from couponname and coupondescription, not from the name
			// and description keys that translateToCoupon reads. Amount and ordercouponid default
			// to 0.
			couponGroup.setName(jsonObject.has("couponname") ? jsonObject.getString("couponname"):"");
			couponGroup.setDescription(jsonObject.has("coupondescription") ? jsonObject.getString("coupondescription") : "");
			couponGroup.setTypeid(Integer.valueOf(jsonObject.getString("coupontypeid")));
			couponGroup.setImageUrl(jsonObject.has("couponimageurl") ? imageURL + jsonObject.getString("couponimageurl") : "");
			couponGroup.setAmount(jsonObject.has("itemquantity") ? Integer.valueOf(jsonObject.getString("itemquantity")) : 0);
			couponGroup.setPrice(jsonObject.has("minimumprice") ? Float.valueOf(jsonObject.getString("minimumprice")) : 0);
			couponGroup.setOrderCouponId(jsonObject.has("ordercouponid") ? Integer.valueOf(jsonObject.getString("ordercouponid")) : 0);
			// Same keyed walk over the options as in translateToCoupon, with the same null slots
			// for non-object values, but without discountitemid.
			if(jsonObject.has("requiredoptions")) {
				JSONObject jsonRequiredOptions = jsonObject.getJSONObject("requiredoptions");
				Option[] options = new Option[jsonRequiredOptions.length()];
				Iterator<?> iterator = jsonRequiredOptions.keys();
				int i =0;
				while(iterator.hasNext()) {
					String currentKey = (String) iterator.next();
					if(jsonRequiredOptions.get(currentKey) instanceof JSONObject) {
						Option option = new Option();
						JSONObject jsonOption = (JSONObject) jsonRequiredOptions.get(currentKey);
						option.setCategoryCode(jsonOption.getString("categorycode"));
						option.setRequiredQuantity(Integer.valueOf(jsonOption.getString("requiredquantity")));
						options[i] = option;
					}
					i++;
				}
				couponGroup.setRequiredoptions(options);
			}
		} catch (JSONException e) {onRepositoryFailed(e.getMessage()); }
		return couponGroup;
	}
	
	@Override
	public CouponGroup[] translateToCouponGroups(JSONObject jsonObject) {
		return translateToCouponGroups(jsonObject, "coupongroups");
	}
	
	@Override
	public CouponGroup[] translateToCouponGroups(JSONObject jsonObject, String keyJSONArray) {
		CouponGroup[] couponGroup = null;
		try {
			JSONArray jsonArray = jsonObject.getJSONArray(keyJSONArray);
			couponGroup = new CouponGroup[jsonArray.length()];
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jsCouponGroup = jsonArray.getJSONObject(i);
				// Each group's own object must also hold a productgroups array. If it does not,
				// that call reports a failure and the group gets null product groups while the
				// loop continues.
				CouponGroup coupon = translateToCouponGroup(jsCouponGroup);
				coupon.setProductgroups(translateToProductGroups(jsCouponGroup));
				couponGroup[i] = coupon;
			}
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return couponGroup;
	}
	
	/* Orders */
	@Override
	public Order[] translateToOrders(JSONObject jsonObject) {
		return translateToOrders(jsonObject, "orders");
	}
	
	@Override
	public Order[] translateToOrders(JSONObject jsonObject, String keyJSONArray) {
		 Order[] orders = null;
		 try {
			// A missing key returns null after the report.
			JSONArray jsonArray = jsonObject.getJSONArray(keyJSONArray);
			orders = new Order[jsonArray.length()];
			for(int i=0;i<jsonArray.length();i++) {
					JSONObject jsonOrder = jsonArray.getJSONObject(i);
					Order order = new Order();
					// orderid, paymentamount, productcount and storeaddress are required; a
					// missing one ends the loop and leaves later slots null.
					order.setIdentifier(jsonOrder.getInt("orderid"));
					order.setName(jsonOrder.has("name") ? jsonOrder.getString("name"):"");
					order.setPaymentAmount(Float.valueOf(jsonOrder.getString("paymentamount")));
					order.setProductCount(jsonOrder.getInt("productcount"));
					order.setDate(jsonOrder.has("order_date") ? jsonOrder.getString("order_date"):"");
					order.setTime(jsonOrder.has("order_time") ? jsonOrder.getString("order_time"):"");
					// The store address goes through the address translator, so its optional
					// fields get the same defaults.
					order.setStoreAddress(translateToAddress(jsonOrder.getJSONObject("storeaddress")));
					orders[i] = order;
			}
		} catch (JSONException e) {onRepositoryFailed(e.getMessage()); }
		 return orders;
	}
	
	public OrderPayment translateToOrderPayment(JSONObject jsonObject) {
		OrderPayment payment = new OrderPayment();
		try {
			// Both totals default to 0 when absent. A present but non-numeric value throws
			// NumberFormatException, which the JSONException catch does not handle.
			payment.setTotalSavings(jsonObject.has("totalsavings") ? Float.valueOf(jsonObject.getString("totalsavings")) : 0);
			payment.setTotalPrice(jsonObject.has("totalprice") ? Float.valueOf(jsonObject.getString("totalprice")) : 0);
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
		return payment;
	}
	
	/* Parse one status from array */
	public int translateToTrackerStatus(JSONObject jsonObject){
		// Starts at 1, which is returned when no open status is found or parsing fails.
		int trackerStatus = 1;
		try {
			// Compares the text "true", so a JSON boolean true also matches through getString.
			if(jsonObject.getString("currentstatusknown").equals("true")) {
				trackerStatus = jsonObject.getInt("laststatus");
			} else {
				JSONArray jsonArray = jsonObject.getJSONArray("statuses");
				// The first entry with a null datetime marks the first unreached step, so the
				// entry before it is the latest reached. Example: datetimes set, set, null with
				// statuses 1, 2, 3 give 2. If every entry has a datetime, the default stays.
				for(int i=0;i<jsonArray.length();i++) {
					if(jsonArray.getJSONObject(i).isNull("datetime")) {
						trackerStatus = jsonArray.getJSONObject(i-1).getInt("status");
						break;
					}
				} 
				// A message is reported to the failure listener even though a status is still
				// returned.
				if(!jsonObject.isNull("message"))
					onRepositoryFailed(jsonObject.getString("message"));
			}
		} catch (JSONException e) {onRepositoryFailed(e.getMessage()); }
		return trackerStatus;
	}

	public Payment translateToPayment(JSONObject jsonObject) {
		Payment payment = new Payment();
		try {
			// Every value is parsed before any setter runs, so one bad or missing field leaves all
			// fields at Payment's defaults. Errors are only printed, not sent to the failure
			// listener.
			float surcharges        = Float.valueOf(jsonObject.getString("surcharges"));
			float payments          = Float.valueOf(jsonObject.getString("payments"));
			String message          = jsonObject.getString("message");
			float totalsavings      = jsonObject.has("totalsavings") ? Float.valueOf(jsonObject.getString("totalsavings")) : 0;
			float mindeliveryorderamount = Float.valueOf(jsonObject.getString("mindeliveryorderamount"));
			// The minimum-order message is read only when payments parses to 0, for example
			// "0.00"; otherwise null is stored.
			String mindeliveryorderamountmsg = Float.valueOf(jsonObject.getString("payments")) == 0 ? jsonObject.getString("mindeliveryorderamountmsg") : null;
			payment.setSurcharges(surcharges);
			payment.setPayments(payments);
			payment.setMessage(message);
			payment.setTotalSavings(totalsavings);
			payment.setMinDeliveryAmount(mindeliveryorderamount);
			payment.setmMinDeliveryAmountMessage(mindeliveryorderamountmsg);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payment;
	}
	
	@Override
	public JSONObject verifyResponse(String Response) {
		
		// Null or empty text is reported and yields null; for null the message reads "value of
		// null is invalid".
		if(Response == null || Response.length() == 0) {
			onRepositoryFailed("value of " + Response + " is invalid");
			return null;
		}
		
		JSONObject jsonObject = null;
		try{
			final Object object = translateToJSON(Response);
			// A top-level array or scalar skips every check and returns null without a report.
			if(object instanceof JSONObject){
				final JSONObject jsObject = (JSONObject) object;
				// status, message and code are all required; a missing one is reported through the
				// catch.
				String Status = jsObject.getString("status");
				String MessageStatus = jsObject.getString("message");
				int codeStatus = jsObject.getInt("code");
				// Branch order matters. "failed" with any code but 1 is an error; "success" with
				// -2 carries a nested message object; "success" with -8 triggers the timeout
				// listener; "success" with any other code but 1 is an error. Every remaining case,
				// such as code 1 with either status, returns the result object.
				if(Status.equals("failed") && codeStatus !=1) {
					onRepositoryFailed(MessageStatus);
				} else 
				if(Status.equals("success") && codeStatus == -2) {
					// If the nested shape differs, the fallback reports MessageStatus, which by
					// then holds either the string form of the message object or the last inner
					// value read.
					try {
						// Here message is an object of objects, and the value under each inner
						// object's first key is collected. Example: {"email":{"invalid":"Bad
						// email"},"phone":{"short":"Too short"}} reports "Bad email\nToo short\n".
						final JSONObject jsMessagesObject = jsObject.getJSONObject("message");
						final JSONArray jsArray = jsMessagesObject.names();
						final ArrayList<String> errorMessageList = new ArrayList<String>();
						for(int i=0;i<jsArray.length();i++) {
							final JSONObject jsMessageObject = jsMessagesObject.getJSONObject(jsArray.getString(i));
							final String key = jsMessageObject.names().getString(0);
							MessageStatus = jsMessageObject.getString(key);
							errorMessageList.add(MessageStatus);
						}
						MessageStatus = getErrorMessage(errorMessageList);
						onRepositoryFailed(MessageStatus);
					} catch (JSONException jse) { onRepositoryFailed(MessageStatus); }
				} else 
				if(Status.equals("success") && codeStatus == -8) {
					// A timeout returns null; the session listener is notified instead of the
					// failure listener.
					onSessionTimeOut();
				} else
				if(Status.equals("success") && codeStatus != -2 && codeStatus != 1) {
					onRepositoryFailed(MessageStatus);
				} else {
					// result must itself be an object. If it is missing or not an object, the
					// catch reports it and null is returned.
					jsonObject = jsObject.getJSONObject("result");
				}
			}
		} catch (JSONException e) { onRepositoryFailed(e.getMessage()); }
	    return jsonObject;
	}
	
	/**
	 * Concatenates the messages with repeats removed, each followed by a newline. Example: [A, B,
	 * A] gives "A\nB\n"; an empty list gives an empty string.
	 */
	private String getErrorMessage(ArrayList<String> messagesArrayList) {
		StringBuilder allMessages = new StringBuilder();
		for (int index = 0; index < messagesArrayList.size(); index++) {
			allMessages.append(getNotDuplicated(messagesArrayList, index));
		}
		return allMessages.toString();
	}
	
	private String getNotDuplicated(ArrayList<String> messagesArrayList, int messageNo) {
		String messageStr = messagesArrayList.get(messageNo);
		if ( messageStr != null ) {
			// A message is kept only if no earlier entry equals it, so the first occurrence
			// survives. A null entry contributes an empty string.
			for ( int index = 0; index < messageNo; index++ ) {
				if ( messageStr.equals(messagesArrayList.get(index)) ) {
					messageStr = null;
					break;
				}
			}
		}
		return (messageStr!=null) ? messageStr + "\n" : "";
	}
	
	/**
	 * mContext must implement OnSessionTimeOutListener, or the cast throws ClassCastException.
	 */
	@Override
	public void onSessionTimeOut() {
		((OnSessionTimeOutListener)mContext).sessionTimeOut();
	}
}
