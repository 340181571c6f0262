/*
 * Displays an NFC card's number, balance and trade records, and switches between a recharge panel
 * and a pending-order panel. ButterKnife binds the views in onCreateView and unbinds them in
 * onDestroy, so the public setters and showOrder may be called only between those two points.
 * onCreateView starts in recharge mode; showOrder switches to the order panel and showRecharge
 * switches back.
 */
package com.syrifen.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syrifen.a.TradeRecordAdapter;
import com.syrifen.jilintong.R;
import com.syrifen.util.DateUtil;
import com.syrifen.util.TextUtil;
import com.application.util.AmountFormatter;

import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class CardInfoFragment extends Fragment {

    private String dateTime;
    private String orderId;
    private String payOrderNo;
    private String cardNo;
    private int amount;
    private float balance;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private TradeRecordAdapter mRecordAdapter;
    private ListView mRecordList;
    @Bind(R.id.card_no_id)
    TextView mCardNoView;
    @Bind(R.id.tv_balance)
    TextView mBalanceView;
    @Bind(R.id.btn_pay)
    Button mPay;
    /*
    充值订单布局
     */
    @Bind(R.id.tv_order_time)
    protected TextView orderTime;
    @Bind(R.id.tv_order_no)
    protected TextView orderNo;
    @Bind(R.id.tv_card_num)
    protected TextView orderCardNum;
    @Bind(R.id.tv_order_amt)
    protected TextView orderAmt;
    @Bind(R.id.btn_complete_order)
    protected Button mCompleteButton;

    @Bind(R.id.rl_recharge)
    protected ViewGroup changerLayout;

    @Bind(R.id.rl_order)
    protected ViewGroup unCompleteLayout;

    /**
     * Stores the order fields from their map keys, shows them, and then hides the recharge panel;
     * a null map changes nothing. A missing key stores null, except for the amount, which goes
     * through TextUtil.parseIntOrZero.
     */
    public void showOrder(Map<String, String> data) {
        if (data != null) {
            this.dateTime = data.get("date_time");
            this.orderId = data.get("ord_id");
            this.payOrderNo = data.get("pay_order_no");
            // Overwrites the same cardNo field that setCardNo writes, so the later of the two
            // calls sets the stored value.
            this.cardNo = data.get("card_no");
            this.amount = TextUtil.parseIntOrZero(data.get("txm_amt"));

            fillOrderViews();

            changerLayout.setVisibility(View.GONE);
            unCompleteLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showRecharge() {
        changerLayout.setVisibility(View.VISIBLE);
        unCompleteLayout.setVisibility(View.GONE);
    }

    private void fillOrderViews() {
        orderTime.setText(DateUtil.formatTimestampString(this.dateTime));
        // Shows the payment order number when it is present and otherwise the order id.
        orderNo.setText(TextUtil.isEmpty(this.payOrderNo) ? this.orderId : this.payOrderNo);
        orderCardNum.setText(this.cardNo);
        orderAmt.setText(AmountFormatter.formatAmount(this.amount));
        // The complete button is hidden every time the order details are filled.
        mCompleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Unbinds before the superclass call; the bound view fields are null afterwards.
     */
    @Override
    public void onDestroy() {
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fm_nfc_cardinfo, container, false);
        ButterKnife.bind(this, v);
        // The adapter starts with null records and is filled later by setRecords; the list view is
        // looked up directly, and the code allows for it being absent from the layout.
        mRecordAdapter = new TradeRecordAdapter(getActivity(), null);
        mRecordList = v.findViewById(R.id.lv_order_record);

        if (mRecordList != null) {
            mRecordList.setAdapter(mRecordAdapter);
        }
        showRecharge();
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
        mCardNoView.setText(cardNo);
    }

    /**
     * Keeps the raw value and shows it divided by 100 with two decimals, formatted in the default
     * locale; for example, 1234 displays as 12.34.
     */
    public void setBalance(float balance) {
        this.balance = balance;
        mBalanceView.setText(String.format("%.2f", balance / 100f));
    }

    /**
     * Needs the adapter that onCreateView creates.
     */
    public void setRecords(List<TradeRecordAdapter.TradeRecord> records) {
        mRecordAdapter.setRecords(records);
    }

    /**
     * Both pay-button setters do nothing when mPay is unbound; this one uses the app's button
     * background colour, while setPayButtonColor takes a colour int from the caller.
     */
    public void setPayButton(String text, View.OnClickListener listener) {
        if (mPay != null) {
            mPay.setText(text);
            mPay.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
            mPay.setOnClickListener(listener);
        }
    }

    public void setPayButtonColor(String text, int bg, View.OnClickListener onClickListener) {
        if (mPay != null) {
            mPay.setText(text);
            mPay.setBackgroundColor(bg);
            mPay.setOnClickListener(onClickListener);
        }
    }

}
