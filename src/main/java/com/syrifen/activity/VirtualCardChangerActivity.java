/*
 * Runs a card top-up screen where the user picks 10, 20, 50 or 100, and the sum of that amount and
 * the card balance must stay at or under 1000. A pay tap places an order through the card adapter
 * and opens a web pay page. When the pay page returns with result code 1, an SE card gets its
 * change submitted here and then this screen finishes, while an NFC card hands the order fields
 * back to the caller. For SE cards, init also reads the card, then looks for unfinished orders and
 * drives them through status query, manage and recharge steps. The order fields filled by
 * createPayOrder or checkPendingOrders are shared by every later step, and SharedPreferences keeps
 * a per-order attempt count keyed by order id.
 */
package com.syrifen.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardConstants;
import com.syrifen.card.CardHelper;
import com.syrifen.jilintong.R;
import com.syrifen.nfc.NfcHelper;
import com.syrifen.util.DateUtil;
import com.syrifen.util.NetworkUtil;
import com.syrifen.util.TextUtil;
import com.application.client.ApiClient;
import com.application.util.AmountFormatter;
import com.application.util.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the change listener of all four amount radios, so every selection goes through
 * onCheckedChanged.
 */
public class VirtualCardChangerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener{

	protected ApiClient user;
	private SharedPreferences prefs;
	/**
	 * Replaced in init with a prefixed instance when the card type is NFC.
	 */
	private CardAdapter cardService = CardAdapterImpl.getInstance();
	private String cardNo = "0";
	/**
	 * Held in cents as a string and divided by 100 for display. It starts at "0" so updateTotal
	 * can parse it before any card data arrives.
	 */
	private String cardBalance = "0";
	private int cardType = 0;
	/**
	 * Compared against the CARD_TYPE extra. Any other value makes init finish the activity.
	 */
	public static final int SE = 16;
	public static final int NFC = 273;

	/**
	 * Filled from the order result and only sent back in the NFC result intent.
	 */
	private String attach = "";
	
	protected TextView cardNoLabel;
	protected TextView balanceView;
	protected TextView remainingView;
	protected RadioButton tenRadio;
	protected RadioButton twentyRadio;
	protected RadioButton fiftyRadio;
	protected RadioButton hundredRadio;
	protected TextView selectedAmountView;
	protected TextView totalView;
	protected Button actionButton;
	protected RelativeLayout pendingLayout;
	protected RelativeLayout resultLayout;
	protected TextView timeView;
	protected TextView orderIdView;
	protected TextView cardNoView;
	protected TextView amountView;
	protected Button detailButton;

	public static final String CARD_NO = "card_no";
	public static final String CARD_BAL = "card_bal";
	public static final String CITY_CODE = "city_code";
	public static final String CARD_TYPE = "card_type";

	private NfcHelper nfcReader = null;
	/**
	 * Set true when the web pay page opens and cleared once onActivityResult has handled its
	 * result.
	 */
	private boolean paying = false;
	private boolean destroyed = false;
	private String payUrl = "";
	/**
	 * Set by onManageResult after a successful manage. handleOrderStatus compares it with orderId
	 * to decide whether to act on its own.
	 */
	private String pendingOrderId = null;
	/**
	 * Recomputed by updateTotal. It blocks payClick and greys out the action button.
	 */
	private boolean overLimit = false;

	private String payType;
	private String orderId = "";
	private String orderNum = "";
	private String payOrderNo = "";
	private String cityName = "示例卡";
	/**
	 * The selected amount in whole units, captured at pay time. calculateAmountFen multiplies it
	 * by 100.
	 */
	private String amountText = "0";
	private String updateTime;
	/**
	 * Amount in fen. Picking 50 gives 5000.
	 */
	private int txmAmount;
	private String sysSerial;
	ProgressDialog progressDialog;

	/**
	 * Guards submitCardChange against a second entry while one run is still in progress.
	 */
	boolean changing = false;

