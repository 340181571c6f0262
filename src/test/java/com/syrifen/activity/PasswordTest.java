/*
 * Checks the change-login-password screen, reached from the signed-in main screen through password
 * management. fill types the old, new and repeat passwords and submits, and each attempt's toast
 * is checked. Local rules refuse at once a five-character password, an all-digit one and a
 * mismatched repeat; a wrong old password needs the server, so its toast is awaited. After success
 * the session must hold the new password, and signing out and in with it must show the account
 * again.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static com.syrifen.activity.FromStart.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.application.client.ApiClient;
import com.syrifen.AppContext;
import com.syrifen.AppStart;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Mine, password management: the login password changed (its rules; 10014 for a wrong old one), then signed in with. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        start = new FromStart();
    }

    @After
    public void tearDown() {
        start.server.stop();
    }

    /**
     * Every field is retyped on each call, so one attempt's text never carries into the next.
     */
    private static void fill(Activity activity, String old, String password, String again) {
        type(activity, R.id.edtTxt_pwd_old, old);
        type(activity, R.id.edtTxt_pwd_new, password);
        type(activity, R.id.edtTxt_pwd_again, again);
        activity.findViewById(R.id.btn_modify_login_pwd).performClick();
    }

    @Test
    public void changedPasswordSignsIn() throws Exception {
        Activity main = start.signIn(FromStart.PASSWORD);
        main.findViewById(R.id.ll_psw).performClick();
        Activity manage = AppStart.follow(main);
        manage.findViewById(R.id.ll_modify_login_pwd).performClick();
        final Activity modify = AppStart.follow(manage);
        fill(modify, FromStart.PASSWORD, "abc12", "abc12");
        // abc12 is five characters, one short of the six the rule needs.
        assertEquals("请输入6-20位数字和字母的组合", ShadowToast.getTextOfLatestToast());
        fill(modify, FromStart.PASSWORD, "123456", "123456");
        // 123456 has the length but no letter, so it fails the digits-and-letters rule.
        assertEquals("请输入6-20位数字和字母的组合", ShadowToast.getTextOfLatestToast());
        fill(modify, FromStart.PASSWORD, "xyz789", "xyz788");
        // The repeat differs from the new password in its last digit.
        assertEquals("新密码确认不正确", ShadowToast.getTextOfLatestToast());
        fill(modify, "wrong1", "xyz789", "xyz789");
        // Only this case goes to the server, so the toast is awaited rather than read at once.
        await(() -> "旧密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        fill(modify, FromStart.PASSWORD, "xyz789", "xyz789");
        await(modify::isFinishing);
        assertEquals("修改登录密码成功", ShadowToast.getTextOfLatestToast());
        // the calls that send the session's password (profile, mobile, auto-login) send the new one
        ApiClient session = AppContext.getInstance().getSession();
        // Compared in encrypted form, as the session keeps it.
        assertEquals(session.encryptPassword("xyz789"), session.getPassword());
        AppStart.back();
        // Two backs: from the change screen to management, then to main.
        main = AppStart.back();

        main.findViewById(R.id.btn_logout).performClick();
        start.signIn("xyz789");
        // The phone appears on the Mine tab only after the sign-in with the new password succeeds.
        assertEquals(FromStart.PHONE, ((TextView) start.main.findViewById(R.id.tv_user_phone)).getText().toString());
    }
}
