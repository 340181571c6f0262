/*
 * Holds the JSON bodies of version-1 register and login. The post classes carry the user's
 * credentials with device details (type, system version, IMEI, timestamp, client version). The
 * response classes expose res_code and, for login, the username and token.
 */
package com.syrifen.account.v1.json;

/**
 * Request and response bodies of register and login, API version 1. Field names are the JSON
 * keys.
 */
public class Account {

    /**
     * Register body; unlike the login post, it adds message and cityid.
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

    /**
     * The register answer carries only res_code.
     */
    public static class RegisterRespondJson {
        private String res_code;

        public String getRes_code() {
            return res_code;
        }
    }

    /**
     * Only mobile and password can be read back from this post.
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

        public String getMobile() {
            return mobile;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Login answer: besides res_code, it returns the username and a token.
     */
    public static class LoginRespondJson {
        private String res_code;
        private String username;
        private String token;

        public String getRes_code() {
            return res_code;
        }

        public String getUsername() {
            return username;
        }

        public String getToken() {
            return token;
        }
    }
}
