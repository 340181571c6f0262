/*
 * Runs the card download screen. onCreate takes the shared TSM helper. onCreateView binds the
 * views and calls syncStatus, which registers a progress listener and then starts a download or
 * closes the activity, depending on the status. The listener receives progress and state
 * callbacks, posts each UI change to the UI thread, and skips them once the fragment is no longer
 * added. A state of 0 opens the success page and 1 the fail page, both finishing the host
 * activity. onDestroy removes the listener, then unbinds.
 */
package com.syrifen.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.activity.common.CommonActivityFragment;
import com.syrifen.jilintong.R;
import com.syrifen.tsm.TsmHelper;

/**
 * 下载页面
 */
public class DownloadingFragment extends CommonActivityFragment {
    @Bind(R.id.progress_horizontal)
    ProgressBar mProgressBar;
    @OnClick(R.id.btn_success)
    public void onButtonClick() {
        getActivity().finish();
    }

    /**
     * Bundle key for the number passed to newInstance3.
     */
    private static final String ARG_PARAM3 = "param1";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DownloadingFragment.
     */
    public static DownloadingFragment newInstance3(int number) {
        DownloadingFragment fragment = new DownloadingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM3, number);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cancelled and set back to null by clearToast when the fragment is destroyed.
     */
    private Toast toast;

    /**
     * the tsm helper
     */
    private TsmHelper tsmAdapter;

    /**
     * Kept in a field so the same instance can be added, passed to startDownload and later
     * removed.
     */
    private TsmHelper.ProgressListener tsmListener = new TsmHelper.ProgressListener() {
        @Override
        public void onProgress(final float progress) {
            // 切换到UI线程执行回调方法
            if (isAdded()) {
                // isAdded is checked first because getActivity returns null once the fragment is
                // detached; the bar is null-checked again inside because unbind may run before the
                // posted runnable does.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressBar != null) {
                            // The value is scaled by 100 and truncated by the int cast, so 0.425
                            // shows as 42.
                            mProgressBar.setProgress((int)(progress * 100));
                        }
                    }
                });
            }
        }

        @Override
        public void onStateChange(int status, int errorCode) {
            if (isAdded()) {
                // 切换到UI线程执行回调方法
                Runnable command = null;
                // Only 0 and 1 build a command; any other status leaves command null, and nothing
                // is posted.
                switch (status) {
                    case 0: {
                        command = new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.openSuccessPage(getActivity());
                                // Finishing after the result page starts means Back does not
                                // return to the download screen.
                                getActivity().finish();
                            }
                        };
                        break;
                    }
                    case 1: {
                        command = new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.openFailPage(getActivity(), "");
                                getActivity().finish();
                            }
                        };
                        break;
                    }
                    default:
                        break;
                }

                if (command != null) {
                    getActivity().runOnUiThread(command);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);
        syncStatus();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate, which runs before onCreateView, so syncStatus already has the helper.
        tsmAdapter = AppContext.getInstance().getTsmService();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding so the helper no longer holds this fragment's
        // callback.
        tsmAdapter.removeListener(tsmListener);
        clearToast();
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    private void clearToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * The listener is added before the switch, so it is registered whichever status is found,
     * including ones that start no download.
     */
    private void syncStatus() {
        int status = tsmAdapter.getStatus();
        Log.i("DownloadingFragment", "tsmAdapter.getStatus() = " + status);

        tsmAdapter.addListener(tsmListener);
        // status 1 and 2 still need the download, 4 means it is done
        switch (status) {
            case 1:
            case 2: {
                tsmAdapter.startDownload(tsmListener);
                break;
            }
            case 4: {
                // The card is already downloaded, so the host activity closes at once.
                getActivity().finish();
                break;
            }
            default:
                break;
        }

        // Shows progress already made, for example when the screen opens mid-download; later
        // callbacks keep the bar current.
        if (mProgressBar != null) {
            mProgressBar.setProgress((int)(tsmAdapter.getProgress() * 100));
        }
    }
}
