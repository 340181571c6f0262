/*
 * Drives registration through the app's own screens against the local cloud server that FromStart
 * holds: the main screen's user area opens sign-in, sign-in opens registration, and the terms link
 * is checked to point at a bundled asset. The SMS-code request is then walked through four cases
 * in turn: a short number, a wrong image code, a number that is already registered, and finally a
 * new number. A too-short password is refused, the valid one finishes registration, and the
 * sign-in screen that follows arrives with the number filled in. Signing in then shows that number
 * on the main screen.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static com.syrifen.activity.FromStart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrifen.AppStart;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the sign-in screen a new user registers with the SMS and image codes the cloud replacement issued, then signs in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * A number the server has not seen before, unlike FromStart.PHONE, which the test uses to get
     * the already-registered refusal.
     */
    private static final String PHONE = "13800001111";

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        // Each test starts over from a new FromStart; tearDown stops the server it holds.
        start = new FromStart();
    }

    @After
    public void tearDown() {
        start.server.stop();
    }

    @Test
    public void registeredUserSignsIn() throws Exception {
        start.main.findViewById(R.id.user_area).performClick();
        // Each click starts a screen, and AppStart.follow hands the test that screen to drive
        // next.
        Activity login = AppStart.follow(start.main);
        login.findViewById(R.id.tv_right).performClick();
        final Activity register = AppStart.follow(login);
        register.findViewById(R.id.tv_contract).performClick();
        // The terms link is read from the intent the contract click started, as its "url" extra.
        String terms = shadowOf(register).getNextStartedActivity().getStringExtra("url");
        // AssetManager.open throws IOException when the file is absent, so this line fails the
        // test unless the terms page is bundled; closing the stream is all that is needed.
        register.getAssets().open(terms.replace("file:///android_asset/", "")).close();

        type(register, R.id.username, "1380000");
        register.findViewById(R.id.get_auth_code).performClick();
        // No await is needed here: a seven-digit number is refused on the screen before any
        // image-code dialog or server call.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.username, PHONE);
        register.findViewById(R.id.get_auth_code).performClick();
        // The valid number opens the image-code dialog; "x" is a wrong answer, so the server
        // refuses and no SMS is sent.
        type(ShadowDialog.getLatestDialog().findViewById(R.id.code), "x");
        ShadowDialog.getLatestDialog().findViewById(R.id.post_button).performClick();
        // Server replies arrive off the test thread, so the toast is polled for until it appears
        // instead of being read at once.
        await(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.username, FromStart.PHONE);
        register.findViewById(R.id.get_auth_code).performClick();
        // passImageCode answers the dialog correctly, so the refusal that follows comes from the
        // number being taken and not from the image code.
        start.passImageCode();
        await(() -> "发送失败. 该用户已注册".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.username, PHONE);
        register.findViewById(R.id.get_auth_code).performClick();
        start.passImageCode();
        await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

        // The server keeps the SMS codes it sends, so the test reads back the one it issued to
        // this number.
        type(register, R.id.det_auth_code, start.server.getSmsCode(PHONE, "1"));
        type(register, R.id.password, "abc12");
        ((CheckBox) register.findViewById(R.id.cb_contract)).setChecked(true);
        register.findViewById(R.id.user_sign_in_button).performClick();
        // "abc12" has five characters, one short of the six the rule needs, so the screen refuses
        // it locally and stays open.
        assertEquals("请输入6-20位数字和字母的组合", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        type(register, R.id.password, "abc123");
        register.findViewById(R.id.user_sign_in_button).performClick();
        // With six characters the form passes; the screen finishes only after the server accepts
        // the registration.
        await(register::isFinishing);

        final Activity signIn = AppStart.follow(register);
        // The sign-in screen started by registration already holds the new number.
        assertEquals(PHONE, ((TextView) signIn.findViewById(R.id.username)).getText().toString());
        signIn.findViewById(R.id.user_sign_in_button).performClick();
        await(signIn::isFinishing);
        Activity main = AppStart.back();
        // Only the second step back is kept; it is expected to land on the main screen, which now
        // shows the signed-in number.
        main = AppStart.back();
        assertEquals(PHONE, ((TextView) main.findViewById(R.id.tv_user_phone)).getText().toString());
    }
}
