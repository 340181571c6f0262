/*
 * JSON bodies for the version-2 SMS code call. The post has the same keys as version 1 but lets
 * callers set send_time rather than timestamp; the answer reuses the version-1 class.
 */
package com.syrifen.account.v2.json;

/**
 * Request and response bodies of the SMS code call, API version 2.
 */
public class SMS {

    public static class UserSendSmsPostJson {
        private String username;
        private String mobile;
        private String type;
        private String mode;
        private String text;
        private String lable;
        private String message;
        private String send_time;
        private String imei;
        private String timestamp;
        private String mobile_type;
        private String system_ver;
        private String client_version;

        /**
         * The only field callers can set on this post.
         */
        public void setSend_time(String send_time) {
            this.send_time = send_time;
        }
    }

    /** The same field as in API version 1. */
    public static class UserSendSmsRespondJson extends com.syrifen.account.v1.json.SMS.UserSendSmsRespondJson {
    }
}
