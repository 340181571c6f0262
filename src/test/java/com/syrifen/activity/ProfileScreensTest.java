package com.syrifen.activity;

import static com.syrifen.activity.CloudAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.syrifen.account.AccountPreferences;
import com.syrifen.cloud.City;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile edits reach the cloud replacement (EditUserTask's fixed host) and come back at the next sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private CloudAccount cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudAccount();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void awaitResult(final Activity activity, String key, String value) throws Exception {
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(value, shadowOf(activity).getResultIntent().getStringExtra(key));
    }

    @Test
    public void nickNameAndEmailComeBackAtSignIn() throws Exception {
        Activity nick = Robolectric.setupActivity(ModifyNickNameActivity.class);
        type(nick, R.id.et_nick_name, "小明");
        nick.findViewById(R.id.tv_right).performClick();
        awaitResult(nick, "nick", "小明");

        Activity email = Robolectric.setupActivity(ModifyEmailActivity.class);
        type(email, R.id.et_nick_name, "ming@");
        email.findViewById(R.id.tv_right).performClick();
        assertEquals("邮箱地址不正确", ShadowToast.getTextOfLatestToast());
        type(email, R.id.et_nick_name, "ming@example.com");
        email.findViewById(R.id.tv_right).performClick();
        awaitResult(email, "email", "ming@example.com");

        cloud.preferences().setUserNickName("");
        assertEquals(0, cloud.login(CloudAccount.PASSWORD));
        assertEquals("小明", cloud.preferences().getUserNickName());
        assertEquals("ming@example.com", cloud.preferences().getEmail());
    }

    @Test
    public void chosenCityComesBackAtSignIn() throws Exception {
        Activity cities = Robolectric.setupActivity(CitiesListActivity.class);
        ListView list = cities.findViewById(R.id.listview);
        int position = 0;
        while (!"北京".equals(((City) list.getAdapter().getItem(position)).getName())) {
            position++;
        }
        assertEquals("B", ((City) list.getAdapter().getItem(position)).getSortKey());
        shadowOf(list).performItemClick(position);
        awaitResult(cities, "address", "北京");

        cloud.preferences().setArea("");
        assertEquals(0, cloud.login(CloudAccount.PASSWORD));
        assertEquals("北京", cloud.preferences().getArea());
    }

    @Test
    public void realNameIsSavedOnceTheIdNumberChecksOut() throws Exception {
        Activity idInfo = Robolectric.setupActivity(IdInfoActivity.class);
        type(idInfo, R.id.edtTxt_realname, "王小明");
        type(idInfo, R.id.edtTxt_id_num, "110105194912310021");
        idInfo.findViewById(R.id.btn_save_idinfo).performClick();
        assertEquals("身份证号错误", ShadowToast.getTextOfLatestToast());
        type(idInfo, R.id.edtTxt_id_num, "11010519491231002X");
        idInfo.findViewById(R.id.btn_save_idinfo).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult(idInfo, "realname", "王小明");

        AccountPreferences preferences = cloud.preferences();
        preferences.setRealName("");
        assertEquals(0, cloud.login(CloudAccount.PASSWORD));
        assertEquals("王小明", preferences.getRealName());
        assertEquals("11010519491231002X", preferences.getCardId());
        // stored values are shown masked and can no longer be edited
        Activity again = Robolectric.setupActivity(IdInfoActivity.class);
        EditText id = again.findViewById(R.id.edtTxt_id_num);
        assertEquals("110105********002X", id.getText().toString());
        assertFalse(id.isEnabled());
    }
}
