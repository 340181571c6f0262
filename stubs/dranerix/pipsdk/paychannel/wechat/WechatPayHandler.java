package dranerix.pipsdk.paychannel.wechat;

/**
 * Stand-in for the pay SDK's WeChat channel (a billing service; the SDK is not served): it only
 * keeps the WeChat app id that the application sets and AppRegister reads.
 */
public class WechatPayHandler {

    private static String appId;

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }
}
