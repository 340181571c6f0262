package com.syrifen.activity;

import static com.syrifen.activity.CloudAccount.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login password changed on the cloud replacement: its rules, the wrong old password (10014), sign-in with the new one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {

    private CloudAccount cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudAccount();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static void fill(Activity activity, String old, String password, String again) {
        ((EditText) activity.findViewById(R.id.edtTxt_pwd_old)).setText(old);
        ((EditText) activity.findViewById(R.id.edtTxt_pwd_new)).setText(password);
        ((EditText) activity.findViewById(R.id.edtTxt_pwd_again)).setText(again);
        activity.findViewById(R.id.btn_modify_login_pwd).performClick();
    }

    @Test
    public void changedPasswordSignsIn() throws Exception {
        final Activity modify = Robolectric.setupActivity(ModifyLoginPwdActivity.class);
        fill(modify, CloudAccount.PASSWORD, "abc12", "abc12");
        assertEquals("请输入6-20位数字和字母的组合", ShadowToast.getTextOfLatestToast());
        fill(modify, CloudAccount.PASSWORD, "123456", "123456");
        assertEquals("请输入6-20位数字和字母的组合", ShadowToast.getTextOfLatestToast());
        fill(modify, CloudAccount.PASSWORD, "xyz789", "xyz788");
        assertEquals("新密码确认不正确", ShadowToast.getTextOfLatestToast());
        fill(modify, "wrong1", "xyz789", "xyz789");
        await(() -> "旧密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        fill(modify, CloudAccount.PASSWORD, "xyz789", "xyz789");
        await(modify::isFinishing);
        assertEquals("修改登录密码成功", ShadowToast.getTextOfLatestToast());

        assertEquals(10014, cloud.login(CloudAccount.PASSWORD));
        assertEquals(0, cloud.login("xyz789"));
    }
}
