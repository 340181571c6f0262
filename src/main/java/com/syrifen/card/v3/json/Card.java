/*
 * Mostly version 2's bodies with additions. Both the charge and manage requests carry sys_serial,
 * and the charge request adds type and charge_type. The order request adds type and pay_flag, and
 * the order reply adds order_num and sys_serial. The charge and manage replies and the order list
 * reply are version 2 classes by inheritance. ChargeCardPostJson and ChargeCardRespondJson form a
 * separate exchange keyed by card_code, with every request field settable by hand.
 */
package com.syrifen.card.v3.json;

import java.util.List;

/**
 * Request and response bodies of the card calls: top-up order, charge and card manage rounds,
 * order status, order list and the top-up by card number. Field names are the JSON keys.
 */
public class Card {
    /** The same order list call as "/app/card/query" of API version 2. */
    public static final String URL_QUERY_ORDER = "/app/card/query";

    /**
     * type has a getter and setter, sys_serial a setter only, and version 2's password is gone.
     */
    public static class ChangerNewPostJson {
        private int req_seq;
        private String type;
        private String charge_type;
        private int lstapdu_num;
        private String lstapdu_list;
        private String sys_serial;
        private String ord_id;
        private String order_num;
        private String txm_amt;
        private String pay_order_no;
        private String card_no;
        private String city_id;
        private String seid;
        private String username;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public void setReq_seq(int req_seq) {
            this.req_seq = req_seq;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * charge_type, absent in version 2, comes back here with a setter, as in version 1.
         */
        public void setCharge_type(String charge_type) {
            this.charge_type = charge_type;
        }

        public void setLstapdu_num(Integer lstapdu_num) {
            this.lstapdu_num = lstapdu_num;
        }

        public void setLstapdu_list(String lstapdu_list) {
            this.lstapdu_list = lstapdu_list;
        }

        /**
         * Setter only, where version 2's request also has a getter for it.
         */
        public void setSys_serial(String sys_serial) {
            this.sys_serial = sys_serial;
        }
    }

    /** The same fields as in API version 2. */
    public static class ChangerNewRespondJson extends com.syrifen.card.v2.json.Card.ChangerNewRespondJson {
    }

    /**
     * Adds sys_serial with a setter over version 2's manage request; req_seq stays a String while
     * the charge request's is an int. Its reply, CardManageRespondJson, extends this version's
     * charge reply, so it returns sys_serial but not the ord_id and count of version 2's manage
     * reply.
     */
    public static class CardManagePostJson {
        private String req_seq;
        private int lstapdu_num;
        private String lstapdu_list;
        private String sys_serial;
        private String status;
        private String trans_type;
        private String ord_id;
        private String order_num;
        private String txm_amt;
        private String card_no;
        private String city_id;
        private String seid;
        private String username;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public void setReq_seq(String req_seq) {
            this.req_seq = req_seq;
        }

        /**
         * Takes an Integer into an int field, so null throws NullPointerException, as in the
         * charge request.
         */
        public void setLstapdu_num(Integer lstapdu_num) {
            this.lstapdu_num = lstapdu_num;
        }

        public void setLstapdu_list(String lstapdu_list) {
            this.lstapdu_list = lstapdu_list;
        }

        public void setSys_serial(String sys_serial) {
            this.sys_serial = sys_serial;
        }
    }

    /** The same fields as ChangerNewRespondJson. */
    public static class CardManageRespondJson extends ChangerNewRespondJson {
    }

    public static class OrderPostJson {
        private String type;
        /**
         * pay_flag is an int, so an unset flag sends 0; apart from type and pay_flag, fields can
         * be written only by reflection.
         */
        private int pay_flag;
        private String txm_amt;
        private String card_no;
        private String city_id;
        private String seid;
        private String username;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setPay_flag(int pay_flag) {
            this.pay_flag = pay_flag;
        }
    }

