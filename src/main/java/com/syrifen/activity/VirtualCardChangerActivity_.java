package com.syrifen.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrifen.jilintong.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VirtualCardChangerActivity_ extends VirtualCardChangerActivity implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier contextHolder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousContextHolder = OnViewChangedNotifier.replaceNotifier(this.contextHolder);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousContextHolder);
        setContentView(R.layout.activity_virtual_card_changer);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.contextHolder.notifyViewChanged(((HasViews) this));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.contextHolder.notifyViewChanged(((HasViews) this));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.contextHolder.notifyViewChanged(((HasViews) this));
    }

    public static VirtualCardChangerActivity_.IntentBuilder intent(Context context) {
        return new VirtualCardChangerActivity_.IntentBuilder(context);
    }

    public static VirtualCardChangerActivity_.IntentBuilder intent(android.app.Fragment fragment) {
        return new VirtualCardChangerActivity_.IntentBuilder(fragment);
    }

    public static VirtualCardChangerActivity_.IntentBuilder intent(android.support.v4.app.Fragment fragment) {
        return new VirtualCardChangerActivity_.IntentBuilder(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rechargeLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_recharge));
        orderLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_order));
        orderTimeText = ((TextView) hasViews.findViewById(R.id.tv_order_time));
        orderNoText = ((TextView) hasViews.findViewById(R.id.tv_order_no));
        cardNumText = ((TextView) hasViews.findViewById(R.id.tv_card_num));
        orderAmtText = ((TextView) hasViews.findViewById(R.id.tv_order_amt));
        completeOrderButton = ((Button) hasViews.findViewById(R.id.btn_complete_order));
        radio10 = ((RadioButton) hasViews.findViewById(R.id.button_10));
        radio20 = ((RadioButton) hasViews.findViewById(R.id.button_20));
        radio50 = ((RadioButton) hasViews.findViewById(R.id.button_50));
        radio100 = ((RadioButton) hasViews.findViewById(R.id.button_100));
        valueTextView = ((TextView) hasViews.findViewById(R.id.value_text_view));
        cardNoView2 = ((TextView) hasViews.findViewById(R.id.card_no_id));
        payButton = ((Button) hasViews.findViewById(R.id.btn_pay));
        balanceText = ((TextView) hasViews.findViewById(R.id.tv_balance));
        limitText = ((TextView) hasViews.findViewById(R.id.tv_limit));
        purseBalanceText = ((TextView) hasViews.findViewById(R.id.tv_purse_balance));
        this.init();
    }

    @Override
    protected void onPayResult(final boolean success) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VirtualCardChangerActivity_.super.onPayResult(success);
            }

        }
        , 0);
    }

    @Override
    protected void finishWithResult(final boolean success) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VirtualCardChangerActivity_.super.finishWithResult(success);
            }

        }
        , 0);
    }

    @Override
    protected void onPendingChecked(final boolean success) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VirtualCardChangerActivity_.super.onPendingChecked(success);
            }

        }
        , 0);
    }

    @Override
    protected void handleOrderStatus(final int state) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VirtualCardChangerActivity_.super.handleOrderStatus(state);
            }

        }
        , 0);
    }

    @Override
    protected void onManageResult(final boolean success) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VirtualCardChangerActivity_.super.onManageResult(success);
            }

        }
        , 0);
    }

    @Override
    protected void onCardRead(final boolean success) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VirtualCardChangerActivity_.super.onCardRead(success);
            }

        }
        , 0);
    }

    @Override
    protected void createPayOrder() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.createPayOrder();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submitCardChange() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.submitCardChange();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void checkPendingOrders() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.checkPendingOrders();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void queryOrderStatus() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.queryOrderStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void manageCard() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.manageCard();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void readCard() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.readCard();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder
            extends ActivityIntentBuilder<VirtualCardChangerActivity_.IntentBuilder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, VirtualCardChangerActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), VirtualCardChangerActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), VirtualCardChangerActivity_.class);
            supportFragment = fragment;
        }

    }

}
