package com.syrifen.advertisement;

import android.os.AsyncTask;

import com.syrifen.AppContext;
import com.syrifen.advertisement.json.AdList;
import com.syrifen.advertisement.table.AdTable;
import com.application.AppLog;
import com.orm.SugarRecord;

import java.util.List;

/**
 * 广告数据缓存
 */
public class AdListLoader extends AsyncTask<String, Integer, Boolean> {
    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected Boolean doInBackground(String... params) {
        return syncAdsToDatabase(params);
    }

    /**
     * Returns false only when the fetch gives no list object. A null list, or an exception while
     * writing rows, still returns true.
     */
    protected Boolean syncAdsToDatabase(String... params) {
        String url = "https://images.example/app/official/ad.json";
        AdList adList;
        adList = AppContext.getInstance().getSession().fetch(url, AdList.class);
        if (adList == null)
            return false;
        List<AdList.ListBean> list = adList.getList();
        // With no list in the response, the table is left as it was.
        if (list != null) {
            try {
                SugarRecord.deleteAll(AdTable.class);
                for (AdList.ListBean it : list) {

                    if (it != null) {
                        AdTable item = new AdTable();
                        item.setName(it.getName());
                        String url1 = it.getImageUrl();
                        // Paths that do not start with "http" are treated as relative to the ad
                        // folder, e.g. "a.png" becomes that folder plus "a.png". A null URL throws
                        // here.
                        if (!url1.startsWith("http")) {
                            url1 = "https://images.example/app/official/" + url1;
                        }
                        item.setImageUrl(url1);
                        String url2 = it.getLinkUrl();
                        if (!url2.startsWith("http")) {
                            url2 = "https://images.example/app/official/" + url2;
                        }
                        item.setLinkUrl(url2);
                        item.genId();
                        SugarRecord.update(item);
                    }
                }
            } catch (Exception e1) {
                AppLog.error("Exception", e1.getLocalizedMessage(), e1);
            }
        }

        return true;
    }

}
