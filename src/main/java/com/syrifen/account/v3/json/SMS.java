/*
 * Groups the request and reply bodies of the SMS code and image code calls. The SMS reply adds
 * nothing to the version 1 type it extends, so a change to that type changes this API's reply as
 * well. Each request class exposes only the setters its callers need.
 */
package com.syrifen.account.v3.json;

/**
 * Request and response bodies of the SMS code call and of the image code (/app/common/grap)
 * request.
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
         * The only setter on this body; every other field keeps its default of null unless filled
         * some other way.
         */
        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    /** The same field as in API version 1. */
    public static class UserSendSmsRespondJson extends com.syrifen.account.v1.json.SMS.UserSendSmsRespondJson {
    }

    public static class AuthImagePostJson {
        private String lable;
        private String mobile;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        /**
         * Only lable and mobile can be set through this class; the device and version fields have
         * no setters here.
         */
        public void setLable(String lable) {
            this.lable = lable;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }
}
