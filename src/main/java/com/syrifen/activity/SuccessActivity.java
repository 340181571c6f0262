/*
 * Shows a completion screen whose buttons lead to the virtual card changer, card management or,
 * through the title bar's complete button, the main screen, each finishing this activity. An NFC
 * guide overlay is sized once in onCreate from the screen width and a device-specific reader
 * scale, starts hidden, is shown by onGotoNfc and is hidden by tapping it or pressing back.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrifen.jilintong.R;
import com.syrifen.nfc.NfcHelper;

public class SuccessActivity extends AppCompatActivity {
   ViewGroup nfcLayout;
    private TextView titleText;
    private View completeButton;
    private int screenWidth;
    private int screenHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
        nfcLayout = findViewById(R.id.nfc_layout);
        findViewById(R.id.tv_des).setVisibility(View.GONE);
        // The overlay images are sized before the overlay is hidden, once per creation, using the
        // reader scale for this device.
        layoutNfcImages(nfcLayout, NfcHelper.getReaderScaleForDevice());
        nfcLayout.setVisibility(View.GONE);
        // Tapping anywhere on the overlay dismisses it.
        nfcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nfcLayout.setVisibility(View.GONE);
            }
        });
        // Passing true shows the complete button, which opens the main screen and finishes this
        // activity.
        setupTitleBar("电子卡下载", true);
    }

    public void btSuccess(View view) {
        ActivityHelper.openVirtualCardChanger(this);
        finish();
    }

    public void cardManage(View view) {
        ActivityHelper.openManageCard(this);
        finish();
    }

    private void setupTitleBar(String title, boolean isRight) {
        completeButton = findViewById(R.id.tv_complete);
        titleText = findViewById(R.id.title_text);

        if(isRight) {

            completeButton.setVisibility(View.VISIBLE);

            completeButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     ActivityHelper.openMain(SuccessActivity.this);
                     finish();
                 }
             });
        }

    if(title != null) {

        titleText.setText(title);
    }


}

public void onGotoNfc(View v){
        nfcLayout.setVisibility(View.VISIBLE);
}

/**
 * The phone image takes half the screen width and the card a quarter, each keeping its bitmap
 * aspect ratio. nfcScale is clamped so the card center stays at least 0.1 of the phone height
 * inside its top and bottom, then topMargin puts the center at that fraction. With phone 800 px
 * and card 200 px tall, bounds are 100/800+0.1 = 0.225 and 700/800-0.1 = 0.775; a scale of 0.5
 * gives topMargin 300.
 */
private void layoutNfcImages(View nfcLayout, float nfcScale) {
        DisplayMetrics displayMetrics = ActivityHelper.getDisplayMetrics(getActivity());
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        ImageView shouJi = nfcLayout.findViewById(R.id.shouji);
        ImageView ka = nfcLayout.findViewById(R.id.ka);

        // Use shouji image as a reference for scale.
        Bitmap originShouji = BitmapFactory.decodeResource(getResources(), R.drawable.shouji);
        float scale = (float)originShouji.getHeight() / originShouji.getWidth();
        float shoujiWidth = (float)screenWidth * 0.5f;
        float shoujiHeight = shoujiWidth * scale;
        ActivityHelper.setViewSize(shouJi, (int)shoujiWidth, (int)shoujiHeight);
        // The margin is computed from the height in whole pixels.
        int shoujiHeightPx = (int)shoujiHeight;

        Bitmap originKa = BitmapFactory.decodeResource(getResources(), R.drawable.nfc);
        scale = (float)originKa.getHeight() / originKa.getWidth();
        float kaWidth = (float)screenWidth * 0.25f;
        float kaHeight = kaWidth * scale;
        ka.setImageResource(R.drawable.nfc);
        ActivityHelper.setViewSize(ka, (int)kaWidth, (int)kaHeight);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)ka.getLayoutParams();
        nfcScale = Math.max(nfcScale, kaHeight / 2f / shoujiHeightPx + 0.1f);
        nfcScale = Math.min(nfcScale, (shoujiHeightPx - kaHeight / 2f) / shoujiHeightPx - 0.1f);
        marginLayoutParams.topMargin = (int)(nfcScale * shoujiHeightPx - kaHeight / 2f);
        // Integer arithmetic multiplies before dividing, so a 1080 px screen adds 5400/16 = 337
        // px.
        marginLayoutParams.leftMargin = ka.getLeft() + screenWidth * 5/16;
        ka.setLayoutParams(marginLayoutParams);
    }

    public Activity getActivity(){
        return this;
    }

    @Override
    public void onBackPressed() {
        // Back closes the overlay first and only leaves the screen when it is already hidden.
        if (nfcLayout.getVisibility() == View.VISIBLE) {
            nfcLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
