/*
 * Runs on an AsyncTask background thread and sends the signed-in user's profile to the server. It
 * fills a new EditPostJson from two sources: the ApiClient session supplies username, password,
 * mobile and IMEI, and that user's AccountPreferences supply sex, area, email, real name,
 * nickname, city and card id. Device OS version and model are added, then the whole object is
 * posted to HttpsHost + "/app/user/data". The task returns true only when the response res_code is
 * "0".
 */
package com.syrifen.cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.account.v3.json.Account;
import com.application.client.ApiClient;

public class EditUserTask extends AsyncTask<Void, Void, Boolean>
{

    /**
     * This is a singleton, fetched once for each task instance.
     */
    private AccountAdapter                           mAccountAdapter = AccountAdapter.getInstance();
    private com.syrifen.account.v3.json.Account.EditPostJson postJson;

    @Override
    protected Boolean doInBackground(Void... params) {
        // A fresh object is built on each run, so fields from an earlier run are never reused.
        postJson =new com.syrifen.account.v3.json.Account.EditPostJson();
        ApiClient session = AppContext.getInstance().getSession();
        // Preferences are looked up by the session username, so the profile sent always belongs to
        // the logged-in user.
        AccountPreferences preferences = mAccountAdapter.getPreferences(session
                .getUsername());

        postJson.setUsername(session.getUsername());
        postJson.setPassword(session.getPassword());
        postJson.setSex(preferences.getSex());
        // The address field is filled from the preference area value.
        postJson.setAddress(preferences.getArea());
        postJson.setEmail(preferences.getEmail());
        postJson.setMobile(session.getMobile());
        postJson.setReal_name(preferences.getRealName());
        postJson.setImei(session.getImei());
        postJson.setNick(preferences.getUserNickName());
        // A missing city_id is sent as "" instead of null. The key is read twice.
        postJson.setCity_id(preferences.getString("city_id")== null?"":preferences.getString("city_id"));
        postJson.setCard_id(preferences.getCardId());
        postJson.setSystem_ver(com.application.util.DeviceInfo2.getSystemVersion());
        postJson.setMobile_type(com.application.util.DeviceInfo2.getMobileModel());
        try {
            String code = session.request(Constants.HttpsHost + "/app/user/data",
                    postJson, Account.EditRespondJson.class).getRes_code();
            // Using "0".equals means a null res_code counts as failure rather than throwing.
            if ("0".equals(code))
            {
                return true;
            }
        } catch (Exception e) {
            // Any exception from building or sending the request is logged as a warning, and the
            // task reports failure.
            Log.w("Exception", e.getLocalizedMessage(), e);
            return false;
        }
        return false;
    }

}
