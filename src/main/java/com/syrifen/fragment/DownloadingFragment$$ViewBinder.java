/*
 * Binds DownloadingFragment's progress bar field and sends clicks on the success button to
 * onButtonClick through a debouncing listener; unbind clears only the progress bar, because no
 * field holds the button.
 */
package com.syrifen.fragment;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syrifen.jilintong.R;

// Generated code from Butter Knife. Do not modify!
public class DownloadingFragment$$ViewBinder<T extends com.syrifen.fragment.DownloadingFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_horizontal, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progress_horizontal, "field 'mProgressBar'");
    // The button is looked up only to attach the listener, which is why its description names a
    // method and no field.
    view = finder.findRequiredView(source, R.id.btn_success, "method 'onButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.onButtonClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mProgressBar = null;
  }
}