    /**
     * The widest order reply: version 1's fields plus sys_serial.
     */
    public static class OrderRespondJson {
        private String res_code;
        private String pay_url;
        private String ord_id;
        private String pay_order_no;
        private String ref_num;
        private String order_num;
        private String sys_serial;

        public String getRes_code() {
            return res_code;
        }

        public String getPay_url() {
            return pay_url;
        }

        public String getOrd_id() {
            return ord_id;
        }

        public String getPay_order_no() {
            return pay_order_no;
        }

        public String getRef_num() {
            return ref_num;
        }

        public String getOrder_num() {
            return order_num;
        }

        public String getSys_serial() {
            return sys_serial;
        }
    }

    /**
     * Version 2's CardQueryPostJson fields, with a setter for type but none for timestamp.
     */
    public static class QueryOrderPostJson {
        private String type;
        private String timestamp;
        private String username;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String client_version;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /** API version 2's CardQueryRespondJson, its CardArrayBean included. */
    public static class QueryOrderRespondJson extends com.syrifen.card.v2.json.Card.CardQueryRespondJson {
    }

    /**
     * ord_id, seid and type can be set by hand; amounts, serials and the other identity fields
     * only by reflection.
     */
    public static class QueryStatusPostJson {
        private String ord_id;
        private String type;
        private String seid;
        private String txm_amt;
        private String pay_order_no;
        private String sys_serial;
        private String username;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public void setOrd_id(String ord_id) {
            this.ord_id = ord_id;
        }

        public void setSeid(String seid) {
            this.seid = seid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Like version 2's, a list under ord_array, null unless the reply filled it.
     */
    public static class QueryStatusRespondJson {
        private String res_code;
        private List<OrdArrayBean> ord_array;

        public String getRes_code() {
            return res_code;
        }

        public List<OrdArrayBean> getOrd_array() {
            return ord_array;
        }

        public static class OrdArrayBean {
            private String ord_id;
            private String txn_amt;
            private int status;
            /**
             * ordstate is an int added beside status; date and time stay separate strings.
             */
            private int ordstate;
            private String date;
            private String time;

            public String getOrd_id() {
                return ord_id;
            }

            public String getTxn_amt() {
                return txn_amt;
            }

            public int getStatus() {
                return status;
            }

            public int getOrdstate() {
                return ordstate;
            }

            public String getDate() {
                return date;
            }

            public String getTime() {
                return time;
            }
        }
    }

    /**
     * Unlike the other requests it uses card_code rather than card_no, carries no seid, timestamp
     * or client_version, and every field has a setter.
     */
    public static class ChargeCardPostJson {
        private String username;
        private String mobile;
        private String card_code;
        private String city_id;
        /**
         * txm_amt is an int here, while every other request sends it as a String.
         */
        private int txm_amt;
        private String imei;
        private String mobile_type;
        private String system_ver;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * card_code and txm_amt are the only fields with getters.
         */
        public String getCard_code() {
            return card_code;
        }

        public void setCard_code(String card_code) {
            this.card_code = card_code;
        }

        public void setCity_id(String city_id) {
            this.city_id = city_id;
        }

        public int getTxm_amt() {
            return txm_amt;
        }

        public void setTxm_amt(int txm_amt) {
            this.txm_amt = txm_amt;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setMobile_type(String mobile_type) {
            this.mobile_type = mobile_type;
        }

        public void setSystem_ver(String system_ver) {
            this.system_ver = system_ver;
        }
    }

    /**
     * Has no ord_id, unlike the other order replies; order_num and pay_order_no are its only order
     * keys.
     */
    public static class ChargeCardRespondJson {
        private String res_code;
        private String pay_url;
        private String order_num;
        private String pay_order_no;

        public String getRes_code() {
            return res_code;
        }

        public String getPay_url() {
            return pay_url;
        }

        public String getOrder_num() {
            return order_num;
        }

        public String getPay_order_no() {
            return pay_order_no;
        }
    }
}
