/*
 * Shows the failure screen for the electronic card download, whose retry handler reopens the
 * virtual card download and whose back arrow opens the main screen, both closing this activity.
 */
package com.syrifen.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syrifen.jilintong.R;

public class FailActivity extends AppCompatActivity {
    private View backView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail);

        initTitle("电子卡下载", true);
    }

    /**
     * 重试按钮
     */
    public void btFailedClick(View view) {
        ActivityHelper.openVirtualCardDownload(FailActivity.this);
        // Finishing after the launch keeps this failure screen from staying beneath the retried
        // download.
        finish();
    }

    /**
     * 标题栏
     */
    private void initTitle(String title, boolean showBack) {
        backView = findViewById(R.id.tv_back);
        titleView = findViewById(R.id.title_text);
        // The back arrow stays hidden unless showBack is true; when shown, it opens the main
        // screen instead of returning to the previous one.
        if (showBack) {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.openMain(FailActivity.this);
                    FailActivity.this.finish();
                }
            });
        }
        if (title != null) {
            titleView.setText(title);
        }
    }
}
