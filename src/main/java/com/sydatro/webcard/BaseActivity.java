/*
 * Abstract base activity that builds a full-screen WVJBWebView as the whole content view, checks
 * runtime permissions, and leaves page setup to subclasses through initView. onCreate fixes the
 * order: Gson and the web view are created before initPermission and initView, because
 * showPermissionDialog sends JSON through webView and subclasses load their page into it. The
 * callbacks of the two Bluetooth interfaces it declares are left to concrete subclasses.
 * Permission work only runs on Android 6.0 and later, and on MIUI devices it adds an app-op check
 * whose failure is shown as a dialog by the page.
 */
package com.sydatro.webcard;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sydatro.webcard.bean.DialogInfoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public abstract class BaseActivity extends Activity implements IConnectCallBack, IScanBlueTooth {

    /**
     * Public so subclasses can load pages and call or register handlers on it; it is null until
     * initWebView runs inside onCreate.
     */
    public WVJBWebView webView;
    /**
     * Shared JSON serializer, created first in onCreate so it exists before any dialog payload is
     * built.
     */
    public Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // The web view must exist before initPermission, which may call into it, and before
        // initView, where subclasses load their page.
        initWebView();
        initPermission();
        initView();
    }

    private void initWebView() {
        webView = new WVJBWebView(this);
        configureSettings();
        // MATCH_PARENT on both axes makes the web view fill the RelativeLayout, which then becomes
        // the activity's entire content view.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(webView, layoutParams);
        setContentView(relativeLayout);
    }
    private void configureSettings() {
        WebSettings webSettings = webView.getSettings();
        // DOM storage lets loaded pages use localStorage and sessionStorage; utf-8 is the fallback
        // encoding for pages that declare none.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
    }

    /**
     * Called last in onCreate, once the web view and the permission check are in place; subclasses
     * load their content here.
     */
    public abstract void initView();

    /****** 6.0 动态申请权限 *******/
    public void initPermission() {
        // Runtime permissions exist only from API 23 (M), so nothing runs on older devices. When
        // the standard check passes, MIUI devices get the extra app-op check, and a failure there
        // is reported through the page dialog rather than a system request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermissions()) {
                if (isMIUI()) {
                    if (!initMiuiPermission()) {
                        showPermissionDialog();
                    }
                }
            } else {
                // Request code 10000 identifies this request when the result comes back to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                        }, 10000);
            }
        }
    }

    private void showPermissionDialog() {
        DialogInfoBean dialogInfoBean = new DialogInfoBean();
        dialogInfoBean.setMsg("需要访问 \"相册\"、\"定位\",请到 \"应用信息 -> 权限\" 中授予！");
        dialogInfoBean.setTitle("");
        dialogInfoBean.setDialogType("PERMISSIONS_DIALOG");
        // The dialog is drawn by the page: the bean goes as JSON to the JavaScript handler named
        // showDialog, and the empty callback ignores whatever the page answers.
        webView.callHandler("showDialog", gson.toJson(dialogInfoBean), new WVJBWebView.ResponseCallback() {
            @Override
            public void onResult(Object responseData) {
            }
        });
    }

    private boolean hasPermissions() {
        final String[] permissions = new String[]{};
        return hasAllPermissions(permissions);
    }

    /**
     * Returns false at the first permission not granted; an empty array yields true because the
     * loop body never runs.
     */
    private boolean hasAllPermissions(String[] permissions) {
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    // 判断是否是小米手机
    public boolean isMIUI() {
        String manufacturer = Build.MANUFACTURER;
        System.out.println("Build.MANUFACTURER = " + manufacturer);
        if (manufacturer.equals("")) {
            System.out.println("this is a xiaomi device");
        } else {
            return false;
        }
        Properties prop = new Properties();
        try {
            // build.prop is read from the system root directory; if reading fails the device is
            // treated as not MIUI, otherwise the result is true when any one of the listed
            // properties is present.
            prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return prop.getProperty("", null) != null
                || prop.getProperty("", null) != null
                || prop.getProperty("ro.miui.internal.storage", null) != null;
    }

    // 检测权限是否全部允许
    public boolean initMiuiPermission() {
        // Each app-op is checked in turn and the method returns false at the first one in
        // MODE_IGNORED; any other mode counts as granted. The checks cover location, camera, phone
        // state, and external storage read and write.
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // 判断是否有定位权限
        int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, Binder.getCallingUid(), getPackageName());
        if (mode == AppOpsManager.MODE_IGNORED) {
            return false;
        }
        // 判断是否有相机权限
        int modeCamera = appOpsManager.checkOp(AppOpsManager.OPSTR_CAMERA, Binder.getCallingUid(), getPackageName());
        if (modeCamera == AppOpsManager.MODE_IGNORED) {
            return false;
        }
        // 判断是否有取得手机状态权限
        int modePhoneState = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_PHONE_STATE, Binder.getCallingUid(), getPackageName());
        if (modePhoneState == AppOpsManager.MODE_IGNORED) {
            return false;
        }
        // 判断是否有读取内存卡权限
        int modeReadSDKCard = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, Binder.getCallingUid(), getPackageName());
        if (modeReadSDKCard == AppOpsManager.MODE_IGNORED) {
            return false;
        }
        // 判断是否有写内存卡权限
        int modeWriteSDKCard = appOpsManager.checkOp(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, Binder.getCallingUid(), getPackageName());
        if (modeWriteSDKCard == AppOpsManager.MODE_IGNORED) {
            return false;
        }
        return true;
    }

}
