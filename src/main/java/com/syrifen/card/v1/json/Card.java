/*
 * Each charge or card-manage round is a request carrying req_seq with lstapdu_num and
 * lstapdu_list, answered by a reply with res_code, apdu_num and apdu_list. The order and status
 * calls are single exchanges. Only a few fields have setters; the rest can be written only by
 * reflection, as a JSON library does.
 */
package com.syrifen.card.v1.json;

/**
 * Request and response bodies of the card calls, API version 1: charge and card manage rounds,
 * top-up order and order status. Field names are the JSON keys.
 */
public class Card {

    public static class ChangerNewPostJson {
        /**
         * An int here but a String in CardManagePostJson, so the two requests send req_seq as a
         * JSON number and a JSON string.
         */
        private int req_seq;
        private String card_chnl;
        private String charge_type;
        private int lstapdu_num;
        private String lstapdu_list;
        private String ord_id;
        private String order_num;
        private String txm_amt;
        private String pay_order_no;
        private String sys_serial;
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

        public void setCard_chnl(String card_chnl) {
            this.card_chnl = card_chnl;
        }

        public void setCharge_type(String charge_type) {
            this.charge_type = charge_type;
        }

        /**
         * Takes an Integer and unboxes it into an int field, so passing null throws
         * NullPointerException.
         */
        public void setLstapdu_num(Integer lstapdu_num) {
            this.lstapdu_num = lstapdu_num;
        }

        public void setLstapdu_list(String lstapdu_list) {
            this.lstapdu_list = lstapdu_list;
        }
    }

    /**
     * CardManageRespondJson inherits these fields, so a change here alters both replies.
     */
    public static class ChangerNewRespondJson {
        private String res_code;
        private int apdu_num;
        private String apdu_list;

        public String getRes_code() {
            return res_code;
        }

        /**
         * Boxes the int field, so it never returns null, even when the reply lacks apdu_num.
         */
        public Integer getApdu_num() {
            return apdu_num;
        }

        public String getApdu_list() {
            return apdu_list;
        }
    }

    /**
     * Unlike the charge request it has no card_chnl, charge_type or pay_order_no, and adds status
     * and trans_type, which have no setter.
     */
    public static class CardManagePostJson {
        private String req_seq;
        private int lstapdu_num;
        private String lstapdu_list;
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

        public void setLstapdu_num(Integer lstapdu_num) {
            this.lstapdu_num = lstapdu_num;
        }

        public void setLstapdu_list(String lstapdu_list) {
            this.lstapdu_list = lstapdu_list;
        }
    }

    /** The same fields as ChangerNewRespondJson. */
    public static class CardManageRespondJson extends ChangerNewRespondJson {
    }

    /**
     * Unlike version 2, the order request names pay_type and card_chnl, and only those two have
     * setters.
     */
    public static class OrderPostJson {
        private String pay_type;
        private String card_chnl;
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

        public void setPay_type(String pay_type) {
            this.pay_type = pay_type;
        }

        public void setCard_chnl(String card_chnl) {
            this.card_chnl = card_chnl;
        }
    }

    /**
     * Carries order_num besides the payment fields, which version 2's order reply lacks.
     */
    public static class OrderRespondJson {
        private String res_code;
        private String pay_url;
        private String ord_id;
        private String pay_order_no;
        private String ref_num;
        private String order_num;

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
    }

    /**
     * Its only setter is type; ord_id, the amounts and the identity fields can be written only by
     * reflection.
     */
    public static class QueryStatusPostJson {
        private String type;
        private String ord_id;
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

        public void setType(String type) {
            this.type = type;
        }
    }

    /** Flat, because the whole object becomes the status map the callers read. */
    public static class QueryStatusRespondJson {
        private String res_code;
        private String ord_id;
        /**
         * The amount comes back under txn_amt, while every request here sends txm_amt.
         */
        private String txn_amt;
        private String status;

        public String getRes_code() {
            return res_code;
        }
    }
}
