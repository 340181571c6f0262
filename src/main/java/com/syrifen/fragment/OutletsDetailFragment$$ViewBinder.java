/*
 * Assigns five views of the outlet detail layout to the fragment's fields. Each id is looked up as
 * a required view and cast to the type of the field it is stored in. unbind nulls those same
 * fields, so the fragment stops holding the views.
 */
package com.syrifen.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syrifen.jilintong.R;

public class OutletsDetailFragment$$ViewBinder<T extends OutletsDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tel, "field 'mTelView'");
    // castView converts to the field's type, TextView here. A view of another type fails at this
    // point, with the field named in the message.
    target.mTelView = finder.castView(view, R.id.tel, "field 'mTelView'");
    view = finder.findRequiredView(source, R.id.address, "field 'mAddressView'");
    target.mAddressView = finder.castView(view, R.id.address, "field 'mAddressView'");
    view = finder.findRequiredView(source, R.id.iv_logo, "field 'mLogoView'");
    // The logo field is an ImageView, so this cast targets ImageView, unlike the text fields.
    target.mLogoView = finder.castView(view, R.id.iv_logo, "field 'mLogoView'");
    view = finder.findRequiredView(source, R.id.info, "field 'mInfoView'");
    target.mInfoView = finder.castView(view, R.id.info, "field 'mInfoView'");
    view = finder.findRequiredView(source, R.id.work_time, "field 'mWorkTimeView'");
    target.mWorkTimeView = finder.castView(view, R.id.work_time, "field 'mWorkTimeView'");
  }

  /**
   * Mirrors the five assignments in bind, so any field added there must also be nulled here.
   */
  @Override public void unbind(T target) {
    target.mTelView = null;
    target.mAddressView = null;
    target.mLogoView = null;
    target.mInfoView = null;
    target.mWorkTimeView = null;
  }
}
