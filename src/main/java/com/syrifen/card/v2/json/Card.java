/*
 * Keeps version 1's two-round shape with changes: the charge reply returns sys_serial, which the
 * charge request can take through setSys_serial, and the request adds password. The manage reply
 * adds ord_id and count, and the status reply is a list of OrdArrayBean instead of one flat
 * object. CardArrayBean, one order of the list reply, is reused by the version 1 and version 3
 * order lists, so its fields are shared by all three.
 */
package com.syrifen.card.v2.json;

import java.util.List;

/**
 * Request and response bodies of the card calls, API version 2: top-up order, charge and card
 * manage rounds, order status and order list. Field names are the JSON keys.
 */
public class Card {

    /**
     * Unlike version 1 it drops card_chnl and charge_type.
     */
    public static class ChangerNewPostJson {
        /**
         * req_seq is an int in this request and a String in CardManagePostJson.
         */
        private int req_seq;
        private int lstapdu_num;
        private String lstapdu_list;
        private String sys_serial;
        /**
         * Only this request carries password, and it has a setter but no getter.
         */
        private String password;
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

        /**
         * Takes an Integer into an int field, so null throws NullPointerException; the same holds
         * in CardManagePostJson.
         */
        public void setLstapdu_num(Integer lstapdu_num) {
            this.lstapdu_num = lstapdu_num;
        }

        public void setLstapdu_list(String lstapdu_list) {
            this.lstapdu_list = lstapdu_list;
        }

        /**
         * The only field of this request with a getter.
         */
        public String getSys_serial() {
            return sys_serial;
        }

        public void setSys_serial(String sys_serial) {
            this.sys_serial = sys_serial;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Version 3's ChangerNewRespondJson extends this class, so a change here alters version 3's
     * charge and manage replies too.
     */
    public static class ChangerNewRespondJson {
        private String res_code;
        private String sys_serial;
        private int apdu_num;
        private String apdu_list;

        public String getRes_code() {
            return res_code;
        }

        public String getSys_serial() {
            return sys_serial;
        }

        /**
         * An int getter, where version 1 boxes to Integer; either way the value is never null.
         */
        public int getApdu_num() {
            return apdu_num;
        }

        public String getApdu_list() {
            return apdu_list;
        }
    }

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

    /**
     * Stands alone rather than extending the charge reply: it adds ord_id and count and has no
     * sys_serial.
     */
    public static class CardManageRespondJson {
        private String res_code;
        private int apdu_num;
        private String apdu_list;
        private String ord_id;
        private int count;

        public String getRes_code() {
            return res_code;
        }

        public int getApdu_num() {
            return apdu_num;
        }

        public String getApdu_list() {
            return apdu_list;
        }

        public String getOrd_id() {
            return ord_id;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * No setters at all, so every field can be written only by reflection.
     */
    public static class OrderPostJson {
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
    }

    /**
     * Has no order_num, unlike the order replies of versions 1 and 3.
     */
    public static class OrderRespondJson {
        private String res_code;
        private String pay_url;
        private String ord_id;
        private String pay_order_no;
        private String ref_num;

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
    }

    /**
     * timestamp is the only identity field with a setter; version 3's QueryOrderPostJson has the
     * same fields without it.
     */
    public static class CardQueryPostJson {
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

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    public static class CardQueryRespondJson {
        private String res_code;
        private List<CardArrayBean> card_array;

        public String getRes_code() {
            return res_code;
        }

        public List<CardArrayBean> getCard_array() {
            return card_array;
        }

        /** One order; its JSON goes on to the order lists. */
        public static class CardArrayBean {
            private String ord_id;
            private String pay_order_no;
            private String txm_amt;
            private String order_amt;
            /**
             * pay_status, result and refund_status are ints and status a String; only pay_status,
             * result and status have getters.
             */
            private int pay_status;
            private int result;
            private String status;
            private String type;
            private String item1;
            private String update_time;
            private int refund_status;

            public int getPay_status() {
                return pay_status;
            }

            public int getResult() {
                return result;
            }

            public String getStatus() {
                return status;
            }
        }
    }

    /**
     * Same fields as version 3's QueryStatusPostJson, which adds setters for ord_id, seid and
     * type.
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
    }

    /**
     * A list under ord_array; getOrd_array returns it unchanged, null unless the reply filled it.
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
            /**
             * status is an int here, while version 1's flat reply keeps it as a String.
             */
            private int status;
            private String date;
            private String time;
            /**
             * Only this version's status entry carries sys_serial; version 3's entry drops it and
             * adds ordstate.
             */
            private String sys_serial;

            public String getOrd_id() {
                return ord_id;
            }

            public String getTxn_amt() {
                return txn_amt;
            }

            public int getStatus() {
                return status;
            }

            public String getDate() {
                return date;
            }

            public String getTime() {
                return time;
            }

            public String getSys_serial() {
                return sys_serial;
            }
        }
    }
}
