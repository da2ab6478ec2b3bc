/*
 * Maps each payment type to an integer code and back; fromInteger scans values() and returns null
 * for an unknown code, so 3 gives null.
 */
package com.belderel.dominospizza.businesslogic.order;

public enum OrderPaymentType {
	CASH(1),
	CARD(2);
	private int value;

    private OrderPaymentType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    public static OrderPaymentType fromInteger(int integerValue) {
        for (OrderPaymentType type : OrderPaymentType.values()) {
            if (integerValue == type.value) {
                return type;
            }
        }
        return null;  
    }
}
