/*
 * Lists recharge orders that loadOrders reads from the local OrderHistory table for the logged-in
 * user. Each row shows the order type, a status text, the time, the order and card numbers, and
 * the amount. Each row also has one button. Its label, visibility, colour and click handler are
 * chosen from the pay and refund status, the order type and status code, a per-order error count
 * in the "NFC_CHANGER" preferences, and the card number taken from the TSM service during
 * loadOrders. The click handlers read the row position from the button's tag, then either open a
 * completion screen or post an OrderEvent.
 */
package com.syrifen.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.cloud.Common.QueryOrderRespondJson.OrderBean;
import com.syrifen.jilintong.R;
import com.syrifen.table.OrderHistory;
import com.syrifen.tsm.TsmHelper;
import com.syrifen.util.DateUtil;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RechargeOrderAdapter extends BaseAdapter {
	private List<OrderBean> orders;
	private Activity activity;
	/**
	 * Card number from the secure-element info, set by loadOrders. Type "02" rows keep their
	 * button only when their item1 equals it. It stays null until loadOrders runs, which hides
	 * those buttons.
	 */
	private String itemFilter;
	/**
	 * The session is looked up once, when the adapter is created, and reused for usernames in the
	 * query and the posted events.
	 */
	private ApiClient userSession = AppContext.getInstance().getSession();
	/**
	 * Maps order ids to error counts. getView reads the count to decide whether an NFC order can
	 * still be completed.
	 */
	private final SharedPreferences prefs;
	
	/**
	 * The position comes from the button tag set in getView. A null tag posts nothing.
	 */
	private View.OnClickListener bluetoothOrderListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			OrderEvent event = new OrderEvent();
			Integer position = (Integer) v.getTag();
			if(position != null) {
				event.setUserName(userSession.getUserName());
				event.setOrderId(getOrder(position).getOrd_id());
                EventBus.getDefault().post(event);
			}
		}
	};
	
	private View.OnClickListener networkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActivityHelper.showTopUpOutlets(activity);
			
		}
	};
	/**
	 * A non-Integer tag or any failure while looking up the order, such as a stale position, still
	 * opens the NFC completion flow, just with an empty order id.
	 */
	private View.OnClickListener completeOrderListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String orderId = "";
			
			try {
				if (v.getTag() instanceof Integer) {
					Integer position = (Integer) v.getTag();
					orderId = getOrder(position).getOrd_id();
				}	
			} catch (Exception e) {
				orderId = "";
			}
			
			ActivityHelper.completeNfcRecharge(activity, orderId);
		}
	};
	private View.OnClickListener cardCompleteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActivityHelper.completeCardRecharge(activity);
		}
	};
	
	public Object getItem(int position) {
		
		return getOrder(position);
	}
	
	
	public RechargeOrderAdapter(Activity activity, List<OrderBean> orders ) {
		this.activity = activity;
		// Opened in private mode. The same preferences file is read per order in getView.
		prefs = activity.getSharedPreferences("NFC_CHANGER", Context.MODE_PRIVATE);
		this.orders = orders;
		
		if (this.orders == null) {
			this.orders = new ArrayList<OrderBean>();
		}
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	public	OrderBean getOrder(int position) {
		return orders.get(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String orderType = null;
		RechargeViewHolder holder;
		OrderBean order = orders.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.order_record_item, null);
			holder = new RechargeViewHolder();
			holder.orderType = convertView.findViewById(R.id.tv_type);
			holder.payStatus = convertView.findViewById(R.id.tv_pay_status);
			holder.updateTime = convertView.findViewById(R.id.tv_order_time);
			holder.payOrderNo = convertView.findViewById(R.id.tv_order_no);
			holder.cardNumber = convertView.findViewById(R.id.tv_card_num);
			holder.payType = convertView.findViewById(R.id.tv_pay_type);
			holder.orderAmount = convertView.findViewById(R.id.tv_order_amt);
			holder.completeButton = convertView.findViewById(R.id.btn_complete_order);
			
			convertView.setTag(holder);
		} else {
			holder = (RechargeViewHolder) convertView.getTag();
		}
		
		
		// Rows are recycled, so every bind first resets the button: hidden, default text and
		// background, no listener. The branches below then enable only what applies.
		try {
			holder.completeButton.setTag(position);
			holder.completeButton.setText(R.string.go_complete);
			holder.completeButton.setVisibility(View.GONE);
			holder.completeButton.setOnClickListener(null);
			holder.completeButton.setBackgroundColor(activity.getResources().getColor(R.color.app_button_bg));
			
			
			String status = "";
			// pay_status 1 without a refund is the only state that makes the button visible. Codes
			// other than 0, 1, 2 and 9 leave the status empty and the button hidden.
			if (order.getPay_status() == 0) {
				status = "未支付";
				holder .completeButton.setVisibility(View.GONE);
			} else if (order.getPay_status() == 1) {
				
				if (order.getRefund_status() == 1) {
					status = "已退款";
					holder .completeButton.setVisibility(View.GONE);
				} else {
					status = "已支付";
					holder .completeButton.setVisibility(View.VISIBLE);
				}
				
			} else if (order.getPay_status() == 2) {
				status = "支付中";
				holder .completeButton.setVisibility(View.GONE);
			}  else if (order.getPay_status() == 9) {
				status = "初始状态";
				holder .completeButton.setVisibility(View.GONE);
			} 
			
			// Type "03" is NFC recharge. A result of 1 or status 10209 overrides the status to
			// success. Status 10210 attaches the completion listener, but visibility still follows
			// the pay-status step.
			if (order.getType().equals("03")) {
				orderType = "NFC手机充值";
				if (order.getResult() == 1 || "10209".equals(order.getStatus())) {
					status = "交易成功";
					holder .completeButton.setVisibility(View.GONE);
				} else if ("10210".equals(order.getStatus())) {
					status = "NFC手机充值写卡失败";
					holder .completeButton.setText(R.string.go_complete);
					holder .completeButton.setOnClickListener(completeOrderListener);
				}
				
				// Only reached when the row is still paid, not refunded, and not overridden by a
				// type-specific status.
				if ("已支付".equals(status)) {
					
					// The count defaults to 0 for orders with no entry. "> 3" means four or more
					// failures.
					int errorCount = prefs.getInt(order.getOrd_id(), 0);
					AppLog.log(order.getOrd_id() + " count = " + errorCount);
					
					// too many attempts or card state 3: the order can no longer be completed here
					if (errorCount > 3 || 3 == order.getCardState()) {
						
						// The refund text needs cardState 2, so it can only appear when errorCount
						// is above 3, e.g. count 4 with state 2. State 3 always gets the
						// contact-support text.
						if (2 == order.getCardState()) {
							holder.completeButton.setText("订单异常，等待退款");
						} else {
							holder.completeButton.setText("订单异常，请联系客服");
						}
						
						// The button stays visible but turns grey with no listener, so it acts
						// only as a notice.
						holder .completeButton.setBackgroundColor(Color.argb(0xff, 0xbc, 0xbc, 0xbc));
						holder .completeButton.setOnClickListener(null);
					} else {
						holder.completeButton.setText(R.string.go_complete);
						holder .completeButton.setOnClickListener(completeOrderListener);
					}
				} 
				
				 
				
				
			} else if (order.getType().equals("04")) {
				orderType = "卡号充值";
				// Type "04" is card-number recharge. Statuses 10211, 10212 and 10214 overwrite
				// "已支付", so those rows skip the outlets button below but keep the visibility set
				// by pay status, with no listener.
				if (order.getResult() == 1 || "10213".equals(order.getStatus())) {
					status = "交易成功";
					holder .completeButton.setVisibility(View.GONE);
				} else if ("10211".equals(order.getStatus())) {
					status = "卡补登线上成功";
				} else if ("10212".equals(order.getStatus())) {
					status = "卡补登线上失败";
				}  else if ("10214".equals(order.getStatus())) {
					status = "线下补登失败";
				} 
				
				if ("已支付".equals(status)) {
					
					holder.completeButton.setText("查看补登网点");
					holder .completeButton.setOnClickListener(networkListener);
				} 
				
				
			}  else if (order.getType().equals("02")) {
				// Type "02". Status 10208 attaches the card-completion listener without changing
				// the status text.
				orderType = "电子卡充值";
				if (order.getResult() == 1 || "10207".equals(order.getStatus())) {
					status = "交易成功";
					holder .completeButton.setVisibility(View.GONE);
				}  else if ("10208".equals(order.getStatus())) {
					holder.completeButton.setText(R.string.go_complete);
					holder.completeButton.setOnClickListener(cardCompleteListener);
				}
				
				// The button survives only when the row's card number equals itemFilter. Any other
				// row has it hidden, whatever its status.
				if (itemFilter != null && itemFilter.equals(order.getItem1())) {
					 
					if ("已支付".equals(status)) {
						holder.completeButton.setText(R.string.go_complete);
						holder .completeButton.setOnClickListener(cardCompleteListener);
					}
				} else {
					holder.completeButton.setVisibility(View.GONE);
				}
				
			}  
			else if (order.getType().equals("01")) {
				// For type "01" the status codes change the type label rather than the status
				// text. On failure codes the button keeps its pay-status visibility with no
				// listener.
				orderType = "电子卡开卡";
				if ("10203".equals(order.getStatus())) {
					status = "电子卡开卡成功";
					holder .completeButton.setVisibility(View.GONE);
				}  else if ("10204".equals(order.getStatus())) {
					orderType = "电子卡开卡失败 ";
				} else if ("10205".equals(order.getStatus())) {
					orderType = "电子卡激活成功 ";
					holder .completeButton.setVisibility(View.GONE);
				} else if ("10206".equals(order.getStatus())) {
					orderType = "电子卡激活失败 ";
				}
			}  else if (order.getType().equals("10")) {
				// Type "10" is Bluetooth reader recharge. The three lines after this branch always
				// overwrite the tag, text and listener. So every visible type "10" button reads
				// "查看蓝牙订单状态" and posts an OrderEvent, even after the 10210 case.
				orderType = "蓝牙读卡器充值";
				if (order.getResult() == 1 || "10209".equals(order.getStatus())) {
					status = "交易成功";
					holder .completeButton.setVisibility(View.GONE);
				} else if ("10210".equals(order.getStatus())) {
					status = "充值写卡失败";
					holder.completeButton.setText(R.string.go_complete);
					holder.completeButton.setOnClickListener(bluetoothOrderListener);
				} else {
					status = "";
				}
				holder.completeButton.setTag(position);
				holder.completeButton.setText("查看蓝牙订单状态");
				holder.completeButton.setOnClickListener(bluetoothOrderListener);
			}
			
			
			// Types not matched above leave orderType null.
			holder.orderType.setText(orderType);
			holder.payStatus.setText(status);
			holder.updateTime.setText(DateUtil.formatDateTime(order.getUpdate_time()));
			holder.payOrderNo.setText(order.getPay_order_no());
			holder.cardNumber.setText(order.getItem1());
			holder.payType.setText("");
			// Cents to two decimals, e.g. 5000 becomes "50.00".
			holder.orderAmount.setText(String.format("%.2f", (float)order.getOrder_amt() / 100)); 
		} catch (Exception e) {
			// A failure part-way, such as a null type, leaves the later fields showing the
			// recycled row's old values.
			AppLog.error("Exception", e.getLocalizedMessage(), e);
		}
		
		return convertView;
	}
	
	class RechargeViewHolder {
		TextView orderType;
		TextView payStatus;
		TextView cardNumber;
		TextView payOrderNo;
		TextView updateTime;
		TextView payType;
		TextView orderAmount;
		Button completeButton;
	}
	
	
	
	
	public void loadOrders(String item) {
		// Reads rows for the current login username with pay_state 1, newest first, at most 1000
		// rows.
		List<OrderHistory> ords =  SugarRecord.find(OrderHistory.class, "username = ? and pay_state = 1 ", new String[] { String.valueOf(userSession.getLoginUsername()) }, null, " timestamp desc", "1000");
		// A new list replaces the old one on every load, so orders passed to the constructor are
		// discarded.
		orders = new ArrayList<OrderBean>();
		
		boolean useFilter = false;
		// A null or empty item turns the card filter off and loads every paid order.
		if (!TextUtils.isEmpty(item)) {
			useFilter = true;
		}

		TsmHelper tsm = AppContext.getInstance().getTsmService();


		// itemFilter is refreshed on each load. getView reads it for type "02" rows.
		if (tsm.getSeInfo() == null) {
			itemFilter = "";
		} else {
			itemFilter = tsm.getSeInfo().cardNo;
		}


		if (ords != null && ords.size() > 0){
			AppLog.debug("OrderRecordAdapter", "data.size = " +  ords.size());
			Gson gson = new Gson();
			for(OrderHistory m : ords) {
				AppLog.debug("OrderRecordAdapter", m.getJson());
				
				// Rows without stored JSON are skipped.
				if (m.getJson() != null && m.getPayState() == 1) {
					// The JSON gives the base order, then the table's columns overwrite the
					// matching fields, so the stored state wins over the JSON values.
					OrderBean order = gson.fromJson( m.getJson(), OrderBean.class);
					order.setCardState(m.getCardState());
					order.setResult(m.getResult());
					order.setPay_status(m.getPayState());
					order.setRefund_status(m.getRefundStatus());
					order.setOrd_id(m.getOrderId());
					order.setPay_order_no(m.getPayOrderNo());
					
					boolean load = false;
					if (useFilter) {
						// The filter needs an exact match between item and the order's item1.
						if (item.equals(order.getItem1())) {
							load = true;
						}
					} else {
						load = true;
					}
					
										
					if (load) {
						orders.add(order);
						
						AppLog.debug("OrderRecordAdapter", "add " + order.getOrd_id() + " " + order.getResult() + " " + order.getPay_status() + " " + order.getRefund_status());
					}
				}
			}
		}
		
		// Always notifies, even when nothing was loaded, so the list redraws empty.
		notifyDataSetChanged();
	}


	
}
