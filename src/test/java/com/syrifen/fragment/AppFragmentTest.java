/*
 * Taps cells of the main screen's grid to check what happens before a cell's screen opens. A cell
 * opens the login screen until a user is signed in, and then its own screen. An NFC cell shows a
 * dialog while NFC is off, and that dialog leads to the NFC settings. The session is a shared
 * instance, so it is logged out both before and after each test, and the local cloud started in
 * setUp is stopped in tearDown.
 */
package com.syrifen.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.client.ApiClient;
import com.syrifen.AppContext;
import com.syrifen.AppStart;
import com.syrifen.activity.LoginActivity;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.CloudServer;

/** What the home grid decides before a cell opens its screen: a signed-in user, NFC switched on. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {

    private CloudServer cloud;
    private Activity main;
    private ApiClient session;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.cloud();
        // a phone with NFC hardware
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The NFC feature is set before launch, so the app has an NFC adapter to find.
        main = AppStart.launch();
        session = AppContext.getInstance().getSession();
        // Each test starts signed out whatever an earlier test left behind.
        session.logout();
    }

    @After
    public void tearDown() {
        session.logout();
        cloud.stop();
    }

    /**
     * Clicks the button of every grid cell whose label equals the given string; if none matches,
     * nothing is clicked and the assertion after the tap fails.
     */
    private void tap(int title) {
        ViewGroup grid = main.findViewById(R.id.gridlayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (main.getString(title).equals(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString())) {
                grid.getChildAt(i).findViewById(R.id.button).performClick();
            }
        }
    }

    /**
     * Only the session's user name and phone are set, with no server call; as these tests use it,
     * that is enough for the grid to treat the user as signed in.
     */
    private void signIn() {
        session.setUserName("13912345678");
        session.setPhone("13912345678");
    }

    @Test
    public void cellOpensLoginUntilSignedIn() {
        tap(R.string.card_num_changer);
        // While signed out, the cell starts LoginActivity instead of its own screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn();
        tap(R.string.card_num_changer);
        assertEquals("com.syrifen.activity.CardNumChangerActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nfcOffDialogOpensNfcSettings() {
        signIn();
        // The adapter exists but is switched off, which is the case that brings up the dialog.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(false);
        tap(R.string.qu_yu);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.nfc_not_open), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The dialog's button starts the system NFC settings screen.
        dialog.findViewById(R.id.post_button).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
