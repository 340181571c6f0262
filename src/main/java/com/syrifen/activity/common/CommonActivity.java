/*
 * Hosts one fragment chosen by a layout resource id passed in the launching intent, under a shared
 * title bar with a back control. onCreate reads the id and title extras. It picks a dedicated
 * fragment for the city-card and download layouts, or a generic CommonActivityFragment for any
 * other id, and swaps it into the real_content container. For the no-card layout it also starts a
 * background check; if a card helper loads, the activity closes itself and opens the virtual card
 * changer instead.
 */
package com.syrifen.activity.common;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syrifen.activity.ActivityHelper;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardHelper;
import com.syrifen.fragment.CityCardFragment;
import com.syrifen.fragment.DownloadingFragment;
import com.syrifen.jilintong.R;
import com.application.AppLog;

public class CommonActivity extends AppCompatActivity {

    private static final String TAG = "CommonActivityTag";

    /**
     * Intent extra keys: LAYOUT_ID carries one of the layout ids below, and TITLE carries an
     * optional string for the title bar.
     */
    public static final String LAYOUT_ID = "layoutId";
    public static final String TITLE = "title";


    /**
     * Layout resource ids also act as screen selectors. Callers put one under LAYOUT_ID and
     * onCreate switches on it, so the cases depend on each id being distinct.
     */
    public static final int SUGGEST_ID = R.layout.fm_suggest_fm;
    public static final int NOT_SUPPORT_ID = R.layout.fm_not_support_fm;
    public static final int ABOUT_ID = R.layout.fm_about_app;
    public static final int VIEW_CARD_ID = R.layout.fm_city_card;
    public static final int DOWNLOAD_CARD_ID = R.layout.fm_down_virtual_card;
    public static final int NO_CARD_ID = R.layout.fm_no_card;

    private TextView mTitle;

    private View mBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        Intent args = getIntent();
        // A missing extra yields 0, which falls to the default branch and hands 0 to the generic
        // fragment as its layout.
        int layoutId = args.getIntExtra(LAYOUT_ID, 0);
        CommonActivityFragment fragment = null;
        switch (layoutId) {
            case CommonActivity.VIEW_CARD_ID:
                fragment = CityCardFragment.newInstance2(layoutId);
                break;
            case CommonActivity.DOWNLOAD_CARD_ID:
                fragment = DownloadingFragment.newInstance3(layoutId);
                break;
            default:
                fragment = CommonActivityFragment.newInstance(layoutId);
                break;
        }


        // This check runs alongside the fragment setup below. The no-card screen is shown first
        // and is only replaced once the background check reports success.
        if (CommonActivity.NO_CARD_ID == layoutId) {
            new AsyncTask<Void, Void, Boolean>() {

                CardAdapter cardAdapter = CardAdapterImpl.getInstance();

                @Override
                protected Boolean doInBackground(Void... params) {
                    CardHelper cardHelper = null;
                    try {
                        // Class.forName throws when the class can't be loaded; the catch below
                        // then leaves cardHelper null, so the task returns false and the no-card
                        // screen stays.
                        Class<?> cardhelperClass = Class.forName("org.simalliance.openmobileapi.SEService");
                        if (cardhelperClass == null) {
                            return false;
                        }
                        cardHelper = cardAdapter.loadCardHelper(false);
                    } catch (Exception e) {
                        AppLog.error("Exception", e.getLocalizedMessage(), e, new Object[0]);
                    }
                    return cardHelper != null;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    // Finishing removes this screen from the back stack, so pressing back in the
                    // virtual card changer does not return here.
                    if (aBoolean) {
                        finish();
                        ActivityHelper.openVirtualCardChanger(getActivity());
                    }
                }
            }.execute();
        }

        AppLog.debug(TAG, "onCreate " + layoutId + " " + fragment, new Object[0]);
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.real_content, fragment);
            transaction.show(fragment);
            transaction.commit();
        }


        // Runs after the fragment transaction is committed. The back control is always shown, and
        // a null TITLE extra leaves the layout's default title text in place.
        initTitle(args.getStringExtra(TITLE), true);
    }


    private void initTitle(String title, boolean showBack) {
        mBackView = findViewById(R.id.tv_back);
        mTitle = findViewById(R.id.title_text);

        if (showBack) {
            mBackView.setVisibility(View.VISIBLE);
            mBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (title != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Gives the anonymous task above a way to reach this activity, because inside the task a bare
     * this refers to the AsyncTask.
     */
    public Activity getActivity() {
        return this;
    }
}
