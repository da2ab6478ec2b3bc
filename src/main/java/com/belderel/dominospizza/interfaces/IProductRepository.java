/*
 * Declares the product requests to the server, by code with or without a coupon code, and by
 * category with paging. Answers arrive as raw response strings.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.User;

/**
 * ProductRepository Interface
 */
public interface IProductRepository
{

    // The following methods handle all communication with the server
    void getProduct(User user, String code);

    void getProductByCodeRequestFinished(String data);

    void getProduct(User user, String code, String couponCode);

    void getProducts(User user, Category category, String couponCode, int pageNumber, int rowCount);

    void getProducts(User user, Category category, int pageNumber, int rowCount);

    /**
     * Category queries with and without a coupon code each have their own finished method.
     */
    void getProductsforCategoryRequestFinished(String data);

    void getProductsforCategoryAndCouponCodeRequestFinished(String data);
}
