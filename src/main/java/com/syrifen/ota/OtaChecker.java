/*
 * Fetches a version JSON file over HTTP on a background thread, parses it with Gson into an OTA
 * object and compares its version code with a fixed build number. Back on the main thread, a newer
 * version triggers a toast and the upgrade dialog with the joined release notes. Otherwise a
 * "latest version" toast may show.
 */
package com.syrifen.ota;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.ota.json.OTA;
import com.application.AppLog;
import com.google.gson.Gson;

public class OtaChecker
{
    public static void checkForUpdate (final Context context, final boolean isManual)
    {
        new AsyncTask<String, Void, Boolean>()
        {
            OTA ota;

            @Override
            protected Boolean doInBackground (String... params)
            {
                try
                {
                    // Any failure here, including a network error or malformed JSON, is caught
                    // below and treated as no update.
                    final String json = AppContext.getInstance().getSession().httpGet("https://image.ota-host.example/app/official/apk_version.json");
                    if (TextUtils.isEmpty(json))
                    {
                        return false;
                    }

                    ota = new Gson().fromJson(json, OTA.class);
                    AppLog.debug(ota.getVersionName() + " " + ota.getVersionCode() + " " + ota.getDownload_url());
                    // Only a strictly larger remote code counts as newer: 20114 returns true,
                    // while 20113 or less returns false.
                    return ota.getVersionCode() > 20113;
                }
                catch (Exception e)
                {
                    AppLog.error("Exception", e.getLocalizedMessage(), e);
                    return false;
                }
            }

            @Override
            public void onPostExecute (Boolean aBoolean)
            {
                onResult(aBoolean);
            }

            public void onResult (Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                if (context == null)
                {
                    return;
                }

                if (aBoolean && ota != null)
                {
                    // Notes are built from the single release_note text first and then each entry
                    // of the release_notes list, one per line; either may be absent.
                    StringBuilder builder = new StringBuilder();
                    if (! TextUtils.isEmpty(ota.getRelease_note()))
                    {
                        builder.append(ota.getRelease_note()).append("\n");
                    }
                    if (ota.getRelease_notes() != null)
                    {
                        for (String item : ota.getRelease_notes())
                        {
                            builder.append(item).append("\n");
                        }
                    }
                    String release_note = builder.toString();
                    Toast.makeText(context, "发现新版本: V " + ota.getVersionName(), Toast.LENGTH_SHORT).show();
                    ActivityHelper.showUpgradeDialog(context, ota.getDownload_url(), ota.getVersionName(), release_note);
                }
                else if (! isManual)
                {
                    // When no update is found, or the check failed, the "already latest" toast
                    // shows only if isManual is false.
                    Toast.makeText(context, "已经是最新版", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
