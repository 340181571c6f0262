/*
 * Feeds a list view with account and wallet order rows. Each row shows a type label, a coloured
 * plus or minus sign, the date and time, and the amount. setOrders swaps in a filtered copy of the
 * caller's data and then notifies the view. getView builds or reuses each row through a view
 * holder kept in the row's tag. The constructor and setOrders each install a new list, so getCount
 * and getView always read the latest one.
 */
package com.syrifen.a;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.cloud.OrderBean;
import com.syrifen.jilintong.R;
import com.syrifen.tsm.TsmHelper;
import com.syrifen.util.DateUtil;
import com.application.AppLog;

import java.util.ArrayList;
import java.util.List;

public class OrderRecordAdapter extends BaseAdapter {
	private List<OrderBean> orders;
	private Activity activity;
	private ActivityHelper orderHelper = new ActivityHelper();
	/**
	 * Written by setOrders from the TSM secure-element info; it is set to empty when no info is
	 * available.
	 */
	private String cardNo;
	
	public Object getItem(int position) {
		
		return getOrder(position);
	}
	
	
	public OrderRecordAdapter(Activity activity, List<OrderBean> orders ) {
		this.activity = activity;
		this.orders = orders;
		// A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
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
		OrderRecordViewHolder holder;
		// The order is fetched before any view work, so an out-of-range position throws here,
		// outside the try block.
		OrderBean order = orders.get(position);
		
		// A null convertView means a fresh row: inflate it and cache its child views in a holder.
		// Otherwise reuse the holder saved in the recycled row's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.order_record2_item, null);
			holder = new OrderRecordViewHolder();
			holder.type = convertView.findViewById(R.id.tv_type);
			holder.sign = convertView.findViewById(R.id.tv_order_add);
			holder.date = convertView.findViewById(R.id.tv_order_date);
			holder.time = convertView.findViewById(R.id.tv_order_time);
			holder.amount = convertView.findViewById(R.id.tv_order_amt);
			
			convertView.setTag(holder);
		} else {
			holder = (OrderRecordViewHolder) convertView.getTag();
		}		
		// Any exception while binding, such as a null type reaching equals, is logged. The row is
		// still returned with whatever values the recycled views held.
		try {
			String orderType ;
			// Type codes 10010 and 10020 get a green plus; 10011, 10012 and 10021 get a red minus.
			// Any other code is shown as raw text with an empty sign.
			if(order.getType().equals("10010")) {
				orderType = "账户充值";
				holder.sign.setText( "+");
				holder.sign.setTextColor(Color.GREEN);
			}else if(order.getType().equals("10011")) {
				orderType = "账户消费";
				holder.sign.setText("-");
				holder.sign.setTextColor(Color.RED);
			}else if(order.getType().equals("10012")) {
				orderType = "电子钱包充值";
				holder.sign.setText("-");
				holder.sign.setTextColor(Color.RED);
			}else if(order.getType().equals("10020")) {
				orderType = "电子钱包充值";
				holder.sign.setText("+");
				holder.sign.setTextColor(Color.GREEN);
			}else if(order.getType().equals("10021")) {
				orderType = "消费";
				holder.sign.setText("-");
				holder.sign.setTextColor(Color.RED);
			}
			else{
				orderType= order.getType();
				holder.sign.setText("");
			}
			holder.type.setText(orderType);
			holder.time.setText(DateUtil.formatTime(order.getTimeStamp()));
			holder.date.setText(DateUtil.formatDate(order.getTimeStamp()));
			// Amounts are stored in cents and printed with two decimals, e.g. 1234 becomes
			// "12.34".
			holder.amount.setText(String.format("%.2f", (float)order.getOrder_amt() / 100)); 
		} catch (Exception e) {
			AppLog.error("Exception", e.getLocalizedMessage(), e);
		}
		
		return convertView;
	}
	
	class OrderRecordViewHolder {
		TextView type;
		TextView date;
		TextView time;
		TextView amount;
		TextView sign;
	}
	
	
	public void setOrders(List<OrderBean> data) {
		
		// A new list is always built, so the previous list is dropped rather than changed. Null or
		// empty data leaves the adapter empty.
		orders = new ArrayList<OrderBean>();
		
		if (data != null && data.size() > 0){
			AppLog.debug("OrderRecordAdapter", "data.size = " +  data.size());
			for(OrderBean m : data) {
				AppLog.debug("OrderRecordAdapter", m.getCreate_time() + " " + m.getItem1() + " " + m.getType() + " " + m.getStatus());
				
				String type = m.getType();
				
				
				// Only these type codes are kept. 10011 is filtered out even though getView can
				// label it. 10022 and 10029 are kept and fall into getView's fallback, which shows
				// the raw code.
				if(type != null && (type.equals("10010") || type.equals("10012") || type.equals("10020") || type.equals("10021") || type.equals("10022")|| type.equals("10029"))) {
					
						orders.add(m);
				}
				
			}
			
			TsmHelper tsm = AppContext.getInstance().getTsmService();
		 	
		 	// cardNo is refreshed only when data is non-empty; an empty load keeps the old value.
		 	if (tsm.getSeInfo() == null ) {
		 		cardNo = "";
			} else {
				cardNo = tsm.getSeInfo().cardNo;
			}
		}
		
		notifyDataSetChanged();
	}


	
}
