/*
 * Holds the request and response shapes for card creation, which is posted to CREATE_CARD_URL.
 * Fields use snake_case names, so a serializer that works by field name produces matching keys,
 * and renaming a field changes the key.
 */
package com.syrifen.card.json;

public class BaseCard {
    public static final String CREATE_CARD_URL = "/app/card/create";
    /**
     * Static nested, so it can be built without a BaseCard instance. Only username and mobile can
     * be set through code, so the other fields keep 0 or null unless they are filled by
     * reflection.
     */
    public static class CreateCardPostJson {
        private int pay_flag;
        private String username;
        private int card_amt;
        private String seid;
        private String mobile_type;
        private String cosver;
        private String imei;
        private String mobile;
        private String system_ver;
        private String city_id;
        private int supply_amt;
        private int txm_amt;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * Getters exist only for supply_amt, card_amt and seid; the remaining request fields have
         * no accessor at all.
         */
        public int getSupply_amt() {
            return supply_amt;
        }

        public int getCard_amt() {
            return card_amt;
        }

        public String getSeid() {
            return seid;
        }
    }

    /**
     * Non-static inner class, so constructing it with new needs an enclosing BaseCard instance.
     * Each field has a plain getter and setter pair with no checks or conversion.
     */
    public class CreateCardRespondJson {
        private String res_code;
        private String res_desc;
        private String mobile;
        private String ord_id;
        private String pay_url;
        private String pay_order_no;
        /**
         * Kept as an int with no conversion, like card_amt, supply_amt and txm_amt in the request.
         */
        private int order_amt;
        private String sys_serial;
        private String sign;

        public String getRes_code() {
            return res_code;
        }

        public void setRes_code(String res_code) {
            this.res_code = res_code;
        }

        public String getRes_desc() {
            return res_desc;
        }

        public void setRes_desc(String res_desc) {
            this.res_desc = res_desc;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getOrd_id() {
            return ord_id;
        }

        public void setOrd_id(String ord_id) {
            this.ord_id = ord_id;
        }

        public String getPay_url() {
            return pay_url;
        }

        public void setPay_url(String pay_url) {
            this.pay_url = pay_url;
        }

        public String getPay_order_no() {
            return pay_order_no;
        }

        public void setPay_order_no(String pay_order_no) {
            this.pay_order_no = pay_order_no;
        }

        public int getOrder_amt() {
            return order_amt;
        }

        public void setOrder_amt(int order_amt) {
            this.order_amt = order_amt;
        }

        public String getSys_serial() {
            return sys_serial;
        }

        public void setSys_serial(String sys_serial) {
            this.sys_serial = sys_serial;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }
    }
}
