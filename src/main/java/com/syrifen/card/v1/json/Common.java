/*
 * QueryOrderPostJson lets a caller set order_num, skip, limit, type, min_time and max_time by
 * hand, and QueryOrderRespondJson returns res_code with the orders in version 2's CardArrayBean
 * fields.
 */
package com.syrifen.card.v1.json;

import java.util.List;

/**
 * Request and response bodies of the order list call, API version 1.
 */
public class Common {
    /** The same order list call as "/app/card/query" of API version 2. */
    public static final String URL_QUERY_ORDER = "/app/card/query";

    public static class QueryOrderPostJson {
        private String order_num;
        /**
         * skip and limit are ints, so an unset page sends 0 for both.
         */
        private int skip;
        private int limit;
        private String type;
        private String min_time;
        private String max_time;
        private String username;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public void setOrder_num(String order_num) {
            this.order_num = order_num;
        }

        public void setSkip(int skip) {
            this.skip = skip;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setMin_time(String min_time) {
            this.min_time = min_time;
        }

        public void setMax_time(String max_time) {
            this.max_time = max_time;
        }
    }

    public static class QueryOrderRespondJson {
        private String res_code;
        private List<OrderBean> order;

        public String getRes_code() {
            return res_code;
        }

        /**
         * Returns the parsed list as is, null unless the reply filled it.
         */
        public List<OrderBean> getOrder() {
            return order;
        }

        /** One order (the fields of API version 2's); its JSON goes on to the order lists. */
        public static class OrderBean extends com.syrifen.card.v2.json.Card.CardQueryRespondJson.CardArrayBean {
        }
    }
}
