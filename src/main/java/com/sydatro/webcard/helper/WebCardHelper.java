/*
 * Builds the data handed to the web page: an ExampleAppBean of merchant, device and app details, a
 * CommonInfo with the saved user info, and an HTML error page. getSdkVersion delegates to
 * BluetoothState.
 */
package com.sydatro.webcard.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.application.util.DeviceInfo2;
import com.sollanex.tkb.btjar.util.BluetoothState;
import com.sollanex.tkb.btjar.util.ContextHolder;
import com.sydatro.webcard.bean.CommonInfo;
import com.sydatro.webcard.bean.ExampleAppBean;

public class WebCardHelper {

    /**
     * 打开H5页面时带给页面的商户、手机与应用信息
     */
    public static ExampleAppBean buildExampleAppBean(Context context, String merchId, String merchKey,
                                                     String type, String phoneNum, String useTools) {
        ExampleAppBean bean = new ExampleAppBean();
        bean.setMerchId(merchId);
        bean.setMerchKey(merchKey);
        bean.setType(type);
        bean.setPhoneNum(phoneNum);
        bean.setUseTools(useTools);
        bean.setImei(DeviceInfo2.getImei(context));
        bean.setPhoneModel(Build.MODEL);
        // The SDK number is sent as text; for example, 28 becomes "28".
        bean.setSdkVer(String.valueOf(getSdkVersion()));
        bean.setpName(context.getPackageName());
        // If the app's own package cannot be found, versionName and versionCode stay unset and the
        // bean is still returned.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bean.setVersionName(info.versionName);
            bean.setVersionCode(String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * 返回给H5页面的公共数据：页面保存过的用户信息
     */
    public static CommonInfo buildCommonInfo() {
        CommonInfo info = new CommonInfo();
        // The default is "", so an unset key yields an empty string, not null. It relies on the
        // context stored by AppInitContent.init.
        info.setUserInfo((String) SpUtil.getPreference(ContextHolder.getContext(), "SP_USERINFO_KEY", ""));
        return info;
    }

    /**
     * 页面加载失败时显示的页面,参数为空时用默认文字
     */
    public static String buildErrorPage(String title, String code, String url, String msg) {
        // Only a null argument takes the default text, so an empty string is inserted as is. The
        // code and url lines appear only when those arguments are not null.
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + (title == null ? "页面加载失败" : title) + "</title></head>"
                + "<body style=\"text-align:center;padding-top:40%\"><p>"
                + (msg == null ? "网络异常,请检查网络后重试" : msg) + "</p>"
                + (code == null ? "" : "<p>" + code + "</p>")
                + (url == null ? "" : "<p><a href=\"" + url + "\">重新加载</a></p>")
                + "</body></html>";
    }

    public static int getSdkVersion() {
        return BluetoothState.getSdkVersion();
    }
}
