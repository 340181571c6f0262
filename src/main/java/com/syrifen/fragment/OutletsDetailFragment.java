/*
 * Shows the details of one outlet. newInstance puts an outlet name and a second string into the
 * arguments, and onCreate reads them back. onCreateView then binds the views and fills them from
 * the first OutletsTable row whose name matches, found through SugarRecord. The logo is fetched
 * through Universal Image Loader with memory and disk caching and set on the image view when
 * loading completes. onAttach requires the host context to implement
 * OnFragmentInteractionListener.
 */
package com.syrifen.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syrifen.activity.outlets.table.OutletsTable;
import com.syrifen.jilintong.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orm.SugarRecord;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link OutletsDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OutletsDetailFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String outletName;
    private String extraValue;

    private OnFragmentInteractionListener listener;

    /**
     * Shared by every logo load from this fragment, so a repeated URL is served from the memory or
     * disk cache.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Bind(R.id.tel)
    TextView mTelView;
    @Bind(R.id.address)
    TextView mAddressView;
    @Bind(R.id.iv_logo)
    ImageView mLogoView;
    @Bind(R.id.info)
    TextView mInfoView;
    @Bind(R.id.work_time)
    TextView mWorkTimeView;

    public OutletsDetailFragment() {
        // Required empty public constructor
    }

    /**
     * param1 becomes the outlet name used for the database lookup; param2 is stored as extraValue.
     */
    public static OutletsDetailFragment newInstance(String param1, String param2) {
        OutletsDetailFragment fragment = new OutletsDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            outletName = getArguments().getString(ARG_PARAM1);
            extraValue = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_outlets_detail, container, false);
        ButterKnife.bind(this, view);
        // Must run after bind, because loadDetails writes straight into the bound view fields.
        loadDetails();
        return view;
    }

    private void loadDetails() {
        // With no outlet name the views are left as the layout inflated them.
        if (outletName != null) {
            // The name is passed as a query argument for the "?" placeholder rather than pasted
            // into the where clause.
            List<OutletsTable> outletsList = SugarRecord.find(OutletsTable.class, "name = ?", outletName);
            if (outletsList.size() > 0) {
                // If several rows share the name, only the first returned is shown.
                OutletsTable outlet = outletsList.get(0);
                mAddressView.setText(outlet.getAddress());
                mTelView.setText(outlet.getTel());
                mWorkTimeView.setText(outlet.getWorkTime());
                mInfoView.setText(outlet.getInfo());
                loadLogo(mLogoView, outlet.getLogoUrl());
            }
            else {
                mAddressView.setText("");
                mTelView.setText("");
                mWorkTimeView.setText("");
                mInfoView.setText("");
            }
        }
    }

    @Override
    public void onDestroy() {
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An instanceof check instead of a caught cast, so a non-implementing host fails with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void loadLogo(final ImageView imageView, String url) {
        // A null or empty URL skips loading and shows the bundled default drawable instead.
        if (!TextUtils.isEmpty(url) && imageView != null) {
            // loadImage is not tied to a view, so the completion callback has to set the bitmap on
            // the captured imageView itself.
            ImageLoader.getInstance().loadImage(url, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap resource) {
                    super.onLoadingComplete(uri, view, resource);
                    imageView.setImageBitmap(resource);
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason reason) {

                }
            });
        } else {
            imageView.setImageResource(R.drawable.jlttp);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached host.
        listener = null;
    }

}
