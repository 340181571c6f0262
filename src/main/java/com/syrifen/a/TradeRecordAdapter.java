/*
 * Backs a list view of trade records, showing each record's type, time, date, order number and
 * amount. The constructor and setRecords fill one list that getCount, getRecord and getView read.
 * setRecords refills that same list in place instead of replacing it. getView reuses row views
 * through a holder stored in each row's tag.
 */
package com.syrifen.a;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrifen.activity.ActivityHelper;
import com.syrifen.jilintong.R;

import java.util.ArrayList;
import java.util.List;

public class TradeRecordAdapter extends BaseAdapter {
	private List<TradeRecord> records;
	private Activity activity;
	
	/**
	 * Each of these listeners ignores the clicked view and only opens a screen through
	 * ActivityHelper using the adapter's activity.
	 */
	private View.OnClickListener firstClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivityHelper.showTopUpOutlets(activity);

		}


		};
	private View.OnClickListener secondClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityHelper.openRecordPage(activity);
			}
		};
	private View.OnClickListener thirdClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityHelper.completeCardRecharge(activity);
			}
		};
	
	public Object getItem(int position) {
		
		return getRecord(position);
	}
	
	
	/**
	 * 交易记录
	 */
	public static class TradeRecord {
		private int amount;
		private String time;
		private String date;
		private String orderNum;
		private String type;
			
		public String getType() {
			return type;
		}
			
		/**
		 * returns the order's amount (in cents)
		 */
		public int getAmount() {
			return amount;
		}
		
		/**
		 * 订单号码
		 */
		public String getOrderNum() {
			return orderNum;
		}
		
		public String getDate() {
			return date;
		}
		
		public String getTime() {
			return time;
		}
	}
	
	
	public TradeRecordAdapter(Activity activity, List<TradeRecord> records ) {
		this.activity = activity;
		this.records = records;
		// A null list becomes empty, so getCount returns 0 and setRecords can clear it.
		if (this.records == null) {
			this.records = new ArrayList<TradeRecord>();
		}
	}

	@Override
	public int getCount() {
		return records.size();
	}

	public	TradeRecord getRecord(int position) {
		return records.get(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TradeViewHolder holder;
		// Read before the try block, so a bad position throws instead of being logged.
		TradeRecord record = records.get(position);
		
		// A null convertView means a new row is inflated and its views are cached. Otherwise the
		// holder comes back from the recycled row's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.card_record_item, null);
			holder = new TradeViewHolder();
			holder.payType = convertView.findViewById(R.id.pay_type);
			holder.orderTime = convertView.findViewById(R.id.tv_order_time);
			holder.orderDate = convertView.findViewById(R.id.tv_order_data);
			holder.orderNum = convertView.findViewById(R.id.tv_order_num);
			holder.orderAmt = convertView.findViewById(R.id.tv_order_amt);
			
			convertView.setTag(holder);
		} else {
			holder = (TradeViewHolder) convertView.getTag();
		}
		
		// Binding errors are logged with the platform logger, and the row is returned as it
		// stands.
		try {
			holder.payType.setText(record.getType());
			holder.orderTime.setText(record.getTime());
			holder.orderDate.setText(record.getDate());
			holder.orderNum.setText(record.getOrderNum());
			// The amount in cents is divided by 100, e.g. 250 prints as "2.50".
			holder.orderAmt.setText(String.format("%.2f", (float)record.getAmount() / 100));
			
		} catch (Exception e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
		
		return convertView;
	}
	
	class TradeViewHolder {
		TextView payType;
		TextView orderTime;
		TextView orderNum;
		TextView orderDate;
		TextView orderAmt;
	}
	
	
	public void setRecords(List<TradeRecord> data) {
		// After the constructor, records is never null, so this only matters if the field is
		// cleared some other way.
		if (records == null) {
			records = new ArrayList<TradeRecord>();
		}
		if (data != null && data.size() > 0){
			// Copying before clear() protects the data when the caller passes the adapter's own
			// list, which would otherwise be emptied before it could be re-added.
			List<TradeRecord> copy = new ArrayList<TradeRecord>(data);
			records.clear();
			for(TradeRecord rec : copy) {
				records.add(rec);
			}
		} else {
			// Null or empty input clears the list.
			records.clear();
		}
		notifyDataSetChanged();
	}
}
