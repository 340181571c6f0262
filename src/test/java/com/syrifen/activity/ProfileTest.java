/*
 * Edits profile fields on the account page and checks they come back from the server after signing
 * out and in. openDetail taps the phone on main's Mine tab, openRow taps a row on the account page
 * and returns the screen it opened, backWithResult returns to the page with the edit screen's
 * result, and again signs out and in before reopening it. Before calling again, tests blank the
 * values kept in preferences, so what the page shows afterwards must come from the server.
 * tearDown stops FromStart's server; one test stops it early to see a failed save.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static com.syrifen.activity.FromStart.backWithResult;
import static com.syrifen.activity.FromStart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrifen.AppStart;
import com.syrifen.cloud.City;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Mine, account page: profile edits saved on the cloud replacement (EditUserTask's fixed host) and shown after signing in again. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        start = new FromStart();
    }

    @After
    public void tearDown() {
        start.server.stop();
    }

    private Activity openDetail() {
        start.main.findViewById(R.id.tv_user_phone).performClick();
        return AppStart.follow(start.main);
    }

    private Activity openRow(Activity detail, int row) {
        detail.findViewById(row).performClick();
        return AppStart.follow(detail);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs out and in again, and opens the account page. */
    private Activity again(Activity detail) throws Exception {
        // Back from the account page lands on main, whose logout button is tapped.
        AppStart.back().findViewById(R.id.btn_logout).performClick();
        start.signIn(FromStart.PASSWORD);
        return openDetail();
    }

    @Test
    public void nickNameEmailAndSexComeBack() throws Exception {
        start.signIn(FromStart.PASSWORD);
        Activity detail = openDetail();
        // The account page masks the phone the same way as main: first three and last four digits.
        assertEquals("139****5678", text(detail, R.id.tv_old_mobile));
        final Activity nick = openRow(detail, R.id.ll_nick_name);
        type(nick, R.id.et_nick_name, "小明");
        nick.findViewById(R.id.tv_right).performClick();
        await(nick::isFinishing);
        detail = backWithResult(nick);
        assertEquals("小明", text(detail, R.id.tv_nick_name));

        final Activity email = openRow(detail, R.id.ll_modify_email);
        // The email screen reuses the et_nick_name field id; an address with nothing after @ is
        // refused locally with an immediate toast.
        type(email, R.id.et_nick_name, "ming@");
        email.findViewById(R.id.tv_right).performClick();
        assertEquals("邮箱地址不正确", ShadowToast.getTextOfLatestToast());
        type(email, R.id.et_nick_name, "ming@example.com");
        email.findViewById(R.id.tv_right).performClick();
        await(email::isFinishing);
        detail = backWithResult(email);
        assertEquals("ming@example.com", text(detail, R.id.tv_email));

        detail.findViewById(R.id.ll_choose_sex).performClick();
        // The sex choice is a dialog on the account page itself, so no screen finishes; the test
        // waits for the label instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_female).performClick();
        final Activity shown = detail;
        await(() -> "女".equals(text(shown, R.id.tv_sex)));

        // Clearing the stored nickname means the one shown after signing in again must come from
        // the server, on both main and the account page.
        start.preferences().setUserNickName("");
        detail = again(detail);
        assertEquals("小明", text(start.main, R.id.mine_nick_name));
        assertEquals("小明", text(detail, R.id.tv_nick_name));
        assertEquals("ming@example.com", text(detail, R.id.tv_email));
        assertEquals("女", text(detail, R.id.tv_sex));
    }

    @Test
    public void cityAndRealNameComeBack() throws Exception {
        start.signIn(FromStart.PASSWORD);
        Activity detail = openDetail();
        final Activity cities = openRow(detail, R.id.ll_user_address);
        ListView list = cities.findViewById(R.id.listview);
        int position = 0;
        // Scans to the city by name rather than relying on a fixed position in the list.
        while (!"北京".equals(((City) list.getAdapter().getItem(position)).getName())) {
            position++;
        }
        // Checks the sort key the list gives this city.
        assertEquals("B", ((City) list.getAdapter().getItem(position)).getSortKey());
        shadowOf(list).performItemClick(position);
        await(cities::isFinishing);
        detail = backWithResult(cities);
        assertEquals("北京", text(detail, R.id.tv_account_addr));

        final Activity idInfo = openRow(detail, R.id.ll_id_info);
        type(idInfo, R.id.edtTxt_realname, "王小明");
        // This 18-digit number is refused at once; the one below differs only in its last
        // character, X, and is accepted.
        type(idInfo, R.id.edtTxt_id_num, "110105194912310021");
        idInfo.findViewById(R.id.btn_save_idinfo).performClick();
        assertEquals("身份证号错误", ShadowToast.getTextOfLatestToast());
        type(idInfo, R.id.edtTxt_id_num, "11010519491231002X");
        idInfo.findViewById(R.id.btn_save_idinfo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save asks for confirmation in a dialog; its positive button sends the request, after
        // which the screen finishes.
        await(idInfo::isFinishing);
        detail = backWithResult(idInfo);
        assertEquals("王小明", text(detail, R.id.tv_account_name));

        // Both preferences are blanked so the area and name shown after signing in again come from
        // the server.
        start.preferences().setArea("");
        start.preferences().setRealName("");
        detail = again(detail);
        assertEquals("北京", text(detail, R.id.tv_account_addr));
        assertEquals("王小明", text(detail, R.id.tv_account_name));
        // the stored ID is shown masked and can no longer be changed
        EditText id = openRow(detail, R.id.ll_id_info).findViewById(R.id.edtTxt_id_num);
        // The mask keeps the first six and last four characters and stars the eight between:
        // 110105, eight stars, 002X, 18 in all.
        assertEquals("110105********002X", id.getText().toString());
        assertFalse(id.isEnabled());
    }

    /** A save that does not reach the cloud leaves the ID fields open for another try. */
    @Test
    public void idInfoNotSavedCanBeEnteredAgain() throws Exception {
        start.signIn(FromStart.PASSWORD);
        Activity detail = openDetail();
        Activity idInfo = openRow(detail, R.id.ll_id_info);
        type(idInfo, R.id.edtTxt_realname, "王小明");
        type(idInfo, R.id.edtTxt_id_num, "11010519491231002X");
        // Stopping the server before the save makes the request fail; tearDown stops it again.
        start.server.stop();
        idInfo.findViewById(R.id.btn_save_idinfo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
        AppStart.back();
        // Reopening the screen must show the ID field enabled and the save button visible, since
        // nothing was stored.
        idInfo = openRow(detail, R.id.ll_id_info);
        assertTrue(idInfo.findViewById(R.id.edtTxt_id_num).isEnabled());
        assertEquals(View.VISIBLE, idInfo.findViewById(R.id.btn_save_idinfo).getVisibility());
    }

    /** The city screen shows the city nearest the device's network position, and saves it as an empty area. */
    @Test
    public void cityFromPosition() throws Exception {
        // Permissions are granted so the city screen may read a position; none is set yet, so it
        // first reports failure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        start.signIn(FromStart.PASSWORD);
        Activity detail = openDetail();
        final Activity none = openRow(detail, R.id.ll_user_address);
        await(() -> "获取位置信息失败".equals(text(none, R.id.tv_location)));
        // With no position, the account area stays empty.
        assertEquals("", text(AppStart.back(), R.id.tv_account_addr));

        position(43.8171, 125.3235);
        final Activity changchun = openRow(detail, R.id.ll_user_address);
        // The first resolved city is also saved as the area, since the area was empty.
        await(() -> "长春".equals(text(changchun, R.id.tv_location)) && "长春".equals(start.preferences().getArea()));
        AppStart.back();

        position(30.2741, 120.1551);
        final Activity hangzhou = openRow(detail, R.id.ll_user_address);
        await(() -> "杭州".equals(text(hangzhou, R.id.tv_location)));
        // The second city is shown but not saved: the area keeps the first city because it is no
        // longer empty.
        assertEquals("长春", start.preferences().getArea());
    }

    private static void position(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Each call replaces the network provider's last known location, which the next city
        // screen opened reads.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }
}
