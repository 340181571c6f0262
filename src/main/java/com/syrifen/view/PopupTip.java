/*
 * Inflates the tip layout, fills its title and content, and makes the whole view close the popup
 * when tapped. showAt then centres it on the anchor's window.
 */
package com.syrifen.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrifen.jilintong.R;

/**
 * 提示弹窗：标题加内容，点击弹窗或窗外关闭
 */
public class PopupTip extends PopupWindow {

    public PopupTip(Activity activity, String title, String content) {
        // The fourth argument makes the window focusable; the width matches the parent and the
        // height wraps the content.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_tip, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_content)).setText(content);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A transparent background together with outside-touchable lets a tap outside the popup
        // close it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }

    /**
     * 在 anchor 所在窗口居中显示，x、y 为偏移
     */
    public void showAt(View anchor, int x, int y) {
        showAtLocation(anchor, Gravity.CENTER, x, y);
    }
}
