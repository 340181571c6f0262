/*
 * Hosts three tab fragments in one container and switches between them by hiding every fragment
 * except the one whose radio button is checked; a tab's index is both its position in TAB_IDS and
 * its fragment tag. Once the layout and fragments exist, onPostCreate starts the ad banner and
 * fills it when the ad list loader finishes, and onDestroy stops it. An update check runs on every
 * create.
 */
package com.syrifen.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.orm.SugarRecord;
import com.syrifen.advertisement.AdBannerManager;
import com.syrifen.advertisement.AdListLoader;
import com.syrifen.advertisement.table.AdTable;
import com.syrifen.fragment.AppFragment;
import com.syrifen.fragment.MineFragment;
import com.syrifen.fragment.MoreFragment;
import com.syrifen.fragment.OnFragmentInteractionListener;
import com.syrifen.jilintong.R;
import com.syrifen.ota.OtaChecker;
import com.syrifen.view.ScrollLayout;

/**
 * 主页：首页、我的、更多三个标签
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    /**
     * Order matters: indexes 0, 1 and 2 pick the home, mine and more fragments in onCreate, and
     * showTab matches the same indexes against the checked radio id.
     */
    private static final int[] TAB_IDS = new int[]{R.id.rb_home, R.id.rb_mine, R.id.rb_more};

    /**
     * Parallel to TAB_IDS; onCreate fills every slot and showTab reads them all.
     */
    private Fragment[] fragments = new Fragment[TAB_IDS.length];

    private AdBannerManager adBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tabs are shown and hidden, not replaced, so each fragment keeps its state; after a
        // re-creation the fragment manager already holds them under their tags.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            // The tag is the index as text, for example "1" for the mine tab, so a restored
            // fragment is found again instead of being added a second time.
            fragments[i] = fm.findFragmentByTag(String.valueOf(i));
            if (fragments[i] == null) {
                fragments[i] = i == 0 ? new AppFragment() : i == 1 ? new MineFragment() : new MoreFragment();
                ft.add(R.id.fl_content, fragments[i], String.valueOf(i));
            }
            // Every fragment starts hidden, new or restored; the radio check below then shows one.
            ft.hide(fragments[i]);
        }
        ft.commit();

        RadioGroup tabs = findViewById(R.id.rg_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        // When this changes the selection, it calls the listener set just above, which shows the
        // home fragment, so the listener has to be registered first.
        tabs.check(R.id.rb_home);
        // the start's update check, quiet when up to date (the About page's check says so)
        OtaChecker.checkForUpdate(this, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the home tab's banner: its view is made when the fragments are added, after onCreate;
        // one image per ad of AdTable, which AdListLoader fills from ad.json
        final ScrollLayout banner = findViewById(R.id.ad_banner);
        adBanner = new AdBannerManager();
        adBanner.bindScrollLayout(banner);
        adBanner.start();
        // The loader's own work runs first; this override then lists every AdTable row without
        // looking at loaded, so rows stored earlier still appear when the load fails.
        new AdListLoader() {
            @Override
            protected void onPostExecute(Boolean loaded) {
                for (AdTable ad : SugarRecord.listAll(AdTable.class)) {
                    // Each ad adds one view to the layout and registers that view and its image
                    // URL with the manager in the same order, so entry i of each list belongs to
                    // ad i.
                    ImageView image = new ImageView(MainActivity.this);
                    banner.addView(image);
                    adBanner.addImageViews(image);
                    adBanner.addImageUrls(ad.getImageUrl());
                }
                // Starts showing only after all views and URLs are registered.
                adBanner.triggerShowNext();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Stops the banner before the activity itself is torn down.
        adBanner.destroy();
        super.onDestroy();
    }

    private void showTab(int tabId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Only the fragment whose radio id matches is shown; an id not in TAB_IDS hides them
            // all.
            if (TAB_IDS[i] == tabId) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
