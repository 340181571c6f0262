/*
 * Extends VirtualCardChangerActivity to bind its view fields and to move its methods onto the
 * right threads through the AndroidAnnotations runtime. onCreate installs this instance's notifier
 * so the listener registers on it, runs the superclass onCreate, then sets the layout. Each
 * setContentView tells the notifier, which calls onViewChanged, and onViewChanged fills the fields
 * and then calls init. Result callbacks are queued to the main thread, while network and card work
 * run on background executor threads. ActivityHelper starts this class directly, and the nested
 * IntentBuilder is the other way to launch it.
 */
package com.syrifen.activity;

import android.app.Activity;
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
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VirtualCardChangerActivity_ extends VirtualCardChangerActivity implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier contextHolder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is static library state; installing this instance's holder before init_
        // makes the registration land on it, and putting the previous one back after
        // super.onCreate keeps other screens' notifiers untouched.
        OnViewChangedNotifier previousContextHolder = OnViewChangedNotifier.replaceNotifier(this.contextHolder);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousContextHolder);
        // The layout is set only after super.onCreate, so the bound fields are still null while
        // the superclass onCreate runs and are filled only here.
        setContentView(R.layout.activity_virtual_card_changer);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView variants notify, so the view fields are bound again from
        // whichever layout is set last.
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

    /**
     * HasViews asks for findViewById with a View result; the support library's one is generic.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * The three builders differ only in what starts the intent: a context, a platform fragment or
     * a support fragment.
     */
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
        // The casts fail with ClassCastException if a view id points to another widget type, and a
        // missing id leaves its field null.
        pendingLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_recharge));
        resultLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_order));
        timeView = ((TextView) hasViews.findViewById(R.id.tv_order_time));
        orderIdView = ((TextView) hasViews.findViewById(R.id.tv_order_no));
        cardNoView = ((TextView) hasViews.findViewById(R.id.tv_card_num));
        amountView = ((TextView) hasViews.findViewById(R.id.tv_order_amt));
        detailButton = ((Button) hasViews.findViewById(R.id.btn_complete_order));
        tenRadio = ((RadioButton) hasViews.findViewById(R.id.button_10));
        twentyRadio = ((RadioButton) hasViews.findViewById(R.id.button_20));
        fiftyRadio = ((RadioButton) hasViews.findViewById(R.id.button_50));
        hundredRadio = ((RadioButton) hasViews.findViewById(R.id.button_100));
        selectedAmountView = ((TextView) hasViews.findViewById(R.id.value_text_view));
        cardNoLabel = ((TextView) hasViews.findViewById(R.id.card_no_id));
        actionButton = ((Button) hasViews.findViewById(R.id.btn_pay));
        balanceView = ((TextView) hasViews.findViewById(R.id.tv_balance));
        remainingView = ((TextView) hasViews.findViewById(R.id.tv_limit));
        totalView = ((TextView) hasViews.findViewById(R.id.tv_purse_balance));
        // init runs only after every field is assigned, so it can use them all.
        this.init();
    }

    @Override
    protected void onPayResult(final boolean success) {
        // With delay 0 the superclass method is still posted to the main thread, so this call
        // returns before it has run, even when called from the main thread.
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
        // The task has an empty id, no delay and an empty serial, so it is not bound to run in
        // order with the other background calls and may overlap them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VirtualCardChangerActivity_.super.createPayOrder();
                } catch (Throwable e) {
                    // Anything thrown is passed to the default uncaught exception handler, so a
                    // failure in the background work is reported there instead of being lost in
                    // the executor.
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

    /**
     * Adds fragment-aware starting to the library's intent builder, so a result can reach the
     * fragment that asked for it.
     */
    public static class IntentBuilder
            extends ActivityIntentBuilder<VirtualCardChangerActivity_.IntentBuilder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, VirtualCardChangerActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            // The fragment must be attached, as its activity is taken as the context when the
            // builder is made.
            super(fragment.getActivity(), VirtualCardChangerActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), VirtualCardChangerActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Fragments are tried first so the result goes to the fragment; a context that is not
            // an activity can only start without a request code, and no result comes back.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
            // The returned starter is tied to the context and not to the fragment that may have
            // started the screen.
            return new PostActivityStarter(context);
        }

    }

}
