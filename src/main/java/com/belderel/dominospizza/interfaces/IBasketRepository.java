/*
 * Declares the basket requests to the server. Each request takes the User, and each has a matching
 * finished method that receives the raw response string. Item updates and removals take an untyped
 * Object item.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;

/**
 * BasketRepository interface
 */
public interface IBasketRepository
{
    // The following methods handle all communication with the server

    //addProductToBasket
    void addProductToBasket(ProductGroup productGroup, User user);

    /**
     * Batch form of addProductToBasket. No separate finished method is declared for it.
     */
    void addProductsToBasket(ProductGroup[] productGroups, User user);

    void addProductToBasketRequestFinished(String data);


    //updateItemInBasket
    void updateItemInBasket(Object item, User user);

    void updateItemInBasketRequestFinished(String data);


    //removeItemFromBasket
    void removeItemFromBasket(Object item, User user);

    void removeItemFromBasketBasketRequestFinished(String data);


    //getProductsFromBasket
    void getProductsFromBasket(User user);

    void getProductsFromBasketRequestFinished(String data);
}
