/*
 * Shows a home screen of eight service tiles in a grid and routes each tap to a login prompt, an
 * NFC or network warning, or the matching screen. onCreate must run before the other callbacks,
 * since it fetches the TsmHelper service and the session and creates the handler that they use.
 * The tile click listener checks network, then login, then NFC state, and then reads the TsmHelper
 * status to choose between screens or a refusal toast. While the fragment is resumed, a progress
 * listener registered in onResume schedules a status check one second after each state change;
 * onPause cancels that check and onDestroy unregisters the listener.
 */
package com.syrifen.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.activity.BusinessesActivity;
import com.syrifen.activity.CardDetailActivity;
import com.syrifen.activity.common.WebViewActivity2;
import com.syrifen.jilintong.R;
import com.syrifen.nfc.NfcHelper;
import com.syrifen.tsm.TsmHelper;
import com.syrifen.util.NetworkUtil;
import com.application.client.ApiClient;
import com.sydatro.webcard.WebActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class AppFragment extends Fragment {

    /**
     * Tile icons in display order; index i here pairs with mTitleIds[i] and with the tag i given
     * to that tile in onCreateView.
     */
    private final int[] mIconIds = new int[]{
            R.drawable.yuecx, R.drawable.mxcx, R.drawable.gjcx, R.drawable.lycz,
            R.drawable.dkcz, R.drawable.khcz, R.drawable.fwwd, R.drawable.hzsj
    };

    /**
     * Title string ids, parallel to mIconIds and at least as long, because onCreateView indexes
     * this array under the icon-array bound; the click listener switches on these ids, so
     * reordering them changes which action each tile triggers.
     */
    private int[] mTitleIds = new int[]{
            R.string.qu_yu, R.string.qu_mx, R.string.bus_qu, R.string.bt_changer,
            R.string.card_changer, R.string.card_num_changer, R.string.location, R.string.qu_hzsj
    };
    private GridLayout gridLayout;

    private Handler mHandler;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private RelativeLayout mOrderLayout;
    private TextView mStatusView;
    /**
     * Session from AppContext; the click listener reads its user id and phone number to decide
     * whether login is needed first.
     */
    private ApiClient mUserInfo;
    /**
     * True only between onResume and onPause; it gates both stopping the TsmHelper and
     * rescheduling the status check.
     */
    private boolean mResumed = false;

    /**
     * Re-fetched from AppContext on each click, so each status read uses the current instance; the
     * lifecycle callbacks use whichever instance was stored last.
     */
    private TsmHelper tsmAdapter;


    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            }

            return false;
        }
    };

    private TsmHelper initialTsmAdapter = AppContext.getInstance().getTsmService();

    /**
     * Copies the optional arguments, then fetches the service and session and creates mHandler on
     * the calling thread; onResume and onPause use these without null checks, and only onDestroy
     * checks tsmAdapter for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        tsmAdapter = AppContext.getInstance().getTsmService();
        mUserInfo = AppContext.getInstance().getSession();
        mHandler = new Handler();
    }

    /**
     * Starts WebActivity with a fixed environment type, tool mode, merchant id and key, plus the
     * given phone number; the bt_changer tile passes the session phone number, which the login
     * check has already found non-empty.
     */
    private void openWebPage(String phoneNum) {
        String type = "formal";
        String useTools = "2";
        String merchId = "YOUR_MERCH_ID";
        String merchKey = "YOUR_MERCH_KEY";
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("useTools", useTools);
        intent.putExtra("merchId", merchId);
        intent.putExtra("merchKey", merchKey);
        intent.putExtra("phoneNum", phoneNum);
        startActivity(intent);
    }

    /**
     * Handles taps on every enabled tile button; the tag set in onCreateView gives the index into
     * mTitleIds.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The unboxing cast needs the Integer tag that onCreateView sets; a view with no tag
            // would throw a NullPointerException here.
            final int index = (Integer) view.getTag();

            if (index < mTitleIds.length) {
                int title = mTitleIds[index];

                // Titles listed by requiresNfc need a live network: without one, a toast is shown
                // and nothing else runs, not even the login check.
                if (requiresNfc(title)) {
                    if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                        Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // For every tile, an empty user id or phone number opens login instead of the
                // tile's action.
                if (TextUtils.isEmpty(mUserInfo.getUserId()) || TextUtils.isEmpty(mUserInfo.getPhoneNumber())) {
                    ActivityHelper.openLogin(getActivity());
                    return;
                }

                // Enabled state is queried only when the hardware is present, so nfcEnabled is
                // false whenever nfcAvailable is false.
                boolean nfcAvailable = NfcHelper.isNfcAvailable(getActivity());
                boolean nfcEnabled = nfcAvailable && NfcHelper.isNfcEnabled(getActivity());

                // Reads the status once per click; the branches below compare this snapshot with 3
                // and 4.
                tsmAdapter = AppContext.getInstance().getTsmService();
                int stage= tsmAdapter.getStatus();

                // The default message covers NFC that is present but switched off; without
                // hardware the message changes and no click action is attached, so the dialog's
                // button receives a null listener.
                int errorMessage = R.string.nfc_not_open;
                View.OnClickListener errorClick = null;
                if (!nfcAvailable) {
                    errorMessage = R.string.nfc_not_support;
                } else {
                    // NFC is present but switched off: offer to open the system settings
                    errorClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityHelper.openNfcSettings(getActivity());
                        }
                    };
                }

                // Example: tapping index 4 resolves to card_changer; with NFC off the dialog
                // appears, with status 3 a refusal toast appears, and otherwise the NFC changer
                // opens.
                switch (title) {
                    case R.string.download:
                        if (!nfcEnabled) {
                            ActivityHelper.getInstance().showConfirmDialog(getActivity(),
                                    "提示",
                                    getActivity().getString(errorMessage),
                                    nfcAvailable ? "打开" : "知道了",
                                    errorClick);
                        } else {
                            Log.i("AppFragmentTag","tsmAdapter.getStatus() = " + stage);
                            if(3 == stage){
						    	ActivityHelper.openVirtualCardDownload(getActivity());
                            }else {
                                ActivityHelper.openCityCardDownload(getActivity());
                            }

                        }
                        break;
                    case R.string.changer:
                        if (!nfcEnabled) {
                            ActivityHelper.getInstance().showConfirmDialog(getActivity(),
                                    "提示",
                                    getActivity().getString(errorMessage),
                                    nfcAvailable ? "打开" : "知道了",
                                    errorClick);
                        } else {
                            Log.i("AppFragmentTag","tsmAdapter.getStatus() = " + stage);
                            if(4 == stage){
                                ActivityHelper.openVirtualCardChanger(getActivity());
                            }else if(3 == stage) {
                                Toast.makeText(getActivity(), "正在下载电子卡,不能进行充值操作!",  Toast.LENGTH_SHORT).show();
                            } else {
                                ActivityHelper.openChangerNoCard(getActivity());
                            }
                        }
                        break;
                    case R.string.card_changer:
                        if (!nfcEnabled) {
                            ActivityHelper.getInstance().showConfirmDialog(getActivity(),
                                    "提示",
                                    getActivity().getString(errorMessage),
                                    nfcAvailable ? "打开" : "知道了",
                                    errorClick);
                        } else {
                        	if(3 == stage) {
                                Toast.makeText(getActivity(), "正在下载电子卡,不能进行NFC操作!",  Toast.LENGTH_SHORT).show();
                            }else {
						    	ActivityHelper.openNfcChanger(getActivity());
                          }
                        }
                        break;
                    // Opens with no NFC check; only the network and login checks above apply.
                    case R.string.card_num_changer:
                        ActivityHelper.openCardNumChanger(getActivity());
                        break;
                    case R.string.bt_changer:
                        openWebPage(mUserInfo.getPhoneNumber());
                        break;
                    // Both card-detail tiles need NFC switched on and open the same activity, told
                    // apart by the integer type extra: 1 here and 0 for qu_yu.
                    case R.string.qu_mx:
                        if (!nfcEnabled) {
                            ActivityHelper.getInstance().showConfirmDialog(getActivity(),
                                    "提示",
                                    getActivity().getString(errorMessage),
                                    nfcAvailable ? "打开" : "知道了",
                                    errorClick);
                        } else {
                            Intent intent = new Intent(getActivity(), CardDetailActivity.class);
                            intent.putExtra("type", 1);
                            startActivity(intent);
                        }
                        break;
                    case R.string.qu_yu:
                        if (!nfcEnabled) {
                            ActivityHelper.getInstance().showConfirmDialog(getActivity(),
                                    "提示",
                                    getActivity().getString(errorMessage),
                                    nfcAvailable ? "打开" : "知道了",
                                    errorClick);
                        } else {
                            Intent intent = new Intent(getActivity(), CardDetailActivity.class);
                            intent.putExtra("type", 0);
                            startActivity(intent);
                        }
                        break;
                    // Like card_num_changer, the location, bus_qu and qu_hzsj tiles skip all NFC
                    // checks.
                    case R.string.location:
                        ActivityHelper.openOutlets(getActivity());
                        break;
                    case R.string.bus_qu:
                        Intent intentBus = new Intent(getActivity(), WebViewActivity2.class);
                        intentBus.putExtra("url", "http://map.baidu.com/mobile/webapp/index/index");
                        startActivity(intentBus);
                        break;
                    case R.string.qu_hzsj:
                        Intent intent1 = new Intent(getActivity(), BusinessesActivity.class);
                        startActivity(intent1);
                        break;
                    // Reached for any title that has no case of its own.
                    default:
                        Toast.makeText(getActivity(), R.string.not_support_now, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * Returns true for the titles that the click listener gates on network connectivity; qu_yu and
     * qu_mx are not among them, so they go on to the login and NFC checks while offline.
     */
    private boolean requiresNfc(int title) {
        return (title == R.string.download || R.string.changer == title || R.string.card_changer == title || R.string.card_num_changer == title || R.string.location == title
                || R.string.bus_qu == title || R.string.qu_hzsj == title || R.string.bt_changer == title);
    }

    /**
     * Builds the grid from eight inflated items sized from a third of the screen width; for
     * example, a 1080-pixel-wide display gives items and buttons of 360 by 252 pixels and icons of
     * 180 by 180.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_app, container, false);

        int width = ActivityHelper.getDisplayMetrics(getActivity()).widthPixels / 3;

        gridLayout = v.findViewById(R.id.gridlayout);

        for (int i = 0; i < 8; i++) {
            // Inflated with no parent, so the item root's own layout width and height attributes
            // are not applied as layout params.
            View item = inflater.inflate(R.layout.view_item, null, false);
            ActivityHelper.setViewSize(item, width, (int) (width * 0.7f));
            TextView textView = item.findViewById(R.id.text_view);
            ImageView imageView = item.findViewById(R.id.image_view);
            ActivityHelper.setViewSize(imageView, width / 2, width / 2);
            ImageButton button = item.findViewById(R.id.button);
            // Both the item and its button carry index i; the click listener reads the index from
            // the button.
            item.setTag(i);
            button.setTag(i);
            ActivityHelper.setViewSize(button, width, (int) (width * 0.7f));
            if (i < mIconIds.length) {
                textView.setText(mTitleIds[i]);
                imageView.setImageResource(mIconIds[i]);
                button.setOnClickListener(mItemClickListener);
            } else {
                button.setClickable(false);
                imageView.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.INVISIBLE);
            }
            gridLayout.addView(item);
        }

        return v;
    }

    /**
     * Cancels any queued status check and clears both flags, so nothing stops the TsmHelper while
     * the fragment is paused and the listener does not schedule new checks.
     */
    @Override
    public void onPause() {
        mResumed = false;
        mPendingCheck = false;
        mHandler.removeCallbacks(mStatusChecker);
        super.onPause();
    }

    /**
     * Registers the progress listener on every resume; it is removed only in onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        tsmAdapter.addListener(mTsmListener);
    }

    /**
     * Hides the status text and clears the order layout background, skipping whichever of the two
     * views is null.
     */
    private void hideStatus() {
        if (mStatusView != null) {
            mStatusView.setVisibility(View.INVISIBLE);
        }

        if (mOrderLayout != null) {
            mOrderLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs on mHandler one second after a state change. When the status reads 4, it stops the
     * TsmHelper only if a check is pending and the fragment is resumed, then clears the pending
     * flag. Any other status leaves the flag set for the next run.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // check status
            int state = tsmAdapter.getStatus();
            if (4 == state) {
                if (mPendingCheck && mResumed) {
                    tsmAdapter.stop();
                }
                mPendingCheck = false;
            }
        }
    };

    /**
     * Starts true. The listener sets it again on results 0, 1 and 4, and it is cleared by onPause
     * or by the checker after that sees status 4.
     */
    private boolean mPendingCheck = true;
    TsmHelper.ProgressListener mTsmListener = new TsmHelper.ProgressListener() {
        @Override
        public void onProgress(float progress) {
        	Log.i("AppFragmentTag", "setProgress = " + progress);
        }

        // Ignores the state argument and works only from result; it switches to the UI thread only
        // while the fragment is added, because that step needs the host activity.
        @Override
        public void onStateChange(int state, final int result) {
            Log.i("AppFragmentTag", "setResult = " + result);
        	if (AppFragment.this.isAdded()) {
                AppFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	
        					// Results 0 and 1 hide the status views and mark a check pending;
        					// result 4 only marks a check pending; any other result leaves the
        					// flag as it was.
        					if (result != 0
                                    && 1 != result) {
        						if (4 == result) {
                                    mPendingCheck = true;
                                }
        					} else {
        						hideStatus();
                                mPendingCheck = true;
        					}
                       

                        // keep checking
                        if (mResumed) {
                            mHandler.postDelayed(mStatusChecker, 1000);
                        }
                    }
                });
            }
        }
    };

    /**
     * Passing null as the token removes every queued callback and message from mHandler; the
     * listener is then unregistered from the last stored service instance.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (tsmAdapter != null) {
            tsmAdapter.removeListener(mTsmListener);
        }
        super.onDestroy();
    }

    /**
     * Shows a long toast with the string form of the message object for messages whose what is 1,
     * and ignores all other messages; a null obj is shown as the text null.
     */
    Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                Toast.makeText(getActivity(),msg.obj+"",Toast.LENGTH_LONG).show();;
            }
        }
    };
}
