/*
 * Connects the four rows of the more screen to the fragment's click handlers. bind looks up each
 * row by id in the source and attaches a debouncing listener that calls the matching method on the
 * target.
 */
package com.syrifen.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syrifen.jilintong.R;

public class MoreFragment$$ViewBinder<T extends MoreFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from the layout, and the description string
    // names the handler in that error.
    view = finder.findRequiredView(source, R.id.ll_guiding, "method 'onGuidingClick'");
    // A debouncing listener ignores taps that arrive in quick succession, so a double tap does not
    // start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onGuidingClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_about, "method 'onAboutClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onAboutClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_advice, "method 'onAdvicewClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onAdvicewClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_help, "method 'onHelpClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onHelpClick();
      }
    });
  }

  /**
   * Nothing to clear here, because bind only attaches listeners and assigns no target fields.
   */
  @Override public void unbind(T target) {
  }
}
