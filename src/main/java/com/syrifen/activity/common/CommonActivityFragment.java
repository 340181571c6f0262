/*
 * Generic screen fragment that inflates whatever layout id it was created with and wires behaviour
 * only for the views that layout actually contains. Each lookup is null-checked, so one class
 * serves several layouts. The behaviours are feedback entry with a live character counter, a link
 * to a bundled support page, card download, dialling, the app market, copying a string resource to
 * the clipboard, an update check and a version label. The layout id travels in the fragment
 * arguments. The suggestion button, text box and hint view are kept as fields so the text watcher
 * and updateButton can reach them after onCreateView returns.
 */
package com.syrifen.activity.common;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.activity.ActivityHelper;
import com.syrifen.jilintong.R;
import com.syrifen.ota.OtaChecker;

public class CommonActivityFragment extends Fragment {

    // the fragment initialization parameters
    protected static final String ARG_PARAM1 = "param1";

    /**
     * Layout resource id inflated in onCreateView; it stays 0 when no arguments were set.
     */
    private int mParam1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CommonActivityFragment.
     */
    public static CommonActivityFragment newInstance(int param1) {
        // Stores the layout id in arguments rather than in a field, because the framework
        // recreates fragments through the empty constructor and restores only the arguments.
        CommonActivityFragment fragment = new CommonActivityFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public CommonActivityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was built directly with the constructor,
        // which leaves mParam1 at 0.
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(mParam1, container, false);

        // Every findViewById below returns null when the inflated layout lacks that view, so each
        // listener is wired only on layouts that contain it.
        mSuggestDesView = view.findViewById(R.id.tv_des);

        mSuggestTextView = view.findViewById(R.id.et_suggest);
        if (mSuggestTextView != null) {
            // Every edit re-evaluates the submit button state and the remaining-character hint
            // through updateSuggestView.
            mSuggestTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSuggestView();
                }
            });
        }
        View supportListTextView = view.findViewById(R.id.tv_support_list);
        if (supportListTextView != null) {
            supportListTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens an HTML page bundled in the app's assets, passed to the web view
                    // activity under the url extra.
                    Intent intent = new Intent(getActivity(), WebViewActivity2.class);
                    intent.putExtra("url", "file:///android_asset/html/support.html");
                    startActivity(intent);
                }
            });
        }
        // 前往下载
        Button downloadButton = view.findViewById(R.id.btn_go_download);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing the host activity after launching the download screen means back
                    // does not return to this screen.
                    ActivityHelper.openCityCardDownload(getActivity());
                    getActivity().finish();
                }
            });
        }

        mSuggestButton = view.findViewById(R.id.btn_suggest);
        if (mSuggestButton != null) {
            mSuggestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSuggestTextView != null) {
                        String suggest = mSuggestTextView.getText().toString();
                        // Submission needs more than four characters, although the button enables
                        // at one. For example, "abcd" (4) shows the too-short toast and keeps the
                        // screen open, while "abcde" (5) shows the success toast and finishes the
                        // activity.
                        if (!TextUtils.isEmpty(suggest) && suggest.length() > 4) {
                            Toast.makeText(getActivity(), R.string.feedback_send_success,
                                    Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), R.string.text_too_less,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        LinearLayout callLayout = view.findViewById(R.id.ll_contact);
        if (callLayout != null) {
            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.dialPhone(getActivity());
                }
            });
        }

        LinearLayout scoreLayout = view.findViewById(R.id.ll_score);
        if (scoreLayout != null) {
            scoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.openAppMarket(getActivity());
                }
            });
        }

        LinearLayout wxLayout = view.findViewById(R.id.ll_wx);
        if (wxLayout != null) {
            wxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 获取剪贴板管理器
                    ClipboardManager cmb = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // 创建普通字符型ClipData
                    ClipData mClipData = ClipData.newPlainText("text",
                            getString(R.string.app_wixingzh));
                    cmb.setPrimaryClip(mClipData);
                    Toast.makeText(getActivity(), "已复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            });
        }

        LinearLayout versionLayout = view.findViewById(R.id.ll_version);
        if (versionLayout != null) {
            versionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtaChecker.checkForUpdate(getActivity(), false);
                }
            });
        }

        TextView versionText = view.findViewById(R.id.app_version);
        if (versionText != null) {
            // Both literals are equal, so the label takes the short form: V followed by the
            // version. The longer format with the package-style name is not reached.
            String s = "official".equals("official") ?
                    String.format("V%s", "2.1.13") :
                    String.format("(%s) V%s %s", "mapp.transit.example", "2.1.13", "");
            versionText.setText(s);
        }

        // The submit button starts disabled and grey until the text watcher sees input.
        updateButton(false);
        return view;
    }

    private Button mSuggestButton;

    private TextView mSuggestTextView;

    private TextView mSuggestDesView;

    /**
     * Enables the button with the app button colour, or disables it with grey. Does nothing on
     * layouts without the submit button.
     */
    private void updateButton(boolean bUpdate) {
        if (mSuggestButton != null) {
            if (bUpdate) {
                mSuggestButton.setEnabled(true);
                mSuggestButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
            } else {
                mSuggestButton.setEnabled(false);
                mSuggestButton.setBackgroundColor(getResources().getColor(R.color.gray));
            }
        }
    }

    private void updateSuggestView() {
        if (mSuggestTextView != null) {
            String text = mSuggestTextView.getText().toString();
            // For a 30-character entry the hint shows 200 − 30 = 170 characters left. Empty text
            // disables the button and restores the max-length hint string.
            if (!TextUtils.isEmpty(text) && text.length() > 0) {
                updateButton(true);
                if (mSuggestDesView != null) {
                    mSuggestDesView.setText(String.format("还可以输入%d字", 200 - text.length()));
                }
            } else {
                updateButton(false);
                if (mSuggestDesView != null) {
                    mSuggestDesView.setText(R.string.max_input_text_len);
                }
            }
        }
    }
}
