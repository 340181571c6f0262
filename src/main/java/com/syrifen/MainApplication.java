/*
 * Runs once per process start; only the main process, whose name equals the package name, gets the
 * full setup. AppContext.init runs before getTsmService, which needs the stored Application, and
 * Sugar is initialized before initXgPush installs the callback that saves Message rows. The rest
 * sets up payment SDKs, push, and an ImageLoader with memory and disk caches, then logs build
 * identifiers.
 */
package com.syrifen;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import dranerix.pipsdk.paychannel.wechat.WechatPayHandler;

import com.application.AppLog;
import com.application.LogService;
import com.application.client.ApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.baidu.wallet.api.BaiduWallet;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;
import com.sydatro.webcard.AppInitContent;
import com.syrifen.push.PushStub;
import com.syrifen.push.table.Message;
import com.orm.SugarRecord;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

public class MainApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs in every process, before the main-process check.
        AppInitContent.init(getApplicationContext());
        int myPid = android.os.Process.myPid();
        AppLog.logf("myPid:" + myPid);
        // The name is only logged; isMainProcess does its own lookup.
        String p = ActivityTracker.getProcessName(this, myPid);
        AppLog.log("getProcessName:" + p);

        if (isMainProcess()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                AppLog.logInfo("is64Bit:" + android.os.Process.is64Bit());
            // 开启日志服务
            startService(new Intent(this, LogService.class));

            // Registered only in the main process, so ActivityTracker's idle kill and crash
            // handler apply there alone.
            registerActivityLifecycleCallbacks(ActivityTracker.getInstance(this));

            com.orm.SugarContext.init(this);

            WechatPayHandler.setAppId("YOUR_WECHAT_APP_ID");
            BaiduWallet.getInstance().initWallet(this);

            // 保存Application实例
            AppHolder.getInstance().setApplication(this);
            AppContext.getInstance().init(this);

            AppConfigurator.configure(this);

            // Called only to create the TSM adapter early; the result is discarded.
            AppContext.getInstance().getTsmService();

            // 初始化信鸽
            initXgPush();

            // 初始化ImageLoader
            final File cacheDir;
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal files dir is used; the disk cache then lives in an image_cache subfolder of
            // whichever was chosen.
            cacheDir = this.getExternalFilesDir("image_cache");
            File cacheTempDir;
            if (cacheDir == null) {
                cacheTempDir = this.getFilesDir();
            } else {
                cacheTempDir = cacheDir;
            }
            AppLog.logf("cacheDir:" + cacheTempDir);
            //配置ImageLoader
            com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = null;
            try {
                // LRU disk cache capped at 50 * 1024 * 1024 = 52,428,800 bytes and 100 files named
                // by hash code; if the constructor throws IOException, diskCache stays null and is
                // passed to the builder as is.
                diskCache = new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(new File(cacheTempDir, "image_cache"), null, new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator(), 50 * 1024 * 1024, 100);
            } catch (java.io.IOException e) {
                AppLog.logf("diskCache:" + e);
            }
            // Memory cache limit is 2 * 1024 * 1024 = 2,097,152 bytes.
            ImageLoaderConfiguration config =
                    new ImageLoaderConfiguration.Builder(this)
                            .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                            .memoryCacheSize(2 * 1024 * 1024)
                            .diskCache(diskCache)
                            .diskCacheSize(50 * 1024 * 1024)
                            .diskCacheFileCount(100)
                            .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                            .build();
            ImageLoader.getInstance().init(config);

            AppLog.logf("VERSION_NAME:2.1.13");
            AppLog.logf("VERSION_CODE:20113");
            AppLog.logInfo("FLAVOR:official");
            AppLog.logf("BUILD_TYPE:release");
            AppLog.logf("GIT_REVISION:d4cead2");
            AppLog.logf("DATE:2018-05-04 17:03:26.345");
            AppLog.log("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Turns off push debug output, installs a callback that decides per push whether to show it,
     * and registers the device; success is only logged.
     */
    private void initXgPush() {
        /* 关闭信鸽的日志输出 */
        XGPushConfig.enableDebug(MainApplication.this, false);

        /* 设置通知回调：用于自定义通知处理 */
        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
            // Fetched once, when the callback object is built during onCreate, and reused for
            // every notification.
            ApiClient apiClient = AppContext.getInstance().getSession();
            @Override
            public void handleNotify(XGNotifaction xGNotifaction) {
                AppLog.logTagf("MainApplication", "处理信鸽通知：" + xGNotifaction);

                // 获取标签、内容、自定义内容
                String title = xGNotifaction.getTitle();
                String content = xGNotifaction.getContent();
                String customContent = xGNotifaction.getCustomContent();

                /* 客户端弹通知 */
                if(!TextUtils.isEmpty(apiClient.getToken())) {
                    // Reached only while the session holds a non-empty token; otherwise pushes are
                    // dropped unseen. Shown pushes are saved as a Message with the current time
                    // and the session's username.
                    xGNotifaction.doNotify();

                    /* 存入消息中心 */
                    Message message = new Message();
                    message.setTitle(title);
                    message.setText(content);
                    message.setTimestamp(System.currentTimeMillis());
                    message.setUsername(apiClient.getUsername());
                    // Posting PushStub on the default EventBus tells subscribers a new message was
                    // stored.
                    SugarRecord.save(message);
                    EventBus.getDefault().post(new PushStub());
                }
            }
        });

        // 注册信鸽接受者，接受到信鸽的消息信息等
        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                AppLog.logTag("MainApplication", "+++ register push sucess." + "");
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
            }
        });
    }

    /**
     * True only when a running process has this pid and a name equal to the package name; a
     * secondary process such as package:suffix gets false.
     */
    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = this.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName))
                return true;
        }
        return false;
    }

}
