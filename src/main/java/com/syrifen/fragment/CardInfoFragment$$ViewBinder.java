/*
 * Wires the view fields of CardInfoFragment: bind looks up each required view in the source by its
 * id and casts it into the matching field, and unbind sets the same ten fields back to null.
 * CardInfoFragment reaches these two methods through ButterKnife.bind in onCreateView and
 * ButterKnife.unbind in onDestroy.
 */
package com.syrifen.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.syrifen.jilintong.R;

public class CardInfoFragment$$ViewBinder<T extends com.syrifen.fragment.CardInfoFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when an id is missing from the inflated fm_nfc_cardinfo layout and
   * puts the quoted field description in the message, so every id used here must exist in that
   * layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_no_id, "field 'mCardNoView'");
    target.mCardNoView = finder.castView(view, R.id.card_no_id, "field 'mCardNoView'");
    view = finder.findRequiredView(source, R.id.tv_balance, "field 'mBalanceView'");
    target.mBalanceView = finder.castView(view, R.id.tv_balance, "field 'mBalanceView'");
    view = finder.findRequiredView(source, R.id.btn_pay, "field 'mPay'");
    target.mPay = finder.castView(view, R.id.btn_pay, "field 'mPay'");
    view = finder.findRequiredView(source, R.id.tv_order_time, "field 'orderTime'");
    target.orderTime = finder.castView(view, R.id.tv_order_time, "field 'orderTime'");
    view = finder.findRequiredView(source, R.id.tv_order_no, "field 'orderNo'");
    target.orderNo = finder.castView(view, R.id.tv_order_no, "field 'orderNo'");
    view = finder.findRequiredView(source, R.id.tv_card_num, "field 'orderCardNum'");
    target.orderCardNum = finder.castView(view, R.id.tv_card_num, "field 'orderCardNum'");
    view = finder.findRequiredView(source, R.id.tv_order_amt, "field 'orderAmt'");
    target.orderAmt = finder.castView(view, R.id.tv_order_amt, "field 'orderAmt'");
    view = finder.findRequiredView(source, R.id.btn_complete_order, "field 'mCompleteButton'");
    target.mCompleteButton = finder.castView(view, R.id.btn_complete_order, "field 'mCompleteButton'");
    view = finder.findRequiredView(source, R.id.rl_recharge, "field 'changerLayout'");
    target.changerLayout = finder.castView(view, R.id.rl_recharge, "field 'changerLayout'");
    view = finder.findRequiredView(source, R.id.rl_order, "field 'unCompleteLayout'");
    target.unCompleteLayout = finder.castView(view, R.id.rl_order, "field 'unCompleteLayout'");
  }

  /**
   * Clears exactly the fields that bind set, so after unbind any fragment method that touches them
   * finds null.
   */
  @Override public void unbind(T target) {
    target.mCardNoView = null;
    target.mBalanceView = null;
    target.mPay = null;
    target.orderTime = null;
    target.orderNo = null;
    target.orderCardNum = null;
    target.orderAmt = null;
    target.mCompleteButton = null;
    target.changerLayout = null;
    target.unCompleteLayout = null;
  }
}
