/*
 * Lets the user pick a city from a fixed list with a letter index, and at the same time locates
 * the device once with the Baidu location SDK. onCreate starts the location client, builds and
 * sorts the City list, and binds it to CityAdapter, whose section methods drive the fast-scroll
 * index and the letter headers. A list tap, or the first network fix when the account has no
 * stored area, launches SaveCityTask. Only a save started by a tap that succeeds returns the city
 * under "address" and closes the screen. The listener, the task and the back handler share
 * selectedCity, saveTask and fromResult.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.cloud.City;
import com.syrifen.cloud.EditUserTask;
import com.syrifen.jilintong.R;
import com.syrifen.util.PinyinUtil;
import com.syrifen.widget.IndexableListView;
import com.application.client.ApiClient;
import com.application.permissions.BaseActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CitiesListActivity extends BaseActivity {

    /**
     * Request code passed by showMySelfWithData; the caller matches it in onActivityResult to read
     * the "address" extra.
     */
    public final static int ADDRESS = 5;
    private TextView backView;
    private TextView titleView;
    private IndexableListView listView;
    private ArrayList<City> cities;
    private TextView locationView;
    /**
     * City name from the last network location fix; it stays null until one arrives, and
     * onBackPressed hands it back.
     */
    private String selectedCity;
    private LocationClient locationClient;
    private SaveCityTask saveTask;
    private ApiClient userSession;
    private AccountAdapter accountManager = AccountAdapter.getInstance();
    private BDLocationListener locationListener = new CityLocationListener();
    /**
     * True only while a save started by a list tap is pending, so an automatic save from the
     * location fix does not close the screen.
     */
    private boolean fromResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        setContentView(R.layout.activity_cities_list);
        userSession = AppContext.getInstance().getSession();
        locationView = findViewById(R.id.tv_location);
        locationClient = new LocationClient(this.getApplicationContext());
        initLocation();
        // The listener is registered before start(), so the fix requested by start() reaches it.
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
        initTitleBar();
        cities = new ArrayList<>();

        // Each entry holds the name, its pinyin from PinyinUtil and the index letter from
        // getSortLetter; 重庆 and 长春 below pass literal pinyin instead.
        City city = new City("安顺", PinyinUtil.toPinyin("安顺"), getSortLetter(PinyinUtil.toPinyin("安顺")));
        cities.add(city);

        city = new City("北京", PinyinUtil.toPinyin("北京"), getSortLetter(PinyinUtil.toPinyin("北京")));
        cities.add(city);

        city = new City("毕节", PinyinUtil.toPinyin("毕节"), getSortLetter(PinyinUtil.toPinyin("毕节")));
        cities.add(city);

        city = new City("宝山", PinyinUtil.toPinyin("宝山"), getSortLetter(PinyinUtil.toPinyin("宝山")));
        cities.add(city);


        city = new City("滨海", PinyinUtil.toPinyin("滨海"), getSortLetter(PinyinUtil.toPinyin("滨海")));
        cities.add(city);

        city = new City("成都", PinyinUtil.toPinyin("成都"), getSortLetter(PinyinUtil.toPinyin("成都")));
        cities.add(city);

        city = new City("重庆", "chongqing", getSortLetter("chongqing"));
        cities.add(city);

        city = new City("长春", "changchun", getSortLetter("changchun"));
        cities.add(city);

        city = new City("东莞", PinyinUtil.toPinyin("东莞"), getSortLetter(PinyinUtil.toPinyin("东莞")));
        cities.add(city);

        city = new City("大连", PinyinUtil.toPinyin("大连"), getSortLetter(PinyinUtil.toPinyin("大连")));
        cities.add(city);

        city = new City("大庆", PinyinUtil.toPinyin("大庆"), getSortLetter(PinyinUtil.toPinyin("大庆")));
        cities.add(city);


        city = new City("鄂尔多斯", PinyinUtil.toPinyin("鄂尔多斯"), getSortLetter(PinyinUtil.toPinyin("鄂尔多斯")));
        cities.add(city);


        city = new City("福州", PinyinUtil.toPinyin("福州"), getSortLetter(PinyinUtil.toPinyin("福州")));
        cities.add(city);

        city = new City("阜阳", PinyinUtil.toPinyin("阜阳"), getSortLetter(PinyinUtil.toPinyin("阜阳")));
        cities.add(city);

        city = new City("九寨沟", PinyinUtil.toPinyin("九寨沟"), getSortLetter(PinyinUtil.toPinyin("九寨沟")));
        cities.add(city);

        city = new City("吉林", PinyinUtil.toPinyin("吉林"), getSortLetter(PinyinUtil.toPinyin("吉林")));
        cities.add(city);


        city = new City("九江", PinyinUtil.toPinyin("九江"), getSortLetter(PinyinUtil.toPinyin("九江")));
        cities.add(city);


        city = new City("上海", PinyinUtil.toPinyin("上海"), getSortLetter(PinyinUtil.toPinyin("上海")));
        cities.add(city);

        city = new City("杭州", PinyinUtil.toPinyin("杭州"), getSortLetter(PinyinUtil.toPinyin("杭州")));
        cities.add(city);

        city = new City("梁山", PinyinUtil.toPinyin("梁山"), getSortLetter(PinyinUtil.toPinyin("梁山")));
        cities.add(city);

        // Orders entries with a case-sensitive String.compareTo on getLetters(); the adapter's
        // headers assume that entries sharing a sort key end up next to each other.
        Collections.sort(cities, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                City first = (City) o1;
                City second = (City) o2;
                return first.getLetters().compareTo(second.getLetters());
            }
        });

        CityAdapter adapter = new CityAdapter(this,
                android.R.layout.simple_list_item_1, cities);

        listView = findViewById(R.id.listview);

        listView.setAdapter(adapter);

        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fromResult = true;
                // position indexes this sorted cities list, which is the same list instance the
                // adapter was built from.
                City data = cities.get(position);
                String accountId = userSession.getAccountId();
                String sessionKey = userSession.getSessionKey();
                String sessionToken = userSession.getSessionToken();
                saveTask = new SaveCityTask(accountId, sessionKey,
                        sessionToken, data.getName());
                saveTask.execute((Void) null);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener, which writes to locationView, so no later fix reaches this
        // destroyed activity.
        locationClient.unRegisterLocationListener(locationListener);
        locationListener = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent resultIntent = new Intent();
        // Hands back the located city, or null if no network fix came, under the same "address"
        // key that a successful save uses.
        resultIntent.putExtra("address", selectedCity);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    private void initTitleBar() {
        backView = findViewById(R.id.tv_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CitiesListActivity.this.onBackPressed();
            }
        });
        titleView = findViewById(R.id.title_text);
        titleView.setText(getString(R.string.choose_city));
    }

    /**
     * Configures a battery-saving fix in Baidu's bd09ll coordinates with the address filled in,
     * which the listener needs for getAddress().city.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType("bd09ll");
        // A scan span of 0 asks the SDK for a single location rather than periodic updates.
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
    }

    /**
     * 选择城市
     */
    public static void showMySelfWithData(Activity from) {
        Intent intent = new Intent(from, CitiesListActivity.class);
        // Started for a result, so the caller receives the chosen city when this screen finishes.
        from.startActivityForResult(intent, ADDRESS);
    }


    /**
     * Routes the EditUserTask Boolean outcome to onSaveResult; the area preference is written when
     * the task is built and again on success.
     */
    class SaveCityTask extends EditUserTask {
        private String city;

        @Override
        protected void onPostExecute(Boolean o) {
            onSaveResult(o);
        }

        public SaveCityTask(String accountId, String sessionKey, String sessionToken, String city) {
            accountManager.getPreferences(userSession.getAccountId()).setArea(city);
            this.city = city;
        }

        protected void onSaveResult(Boolean success) {
            saveTask = null;
            if (success) {
                accountManager.getPreferences(userSession.getAccountId()).setArea(city);
                // Only a save started by a list tap finishes the activity with the city as its
                // result; a save started by the location fix leaves the screen open.
                if (fromResult) {
                    fromResult = false;
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("address", city);
                    CitiesListActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                    CitiesListActivity.this.finish();
                    Toast.makeText(CitiesListActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Shown for a failed save whether it was started by a tap or by the location fix.
                Toast.makeText(CitiesListActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            saveTask = null;
        }
    }

    private class CityLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only a network-based fix counts as success; any other location type, including GPS,
            // shows the failure text.
            if (BDLocation.TypeNetWorkLocation == location.getLocType()) {
                AccountPreferences accountPreferences = accountManager.getPreferences(userSession.getAccountId());
                selectedCity = location.getAddress().city;
                locationView.setText(selectedCity);
                // Saves the located city automatically only when the account has no area stored
                // yet, so an existing choice is not overwritten.
                if (TextUtils.isEmpty(accountPreferences.getArea())) {
                    String accountId = userSession.getAccountId();
                    String sessionKey = userSession.getSessionKey();
                    String sessionToken = userSession.getSessionToken();
                    saveTask = new SaveCityTask(accountId, sessionKey,
                            sessionToken, location.getAddress().city);
                    saveTask.execute((Void) null);
                }
            } else {
                locationView.setText("获取位置信息失败");
            }
            // Stops the client after the first callback, whatever its outcome, so each creation of
            // the screen locates at most once.
            CitiesListActivity.this.locationClient.stop();
        }
    }

    /**
     * Returns the upper-cased first character if it is a Latin letter, otherwise "#"; for example,
     * "chongqing" gives "C". An empty string would throw from substring.
     */
    private String getSortLetter(String city) {
        String sortLetter = city.substring(0, 1).toUpperCase();
        //判断是否为字母
        if (sortLetter.matches("[A-Z]"))
            return sortLetter;
        return "#";
    }

    private class CityAdapter extends ArrayAdapter<City> implements SectionIndexer {

        /**
         * Section 0 is "#" and sections 1–26 are A–Z, 27 in all; section numbers below are
         * positions in this string.
         */
        private String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        public CityAdapter(Context context,int textViewResourceId,List<City> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            City data = getItem(position);
            final LinearLayout layout;
            ViewHolder viewHolder;
            int section = getSectionForPosition(position);

            // Reuses a recycled row and its cached ViewHolder when one is given, and inflates
            // item_city only for new rows.
            if (convertView == null) {
                layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_city, null);
                viewHolder = new ViewHolder();
                viewHolder.sortKeyView = layout.findViewById(R.id.sort_key);
                viewHolder.nameView = layout.findViewById(R.id.name);
                viewHolder.sortKeyLayout = layout.findViewById(R.id.sort_key_layout);
                layout.setTag(viewHolder);
            } else {
                layout = (LinearLayout) convertView;
                viewHolder = (ViewHolder) layout.getTag();
            }

            viewHolder.nameView.setText(data.getName());

            // The letter header shows only on the row that getPositionForSection reports as the
            // first of its section and is hidden on every other row.
            if (position == getPositionForSection(section)) {
                viewHolder.sortKeyView.setText(data.getSortKey());
                viewHolder.sortKeyLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sortKeyLayout.setVisibility(View.GONE);
            }

            return layout;
        }

        @Override
        public int getPositionForSection(int section) {
            // Walks from the requested section back toward "#" and returns the first item whose
            // sort key matches the requested letter or the current one. A letter with no cities
            // therefore maps to the first item of the nearest earlier letter that has one. With no
            // match at all, the result is 0.
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    City data = getItem(j);
                    if (data.getSortKey().equals(String.valueOf(sectionLetters.charAt(section)))
                            || data.getSortKey().equals(String.valueOf(sectionLetters.charAt(i)))) {
                        return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            City data = getItem(position);
            // Maps an item to the index of its sort key in sectionLetters; a key not found there
            // falls into section 0, the same as "#".
            for (int i = 0; i < sectionLetters.length(); i++) {
                if (data.getSortKey().equals(String.valueOf(sectionLetters.charAt(i)))) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            // The labels line up with section indices: sections[0] is "#" and sections[1] is "A".
            String[] sections = new String[sectionLetters.length()];
            for (int i = 0; i < sectionLetters.length(); i++)
                sections[i] = String.valueOf(sectionLetters.charAt(i));
            return sections;
        }

        /**
         * Cached in the row's tag so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            LinearLayout sortKeyLayout;
            TextView sortKeyView;
            TextView nameView;
        }
    }
}
