/*
 * Lists merchants from a local table that is refreshed from a remote JSON feed, and filters them
 * by a search keyword and an optional area. loadSellers replaces the Seller table in the
 * background and then calls updateList. updateList is the single query path: it reads the shared
 * keyword and area fields, adds any new area names to areas, records successful keywords in
 * searchHistory, and refreshes the adapter and the empty-state view. The area buttons are built
 * once, from whatever areas holds when the panel is first opened. searchHistory is read from
 * preferences in onCreate and written back in onDestroy.
 */
package com.syrifen.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.businesses.BusinessInfo;
import com.syrifen.businesses.BusinessListAdapter;
import com.syrifen.businesses.json.SellerList;
import com.syrifen.businesses.table.Seller;
import com.syrifen.jilintong.R;
import com.application.AppLog;
import com.application.util.JsonUtil;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BusinessesActivity extends AppCompatActivity {
    private View errorLayout;

    private ListView listView;

    private BusinessListAdapter adapter;

    private String keyword = "";
    private static final String TAG = "BusinessesAct";
    private View searchLayout;
    private AutoCompleteTextView searchText;

    private List<String> searchHistory;
    private ViewGroup navView;
    /**
     * Empty means no area filter; otherwise updateList adds an area condition.
     */
    private String area = "";
    /**
     * Filled both from the feed's area list and from the areas of queried rows; addAreaViews reads
     * it only once.
     */
    private List<String> areas = new ArrayList<>();
    /**
     * Set from addAreaViews' result, which is always true, so the area buttons are built on the
     * first open only.
     */
    private boolean areaViewsAdded = false;
    private TextView titleText;
    private String title;

    @Override
    protected void onDestroy() {
        saveSearchHistory();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_businesses);

        // 标题
        title = getString(R.string.businesses_title);
        ActivityHelper.setupTitleBar(this, title, getString(R.string.area), "返回", new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 地区
                if (navView.getVisibility() == View.VISIBLE) {
                    navView.setVisibility(View.GONE);
                    // Hiding the panel clears the area filter, but the list is only requeried on
                    // the next updateList call.
                    area = "";
                } else {
                    navView.setVisibility(View.VISIBLE);
                    if (!areaViewsAdded) {
                        areaViewsAdded = addAreaViews();
                    }
                }
            }
        });
        titleText = findViewById(R.id.title_text);

        errorLayout = findViewById(R.id.error_layout);

        // 地区选择
        navView = findViewById(R.id.ll_area);

        // 搜索
        searchLayout = findViewById(R.id.search_layout);
        searchText = findViewById(R.id.search);

        // Must run after searchText is found, because setSearchAdapter attaches the history
        // adapter to it.
        loadSearchHistory();
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (searchText.getVisibility() != View.VISIBLE) {
                    searchText.setVisibility(View.VISIBLE);
                    searchText.requestFocus();

                    ShowKeyboard();
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                AppLog.debug(TAG, "beforeTextChanged" + s.toString());
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                AppLog.debug(TAG, "onTextChanged" + s.toString());
            }

            @Override
            public void afterTextChanged(final Editable s) {
                AppLog.debug(TAG, "afterTextChanged" + s.toString());
                String keyword = s.toString();
                // This equality check skips a requery when the text is set to the current keyword.
                // It also makes onSearch a no-op after the watcher has already applied the same
                // text.
                if (keyword != null && !keyword.equals(BusinessesActivity.this.keyword)) {
                    BusinessesActivity.this.keyword = keyword;
                    updateList(keyword);
                }
            }
        });

        // 列表
        listView = findViewById(R.id.list_view);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                navView.setVisibility(View.GONE);
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks after the area panel is hidden.
                return false;
            }
        });
        adapter = new BusinessListAdapter(getApplicationContext(), R.layout.bs_item, null);
        // Runs before the network load so that rows already stored in the local table show
        // immediately.
        updateList(keyword);
        listView.setAdapter(adapter);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        // 数据加载
        loadSellers();
    }

    /**
     * Adds one centred, full-width TextView per non-empty area. Each click goes to onAreaSearch.
     */
    private boolean addAreaViews() {
        for (String a : areas) {
            if (!TextUtils.isEmpty(a)) {

                // 区域视图
                TextView areaView = new TextView(this);
                areaView.setGravity(Gravity.CENTER);
                areaView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                areaView.setText(a);
                areaView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        onAreaSearch(v);
                    }
                });

                navView.addView(areaView);
            }
        }
        return true;
    }

    private void saveSearchHistory() {
        // Preferences are keyed by the class name. A string set drops duplicates and does not keep
        // the history's order.
        SharedPreferences preferences = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        Set<String> set = new HashSet<>();
        if (searchHistory != null) {
            for (String s : searchHistory) {
                set.add(s);
            }
        }
        AppLog.debug(TAG, Arrays.toString(set.toArray()));
        preferences.edit().putStringSet("search", set).apply();
    }

    private void loadSearchHistory() {
        SharedPreferences preferences = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        // The loaded order is the set's iteration order. With no saved set, the history starts
        // empty but is non-null, which updateList relies on.
        Set<String> set = preferences.getStringSet("search", null);
        searchHistory = new ArrayList<>();
        if (set != null) {
            for (String s : set) {
                searchHistory.add(s);
            }
        }
        AppLog.debug(TAG, Arrays.toString(searchHistory.toArray()));
        setSearchAdapter(searchHistory);
    }

    private void setSearchAdapter(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                BusinessesActivity.this,
                android.R.layout.simple_dropdown_item_1line,
                list);

        searchText.setAdapter(adapter);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            AppLog.debug(TAG, "hideSoftInput");
            imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
        }
    }

    public void ShowKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED is used because focus alone may not raise the keyboard when the field has
        // just become visible.
        imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
    }

    private void loadSellers() {
        new AsyncTask<String, String, Boolean>() {

            @Override
            protected Boolean doInBackground(final String[] params) {
                // Runs on the background thread. A null result (no usable response) returns false,
                // and the table is left unchanged.
                SellerList sellerList = AppContext.getInstance().getSession().getJson("http://images.example/store/store.json", SellerList.class);
                if (sellerList == null) {
                    return false;
                }
                if (sellerList.getArea() != null) {
                    // The feed's area list replaces the field outright, so areas already gathered
                    // by updateList are dropped until the next query re-adds them.
                    areas = sellerList.getArea();
                }
                List<SellerList.ListBean> list = sellerList.getList();
                if (list == null) {
                    // A feed with no list keeps the existing rows but still triggers a refresh.
                    return true;
                }
                try {
                    // All stored sellers are deleted before the new ones are written, so the table
                    // mirrors the latest feed. An exception partway through leaves only the rows
                    // written so far.
                    SugarRecord.deleteAll(Seller.class);
                    for (SellerList.ListBean item : list) {
                        if (item != null) {
                            Seller seller = new Seller();
                            seller.setName(item.getName());
                            seller.setAddress(item.getAddress());
                            seller.setInfo(item.getInfo());
                            seller.setTel(item.getTel());
                            seller.setRecharge(item.getRecharge());
                            seller.setArea(item.getArea());
                            String url = item.getIconUrl();
                            // Relative icon paths are prefixed with the feed's base directory. For
                            // example, "a.png" becomes the store directory URL followed by
                            // "a.png"; values starting with "http" are kept as they are.
                            if (url != null && !url.startsWith("http")) {
                                url = "http://images.example/store/" + url;
                            }
                            seller.setIconUrl(url);
                            SugarRecord.update(seller);
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("Exception", e.getLocalizedMessage(), e);
                }
                return true;
            }

            @Override
            public void onPostExecute(final Boolean aBoolean) {
                // The list is refreshed whether or not the load succeeded, so stored data stays on
                // screen after a failed fetch.
                finishLoad(aBoolean);
            }

            private void finishLoad(final Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // 通知刷新
                updateList(keyword);
            }


        }.execute();
    }

    public void onAreaSearch(final View view) {
        if (view instanceof TextView) {
            area = ((TextView) view).getText().toString();
            // The "全城" entry clears the area filter rather than matching an area of that name.
            if (area.equals("全城")) {
                area = "";
            }
            // 设置标题
            titleText.setText(title + (TextUtils.isEmpty(area) ? "" : ("-" + area)));

            updateList(keyword);

            // Every area button is reset to gray, and then the clicked one is coloured orange, so
            // exactly one appears selected.
            int count = navView.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = navView.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(Color.GRAY);
                }
            }
            ((TextView) view).setTextColor(getResources().getColor(R.color.orange));
        }
    }

    public void onSearch(final View view) {
        String k = searchText.getText().toString();
        // 更新
        if (!k.equals(keyword)) {
            keyword = k;
            updateList(keyword);
        }
    }

    /**
     * Matches name or address containing the keyword, or tel equal to it exactly. The area is
     * bound without wildcards, so it has to match the whole stored value. Results are sorted by
     * area ascending and capped at 100 rows. For example, keyword "cafe" with area "East" binds
     * "%cafe%", "%cafe%", "cafe", "East".
     */
    private void updateList(final String keyword) {
        // 查询
        List<BusinessInfo> list = new ArrayList<>();

        String whereString = "(name like ? or address like ? or tel = ?) "
                + (TextUtils.isEmpty(area) ? "" : "and area like ?");
        String likeKeyword = "%" + keyword + "%";
        String[] whereArgs = TextUtils.isEmpty(area)
                ? new String[]{likeKeyword, likeKeyword, String.valueOf(keyword)}
                : new String[]{likeKeyword, likeKeyword, String.valueOf(keyword), area};
        AppLog.debug(TAG, "updateList " + whereString);
        List<Seller> sellerList = SugarRecord.find(Seller.class, whereString, whereArgs, null, " area asc", "100");
        for (Seller seller : sellerList) {
            BusinessInfo businessInfo = new BusinessInfo();
            businessInfo.parseFrom(JsonUtil.toStringMap(seller));
            list.add(businessInfo);
            // This local area shadows the filter field; it is the row's own area, added to areas
            // so that the next panel build can offer it.
            String area = businessInfo.getArea();
            if (!areas.contains(area)) {
                areas.add(area);
            }
        }

        // 保存搜索记录
        if (keyword != null && !sellerList.isEmpty() && !searchHistory.contains(keyword)) {
            String key = null;
            for (String k : searchHistory) {
                if (keyword.contains(k)) {
                    key = k;
                }
            }
            if (key != null) {
                searchHistory.remove(key);
            }
            searchHistory.add(keyword);
        }

        // 刷新界面
        adapter.setItems(list);
        // The error view doubles as the empty-result indicator and is shown whenever the filtered
        // list is empty.
        if (adapter.getCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }
}
