/*
 * Plain beans for the account calls: each post class is filled through its setters and serialised,
 * and each response class is read through its getter. The other three response classes add nothing
 * to PassWdRespondJson, so all four expose only res_code and one check of that code serves the
 * password change, the mobile change, the reset and the card call. Apart from PassWdPostJson's new
 * password, nothing posted can be read back from these objects.
 */
package com.syrifen.cloud;

/**
 * Request and response bodies of the account screens: password change, password reset, change of
 * mobile, ID card number and SMS code check. Field names are the JSON keys.
 */
public class Account {

    /**
     * Old and new password travel side by side under the separate keys password and new_password,
     * so the two setters must not be swapped.
     */
    public static class PassWdPostJson {
        private String username;
        private String password;
        private String new_password;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setNew_password(String new_password) {
            this.new_password = new_password;
        }

        public String getNew_password() {
            return new_password;
        }
    }

    /**
     * res_code has no setter here, so its value comes from deserialising the server's reply.
     */
    public static class PassWdRespondJson {
        private String res_code;

        public String getRes_code() {
            return res_code;
        }
    }

    /**
     * Sends both mobile and old_mobile, plus message and active_code. active_code is the same key
     * that SMS.UserVerifyRespondJson returns.
     */
    public static class RepMobile {
        private String password;
        private String username;
        private String imei;
        private String message;
        private String mobile;
        private String old_mobile;
        private String active_code;

        public void setPassword(String password) {
            this.password = password;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setOld_mobile(String old_mobile) {
            this.old_mobile = old_mobile;
        }

        public void setActive_code(String active_code) {
            this.active_code = active_code;
        }
    }

    /** The same field as PassWdRespondJson. */
    public static class RepMobileResponseJson extends PassWdRespondJson {
    }

    /**
     * Same keys as RepMobile without old_mobile and message: username, imei, password, mobile and
     * active_code.
     */
    public static class ResetPasswdPostJson {
        private String username;
        private String imei;
        private String password;
        private String mobile;
        private String active_code;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setActive_code(String active_code) {
            this.active_code = active_code;
        }
    }

    /** The same field as PassWdRespondJson. */
    public static class ResetPasswdResponseJson extends PassWdRespondJson {
    }

    /**
     * setUserName writes the field username, so the JSON key stays username whatever the setter is
     * called.
     */
    public static class CardPostJson {
        private String card_id;
        private String username;
        private String mobile;
        private String message;
        private String password;

        public void setCard_id(String card_id) {
            this.card_id = card_id;
        }

        public void setUserName(String username) {
            this.username = username;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /** The same field as PassWdRespondJson. */
    public static class CardRespondJson extends PassWdRespondJson {
    }

    /**
     * Carries a type key beside mobile, message, imei and username. Every field is write-only and
     * stays null until set.
     */
    public static class VerifySmsPostJson {
        private String type;
        private String mobile;
        private String message;
        private String imei;
        private String username;

        public void setType(String type) {
            this.type = type;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