	/**
	 * Needs the view fields bound before it runs, since it writes to them straight away. NFC card
	 * data comes from intent extras, and SE card data comes from the adapter via loadSeCard. The
	 * preferences file is named after this class and stores attempt counts.
	 */
	protected void init() {
		destroyed = false;
		user = AppContext.getInstance().getSession();
		prefs = getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
		Intent intent = getIntent();
		cardType = intent.getIntExtra(CARD_TYPE, SE);
		if (cardType == NFC) {
			cardService = CardAdapterImpl.getInstanceFor(CardConstants.CARD_ID_PREFIX + "1");
			cardNo = intent.getStringExtra(CARD_NO);
			cardBalance = intent.getStringExtra(CARD_BAL);
			ActivityHelper.setupTitleBar(this, getString(R.string.nfc_changer), null, "返回", null);
		} else if (cardType == SE) {
			ActivityHelper.setupTitleBar(this, "电子卡充值", null, "返回", null);
		}
		// The default selection is set before the listeners are attached, so this setup fires no
		// onCheckedChanged callbacks.
		tenRadio.setChecked(true);
		twentyRadio.setChecked(false);
		fiftyRadio.setChecked(false);
		hundredRadio.setChecked(false);
		selectedAmountView.setText("10");
		tenRadio.setOnCheckedChangeListener(this);
		twentyRadio.setOnCheckedChangeListener(this);
		fiftyRadio.setOnCheckedChangeListener(this);
		hundredRadio.setOnCheckedChangeListener(this);

		// This listener is later replaced by setActionButton when an order status or manage result
		// changes the button's role.
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				payClick(view);
			}
		});
		// For SE cards this starts the synchronous chain readCard, onCardRead, checkPendingOrders
		// and queryOrderStatus.
		loadSeCard();

		updateCardInfoViews();
		updateTotal();
		pendingLayout.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.GONE);
		if (cardType != SE) {
			if (cardType == NFC) {
				nfcReader = new NfcHelper();
				nfcReader.initForActivity(this);
			} else {
				finish();
			}
		}
	}
	
	private void showReadingProgress() {
		showProgress("正在读取电子卡信息,请稍等...");
	}

	/**
	 * Exceptions from dismiss are logged and ignored. The field is always nulled so the next
	 * showProgress starts from scratch.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Log.w("Exception", e.getLocalizedMessage(), e);
			}
			progressDialog = null;
		}
	}

	private void showProgress(String msg) {
		// isDestroyed exists only from API 17, so the destroyed flag covers older devices and
		// stops dialogs from opening on a dead window.
		if (destroyed || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) || isFinishing()) {
			return;
		}
		progressDialog = ActivityHelper.getInstance().showProgressDialog(progressDialog, this, msg);
	}

	@Override
	protected void onResume() {
		Log.i("VirtualCardTag", "onResume");
		super.onResume();
		if (nfcReader != null) {
			nfcReader.resume();
		}
	}

	@Override
	protected void onStart() {
		Log.i("VirtualCardTag", "onStart");
		super.onStart();
		updateCardInfoViews();
		updateTotal();
	}

	@Override
	protected void onPause() {
		Log.i("VirtualCardTag", "onPause");
		if (nfcReader != null) {
			nfcReader.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Read by showProgress to stop any dialog from appearing after teardown.
		destroyed = true;
		nfcReader = null;
		Log.v("VirtualCardTag", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Only the button that just became checked takes a branch. The setChecked(false) calls
	 * re-enter this method with an unchecked button, which matches no branch, so there is no loop.
	 * Each branch writes the amount text and then recomputes the total.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (button.equals(tenRadio) && button.isChecked()) {
			tenRadio.setChecked(true);
			twentyRadio.setChecked(false);
			fiftyRadio.setChecked(false);
			hundredRadio.setChecked(false);
			selectedAmountView.setText("10");
			updateTotal();
		} else if (button.equals(twentyRadio) && button.isChecked()) {
			tenRadio.setChecked(false);
			twentyRadio.setChecked(true);
			fiftyRadio.setChecked(false);
			hundredRadio.setChecked(false);
			selectedAmountView.setText("20");
			updateTotal();
		} else if (button.equals(fiftyRadio) && button.isChecked()) {
			tenRadio.setChecked(false);
			twentyRadio.setChecked(false);
			fiftyRadio.setChecked(true);
			hundredRadio.setChecked(false);
			selectedAmountView.setText("50");
			updateTotal();
		} else if (button.equals(hundredRadio) && button.isChecked()) {
			tenRadio.setChecked(false);
			twentyRadio.setChecked(false);
			fiftyRadio.setChecked(false);
			hundredRadio.setChecked(true);
			selectedAmountView.setText("100");
			updateTotal();
		}
	}

	/* For the SE card, take the cached card info and then read the card. */
	private void loadSeCard() {
		if (cardType == SE) {
			cardNo = cardService.getCardNo();
			cardBalance = String.valueOf(cardService.getBalance());
			showReadingProgress();
			readCard();
		}
	}

	/**
	 * Converts cents to units and shows how much room is left under 1000, never below zero. For
	 * example, "95050" shows a balance of 950.50 and 49.50 remaining, and a null balance shows 0.
	 */
	private void updateCardInfoViews() {
		cardNoLabel.setText(cardNo);
		float balance = cardBalance == null ? 0 : Float.valueOf(cardBalance) / 100;
		float remaining = 1000 - balance;
		remaining = remaining < 0 ? 0 : remaining;
		balanceView.setText(String.format("%.2f", balance));
		remainingView.setText(String.format("%.2f", remaining));
	}

	private void setPayEnabled(boolean enabled) {
		if (enabled) {
			actionButton.setEnabled(true);
			actionButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
		} else {
			actionButton.setEnabled(false);
			actionButton.setBackgroundColor(getResources().getColor(R.color.gray));
		}
	}

	/**
	 * For example, a balance of 950.50 plus a pick of 50 gives 1000.50, which is over 1000. That
	 * sets overLimit, disables the button and shows 1000.00. A total of exactly 1000 is still
	 * allowed.
	 */
	private void updateTotal() {
		float selectedAmount = Integer.valueOf(selectedAmountView.getText().toString());
		float balance = Float.valueOf(cardBalance) / 100;
		float total = selectedAmount + balance;
		if (total > 1000) {
			overLimit = true;
		} else {
			overLimit = false;
		}
		setPayEnabled(!overLimit);
		totalView.setText(String.format("%.2f", overLimit ? 1000.00f : total));
	}

	private int calculateAmountFen() {
		// "50" becomes 5000, and any text that fails to parse becomes 0.
		return TextUtil.parseIntOrZero(amountText) * 100;
	}


	/**
	 * Runs on the calling thread. A null result or an exception leads to onPayResult(false). The
	 * seid is sent only for non-NFC cards.
	 */
	protected void createPayOrder() {
		boolean payResult = false;
		Map<String, String> params = new HashMap<>();
		txmAmount = calculateAmountFen();
		params.put("txm_amt", String.valueOf(txmAmount));
		if (cardType != NFC) {
			params.put("seid", user.getSeid());
		}
		try {
			Map<String, String> result = cardService.placeOrder(params);
			if (result != null) {
				// These fields are kept for submitCardChange, finishWithResult and the NFC result
				// intent.
				payUrl = result.get("pay_url");
				orderNum = result.get("order_num");
				orderId = result.get("ord_id");
				payOrderNo = result.get("pay_order_no");
				attach = result.get("attach");
				sysSerial = result.get("sys_serial");
				cityName = "示例卡";
				payResult = true;
			}
		} catch (Exception e) {
			Log.e("VirtualCardTag","PayTask Exception", e);
		}

		onPayResult(payResult);
	}

	/**
	 * On success the pay page opens and its outcome comes back through onActivityResult. On
	 * failure, an empty session token sends the user to login, and otherwise a network error is
	 * shown.
	 */
	protected void onPayResult(boolean payResult) {
		dismissProgress();
		if (payResult) {
			paying = true;
			ActivityHelper.openWebPayPage(this, payUrl);
		} else if (TextUtil.isEmpty(user.getToken())) {
			Toast.makeText(this, R.string.retry_login, Toast.LENGTH_SHORT).show();
			ActivityHelper.openLogin(this);
		} else {
			ActivityHelper.showNetworkError(this);
		}
	}

	/**
	 * The listener that handleOrderStatus and onManageResult put back on the action button.
	 */
	View.OnClickListener payListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			payClick(v);
		}
	};

	private void payClick(View v) {
		amountText = selectedAmountView.getText().toString();
		if (overLimit) {
			Toast.makeText(VirtualCardChangerActivity.this, "超出限额", Toast.LENGTH_SHORT).show();
		} else {
			showProgress("正在下单...");
			createPayOrder();
		}
	}


	/**
	 * Only a return of 256 from the adapter's submitCardChange counts as success, and any other
	 * code leads to the failure page. After a success the card is reloaded so finishWithResult
	 * shows the new balance.
	 */
	protected void submitCardChange() {
		if (changing) {
			Log.w("VirtualCardTag","changerIng now");
		}else {
			changing = true;
			boolean changeResult = false;
			Map<String, String> params = new HashMap<>();
			params.put("ord_id", orderId == null ? "" : orderId);
			params.put("order_num", orderNum == null ? "" : orderNum);
			params.put("txm_amt", String.valueOf(txmAmount));
			params.put("pay_order_no", payOrderNo);
			params.put("sys_serial", sysSerial);
			// The attempt count is raised before the call, so the attempt is counted even if the
			// call never returns. checkPendingOrders and queryOrderStatus read this count later.
			int tryCount = prefs.getInt(orderId, 0);
			prefs.edit().putInt(orderId, tryCount + 1).apply();

			Map<String, String> data = cardService.queryOrderStatus(params);
			String statusCode = data != null ? data.get("status") : null;
			TextUtil.parseIntOrZero(statusCode);
			switch (cardService.submitCardChange(params)) {
				case 256:
					changeResult = true;
					break;
			}
			changing = false;
			if (changeResult) {
				try {
					// The card is reloaded after success so getBalance in finishWithResult shows
					// the new balance.
					cardService.loadCardHelper(false);
				} catch (IOException e) {
					Log.w("Exception", e.getLocalizedMessage(), e);
				}
			}
			finishWithResult(changeResult);
		}
		return;
	}

	/**
	 * Both outcomes open a result page and finish. The success page shows amounts in units and
	 * uses payOrderNo, or else orderNum, or else orderId as the reference. The failure page gets 2
	 * for NFC and 1 otherwise.
	 */
	protected void finishWithResult(boolean result) {

		if (result) {
			Log.i("VirtualCardTag","setResult success");
			String amount = String.format("%.2f", txmAmount / 100f);
			String balance = String.format("%.2f", cardService.getBalance() / 100f);
			ActivityHelper.openPaySuccess(VirtualCardChangerActivity.this,
					payOrderNo != null ? payOrderNo : (orderNum != null ? orderNum : orderId),
					amount, cardNo, cityName, payType, balance, 1);
			finish();
		} else {
			Log.i("VirtualCardTag","setResult faile");
			ActivityHelper.openPayFail(this, cardType == NFC ? 2 : 1);
			finish();
		}

		dismissProgress();

	}

	/**
	 * Result code 1 is handled as a paid order and code 2 is only logged. Any other code opens the
	 * failure page with an empty message.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			// A missing result intent leaves payType as "".
			payType = data == null ? "" : data.getStringExtra("payType");
			Log.i("VirtualCardTag", "Pay Success payType = " + payType);
			if (cardType == SE) {
				showProgress("请稍等...");
				submitCardChange();
			} else if (cardType == NFC) {
				// An NFC card is not written here. The caller receives the order fields with
				// result code 1 and does the write itself.
				Intent intent = new Intent();
				intent.putExtra(CARD_NO, cardNo);
				intent.putExtra("ord_id", orderId);
				intent.putExtra("order_num", orderNum);
				intent.putExtra("txm_amt", txmAmount);
				intent.putExtra("pay_order_no", payOrderNo);
				intent.putExtra("city_name", cityName);
				intent.putExtra("payType", payType);
				intent.putExtra("attach", attach);
				intent.putExtra("sys_serial", sysSerial);
				setResult(resultCode, intent);
				Log.i("VirtualCardTag","nfc type " + intent);
				finish();
			} else {
				Log.i("VirtualCardTag","unknown type " + cardType);
				finish();
			}
		} else if (resultCode == 2) {
			Log.i("VirtualCardTag","Pay cancel");
		} else {
			Log.i("VirtualCardTag","Pay faile");
			String msg = resultCode == 2 ? "用户取消支付" : "";
			ActivityHelper.openPayFailWithMessage(this, cardType == NFC ? 2 : 1,msg);
		}
		paying = false;
	}

	/**
	 * Picks the first order whose ord_id is non-empty and whose attempt count is at most 5, then
	 * loads its fields. orderId is assigned on every pass, so when nothing matches it keeps the
	 * last order's id.
	 */
	protected void checkPendingOrders() {
		boolean hasPending = false;
		HashMap<String, String> params = new HashMap<>();
		List<String> orders = cardService.queryOrders(params, false);
		if (orders != null && !orders.isEmpty()) {
			for (String order : orders) {
				Map<String, String> data = JsonUtil.parseStringMap(order);
				orderId = data.get("ord_id");
				if (!TextUtil.isEmpty(orderId)) {
					int tryCount = prefs.getInt(orderId, 0);
					// An order already tried 6 times is skipped.
					if (tryCount <= 5) {
						payOrderNo = data.get("pay_order_no");
						updateTime = data.get("update_time");
						txmAmount = TextUtil.parseIntOrZero(data.get("txm_amt"));
						hasPending = true;
						Log.i("VirtualCardTag","OrderId:" + order);
						break;
					}
				}
			}
		}
		onPendingChecked(hasPending);
	}

	protected void onPendingChecked(boolean hasPending) {
		if (hasPending) {
			queryOrderStatus();
		} else {
			dismissProgress();
		}
	}

	/**
	 * Status stays -10 when the query returns no data or throws. Status 1 with more than 5
	 * attempts becomes -1, and status 2 with more than 3 attempts becomes -2. For example, status
	 * 2 with 4 attempts gives -2.
	 */
	protected void queryOrderStatus() {
		Integer status = -10;
		try {
			Map<String, String> params = new HashMap<>();
			params.put("ord_id", orderId);
			Map<String, String> data = cardService.queryOrderStatus(params);
			if (data != null) {
				status = TextUtil.parseIntOrZero(data.get("status"));
				int tryCount = prefs.getInt(orderId, 0);
				if (status == 1 && tryCount > 5) {
					status = -1;
				} else if (status == 2 && tryCount > 3) {
					status = -2;
				}
			}

		} catch (Exception e) {
			status = -10;
			Log.w("Exception", e.getLocalizedMessage(), e);
		}

			handleOrderStatus(status);
	}

	/**
	 * A positive status shows the order on the result panel. A status of zero or below shows the
	 * pay panel. The automatic success or failure pages open only for the order that
	 * onManageResult just handled.
	 */
	protected void handleOrderStatus(int status) {
		dismissProgress();

		if (status > 0) {
			if (status == 1) {
				pendingLayout.setVisibility(View.GONE);
				showResultViews();
				resultLayout.setVisibility(View.VISIBLE);
				setActionButton(getString(R.string.card_manage_tip), manageListener);
			}
			else if (status == 2) {
				pendingLayout.setVisibility(View.GONE);
				showResultViews();
				resultLayout.setVisibility(View.VISIBLE);
				// After a successful manage, pendingOrderId holds the same reference as orderId,
				// so a status of 2 starts the recharge at once instead of waiting for a tap.
				if (pendingOrderId == orderId) {
					rechargeListener.onClick(null);
				} else {
					setActionButton(getString(R.string.card_rechanger_tips), rechargeListener);
				}
			}
			else if (status == 3) {
				Toast.makeText(this, "此卡需要人工处理", Toast.LENGTH_SHORT).show();
				// A null listener leaves the button with no click action.
				setActionButton("此卡需要人工处理", null);
			}
		} else {
			pendingLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
			setActionButton("去支付", payListener);

			if (pendingOrderId == orderId) {
				switch (status) {
					case 0:
						// Status 0 for the managed order counts as done. The order fields are
						// cleared and the success page opens.
						String amount = String.format("%.2f", txmAmount / 100f);
						String balance = String.format("%.2f", cardService.getBalance() / 100f);
						ActivityHelper.openPaySuccess(VirtualCardChangerActivity.this,
								payOrderNo != null ? payOrderNo : (orderNum != null ? orderNum : orderId),
								amount, cardNo, cityName, payType, balance, 1);
						orderId = null;
						orderNum = null;
						payOrderNo = null;
						Log.i("VirtualCardTag","finish()" + status);
						finish();
						return;
					default:
						break;
				}
				if (status < 0) {
					String str = "系统通讯异常，请核对充值结果，如有疑问，请联系客服";
					// Picks the failure message by status, with -10 getting the network message
					// only when no connection is reported. Anything else keeps the generic
					// message.
					if (status == -2) {
						str = "非常抱歉，由于系统问题，充值失败，充值金额23:00之后会退回您的账户";
					} else if (status == -1) {
						str = "非常抱歉，由于系统问题，充值失败,请核对充值结果，如有疑问，请联系客服";
					} else if (status == -10 && !(NetworkUtil.getInstance(this).isNetworkConnected())) {
						str = "网络异常，请检查网络后再试一次";
					}
					ActivityHelper.openPayFailWithMessage(this, cardType == NFC ? 2 : 1,str);
					orderId = null;
					orderNum = null;
					payOrderNo = null;
					Log.i("VirtualCardTag","finish()" + status);
					finish();
				}
			}
		}
	}

	/**
	 * The order number shows payOrderNo when it is non-empty, and otherwise orderId. The amount is
	 * formatted from fen.
	 */
	private void showResultViews() {
		timeView.setText(DateUtil.formatTimestampString(updateTime));
		orderIdView.setText(TextUtil.isEmpty(payOrderNo) ? orderId : payOrderNo);
		cardNoView.setText(cardNo);
		amountView.setText(AmountFormatter.formatAmount(txmAmount));
		detailButton.setVisibility(View.GONE);
	}

	private void setActionButton(String text, View.OnClickListener listener) {
		actionButton.setText(text);
		actionButton.setOnClickListener(listener);
	}

	View.OnClickListener manageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showProgress("正在处理...");
			manageCard();
		}
	};

	View.OnClickListener rechargeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showProgress("正在处理...");
			submitCardChange();
		}
	};

	/**
	 * Sends fixed status and trans_type values together with the order fields and raises the
	 * attempt count first. A return of 256 counts as success.
	 */
	protected void manageCard() {
		boolean success = false;
		Map<String, String> params = new HashMap<>();
		params.put("status", "1");
		params.put("trans_type", "11");
		params.put("ord_id", orderId == null ? "" : orderId);
		params.put("txm_amt", String.valueOf(txmAmount));
		params.put("order_num", orderNum == null ? "" : orderNum);
		int tryCount = prefs.getInt(orderId, 0);
		prefs.edit().putInt(orderId, tryCount + 1).apply();

		if (256 == cardService.cardManage(params)) {
			success = true;
		}
		onManageResult(success);
	}

	/**
	 * A success records the order as pending and queries its status again, which lets
	 * handleOrderStatus run its automatic steps. A failure turns the button back into a pay
	 * button.
	 */
	protected void onManageResult(boolean success) {
		dismissProgress();

		if (success) {
			pendingOrderId = orderId;
			queryOrderStatus();
		} else {
			pendingOrderId = null;
			setActionButton("充值", payListener);
		}
	}

	/**
	 * An IOException is handled the same as a null helper, so both mean the read failed.
	 */
	protected void readCard() {
		CardHelper cardHelper = null;
		try {
			cardHelper = cardService.loadCardHelper(false);
		} catch (IOException e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
		onCardRead(cardHelper != null);
	}

	/**
	 * On success the card data is refreshed from the adapter before pending orders are checked,
	 * and the progress message changes to match. On failure the cached values from loadSeCard stay
	 * on screen.
	 */
	protected void onCardRead(boolean success) {
		if (success) {
			cardNo = cardService.getCardNo();
			cardBalance = String.valueOf(cardService.getBalance());
			Log.i("VirtualCardTag", "readCardInfo " + cardNo + " , " + cardBalance);
			updateCardInfoViews();
			updateTotal();
			showProgress("查询未处理订单...");
			checkPendingOrders();
		}else {
			dismissProgress();
		}
	}
}
