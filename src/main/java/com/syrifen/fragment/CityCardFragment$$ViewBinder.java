/*
 * Connects CityCardFragment's fields and click handlers to its inflated layout. bind looks up
 * seven views by resource id and casts the typed ones. It also wires the changer and manage
 * buttons to the fragment's handler methods through debouncing listeners. unbind clears the same
 * seven fields so the fragment stops holding view references.
 */
package com.syrifen.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syrifen.jilintong.R;

// Generated code from Butter Knife. Do not modify!
public class CityCardFragment$$ViewBinder<T extends com.syrifen.fragment.CityCardFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is missing from the source, so
    // every view listed here must exist in the layout.
    view = finder.findRequiredView(source, R.id.lv_city_card, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.lv_city_card, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.changer_button, "field 'mChangerButton' and method 'changerButton'");
    target.mChangerButton = finder.castView(view, R.id.changer_button, "field 'mChangerButton'");
    // The debouncing listener ignores repeat taps that arrive before the current one is handled,
    // so a quick double tap calls changerButton once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.changerButton();
        }
      });
    view = finder.findRequiredView(source, R.id.manage_button, "field 'mMangerButton' and method 'manageButton'");
    target.mMangerButton = finder.castView(view, R.id.manage_button, "field 'mMangerButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.manageButton();
        }
      });
    // The button row and both tip layouts are bound as plain View, so they need no cast.
    view = finder.findRequiredView(source, R.id.ll_button, "field 'mButtonView'");
    target.mButtonView = view;
    view = finder.findRequiredView(source, R.id.no_download_tip_view, "field 'mNoDownloadTipLayoutView'");
    target.mNoDownloadTipLayoutView = view;
    view = finder.findRequiredView(source, R.id.tip_view, "field 'mTipLayoutView'");
    target.mTipLayoutView = view;
    view = finder.findRequiredView(source, R.id.tip_text_view, "field 'mTipTextView'");
    target.mTipTextView = finder.castView(view, R.id.tip_text_view, "field 'mTipTextView'");
  }

  @Override public void unbind(T target) {
    // Clearing every bound field lets the views be released with the layout; the click listeners
    // stay attached to the views themselves.
    target.mListView = null;
    target.mChangerButton = null;
    target.mMangerButton = null;
    target.mButtonView = null;
    target.mNoDownloadTipLayoutView = null;
    target.mTipLayoutView = null;
    target.mTipTextView = null;
  }
}
