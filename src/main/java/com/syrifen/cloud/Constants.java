/*
 * Shared server addresses and numeric result and type codes, all compile-time constants with no
 * logic.
 */
package com.syrifen.cloud;

public class Constants
{
    public static final String HOST      = "mapp.service.example";

    /**
     * EditUserTask builds its request URLs from HttpsHost on port 443. HttpHost points at the same
     * host on port 3001.
     */
    public static final String HttpsHost = "https://mapp.service.example:443";
    public static final String HttpHost  = "http://mapp.service.example:3001";

    /**
     * These are plain int codes, so callers compare them by value, and changing a number changes
     * which case matches.
     */
    public static final int    PASSWORD_ERROR    = 10014;
    public static final int    LOGIN_DATA_ERROR2 = 10001;
    public static final int    LOGIN_DATA_ERROR  = 10016;
    public static final int    NO_LOGIN_ERROR    = 10015;
    public static final int    REGISTER_ERROR    = 10513;
    public static final int    DATABASE_LOGIN_ERROR    = 10013;
    public static final int    ACTION_CARD_CODE  = 101101;
    public static final int    CHANGER_CARD_CODE = 101102;
    public static final int    CHANGER_READ_CARD_CODE = 101103;
    public static final int    CHANGER_CARD_ID_CODE = 101104;
    public static final int    NUM_CH_NOT_COMPLETE_CODE = 10221;
    public static final int DATABASE_ADD_ERROR=10031;
    public static final int DATABASE_Q_ERROR=10032;
    public static final int DATABASE_UPDATE_ERROR=10033;
    /**
     * These are string codes. TYPE_CHANGER_SE_CARD here is "121102", unrelated to OrderBean's
     * TYPE_CHANGER_SE_CARD "10020" of the same name.
     */
    public final static String  TYPE_OPEN_CARD      = "121101";
    public final static String  TYPE_CHANGER_SE_CARD      = "121102";
    public final static String  TYPE_CHANGER_NFC_CARD     = "121103";
    public final static String  TYPE_CHANGER_NUM_CARD     = "121104";

}
