/*
 * Shows outlet names from the local OutletsTable sorted by name, then refreshes that table from a
 * remote JSON array on a background task and redraws the list. Tapping a name adds a detail
 * fragment for it over the list and puts that transaction on the back stack. The adapter is the
 * shared state: updateList replaces its contents, and the click handler reads a name from it by
 * position.
 */
package com.syrifen.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrifen.AppContext;
import com.syrifen.activity.outlets.table.OutletsTable;
import com.syrifen.fragment.OnFragmentInteractionListener;
import com.syrifen.fragment.OutletsDetailFragment;
import com.syrifen.jilintong.R;
import com.application.AppLog;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务网点：网点列表取自本地表 OutletsTable，每次打开时从网点列表 JSON 刷新；点一个网点，
 * OutletsDetailFragment 显示它的地址、电话、营业时间和业务。
 */
public class OutletsActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    private static final String TAG = "OutletsActivity";

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlets);

        ActivityHelper.setupTitleBar(this, getString(R.string.location), null, "返回", null);

        ListView listView = findViewById(R.id.list_view);
        // Starts empty on a mutable list, which clear and addAll in updateList need.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap adds a new fragment; the back stack entry lets Back remove it again.
                getFragmentManager().beginTransaction()
                        .add(R.id.fl_detail, OutletsDetailFragment.newInstance(adapter.getItem(position), null))
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Stored rows show first, so the list is filled while the download runs.
        updateList();
        loadOutlets();
    }

    private void updateList() {
        List<String> names = new ArrayList<>();
        // Only the order-by argument is set, so every row is read, sorted by name.
        for (OutletsTable outlet : SugarRecord.find(OutletsTable.class, null, null, null, "name", null)) {
            names.add(outlet.getName());
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private void loadOutlets() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                OutletsTable[] outlets = AppContext.getInstance().getSession().getJson("http://images.example/outlets/outlets.json", OutletsTable[].class);
                // A null result leaves the stored rows untouched and skips the redraw.
                if (outlets == null) {
                    return false;
                }
                try {
                    // Old rows are dropped before the new ones are saved, so the table holds only
                    // the latest list; if saving throws, the error is logged and the task still
                    // reports true, and the list shows whatever rows were stored.
                    SugarRecord.deleteAll(OutletsTable.class);
                    for (OutletsTable outlet : outlets) {
                        SugarRecord.save(outlet);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, e.getLocalizedMessage(), e);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                // Skips the redraw once the activity is finishing.
                if (loaded && !isFinishing()) {
                    updateList();
                }
            }
        }.execute();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
