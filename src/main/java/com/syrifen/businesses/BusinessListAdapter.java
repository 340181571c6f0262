/*
 * Feeds a list of BusinessInfo items to an Android list view. getView inflates the row layout only
 * when no recycled view is supplied, and caches the row's child views in a ViewHolder stored as
 * the view's tag. bindView then fills those views from the item at that position. Each row's phone
 * number is kept as the tag of its phone layout, and one shared click listener reads that tag to
 * open the dialer. Logos load through Universal Image Loader with memory and disk caching, and a
 * placeholder drawable covers rows that have no icon.
 */
package com.syrifen.businesses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrifen.jilintong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class BusinessListAdapter extends BaseAdapter{
	
	List<BusinessInfo> items;
	private Context context;
	private int itemLayoutId;
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	DisplayImageOptions displayOptions = null;
	
	
	public BusinessListAdapter(Context context, int itemLayoutId, List<BusinessInfo> items){
		// With inSampleSize 16 a decode returns 1/16 of the width and height, so a 1600x1600 image
		// becomes 100x100.
		decodeOptions.inSampleSize = 16;
		decodeOptions.inJustDecodeBounds = false;
		this.displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.build();

		this.context = context;
		this.itemLayoutId = itemLayoutId;
		this.items = items;
	}

	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return (null == items) ? 0 : items.size();
	}

	public Object getItem(int position) {
		return getBusinessAt(position);
	}
	
	public BusinessInfo getBusinessAt(int position) {
		// Returns null when no list is set. Otherwise the position must be in 0..size-1, or
		// List.get throws.
		return (null == items) ? null : items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the row ID, so IDs are not tied to a business and shift after
		// setItems.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(null == convertView) {
			convertView = LayoutInflater.from(context).inflate(itemLayoutId, null);
			holder = new ViewHolder();
			holder.nameView = convertView.findViewById(R.id.name);
			holder.addressView = convertView.findViewById(R.id.address);
			holder.infoView = convertView.findViewById(R.id.info);
			holder.rechargeView = convertView.findViewById(R.id.tv_rechanger);
			holder.telLayout = convertView.findViewById(R.id.ll_tel);
			holder.discountIcon = convertView.findViewById(R.id.iv_dazhe);
			holder.logoView = convertView.findViewById(R.id.image);

			// The holder rides on the view as its tag, so a recycled row reuses its child views
			// without another findViewById.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		bindView(holder,getBusinessAt(position));

		return convertView;
	}
	
	private static class ViewHolder{
		/** 名称 */
		TextView nameView;
		
		/** 地址 */
		TextView addressView;

		/** 业务信息 */
		TextView infoView;
		
		/** 是否可以充值*/
		TextView rechargeView;
		/** 电话 */
		View telLayout;

		ImageView logoView;

		View discountIcon;
	}	

	private void bindView(ViewHolder holder, BusinessInfo item){
		holder.nameView.setText(item.getName());
		holder.addressView.setText(item.getAddress());
		holder.infoView.setText(item.getInfo());
		// The discount icon is shown only when the info text is non-empty. It is set in both
		// branches so a recycled row doesn't keep the previous item's state.
		if(TextUtils.isEmpty(item.getInfo())){
			holder.discountIcon.setVisibility(View.GONE);
		}else{
			holder.discountIcon.setVisibility(View.VISIBLE);
		}
		// dialClickListener reads this tag. A null phone number leaves a null tag, and tapping
		// that row does nothing.
		holder.telLayout.setTag(item.getTel());
		if(item.isRecharge()){
			holder.rechargeView.setVisibility(View.VISIBLE);
		}else{
			holder.rechargeView.setVisibility(View.GONE);
		}
		
		holder.telLayout.setOnClickListener(dialClickListener);
		String iconUrl = item.getIconUrl();
		if(!TextUtils.isEmpty(iconUrl)){
			// When an icon URL is present, the loader shows the loaded bitmap in this row's logo
			// view, replacing any earlier request for the same view.
			holder.logoView.setImageResource(R.drawable.tupian);
			ImageLoader.getInstance().displayImage(iconUrl, holder.logoView, displayOptions);
		}else{
			// Cancelling any pending load for this view stops a late result from an earlier
			// binding from replacing the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(holder.logoView);
			holder.logoView.setImageResource(R.drawable.tupian);
		}
		
	}
	
	/**
	 * Puts the loaded bitmap into the held ImageView once loading completes. It does nothing when
	 * that view is null.
	 */
	private static class ImageLoadListener extends SimpleImageLoadingListener{
		ImageView imageView;
		
		ImageLoadListener(ImageView imageView){
			this.imageView = imageView;
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			if(null != imageView){
				imageView.setImageBitmap(loadedImage);
			}
		}
	}
	
	
	/**
	 * Swaps only the list reference. The list redraws after notifyDataSetChanged is called on this
	 * adapter.
	 */
	public void setItems(List<BusinessInfo> newItems){
		this.items = newItems;
	}
	
	View.OnClickListener dialClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if(tag instanceof String){
				// ACTION_DIAL opens the dialer with "tel:" plus the number filled in, without
				// placing the call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tag));
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
				// Activity.
				dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialIntent);
			}
		}
	};

}
