/*
 * Binds the five annotated view fields of VerifyPhoneActivity to the views with matching ids in
 * the source, and clears those fields again on unbind.
 */
package com.syrifen.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.syrifen.jilintong.R;

public class VerifyPhoneActivity$$ViewBinder<T extends VerifyPhoneActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is found and then cast; findRequiredView throws if the id is missing, and the
   * quoted field name goes into that error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.phone_num, "field 'mPhoneText'");
    target.mPhoneText = finder.castView(view, R.id.phone_num, "field 'mPhoneText'");
    view = finder.findRequiredView(source, R.id.det_name, "field 'mNameEditText'");
    target.mNameEditText = finder.castView(view, R.id.det_name, "field 'mNameEditText'");
    view = finder.findRequiredView(source, R.id.det_account, "field 'mIdCardEditText'");
    target.mIdCardEditText = finder.castView(view, R.id.det_account, "field 'mIdCardEditText'");
    view = finder.findRequiredView(source, R.id.get_auth_code, "field 'mGetAuthTextView'");
    target.mGetAuthTextView = finder.castView(view, R.id.get_auth_code, "field 'mGetAuthTextView'");
    view = finder.findRequiredView(source, R.id.det_auth_code, "field 'mAuthTextView'");
    target.mAuthTextView = finder.castView(view, R.id.det_auth_code, "field 'mAuthTextView'");
  }

  /**
   * Called through ButterKnife.unbind in the activity's onDestroy, so the activity stops holding
   * the views after it is torn down.
   */
  @Override public void unbind(T target) {
    target.mPhoneText = null;
    target.mNameEditText = null;
    target.mIdCardEditText = null;
    target.mGetAuthTextView = null;
    target.mAuthTextView = null;
  }
}
