/*
 * Changes the bound mobile across two screens: the verify screen checks an SMS code sent to the
 * old number, then the bind screen takes the new number and its own code. Both codes are read from
 * the server through getSmsCode, so the test never guesses them. FromStart supplies the signed-in
 * main screen, the server and the type and await helpers. Each send passes an image-code step
 * first, and every step waits on a toast or on the screen finishing, because the replies arrive
 * asynchronously.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static com.syrifen.activity.FromStart.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.syrifen.AppStart;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Mine, account page: the bound mobile changed, the old one verified by SMS (a wrong code refused), the new one bound with its own code. */
@RunWith(RobolectricTestRunner.class)
public class MobileChangeTest {

    private static final String NEW_PHONE = "13711112222";

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        start = new FromStart();
    }

    @After
    public void tearDown() {
        start.server.stop();
    }

    @Test
    public void newMobileIsBound() throws Exception {
        Activity main = start.signIn(FromStart.PASSWORD);
        main.findViewById(R.id.tv_user_phone).performClick();
        Activity detail = AppStart.follow(main);
        detail.findViewById(R.id.ll_modify_mobile).performClick();
        final Activity verify = AppStart.follow(detail);
        // The old number is shown masked: 13912345678 keeps its first three and last four digits,
        // giving 139****5678.
        assertEquals("139****5678", ((TextView) verify.findViewById(R.id.tv_login_mobile)).getText().toString());
        verify.findViewById(R.id.tv_send_code).performClick();
        start.passImageCode();
        await(() -> "短信发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String code = start.server.getSmsCode(FromStart.PHONE, "3");
        // Any six digits other than the real code make a wrong one; if the real code happens to be
        // 000000, 111111 is typed instead, so the refusal is always exercised.
        type(verify, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btn_modify_mobile_next).performClick();
        await(() -> "短信验证出错".equals(ShadowToast.getTextOfLatestToast()));
        type(verify, R.id.et_code, code);
        verify.findViewById(R.id.btn_modify_mobile_next).performClick();
        // The verify screen finishing is what starts the bind screen, so follow is only called
        // after this wait.
        await(verify::isFinishing);

        final Activity bind = AppStart.follow(verify);
        // The bind screen takes the new number in its et_code field, and the code for it in
        // et_new_code below.
        type(bind, R.id.et_code, NEW_PHONE);
        bind.findViewById(R.id.tv_new_code).performClick();
        start.passImageCode();
        // the old mobile's step left the same toast: wait for the new mobile's code itself
        await(() -> start.server.getSmsCode(NEW_PHONE, "3") != null);
        // The code is read again after the wait, which guarantees it is no longer null when typed.
        type(bind, R.id.et_new_code, start.server.getSmsCode(NEW_PHONE, "3"));
        bind.findViewById(R.id.btn_relation).performClick();
        await(bind::isFinishing);
        assertEquals("成功绑定新手机", ShadowToast.getTextOfLatestToast());
        detail = AppStart.follow(bind);
        // Back on the account page the new number appears masked the same way, 137****2222,
        // showing the binding reached what the page displays.
        assertEquals("137****2222", ((TextView) detail.findViewById(R.id.tv_old_mobile)).getText().toString());
    }
}
