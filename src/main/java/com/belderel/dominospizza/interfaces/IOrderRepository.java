package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.User;

/**
 * OrderRepository Interface
 */
public interface IOrderRepository
{
    // The following methods handle all communication with the server
    void order(Order order, User user);

    void orderRequestFinished(String data);

    /**
     * Takes only the user and no Order, so which order is repeated follows from that user.
     */
    void performLastOrder(User user);

    void performLastOrderRequestFinished(String data);

    /**
     * Paged with pageNumber and rowCount like the other list requests.
     */
    void getOrderHistory(User user, int pageNumber, int rowCount);

    void getOrderHistoryRequestFinished(String data);

    /**
     * Needs an Order from the history list; its items come back in
     * getOrderHistoryDetailsRequestFinished.
     */
    void getOrderHistoryDetails(Order order, User user);

    void getOrderHistoryDetailsRequestFinished(String data);

}
