/*
 * Shows two pages, messages and notices, in a ViewPager with tab headers and a cursor under the
 * active tab. Page-change callbacks slide the cursor and shade the selected tab. They also show
 * the delete action only when the current page's fragment, as an EmptyStateProvider, has content.
 * The delete action toggles an edit mode that reveals a select-all row; with select-all checked,
 * the delete button removes every stored Message and posts a PushStub event on EventBus. Three
 * seconds after each resume, a one-shot runnable checks again whether the current page is empty.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrifen.fragment.EmptyStateProvider;
import com.syrifen.fragment.MessageFragment;
import com.syrifen.fragment.NoticeFragment;
import com.syrifen.jilintong.R;
import com.syrifen.push.PushStub;
import com.syrifen.push.table.Message;
import com.orm.SugarRecord;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MsgCenterActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private RelativeLayout msgTab;
    private RelativeLayout noticeTab;
    private RelativeLayout chooseAllLayout;
    private ViewPager viewPager;
    private ImageView cursorView;
    private ImageButton deleteButton;
    private CheckBox selectAllBox;
    private TextView backView;
    private TextView titleView;
    private TextView deleteView;
    /**
     * Both page fragments in tab order, index 0 messages and index 1 notices; the adapter and the
     * page listeners index into this list.
     */
    private List<Fragment> fragments;
    private LinearLayout.LayoutParams cursorParams;
    /**
     * Half the screen width, which is the width of one tab.
     */
    private int pageWidth;
    private int cursorOffset = 0;
    private boolean editMode = false;
    private Handler handler;

    /**
     * Repeats the empty check from onPageSelected for the page now showing, and skips it while the
     * activity is finishing; it runs once per post and does not repost itself.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isFinishing()) {
                Fragment currentFragment = fragments.get(viewPager.getCurrentItem());
                if (currentFragment instanceof EmptyStateProvider) {

                    EmptyStateProvider provider = (EmptyStateProvider) currentFragment;
                    if (provider.isEmpty()) {
                        deleteView.setVisibility(View.GONE);
                    } else {
                        deleteView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_msg_center);

        initViews();
        initTitleBar();
        handler = new Handler();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The delay gives the fragments time to load before the empty check runs; each resume
        // posts one more check.
        handler.postDelayed(updateRunnable, 3000);
    }

    @Override
    public void onDestroy() {
        // Removing the pending check before destruction keeps it from reading the fragments of a
        // destroyed activity.
        handler.removeCallbacks(updateRunnable);
        super.onDestroy();
    }

    public static void showMySelf(Activity activity) {

        Intent intent = new Intent(activity, MsgCenterActivity.class);
        activity.startActivity(intent);
    }

    private void initViews() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        pageWidth = dm.widthPixels / 2;
        cursorView = findViewById(R.id.igv_cursor);
        cursorParams = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
        msgTab = findViewById(R.id.rl_msg);
        noticeTab = findViewById(R.id.rl_notice);
        msgTab.setOnClickListener(this);
        noticeTab.setOnClickListener(this);
        chooseAllLayout = findViewById(R.id.rl_choose_all_msg);

        deleteButton = findViewById(R.id.imgBtn_delete_msg);
        selectAllBox = findViewById(R.id.cbox_all);
        deleteButton.setOnClickListener(this);

        initViewPager();
    }


    private void initTitleBar() {

        backView = findViewById(R.id.tv_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.title_text);
        titleView.setText(getString(R.string.msg_center));

        deleteView = findViewById(R.id.tv_right);
        deleteView.setVisibility(View.GONE);
        deleteView.setText("删除");
        deleteView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click flips edit mode, switching the label between delete and
                        // cancel and showing or hiding the select-all row.
                        if (editMode) {
                            editMode = false;
                            deleteView.setText("删除");
                            chooseAllLayout.setVisibility(View.GONE);
                        } else {
                            editMode = true;
                            deleteView.setText("取消");
                            chooseAllLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_msg:
                viewPager.setCurrentItem(0);
                break;
            case R.id.rl_notice:
                viewPager.setCurrentItem(1);
                break;
            case R.id.imgBtn_delete_msg:

                // Without select-all checked the button does nothing; with it, all Message rows
                // are removed and a PushStub event is posted.
                if (selectAllBox.isChecked()) {
                    SugarRecord.deleteAll(Message.class);

                    EventBus.getDefault().post(new PushStub());
                }

                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // center the cursor within the current tab
        cursorOffset = (pageWidth - cursorView.getLayoutParams().width) / 2;

        // While scrolling away from page 0, the margin moves at half the scroll offset: halfway
        // through, positionOffsetPixels 540 gives 270 + 220 = 490.
        if (position == 0) {
            cursorParams.leftMargin = positionOffsetPixels / 2 + cursorOffset;
        } else {
            cursorParams.leftMargin = positionOffsetPixels / 3 + pageWidth + cursorOffset;
        }

        cursorView.setLayoutParams(cursorParams);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // The delete action is hidden whenever the newly selected page reports no content, and
        // shown otherwise.
        Fragment currentFragment = fragments.get(position);
        if (currentFragment instanceof EmptyStateProvider) {

            EmptyStateProvider provider = (EmptyStateProvider) currentFragment;
            if (provider.isEmpty()) {
                deleteView.setVisibility(View.GONE);
            } else {
                deleteView.setVisibility(View.VISIBLE);
            }
        }

        // The selected tab is shaded gray and the other tab light gray.
        if (position == 1) {
            noticeTab.setBackgroundColor(getResources().getColor(R.color.gray));
            msgTab.setBackgroundColor(getResources().getColor(R.color.lightgray));
        } else if (position == 0) {
            msgTab.setBackgroundColor(getResources().getColor(R.color.gray));
            noticeTab.setBackgroundColor(getResources().getColor(R.color.lightgray));
        }
    }

    private void initViewPager() {

        viewPager = findViewById(R.id.vp_msg);
        fragments = new ArrayList<>();
        MessageFragment msgFragment = new MessageFragment();
        fragments.add(msgFragment);
        NoticeFragment noticeFragment = new NoticeFragment();
        fragments.add(noticeFragment);
        // The adapter serves fragments from the list, so the list must be filled before setAdapter
        // runs.
        viewPager.setAdapter(new MsgPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(this);
    }


    class MsgPagerAdapter extends FragmentPagerAdapter {

        public MsgPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
