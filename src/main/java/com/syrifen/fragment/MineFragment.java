/*
 * Shows the user's profile page and routes taps to account screens based on network and login
 * state. onCreate takes the session from AppContext and registers with EventBus. onCreateView
 * inflates the layout, wires each tappable area and loads the avatar. onResume calls
 * refreshLoginState so the header follows any login or logout done on other screens. A non-empty
 * session token counts as logged in everywhere here. A UserIconEvent carries a newly picked image,
 * which is saved to a per-user file, shown and uploaded in the background. The host activity must
 * implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.syrifen.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.activity.AccountDetailActivity;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.activity.ManagePwdActivity;
import com.syrifen.activity.MsgCenterActivity;
import com.syrifen.activity.OrderRecordListActivity;
import com.syrifen.jilintong.R;
import com.syrifen.util.BitmapUtil;
import com.syrifen.util.NetworkUtil;
import com.syrifen.util.crop.UserIconEvent;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 我的
 */
public class MineFragment extends Fragment {
    /**
     * Argument keys read in onCreate; without an arguments bundle both strings stay null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    private OnFragmentInteractionListener listener;

    View userArea;
    private ImageView userIconView;
    private View cardView;

    private LinearLayout pwdLayout;
    private LinearLayout recordLayout;
    private LinearLayout msgLayout;
    private Button logoutButton;

    private TextView nickNameView;
    private TextView phoneView;
    private TextView loginView;

    private ApiClient loginSession;
    /**
     * Set when the field is initialised, so AppContext must be ready before this fragment is
     * constructed.
     */
    private AccountAdapter accountManager = AppContext.getInstance().getAccountProvider();

    @Override
    public void onResume() {
        super.onResume();
        refreshLoginState();
    }

    /**
     * When logged in, the nickname comes from the per-user preferences and the phone from the
     * session; the login prompt hides and the logout button shows. When logged out, the icon
     * resets to the default drawable and each visibility is reversed.
     */
    private void refreshLoginState() {
        if (!TextUtils.isEmpty(loginSession.getToken())) {
            AccountPreferences preferences = accountManager.getPreferences(loginSession.getUserId());
            nickNameView.setVisibility(View.VISIBLE);
            nickNameView.setText(preferences.getUserNickName());
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(loginSession.getPhone());
            loginView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            loadUserIcon();
        }
        else {
            userIconView.setImageResource(R.drawable.mine_user);
            loginView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            nickNameView.setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the image address stored in preferences, loaded by Universal Image Loader; otherwise
     * it falls back to the file saved by the UserIconEvent handler, e.g. user 1234 reads
     * filesDir/1234usericon.jpg. If neither exists, the icon is left unchanged.
     */
    private void loadUserIcon() {
        if (!TextUtils.isEmpty(loginSession.getToken())) {
            AccountPreferences preferences = accountManager.getPreferences(loginSession.getUserId());
            if (!TextUtils.isEmpty(preferences.getUserImage())) {
                ImageLoader.getInstance().displayImage(preferences.getUserImage(), userIconView);
                AppLog.log("mUserIconView = " + preferences.getUserImage());
            } else {
                // This path must match the one built in onEventMainThread, or a saved avatar is
                // never found.
                String filePath = getActivity().getFilesDir().getPath() + File.separator + loginSession.getUserId() + "usericon.jpg";
                File file = new File(filePath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    userIconView.setImageBitmap(bitmap);
                    AppLog.log("mUserIconView = " + file.getName());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was created without a bundle.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
        // Taken here, before onCreateView, because refreshLoginState and the click handlers all
        // read the session.
        loginSession = AppContext.getInstance().getSession();
        // Registration lasts from onCreate until the matching unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fm_mine, container, false);
        userIconView = view.findViewById(R.id.iv_user);
        // Most handlers below check the network first, then the token, and send a logged-out user
        // to the login screen with a need_login toast; the nickname, phone, user area and logout
        // handlers differ.
        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(loginSession.getToken())) {
                    Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
                    ActivityHelper.openLogin(getActivity());
                } else {
                    ActivityHelper.openAvatarChange(getActivity());
                }
            }
        });

        cardView=view.findViewById(R.id.ll_card);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(loginSession.getToken())) {
                    Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
                    ActivityHelper.openLogin(getActivity());
                } else {
                    ActivityHelper.openManageCard(getActivity());
                }
            }
        });

        logoutButton = view.findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshLoginState re-reads the token at once, so the header follows the session
                // without waiting for onResume.
                loginSession.logout();
                refreshLoginState();
            }
        });

        nickNameView = view.findViewById(R.id.mine_nick_name);
        // No login check here because refreshLoginState shows the nickname, like the phone, only
        // while a token is present.
        nickNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else {
                    AccountDetailActivity.showMySelf(getActivity());
                }
            }
        });

        phoneView = view.findViewById(R.id.tv_user_phone);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else {
                    AccountDetailActivity.showMySelf(getActivity());
                }
            }
        });

        loginView = view.findViewById(R.id.tv_login);

        userArea = view.findViewById(R.id.user_area);
        // A logged-in tap does nothing here; the nickname and phone views open the account
        // details.
        userArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(loginSession.getToken())) {
                    ActivityHelper.openLogin(getActivity());
                }
            }
        });

        pwdLayout = view.findViewById(R.id.ll_psw);
        pwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(loginSession.getToken())) {
                    Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
                    ActivityHelper.openLogin(getActivity());
                } else {
                    ManagePwdActivity.showMySelf(getActivity());
                }
            }
        });
        recordLayout = view.findViewById(R.id.ll_record);
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(loginSession.getToken())) {
                    Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
                    ActivityHelper.openLogin(getActivity());
                } else {
                    OrderRecordListActivity.showMySelf(getActivity(), "");
                }
            }
        });

        msgLayout = view.findViewById(R.id.ll_msg);
        msgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getInstance(getActivity()).isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(loginSession.getToken())) {
                    Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_SHORT).show();
                    ActivityHelper.openLogin(getActivity());
                } else {
                    MsgCenterActivity.showMySelf(getActivity());
                }
            }
        });

        // Shows the avatar as soon as the view exists; onResume then refreshes the rest of the
        // header.
        loadUserIcon();

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 接收活动完成的事件
    @Subscribe
    public void onEventMainThread(final UserIconEvent event) {

        // A null uri carries no image, so the event is ignored.
        if (event.getUri() != null) {
            try {
                // The picked image is read through the content resolver and saved under the
                // per-user file name; loadUserIcon then shows it only if preferences hold no image
                // address.
                InputStream imageStream = getActivity().getContentResolver().openInputStream(event.getUri());

                if (imageStream != null) {
                    Bitmap image = BitmapFactory.decodeStream(imageStream);
                    String filePath = getActivity().getFilesDir().getPath() + File.separator + loginSession.getUserId() + "usericon.jpg";
                    BitmapUtil.saveBitmap(filePath, image);
                    loadUserIcon();
                    // The upload runs off the main thread, with the saved path passed as
                    // params[0].
                    new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            accountManager.uploadUserImage(params[0], false);
                            return null;
                        }
                    }.execute(filePath);

                }
            } catch (FileNotFoundException e) {
                // An unreadable uri is only logged, and the current avatar stays as it was.
                AppLog.logError("Mine", "cannot read file: " + event.getUri().toString(), e, new Object[0]);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the interface contract: a host that does not implement it gets a
            // ClassCastException naming that host.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity it has left.
        listener = null;
    }

}
