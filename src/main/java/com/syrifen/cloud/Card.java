/*
 * Beans for each round of card activation: the app fills ActiveCardPostJson with the order, SE and
 * device identity, a round counter and the last APDU batch, then reads ActiveCardRespondJson for
 * the result code and the next batch. apdu_num and apdu_list have the count-plus-list shape that
 * TransitManager.transitMulti takes, lstapdu_num and lstapdu_list carry that same shape back, and
 * attach and sys_serial appear on both sides.
 */
package com.syrifen.cloud;

/**
 * Request and response bodies of the SE card activation rounds (/app/card/active).
 */
public class Card {

    public static class ActiveCardPostJson {
        private String order_num;
        private String seid;
        private String imei;
        private String username;
        private String card_no;
        private String city_code;
        private String city_id;
        private String cosver;
        private String mobile;
        /**
         * req_seq is an int, so a request whose counter is never set goes out with 0.
         */
        private int req_seq;
        private int lstapdu_num;
        private String lstapdu_list;
        private String attach;
        private String mobile_type;
        private String system_ver;
        private String sys_serial;

        public void setOrder_num(String order_num) {
            this.order_num = order_num;
        }

        public void setSeid(String seid) {
            this.seid = seid;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setCard_no(String card_no) {
            this.card_no = card_no;
        }

        public void setCity_code(String city_code) {
            this.city_code = city_code;
        }

        public void setCity_id(String city_id) {
            this.city_id = city_id;
        }

        public void setCosver(String cosver) {
            this.cosver = cosver;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setReq_seq(int req_seq) {
            this.req_seq = req_seq;
        }

        /**
         * Takes an Integer but stores an int: the argument must not be null, or unboxing throws
         * NullPointerException.
         */
        public void setLstapdu_num(Integer lstapdu_num) {
            this.lstapdu_num = lstapdu_num;
        }

        public void setLstapdu_list(String lstapdu_list) {
            this.lstapdu_list = lstapdu_list;
        }

        public void setAttach(String attach) {
            this.attach = attach;
        }

        public void setMobile_type(String mobile_type) {
            this.mobile_type = mobile_type;
        }

        public void setSystem_ver(String system_ver) {
            this.system_ver = system_ver;
        }

        public void setSys_serial(String sys_serial) {
            this.sys_serial = sys_serial;
        }
    }

    public static class ActiveCardRespondJson {
        private String res_code;
        /**
         * apdu_num arrives as a String while transitMulti wants an int, so it has to be parsed
         * before the APDUs are sent.
         */
        private String apdu_num;
        private String apdu_list;
        private String attach;
        private String sys_serial;

        public String getRes_code() {
            return res_code;
        }

        public String getApdu_num() {
            return apdu_num;
        }

        public String getApdu_list() {
            return apdu_list;
        }

        public String getAttach() {
            return attach;
        }

        public String getSys_serial() {
            return sys_serial;
        }
    }
}
