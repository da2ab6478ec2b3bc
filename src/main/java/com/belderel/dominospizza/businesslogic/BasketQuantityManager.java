/*
 * Keeps a committed basket quantity and a pending change. commit applies the change only if the
 * total stays non-negative, and rollback discards it.
 */
package com.belderel.dominospizza.businesslogic;

public class BasketQuantityManager {

    private int basketQuantity;
    private int quantity;

    public int getBasketQuantity() {
        return basketQuantity;
    }

    public void setBasketQuantity(int mBasketQuantity) {
        this.basketQuantity = mBasketQuantity;
    }

    public void setQuantity(int mQuantity) {
        this.quantity = mQuantity;
    }

    public void commit() {
        // A refused change stays pending: 2 with -3 remains 2.
        if (basketQuantity + quantity >= 0) {
            basketQuantity += quantity;
            quantity = 0;
        }
    }

    public void rollback() {
        quantity = 0;
    }
}
