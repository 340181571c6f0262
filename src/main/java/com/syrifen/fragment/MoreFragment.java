/*
 * Shows the "more" menu. onCreateView inflates the layout and binds it through ButterKnife, which
 * sends taps on four rows to the click handlers. The guide and help rows open WebViewActivity2 on
 * a page bundled in the app's assets. The about and advice rows open CommonActivity with a layout
 * id and a title. The advice and help handlers first require a network connection and a logged-in
 * session, showing a toast and stopping otherwise. onAttach requires the host activity to
 * implement OnFragmentInteractionListener, and onDetach drops that reference.
 */
package com.syrifen.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.activity.common.CommonActivity;
import com.syrifen.activity.common.WebViewActivity2;
import com.syrifen.jilintong.R;
import com.syrifen.util.NetworkUtil;

/**
 * More Fragment
 */
public class MoreFragment extends Fragment {

    /**
     * Argument keys read back in onCreate when the fragment was given a Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1Value;
    private String param2Value;

    private OnFragmentInteractionListener listener;

    /**
     * Taken from the singleton when the fragment instance is created, not when it is attached.
     */
    AccountAdapter accountManager = AccountAdapter.getInstance();

    public MoreFragment() {
        // Required empty public constructor
    }

    @OnClick(R.id.ll_guiding)
    public void onGuidingClick() {
        Intent i = new Intent(getActivity(), WebViewActivity2.class);
        // Asset URLs load from inside the APK, so this page needs no network check, unlike the
        // help page.
        String url = "file:///android_asset/html/jltong_sr.html";
        // The page address travels under the "url" extra key, the same key onHelpClick uses.
        i.putExtra("url", url);
        startActivity(i);
    }

    @OnClick(R.id.ll_about)
    public void onAboutClick() {
        Intent i = new Intent(getActivity(), CommonActivity.class);
        // CommonActivity receives a layout resource id and a title, so one activity serves both
        // the about and suggestion screens.
        i.putExtra("layoutId", R.layout.fm_about_app);
        i.putExtra("title", getString(R.string.about_jilingtong));
        startActivity(i);
    }

    @OnClick(R.id.ll_advice)
    public void onAdvicewClick() {
        // The network check runs before the login check, so an offline user gets the connection
        // toast and is not sent to login.
        if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        // TextUtils.isEmpty treats both a null and an empty user id as logged out.
        if (TextUtils.isEmpty(AppContext.getInstance().getSession().getUserId())) {
            Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
            // Returns after opening login so the suggestion screen is not also started on top of
            // it.
            ActivityHelper.openLogin(getActivity());
            return;
        }
        Intent i = new Intent(getActivity(), CommonActivity.class);
        i.putExtra("layoutId", R.layout.fm_suggest_fm);
        i.putExtra("title", getString(R.string.suggest));
        startActivity(i);
    }

    @OnClick(R.id.ll_help)
    public void onHelpClick() {
        if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(AppContext.getInstance().getSession().getUserId())) {
            Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
            ActivityHelper.openLogin(getActivity());
            return;
        }
        Intent i = new Intent(getActivity(), WebViewActivity2.class);
        String url = "file:///android_asset/html/FAQ20161207.html";
        i.putExtra("url", url);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are null when the fragment was built with the plain constructor and no
        // setArguments call.
        if (getArguments() != null) {
            param1Value = getArguments().getString(ARG_PARAM1);
            param2Value = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ButterKnife binding before the fragment itself is destroyed.
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fm_more, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails the cast, and the exception is
            // rethrown with the activity named in the message.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        listener = null;
    }

}
