/*
 * Plain holder for a user name and an order id; RechargeOrderAdapter's Bluetooth-order click
 * handler fills one and posts it on the default EventBus.
 */
package com.syrifen.a;

/**
 * 参考 RechargeOrderAdapter.bluetoothOrderListener
 */
public class OrderEvent {
    private String userName;
    private String orderId;
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrderId() {

        return orderId;
    }

    public void setOrderId(String orderId) {

        this.orderId = orderId;
    }

}
