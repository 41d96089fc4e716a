/*
 * Holds an order the SDK server created. post fills its package-private fields by reflection,
 * matching each field's name to a key in the answer's data.
 */
package com.ta2.sdk;

/**
 * An order that the SDK server created. The money is in fen.
 */
public class TOrder {
    String productId;
    String productName;
    String tSdkOrder;
    int money;
    long timeStamp;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getTSdkOrder() {
        return tSdkOrder;
    }

    public double getMoneyInYuan() {
        // Divides by 100.0, so the result is a double: 600 fen gives 6.0.
        return money / 100.0;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
