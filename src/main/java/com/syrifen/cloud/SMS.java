/*
 * Beans for sending and checking an SMS code: UserSendSmsPostJson asks for a code,
 * UserVerifyPostJson sends back what the user typed, and UserVerifyRespondJson returns a result
 * code and an active_code. The post beans are write-only, and their field names, including the
 * spelling lable, are the JSON keys.
 */
package com.syrifen.cloud;

/**
 * Request and response bodies of the SMS code calls made by the account screens.
 */
public class SMS {

    /**
     * Besides mobile, username and type, it carries send_time, imei, mode, text, lable, message
     * and timestamp, all as Strings; any left unset stays null.
     */
    public static class UserSendSmsPostJson {
        private String mobile;
        private String username;
        private String type;
        private String send_time;
        private String imei;
        private String mode;
        private String text;
        private String lable;
        private String message;
        private String timestamp;

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setSend_time(String send_time) {
            this.send_time = send_time;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setLable(String lable) {
            this.lable = lable;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    public static class UserVerifyPostJson {
        private String mobile;
        private String imei;
        private String username;
        private String message;
        private String type;

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * active_code is the key that Account.RepMobile and Account.ResetPasswdPostJson post, so a
     * verified code can be copied into either request.
     */
    public static class UserVerifyRespondJson {
        private String res_code;
        private String active_code;

        public String getRes_code() {
            return res_code;
        }

        public String getActive_code() {
            return active_code;
        }
    }
}
