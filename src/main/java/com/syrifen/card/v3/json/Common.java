/*
 * Beans for the paged order history query: the app fills QueryOrderHistoryPostJson and reads
 * QueryOrderHistoryRespondJson, and each field name is its JSON key. The request names the user
 * and mobile, the order (or all orders), how many records to skip and take, and a min/max time
 * window. The response gives a result code and a list of orders typed with the v2 card query's
 * array bean.
 */
package com.syrifen.card.v3.json;

import java.util.List;

/**
 * Request and response bodies of the order history call.
 */
public class Common {
    /**
     * The same call (order_num "ALL", skip, limit, time window) is Common.URL_QUERY_ORDER in API
     * version 1, the order list path.
     */
    public static final String URL_ORDER_HISTORY = "/app/card/query";

    /**
     * Only some fields have setters. mobile_type, system_ver, imei, timestamp and client_version
     * have no accessor here, and getters exist only for order_num, limit and the two time bounds.
     */
    public static class QueryOrderHistoryPostJson {
        private String username;
        private String mobile;
        private String order_num;
        /**
         * skip and limit are plain ints, so a request whose paging is never set goes out with 0
         * for both.
         */
        private int skip;
        private int limit;
        private String min_time;
        private String max_time;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getOrder_num() {
            return order_num;
        }

        public void setOrder_num(String order_num) {
            this.order_num = order_num;
        }

        public void setSkip(int skip) {
            this.skip = skip;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public String getMin_time() {
            return min_time;
        }

        public void setMin_time(String min_time) {
            this.min_time = min_time;
        }

        public String getMax_time() {
            return max_time;
        }

        public void setMax_time(String max_time) {
            this.max_time = max_time;
        }
    }

    public static class QueryOrderHistoryRespondJson {
        private String res_code;
        private List<DataBean> data;

        public String getRes_code() {
            return res_code;
        }

        public List<DataBean> getData() {
            return data;
        }

        /** One order (the fields of API version 2's); its JSON is handed on as it is. */
        public static class DataBean extends com.syrifen.card.v2.json.Card.CardQueryRespondJson.CardArrayBean {
        }
    }
}
