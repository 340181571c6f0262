/*
 * Drives sign-in end to end: a user is registered on the cloud replacement, the main screen is
 * launched, the Mine tab's user area opens the login screen, and the typed credentials must close
 * it and fill the Mine tab with the phone and a logout button. setUp takes the server and clears
 * any session an earlier test left, so the user area leads to login and not to the account.
 * tearDown stops the server so the next test can start its own.
 */
package com.syrifen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.AppStart;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CloudServer;

/** Sign-in from the Mine tab with a user registered on the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.cloud();
        AppContext.getInstance().getSession().logout();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signInShowsAccountOnMineTab() throws Exception {
        AppStart.register(cloud, "13912345678", "abc123");
        Activity main = AppStart.launch();
        main.findViewById(R.id.rb_mine).performClick();
        main.findViewById(R.id.user_area).performClick();
        final Activity login = AppStart.follow(main);
        assertEquals(LoginActivity.class, login.getClass());

        ((EditText) login.findViewById(R.id.username)).setText("13912345678");
        ((EditText) login.findViewById(R.id.password)).setText("abc123");
        login.findViewById(R.id.user_sign_in_button).performClick();

        // Sign-in completes after the click returns, so the test polls until the login screen
        // finishes instead of asserting at once; a false result from waitFor fails the test.
        assertTrue(AppStart.waitFor(login::isFinishing));
        // Going back must land on the very same main instance, so the Mine tab views read below
        // are the ones that were updated.
        assertEquals(main, AppStart.back());
        assertEquals("13912345678", ((TextView) main.findViewById(R.id.tv_user_phone)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_logout).isShown());
    }
}
