/*
 * Groups the version-3 JSON bodies. Register and login posts keep the version-1 keys, and the
 * register answer inherits res_code from version 1. The login answer adds the full profile, and
 * ImagePost uploads pic with credentials and device fields while ImageRespond returns res_code and
 * image. EditPostJson sends the editable profile through setters, and EditRespondJson reuses the
 * register answer.
 */
package com.syrifen.account.v3.json;

/**
 * Request and response bodies of the account calls: register, login, avatar upload and profile.
 * Field names are the JSON keys.
 */
public class Account {

    /**
     * Same keys as the version-1 register post.
     */
    public static class RegisterPostJson {
        private String username;
        private String password;
        private String mobile;
        private String message;
        private String cityid;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;
    }

    /** The same field as in API version 1. */
    public static class RegisterRespondJson extends com.syrifen.account.v1.json.Account.RegisterRespondJson {
    }

    /**
     * Only password can be read back from this post.
     */
    public static class LoginPostJson {
        private String username;
        private String mobile;
        private String password;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public String getPassword() {
            return password;
        }
    }

    /**
     * Login answer with the whole profile. Every field is a string, including sex and card_id.
     */
    public static class LoginRespondJson {
        private String res_code;
        private String username;
        private String mobile;
        private String token;
        private String nick;
        private String help_url;
        private String card_id;
        private String real_name;
        private String sex;
        private String email;
        private String address;
        /**
         * A string, the same type that ImageRespond.image uses.
         */
        private String user_image;

        public String getRes_code() {
            return res_code;
        }

        public String getUsername() {
            return username;
        }

        public String getMobile() {
            return mobile;
        }

        public String getToken() {
            return token;
        }

        public String getNick() {
            return nick;
        }

        public String getHelp_url() {
            return help_url;
        }

        public String getCard_id() {
            return card_id;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getSex() {
            return sex;
        }

        public String getEmail() {
            return email;
        }

        public String getAddress() {
            return address;
        }

        public String getUser_image() {
            return user_image;
        }
    }

    /**
     * Avatar upload body; pic is the only field with a setter, and the account and device fields
     * have none.
     */
    public static class ImagePost {
        private String mobile;
        private String username;
        private String password;
        /**
         * A String, so the image travels as text inside the JSON, not as raw bytes.
         */
        private String pic;
        private String mobile_type;
        private String system_ver;
        private String imei;
        private String timestamp;
        private String client_version;

        public void setPic(String pic) {
            this.pic = pic;
        }
    }

    /**
     * Answer to ImagePost: res_code and the image string.
     */
    public static class ImageRespond {
        private String res_code;
        private String image;

        public String getRes_code() {
            return res_code;
        }

        public String getImage() {
            return image;
        }
    }

    /**
     * Profile edit body in which every field is settable.
     */
    public static class EditPostJson {
        private String username;
        private String password;
        private String sex;
        private String address;
        private String email;
        private String mobile;
        private String real_name;
        private String imei;
        private String nick;
        /**
         * Key city_id has an underscore, unlike cityid in RegisterPostJson; both spellings are
         * JSON keys as written.
         */
        private String city_id;
        private String card_id;
        private String system_ver;
        /**
         * Carries system_ver and mobile_type but no timestamp or client_version, unlike the other
         * posts.
         */
        private String mobile_type;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setReal_name(String real_name) {
            this.real_name = real_name;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public void setCity_id(String city_id) {
            this.city_id = city_id;
        }

        public void setCard_id(String card_id) {
            this.card_id = card_id;
        }

        public void setSystem_ver(String system_ver) {
            this.system_ver = system_ver;
        }

        public void setMobile_type(String mobile_type) {
            this.mobile_type = mobile_type;
        }
    }

    /** The same field as RegisterRespondJson. */
    public static class EditRespondJson extends RegisterRespondJson {
    }
}
