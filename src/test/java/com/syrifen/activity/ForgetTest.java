/*
 * Resets a forgotten password from the sign-in screen and signs in with the new one. It starts
 * signed out on the Mine tab via FromStart, opens sign-in and then the reset screen, and gets the
 * SMS code from the cloud server after the image-code dialog. After the reset, the sign-in screen
 * comes back with the new password filled in, and the home screen shows the user's phone once
 * signed in.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static com.syrifen.activity.FromStart.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.syrifen.AppStart;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** From the sign-in screen a forgotten password is reset with the cloud replacement's SMS code; the new one signs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgetTest {

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        // Starts signed out, with the Mine tab shown on the home screen.
        start = new FromStart();
    }

    @After
    public void tearDown() {
        // Frees the server's port for the next test.
        start.server.stop();
    }

    @Test
    public void resetPasswordSignsIn() throws Exception {
        start.main.findViewById(R.id.user_area).performClick();
        Activity login = AppStart.follow(start.main);
        type(login, R.id.username, FromStart.PHONE);
        login.findViewById(R.id.tv_forget).performClick();
        final Activity forget = AppStart.follow(login);
        // The phone typed on the sign-in screen is carried over to the reset screen.
        assertEquals(FromStart.PHONE, ((TextView) forget.findViewById(R.id.username)).getText().toString());

        type(forget, R.id.username, "1391234");
        forget.findViewById(R.id.get_auth_code).performClick();
        // A 7-digit number is refused with a toast.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.username, FromStart.PHONE);
        forget.findViewById(R.id.get_auth_code).performClick();
        // Asking for the SMS code first opens the image-code dialog, which must be passed before
        // the SMS goes out.
        start.passImageCode();
        await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // SMS codes are looked up by phone and type; the reset uses type "2".
        type(forget, R.id.det_auth_code, start.server.getSmsCode(FromStart.PHONE, "2"));
        EditText password = forget.findViewById(R.id.password);
        password.setText("abcdef");
        forget.findViewById(R.id.button_next).performClick();
        // "abcdef" is refused with the invalid-password error; "new456" below is accepted.
        assertEquals(forget.getString(R.string.error_invalid_password), password.getError().toString());
        password.setText("new456");
        forget.findViewById(R.id.button_next).performClick();
        await(forget::isFinishing);

        // The reset screen finishes back onto the sign-in screen, with the new password filled in.
        final Activity signIn = AppStart.follow(forget);
        assertEquals("new456", ((TextView) signIn.findViewById(R.id.password)).getText().toString());
        signIn.findViewById(R.id.user_sign_in_button).performClick();
        await(signIn::isFinishing);
        // Two backs: the sign-in screen, then the screen below it, reach the home screen.
        AppStart.back();
        Activity main = AppStart.back();
        assertEquals(FromStart.PHONE, ((TextView) main.findViewById(R.id.tv_user_phone)).getText().toString());
    }
}
