/*
 * Parses an order JSON string into six fields, reading each one only when its key is present.
 * Missing keys leave strings null and ints 0. Malformed JSON, or a value that cannot convert,
 * stops parsing at that key and prints the stack trace; fields already read keep their values.
 */
package com.syrifen.fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
    private String orderNum;
    private String cardNum;
    private int status;
    private int amount;
    private String message;
    private String phone;

    public OrderInfo(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.has("TKB_ORDER_NUM")) {
                orderNum = jsonObject.getString("TKB_ORDER_NUM");
            }
            if (jsonObject.has("TKB_ORDER_CARD_NUM")) {
                cardNum = jsonObject.getString("TKB_ORDER_CARD_NUM");
            }
            if (jsonObject.has("TKB_ORDER_STATUS")) {
                // getInt also accepts a numeric string such as "3", but a non-numeric value throws
                // and ends parsing here.
                status = jsonObject.getInt("TKB_ORDER_STATUS");
            }
            if (jsonObject.has("TKB_ORDER_AMOUNT")) {
                amount = jsonObject.getInt("TKB_ORDER_AMOUNT");
            }
            if (jsonObject.has("TKB_ORDER_MESSAGE")) {
                message = jsonObject.getString("TKB_ORDER_MESSAGE");
            }
            if (jsonObject.has("TKB_ORDER_PHONE")) {
                phone = jsonObject.getString("TKB_ORDER_PHONE");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getCardNum() {
        return cardNum;
    }

    public int getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }

    public String getPhone() {
        return phone;
    }
}
