/*
 * Keeps the card info string, the last server refresh time and the secure element id in a private
 * SharedPreferences file named after this class; each setter writes asynchronously through apply.
 */
package com.syrifen.tsm;

import android.content.Context;
import android.content.SharedPreferences;

public class TsmPrefs {

    SharedPreferences prefs;

    public TsmPrefs(Context context) {
        this.prefs = context.getSharedPreferences(TsmPrefs.class.getName(), Context.MODE_PRIVATE);
    }

    public void setCardInfo(String info) {
        prefs.edit().putString("action_city_card_info", info).apply();
    }

    public String getCardInfo() {
        return prefs.getString("action_city_card_info", "");
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        prefs.edit().putLong("update_token_timestamp", updateTimestamp).apply();
    }

    public long getUpdateTimestamp() {
        return prefs.getLong("update_token_timestamp", 0);
    }

    public void setSeid(String seid) {
        prefs.edit().putString("seid", seid).apply();
    }

    public String getSeid() {
        // Returns null when nothing is stored, while getCardInfo returns an empty string, so
        // callers test both with TextUtils.isEmpty.
        return prefs.getString("seid", null);
    }
}
