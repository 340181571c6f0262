/*
 * Exercises the real-name and SMS check screen with a user signed in through FromStart before each
 * test. The test requests an SMS code and fills in the name, the ID number and the code. It shows
 * that an ID whose check character is wrong is refused on the field. A valid ID then finishes the
 * screen and starts the download screen with the virtual-card layout. Last, the stored card ID is
 * cleared and the user signs out and in again; the ID coming back at sign-in shows it was saved on
 * the cloud.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Real name and SMS check before the e-card download (nothing in the app opens it: the city card list
 * never offers the download), signed in from the start: the ID number goes to the cloud, then the download opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneTest {

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        start = new FromStart();
        start.signIn(FromStart.PASSWORD);
    }

    @After
    public void tearDown() {
        start.server.stop();
    }

    @Test
    public void verifiedIdOpensTheDownload() throws Exception {
        Activity verify = Robolectric.setupActivity(VerifyPhoneActivity.class);
        // The signed-in number is shown with its middle four digits masked.
        assertEquals("验证码将发送到：139****5678", ((TextView) verify.findViewById(R.id.phone_num)).getText().toString());
        verify.findViewById(R.id.get_auth_code).performClick();
        start.passImageCode();
        await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) verify.findViewById(R.id.det_name)).setText("王小明");
        EditText id = verify.findViewById(R.id.det_account);
        id.setText("110105194912310021");
        ((EditText) verify.findViewById(R.id.det_auth_code)).setText(start.server.getSmsCode(FromStart.PHONE, "4"));
        verify.findViewById(R.id.btn_download).performClick();
        // The final character does not match the check character the other digits give, so
        // validation fails on the device and sets the error text on the ID field before any
        // request is made.
        assertEquals(verify.getString(R.string.idcard_error), id.getError().toString());

        id.setText("11010519491231002X");
        verify.findViewById(R.id.btn_download).performClick();
        await(verify::isFinishing);
        Intent download = shadowOf(verify).getNextStartedActivity();
        assertEquals(R.layout.fm_down_virtual_card, download.getIntExtra("layoutId", 0));
        // The local copy is emptied, so the last assertion can only pass if the ID comes back from
        // the server at the next sign-in.
        start.preferences().setCardId("");
        start.main.findViewById(R.id.btn_logout).performClick();
        start.signIn(FromStart.PASSWORD);
        assertEquals("11010519491231002X", start.preferences().getCardId());
    }
}
