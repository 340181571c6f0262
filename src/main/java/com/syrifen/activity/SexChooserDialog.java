/*
 * Shows a centred, slightly see-through dialog with male and female text options and reports the
 * id of the tapped view to a listener. The window is sized after the content is set: 85% of the
 * screen width and a fixed height of 400 px. setGenderListener must be called before a tap,
 * because the click handler calls the listener without a null check. A tap does not close the
 * dialog on its own.
 */
package com.syrifen.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syrifen.jilintong.R;

public class SexChooserDialog extends Dialog {

    private Context context;
    private OnGenderSelectedListener genderListener;

    public SexChooserDialog(Context context) {
        super(context, R.style.SexDialog);
        this.context = context;
    }

    public void setGenderListener(OnGenderSelectedListener listener) {
        this.genderListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the inflation and the window sizing run in onCreate, so they take effect on the
        // first show and not when the dialog is constructed.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_sex_dialog, findViewById(R.id.ll_sex_root));
        setContentView(view);
        TextView tvMale = view.findViewById(R.id.tv_choose_male);
        TextView tvFemale = view.findViewById(R.id.tv_choose_female);
        tvMale.setOnClickListener(new GenderClickListener());
        tvFemale.setOnClickListener(new GenderClickListener());

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        window.setGravity(Gravity.CENTER);
        layoutParams.alpha = 0.9f;
        // The width follows the screen, for example 1080 px wide gives (int)(1080 × 0.85) = 918
        // px, while the height stays 400 px on every density.
        layoutParams.width = (int) ((double) dm.widthPixels * 0.85);
        layoutParams.height = 400;

        window.setAttributes(layoutParams);
    }

    private class GenderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The value passed is the clicked view's id, R.id.tv_choose_male or
            // R.id.tv_choose_female, not a separate gender code.
            genderListener.onGenderSelected(view.getId());
        }
    }

    public interface OnGenderSelectedListener {
        void onGenderSelected(int gender);
    }
}
