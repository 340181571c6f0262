/*
 * Gives a test a cloud server with a registered user and the app launched on the home screen,
 * signed out, with the Mine tab shown. signIn, passImageCode and backWithResult drive the screens
 * as a user would. type and await are shared helpers. main tracks the current home-screen
 * activity, and signIn replaces it with the one back on top.
 */
package com.syrifen.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrifen.AppContext;
import com.syrifen.AppStart;
import com.syrifen.account.AccountPreferences;
import com.syrifen.jilintong.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.CloudServer;

/** From the start: the cloud replacement with a registered user, and the app launched on MainActivity. */
class FromStart {

    static final String PHONE = "13912345678";
    static final String PASSWORD = "abc123";

    final CloudServer server;
    Activity main;

    /**
     * Registers before launching. It then logs out so the user exists but the screens start signed
     * out.
     */
    FromStart() throws Exception {
        server = AppStart.cloud();
        AppStart.register(server, PHONE, PASSWORD);
        main = AppStart.launch();
        AppContext.getInstance().getSession().logout();
        main.findViewById(R.id.rb_mine).performClick();
    }

    /** Signs in from the Mine tab as the user does; back on MainActivity. */
    Activity signIn(String password) throws Exception {
        main.findViewById(R.id.user_area).performClick();
        final Activity login = AppStart.follow(main);
        type(login, R.id.username, PHONE);
        type(login, R.id.password, password);
        login.findViewById(R.id.user_sign_in_button).performClick();
        await(login::isFinishing);
        // main is replaced with the activity back on top after the sign-in screen is popped.
        return main = AppStart.back();
    }

    /** Back from an activity that finished with a result, which the one below receives. */
    static Activity backWithResult(Activity child) {
        // Pops the finished child first, then gives its request intent, result code and data to
        // the activity now on top.
        Activity parent = AppStart.back();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return parent;
    }

    /** Reads the code image that the image-code dialog shows and sends it on, as the user does. */
    void passImageCode() throws Exception {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits until the dialog's code image has loaded, before the code is typed.
        await(() -> ((ImageView) dialog.findViewById(R.id.code_image_view)).getDrawable() != null);
        // The server returns the code it issued, which is typed as the user would.
        type(dialog.findViewById(R.id.code), server.getImageCode());
        dialog.findViewById(R.id.post_button).performClick();
    }

    AccountPreferences preferences() {
        return AppContext.getInstance().getAccountProvider()
                .getPreferences(AppContext.getInstance().getSession().getUsername());
    }

    static void type(Activity activity, int id, String text) {
        type(activity.findViewById(id), text);
    }

    static void type(Object view, String text) {
        ((EditText) view).setText(text);
    }

    /**
     * Fails the test if AppStart.waitFor reports that done never held.
     */
    static void await(BooleanSupplier done) throws Exception {
        assertTrue(AppStart.waitFor(done));
    }
}
