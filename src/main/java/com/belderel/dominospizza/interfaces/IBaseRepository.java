/*
 * Declares the contract shared by the repositories: reacting to session time-outs and failures,
 * checking raw response strings, and turning JSON objects into business-logic objects and arrays
 * of them. Only signatures are declared here, so the order of calls and the handling of malformed
 * or empty input are left to each implementation.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface that defines methods which are common to all repositories
 */
public interface IBaseRepository
{
    void onSessionTimeOut();

    void onRepositoryFailed(String errorMessage);

    JSONObject verifyResponse(String data);

    /**
     * Returns Object rather than JSONObject, so callers must check the runtime type. This method
     * and the next two may throw JSONException.
     */
    Object translateToJSON(String data) throws JSONException;

    boolean isCommunicationSuccessful(JSONObject data) throws JSONException;

    String getErrorMessageFromJSon(JSONObject data) throws JSONException;

    Address translateToAddress(JSONObject data);

    /**
     * Overloads that take elementName let the caller choose which element to read. The
     * one-argument forms leave that choice to the implementation.
     */
    Address[] translateToAddresses(JSONObject data, String elementName);

    Address[] translateToAddresses(JSONObject data);

    Category[] translateToCategories(JSONObject data);

    User translateToUser(JSONObject data);

    UserData translateToUserData(JSONObject data);

    Coupon translateToCoupon(JSONObject data);

    Coupon[] translateToCoupons(JSONObject data);

    CouponGroup translateToCouponGroup(JSONObject data);

    CouponGroup[] translateToCouponGroups(JSONObject data, String elementName);

    CouponGroup[] translateToCouponGroups(JSONObject data);


    ProductGroup translateToProductGroup(JSONObject data);

    ProductGroup[] translateToProductGroups(JSONObject data, String elementName);

    ProductGroup[] translateToProductGroups(JSONObject data);

    Product[] translateToProducts(JSONObject data, String elementName);

    Product[] translateToProducts(JSONObject data);

    Order[] translateToOrders(JSONObject data, String elementName);

    Order[] translateToOrders(JSONObject data);
}
