/*
 * Shows a non-cancelable loading dialog with an animated image and a message. Callers pass back
 * the dialog returned by the previous call; it is cancelled if showing and a new one is always
 * built, so the old one is closed before the new one appears.
 */
package dranerix.pipsdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrifen.jilintong.R;

public class DialogUtil {

    /**
     * 显示加载框--带动画
     */

    public static Dialog showSmallDialog(final Dialog dialog, Activity mContext, String msg) {
        // Returns the given dialog untouched when the activity is null, finishing, or, on API 17
        // and later, destroyed.
        if (mContext == null||
                (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1 ? mContext.isFinishing() : mContext.isDestroyed() || mContext.isFinishing()))
            return dialog;
        // The old dialog is cancelled and dropped here, so the creation branch below always runs.
        Dialog mDialog=dialog;
        if (mDialog != null) {
            if (mDialog.isShowing()) mDialog.cancel();
            mDialog = null;
        }

        if (mDialog == null) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.pay_loading_dialog, null);
            final LinearLayout layout = view.findViewById(R.id.dialog_view);
            final ImageView img = view.findViewById(R.id.img);
            final TextView tipTextView = view.findViewById(R.id.tipTextView);
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pay_load_animation);
            img.startAnimation(animation);
            tipTextView.setText(msg);
            mDialog = new Dialog(mContext, R.style.loading_dialog);
            // The back key cannot dismiss it; it closes only when cancelled by the caller or by
            // the next call.
            mDialog.setCancelable(false);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mDialog.setContentView(layout, layoutParams);

        }
        if (!mDialog.isShowing())
            mDialog.show();

        return mDialog;
    }
}
