/*
 * Broadcast receiver that, on any received intent, creates a WeChat API object with no app id and
 * registers the id from WechatPayHandler.getAppId.
 */
package dranerix.pipsdk.paychannel.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 将app注册到微信
 */
public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);

        // 将该app注册到微信
        msgApi.registerApp(WechatPayHandler.getAppId());
    }
}
