/*
 * Shows the city card list and picks which controls are visible from the status reported by the
 * shared TSM helper. onCreateView binds views through the generated binder and reads the status.
 * It then sets the tip text and button visibility, or shows the no-download layout, and fills the
 * list with a single fixed city entry through a SimpleAdapter. The manage and changer buttons open
 * their screens through ActivityHelper, and a list tap opens phone verification only when
 * isAvailable is false and cardAvailable is true. onDestroy unbinds the views.
 */
package com.syrifen.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.activity.common.CommonActivityFragment;
import com.syrifen.jilintong.R;
import com.syrifen.tsm.TsmHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 城市卡
 */
public class CityCardFragment extends CommonActivityFragment {
    @Bind(R.id.lv_city_card)
    ListView mListView;
    @Bind(R.id.changer_button)
    Button mChangerButton;
    @Bind(R.id.manage_button)
    Button mMangerButton;
    @Bind(R.id.ll_button)
    View mButtonView;
    @Bind(R.id.no_download_tip_view)
    View mNoDownloadTipLayoutView;
    @Bind(R.id.tip_view)
    View mTipLayoutView;
    @Bind(R.id.tip_text_view)
    TextView mTipTextView;

    @OnClick(R.id.manage_button)
    void manageButton() {
        ActivityHelper.openManageCard(getActivity());
    }

    @OnClick(R.id.changer_button)
    void changerButton() {
        ActivityHelper.openVirtualCardChanger(getActivity());
    }

    /**
     * Gates both the activate branch and the list tap handler; while it is false, a status other
     * than 4 hides the list and shows the no-download tip.
     */
    private boolean cardAvailable = false;

    /**
     * the tsm helper
     */
    private TsmHelper tsmAdapter;

    /**
     * Bundle key for the type passed to newInstance2; its text is "param1", the same text
     * DownloadingFragment uses for its own key.
     */
    private static final String ARG_PARAM2 = "param1";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CityCardFragment.
     */
    public static CityCardFragment newInstance2(int type) {
        // The type goes into the arguments bundle so the framework keeps it with the fragment when
        // recreating it.
        CityCardFragment fragment = new CityCardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM2, type);
        fragment.setArguments(args);
        return fragment;
    }

    // 城市卡列表
    List<Map<String,Object>> cardList = new ArrayList<Map<String,Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout, and binding must happen before any bound field is
        // used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        tsmAdapter = AppContext.getInstance().getTsmService();

        // Final so the anonymous item listener below can read it; it is set exactly once in each
        // branch.
        final boolean isAvailable;
        final int status = tsmAdapter.getStatus();
        // status 4: the card is already downloaded
        if (status == 4) {
            mTipTextView.setText("已下载");
            mTipTextView.setVisibility(View.VISIBLE);
            isAvailable = true;

            mMangerButton.setVisibility(View.VISIBLE);
            mChangerButton.setVisibility(View.VISIBLE);
        } else if (cardAvailable) {
            // Activation is requested before the tip invites a tap, which the item listener then
            // routes to phone verification.
            tsmAdapter.activate();

            isAvailable = false;
            mTipTextView.setText("点击卡片进行下载");
            mTipTextView.setVisibility(View.VISIBLE);

            mMangerButton.setVisibility(View.INVISIBLE);
            mChangerButton.setVisibility(View.INVISIBLE);
        } else {
            // With neither condition met, the tip, the button row and the list are removed from
            // layout and only the no-download tip remains.
            isAvailable = false;
            mTipLayoutView.setVisibility(View.GONE);
            mButtonView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mNoDownloadTipLayoutView.setVisibility(View.VISIBLE);
        }

        // Keys match the from array given to SimpleAdapter: cityName fills tv_card, and cityImage,
        // a drawable id, fills iv_city_card.
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("cityName","吉林");
        itemMap.put("cityImage",R.drawable.jl);
        cardList.add(itemMap);

        SimpleAdapter mSimpleAdapter = new SimpleAdapter(getActivity(),cardList,R.layout.item_card_info_list,
                new String[]{"cityName","cityImage"},
                new int[]{R.id.tv_card,R.id.iv_city_card});
        mListView.setAdapter(mSimpleAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A downloaded card sets isAvailable to true, so taps on it do nothing here.
                if (!isAvailable && cardAvailable) {
                    ActivityHelper.openVerifyPhone(getActivity());
                }
            }
        });

        Log.i("CityCardFragment",cardList.toString());
        return view;
    }

    @Override
    public void onDestroy() {
        // Unbinding nulls the bound view fields, so nothing should read them after this.
        ButterKnife.unbind(this);
        super.onDestroy();
    }
}
