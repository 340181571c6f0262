/*
 * Order record bean for the order list kept in OrderHistory.json. OrderBean's two ids and its
 * status codes (pay_status, refund_status, result, cardState) have setters as well as getters, so
 * a stored order can be changed in place. order_amt, status, type, item1 and update_time can only
 * be read.
 */
package com.syrifen.cloud;

/**
 * The order of the order record list, as it is kept in OrderHistory.json.
 */
public class Common {

    public static class QueryOrderRespondJson {

        public static class OrderBean {
            private String ord_id;
            private String pay_order_no;
            /**
             * order_amt and the four status codes are ints, so a key missing from the JSON leaves
             * them at 0. status, by contrast, is a separate String.
             */
            private int order_amt;
            private int pay_status;
            private int refund_status;
            private int result;
            private int cardState;
            private String status;
            private String type;
            private String item1;
            /**
             * update_time is the only long field, so values beyond int range still fit.
             */
            private long update_time;

            public String getOrd_id() {
                return ord_id;
            }

            public void setOrd_id(String ord_id) {
                this.ord_id = ord_id;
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

            public int getPay_status() {
                return pay_status;
            }

            public void setPay_status(int pay_status) {
                this.pay_status = pay_status;
            }

            public int getRefund_status() {
                return refund_status;
            }

            public void setRefund_status(int refund_status) {
                this.refund_status = refund_status;
            }

            public int getResult() {
                return result;
            }

            public void setResult(int result) {
                this.result = result;
            }

            public int getCardState() {
                return cardState;
            }

            public void setCardState(int cardState) {
                this.cardState = cardState;
            }

            public String getStatus() {
                return status;
            }

            public String getType() {
                return type;
            }

            public String getItem1() {
                return item1;
            }

            public long getUpdate_time() {
                return update_time;
            }
        }
    }
}
