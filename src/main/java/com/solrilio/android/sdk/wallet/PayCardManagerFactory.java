/*
 * Builds a WalletManagerImpl for either the phone's own secure element or a wearable device,
 * keeping the most recent one in a static field. A RHGServiceException from construction clears
 * that field and is replaced by one with a fixed message, so the original exception's message is
 * not passed on.
 */
package com.solrilio.android.sdk.wallet;

import android.content.Context;

import com.solrilio.android.nfc.io.bt.WDBTIOFactory;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.wearable.WearableDevice;

/**
 * 智能卡数字钱包管理类
 * 
 *
 */
public class PayCardManagerFactory {

	private static String TAG_LOG = "WalletFactory";
	

	/**
	 * Overwritten by every successful getWalletMgr call; only the last manager is kept.
	 */
	private static PayCardManager wallet = null;

	
	public static String DEVICE_VENDOR_GD = WDBTIOFactory.DEVICE_VENDOR_GD;
	
	public static String DEVICE_VENDOR_PAYCLOUD = WDBTIOFactory.DEVICE_VENDOR_PAYCLOUD;
	
	public static String DEVICE_VENDOR_QH = WDBTIOFactory.DEVICE_VENDOR_QH;
	
	
	/** 获取钱包和NFC通信服务，该服务连接到NFC服务并与设备中安全元件通信
	 * 
	 * @param context
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static PayCardManager getWalletMgr(Context context,
			final RHGServiceConnectedListener listener) throws Exception {

		// Other exception types from the constructor pass through unchanged and leave wallet as it
		// was.
		try {
			wallet = new WalletManagerImpl(context, listener);
		} catch (RHGServiceException e) {
			// wallet still holds the manager from an earlier call here, since the failed
			// constructor assigned nothing.
			if (wallet != null) {
				wallet = null;
			}
			throw new RHGServiceException(
					"Failed to retrieve wallet,Maybe NFC channel invalidation or engrossed! Please shutdown nfc channel before retrieve SE service or install RHGTSMSerivce APK!");
		}
		
		return wallet;

	}
	
	/**
	 * 获取智能卡数字钱包管理类
	 * @param context  应用上下文环境
	 * @param device   可穿戴设备
	 * @param listener 远程服务连接监听器
	 * @return
	 * @throws RHGServiceException
	 */
	public static PayCardManager getWalletMgr(Context context,
			WearableDevice device,
			final RHGServiceConnectedListener listener) throws  RHGServiceException{
		
		
		try {
			wallet = new WalletManagerImpl(context, device,listener);
		} catch (RHGServiceException e) {
			if (wallet != null) {
				wallet = null;
			}
			throw new RHGServiceException(
					"Failed to retrieve wallet,Maybe NFC channel invalidation or engrossed! Please shutdown nfc channel before retrieve SE service or install RHGTSMSerivce APK!");
		}
		return wallet;
	}

}
