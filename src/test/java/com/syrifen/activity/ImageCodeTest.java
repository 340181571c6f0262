package com.syrifen.activity;

import static com.syrifen.activity.CloudAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrifen.activity.common.CustomDialog;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The image-code dialog shows the replacement's code image and hands the typed code on with its label. */
@RunWith(RobolectricTestRunner.class)
public class ImageCodeTest {

    private CloudAccount cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudAccount();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void typedCodeGoesWithTheSmsRequest() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final View[] clicked = {null};
        CustomDialog dialog = new CustomDialog(activity, R.style.Dialog, R.layout.custom_code_dialog);
        dialog.setPositiveButton("确定", v -> clicked[0] = v);
        dialog.show();
        final ImageView image = dialog.findViewById(R.id.code_image_view);
        await(() -> image.getDrawable() != null);
        ((EditText) dialog.findViewById(R.id.code)).setText(cloud.server.getImageCode());
        dialog.findViewById(R.id.post_button).performClick();
        Map<String, String> tag = (Map<String, String>) clicked[0].getTag();

        Map<String, String> sms = new HashMap<>();
        sms.put("mobile", "13700000000");
        sms.put("type", "2");
        sms.put("lable", tag.get("timestamp"));
        sms.put("text", tag.get("image_code"));
        assertEquals(0, cloud.accounts.sendSms(sms));
        // the code is used up: the same label and code a second time are refused
        assertNotEquals(0, cloud.accounts.sendSms(sms));
    }
}
