/*
 * Holds the two bodies of the bluetooth card top-up report call: Post carries every value as a
 * string and has no accessors here, while Respond gives back only a numeric result code.
 */
package com.syrifen.account.v3.json;

/**
 * Report of a top-up made through the bluetooth card reader (/app/order/bluetoothcard).
 */
public class BluetoothCard {

    public static class Post {
        private String datetime;
        private String username;
        private String mobile;
        private String phone_number;
        private String status;
        private String order_amt;
        private String card_no;
        private String order_no;
        private String msg;
        private String timestamp;
    }

    public static class Respond {
        /**
         * Read through getRes_code; as an int it is 0 when the reply has no value for it.
         */
        private int res_code;

        public int getRes_code() {
            return res_code;
        }
    }
}
