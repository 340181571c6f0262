/*
 * Collects the app's screen navigation and small UI chores into one class: static methods build
 * explicit intents, put the extras the target screens read and start them, sometimes with task
 * flags or request code 0 so results come back to the caller. Other static helpers cache display
 * metrics, size views, fill the shared title bar and pick a network error toast. The dialog
 * helpers for the image code, confirmation, loading and progress are instance methods, reached
 * through getInstance. The upgrade dialog turns a relative or plain-http package url into an https
 * one and hands it to DownloadUtil.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.AppLog;
import com.syrifen.activity.common.CommonActivity;
import com.syrifen.activity.common.CustomDialog;
import com.syrifen.activity.common.WebViewActivity;
import com.syrifen.jilintong.R;
import com.syrifen.util.DownloadUtil;
import com.syrifen.util.NetworkUtil;
import com.syrifen.util.crop.activity.PersonalAvatarChangeActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityHelper {

    /**
     * Created eagerly and holds no fields of its own, so every getInstance caller gets this same
     * object.
     */
    private static ActivityHelper instance = new ActivityHelper();

    /**
     * Held weakly, so the metrics object can be collected; getDisplayMetrics then reads the
     * display again and refills the cache.
     */
    private static WeakReference<DisplayMetrics> metricsCache;

    /**
     * Adding 0.5 before the int cast rounds to the nearest dip for non-negative input: 1082 px at
     * density 3 gives 360.67 + 0.5 = 361.17, so 361.
     */
    public static int pxToDip(float px, float density) {
        return (int) ((px / density) + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(final Activity activity) {
        DisplayMetrics dm = null;
        // Returns the cached instance while it is still reachable, so every caller shares one
        // object and the activity argument is only used when the cache is empty.
        if ((metricsCache != null) && (metricsCache.get() != null)) {
            dm = metricsCache.get();
        } else {
            Display ddm = activity.getWindowManager().getDefaultDisplay();
            dm = new DisplayMetrics();
            ddm.getMetrics(dm);
            metricsCache = new WeakReference<DisplayMetrics>(dm);
            // Logging happens only on a cache miss, so the line appears once for each time the
            // metrics are read.
            AppLog.log("DisplayMetrics" + "  h:" + dm.heightPixels + " w:" + dm.widthPixels + " density:"
                    + dm.density + " densityDpi:" + dm.densityDpi + " scaledDensity:"
                    + dm.scaledDensity + " px2dip h :" + pxToDip(dm.heightPixels, dm.density)
                    + " px2dip w :" + pxToDip(dm.widthPixels, dm.density)
            );
        }
        return dm;
    }

    public static void setViewSize(final View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // A view not yet added to a parent may have no params; a plain ViewGroup.LayoutParams is
        // made then, otherwise the existing object is changed in place so any margins or weights
        // it holds survive.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(w, h);
        } else {
            lp.width = w;
            lp.height = h;
        }
        // Setting the params again, even when they were edited in place, is what makes the view
        // ask for a new layout.
        v.setLayoutParams(lp);
    }

    /**
     * A null backText or rightText leaves that view at whatever visibility the layout gives it;
     * the title is always set, and rightListener may be null.
     */
    public static void setupTitleBar(final Activity activity, final String title, final String rightText, final String backText, final OnClickListener rightListener) {
        TextView tvBack = activity.findViewById(R.id.tv_back);
        TextView tvTitle = activity.findViewById(R.id.title_text);
        TextView tvRight = activity.findViewById(R.id.tv_right);
        if (backText != null) {
            tvBack.setVisibility(View.VISIBLE);
            tvBack.setText(backText);
            tvBack.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Back is routed through onBackPressed, so the activity's own override decides
                    // what leaving means.
                    activity.onBackPressed();
                }
            });
        }
        if (rightText != null) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(rightText);
            tvRight.setOnClickListener(rightListener);
        }
        tvTitle.setText(title);
    }

    public static void startLogin(Activity activity) {
        openLogin(activity);
    }

    public static void openLogin(Activity activity) {
        Intent i = new Intent(activity, LoginActivity.class);
        // SINGLE_TOP reuses a LoginActivity already on top of the task instead of stacking a
        // second one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    public static void openLoginWithAccount(Activity activity, String userName, String password) {
        Intent i = new Intent(activity, LoginActivity.class);
        i.putExtra("userName", userName);
        i.putExtra("password", password);
        // CLEAR_TOP finishes every activity above an existing LoginActivity in the task, so the
        // screen shown with the given account is at the top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    public static void openRegister(Activity activity) {
        Intent i = new Intent(activity, RegisterActivity.class);
        activity.startActivity(i);
    }


    public static void openCityCardDownload(Activity activity) {
        Intent i = new Intent(activity, CommonActivity.class);
        // CommonActivity is a generic host: the layout id extra chooses the content and the title
        // extra labels it, as in openVirtualCardDownload and openChangerNoCard.
        i.putExtra("layoutId", R.layout.fm_city_card);
        i.putExtra("title", activity.getString(R.string.download_citycard));
        activity.startActivity(i);
    }

    public static void openVirtualCardDownload(Activity activity) {
        Intent i = new Intent(activity, CommonActivity.class);
        i.putExtra("layoutId", R.layout.fm_down_virtual_card);
        i.putExtra("title", activity.getString(R.string.download_citycard));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    public static void startCardDownload(Activity activity) {
        openVirtualCardDownload(activity);
    }

    public static void openFailPage(Activity activity, String message) {
        Intent i = new Intent(activity, FailActivity.class);
        i.putExtra("message", message);
        activity.startActivity(i);
    }

    public static void openSuccessPage(Activity activity) {
        Intent i = new Intent(activity, SuccessActivity.class);
        activity.startActivity(i);
    }

    public static void openVerifyPhone(Activity activity) {
        Intent i = new Intent(activity, VerifyPhoneActivity.class);
        activity.startActivity(i);
    }

    public static void openMain(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    public static void openVirtualCardChanger(Activity activity) {
        // Starts the VirtualCardChangerActivity_ subclass, whose view binding and thread routing
        // the screen relies on; the SE type marks this path without card data.
        Intent i = new Intent(activity, VirtualCardChangerActivity_.class);
        i.putExtra("card_type", VirtualCardChangerActivity.SE);
        activity.startActivity(i);
    }

    public static void openVirtualCardChangerWithCard
            (Activity activity, String cardNo, int balance, String cityCode) {
        Intent i = new Intent(activity, VirtualCardChangerActivity_.class);
        i.putExtra("card_type", VirtualCardChangerActivity.NFC);
        i.putExtra("card_no", cardNo);
        // The balance is sent as a String, so the receiving side must read it as a string extra
        // and not as an int.
        i.putExtra("card_bal", Integer.toString(balance));
        i.putExtra("city_code", cityCode);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 sends the outcome back to the calling activity's onActivityResult.
        activity.startActivityForResult(i, 0);
    }

    public static void openManageCard(Activity activity) {
        Intent i = new Intent(activity, ManageCardActivity.class);
        activity.startActivity(i);
    }

    public static void openCardNumChanger(Activity activity) {
        Intent i = new Intent(activity, CardNumChangerActivity.class);
        activity.startActivity(i);
    }

    public static void openWebPayPage(Activity activity, String url) {
        Intent i = new Intent(activity, WebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("pay", true);
        // The pay flag and request code 0 let the caller learn in onActivityResult when the web
        // payment page closes.
        activity.startActivityForResult(i, 0);
    }

    public static void openPaySuccess(Activity activity, String order_no, String cashamt, String cardcode, String cityname, String paychnl, String balance, int cardtype) {
        Intent i = new Intent(activity, PaySuccessActivity.class);
        i.putExtra("cityName", cityname);
        i.putExtra("order_num", order_no);
        i.putExtra("txm_amt", cashamt);
        i.putExtra("card_code", cardcode);
        i.putExtra("payway", paychnl);
        i.putExtra("balance", balance);
        i.putExtra("type", cardtype);
        activity.startActivity(i);
    }

    public static void openPayFail(Activity activity, int cardtype) {
        Intent i = new Intent(activity, PayFailActivity.class);
        i.putExtra("type", cardtype);
        activity.startActivity(i);
    }

    public static void openPayFailWithMessage(Activity activity, int cardtype, String message) {
        Intent i = new Intent(activity, PayFailActivity.class);
        i.putExtra("type", cardtype);
        i.putExtra("message", message);
        activity.startActivity(i);
    }

    public static void openOutlets(Activity activity) {
        Intent i = new Intent(activity, OutletsActivity.class);
        activity.startActivity(i);
    }

    public static void openNfcChanger(Activity activity) {
        Intent i = new Intent(activity, NfcChangerActivity.class);
        activity.startActivity(i);
    }

    public static void openNfcChangerWithId(Activity activity, String card_id) {
        Intent i = new Intent(activity, NfcChangerActivity.class);
        i.putExtra("id", card_id);
        activity.startActivity(i);
    }

    public static void showOrderRecord(Activity activity, final String cardNo) {
        OrderRecordListActivity.showMySelf(activity, cardNo);
    }

    public static void openRecordPage(Activity activity) {
        // An empty card number is passed on as it is to OrderRecordListActivity.showMySelf.
        showOrderRecord(activity, "");
    }

    public static void showTopUpOutlets(Activity activity) {
        openOutlets(activity);
    }

    public static void completeCardRecharge(Activity activity) {
        openVirtualCardChanger(activity);
    }

    public static void completeNfcRecharge(Activity activity, String orderId) {
        openNfcChangerWithId(activity, orderId);
    }

    public static void openAppMarket(Activity activity) {
        // No handler for the market scheme makes startActivity throw ActivityNotFoundException,
        // which is not caught here, unlike openNfcSettings.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(goToMarket);
    }

    public static void dialPhone(Activity activity) {
        // ACTION_DIAL only opens the dialer with the number from R.string.tel filled in; the user
        // still places the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity.getString(R.string.tel))));
    }

    public static void openChangerNoCard(Activity activity) {
        Intent i = new Intent(activity, CommonActivity.class);
        i.putExtra("layoutId", R.layout.fm_no_card);
        i.putExtra("title", activity.getString(R.string.changer));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * orderJson must not be null; a key it lacks gives a null extra, and pay_state is always sent
     * empty.
     */
    public static void openOrderPage(Activity activity, Map<String, String> orderJson, String card_type, boolean isResult) {
        Intent i = new Intent(activity, OrderActivity.class);
        i.putExtra("card_id", orderJson.get("card_no"));
        i.putExtra("pay_state", "");
        i.putExtra("time", orderJson.get("create_time"));
        i.putExtra("order_id", orderJson.get("ord_id"));
        i.putExtra("type", card_type);
        if (isResult == true) {
            activity.startActivityForResult(i, 0);
        } else {
            activity.startActivity(i);
        }
    }

    public static void openForgetPassword(Activity activity, String phone) {
        Intent i = new Intent(activity, ForgetActivity.class);
        i.putExtra("phone", phone);
        activity.startActivity(i);
    }

    public static void showNetworkError(Activity activity) {
        // The toast tells the two failures apart: connected but the request failed, or no network
        // at all.
        if (NetworkUtil.getInstance(activity).isNetworkConnected()) {
            Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.net_disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 图片验证码：对话框显示验证码图片，确定时把 {timestamp, image_code} 作为按钮的 tag 交给 onClickListener
     */
    public void runBackAction(final Activity activity, OnClickListener onClickListener) {
        CustomDialog builder = new CustomDialog(activity, R.style.Dialog, R.layout.custom_code_dialog);
        // Unlike the static helpers, this and the other dialog methods are reached through
        // getInstance.
        builder.setTitle("请输入图片验证码");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", onClickListener);
        builder.show();
    }

    public void showConfirmDialog(final Activity activity, String title, String message, String okTitle, OnClickListener onClick) {
        CustomDialog builder = new CustomDialog(activity, R.style.Dialog, R.layout.custom_small_dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton(okTitle, onClick);
        builder.show();
    }

    public Dialog showLoadingDialog(Dialog loading, Activity activity, String content) {
        // isDestroyed exists only from API 17, so older devices check only isFinishing; when the
        // activity is null or going away, nothing is shown and the dialog passed in comes back
        // unchanged.
        if (activity != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? (!activity.isDestroyed() && !activity.isFinishing()) : !activity.isFinishing())) {
            // A passed-in dialog is always cancelled and dropped, so each call builds a new dialog
            // and the caller must keep the returned one in order to close it.
            if (loading != null) {
                if (loading.isShowing()) {
                    loading.cancel();
                }
                loading = null;
            }
            if (loading == null) {
                View dialog_view = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null);// 得到加载view
                LinearLayout layout = dialog_view.findViewById(R.id.dialog_view);// 加载布局
                ImageView loadingImage = dialog_view.findViewById(R.id.img);
                TextView tipTextView = dialog_view.findViewById(R.id.tipTextView);// 提示文字
                // 加载动画
                Animation loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.load_animation);
                // 使用ImageView显示动画
                loadingImage.startAnimation(loadingAnimation);
                tipTextView.setText(content);// 设置加载信息

                loading = new Dialog(activity, R.style.loading_dialog);// 创建自定义样式dialog
                // Not cancelable, so the dialog stays until code dismisses or cancels it through
                // the returned reference.
                loading.setCancelable(false);// 不可以用“返回键”取消
                loading.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
            }
            if (!loading.isShowing()) {
                loading.show();
            }
        }
        return loading;
    }

    public ProgressDialog showProgressDialog(ProgressDialog loading, Activity activity, String content) {
        // A given ProgressDialog is reused and only its message and settings are updated; unlike
        // showLoadingDialog, the activity's state is not checked here.
        if (loading == null) {
            loading = new ProgressDialog(activity);
        }
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        loading.setMessage(content);

        loading.setIndeterminate(false);

        loading.setCancelable(false);
        if (!loading.isShowing()) {
            loading.show();
        }
        return loading;

    }

    public static ActivityHelper getInstance() {
        return instance;
    }

    public static void openNfcSettings(Activity activity) {
        try {
            // A device without an NFC settings screen makes startActivity throw; the error is
            // logged and nothing is opened.
            Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.logError("Exception", e.getLocalizedMessage(), e);
        }
    }

    public static void openAvatarChange(Activity activity) {
        Intent i = new Intent(activity, PersonalAvatarChangeActivity.class);
        activity.startActivity(i);
    }

    /**
     * 弹出升级对话框
     */
    public static void showUpgradeDialog(final Context context, final String url, String version, String changelog) {
        // A null context or an empty url returns at once without showing anything.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        CustomDialog builder = new CustomDialog(context, R.style.Dialog, R.layout.custom_download_dialog);
        builder.setTitle("畅行V" + version);
        builder.setMessage(changelog);
        builder.setNegativeButton("稍后升级", null);
        builder.setPositiveButton("立即升级", new OnClickListener() {

            @Override
            public void onClick(View v) {
                String fileDownloadUrl = url;
                if (!url.startsWith("http")) fileDownloadUrl = "https://downloads.example/official/" + url;
                else if (url.startsWith("http://")) fileDownloadUrl = "https://" + url.substring("http://".length());
                // The file goes to the app's own external download directory, with a separator
                // added so the download helper receives a directory path.
                String path = context.getExternalFilesDir("download").getPath();
                DownloadUtil.getInstance().download(fileDownloadUrl, path + File.separator, true);
            }
        });
        builder.show();
    }

}
