/*
 * Declares the card-recharge operations that a concrete adapter supplies: channel choice, card
 * reading, placing and querying orders, and card creation. It also holds the state that subclasses
 * share, a SharedPreferences handle and a list of card-type filters. queryFilteredOrders always
 * calls queryOrders with false, and addTypeFilter keeps the filter list free of duplicates.
 */
package com.syrifen.card;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CardAdapter {
	protected SharedPreferences preferences;
	/**
	 * A raw list of type code strings. CardAdapterImpl passes it to the card helper only when it
	 * is non-empty, so an empty list means no type restriction.
	 */
	protected List typeFilters = new ArrayList();

	/**
	 * 获取订单（过滤未完成的订单）
	 */
	public List<String> queryFilteredOrders(Map<String, String> map) {
		// Passing false asks for filtering. In CardAdapterImpl's remote path, this drops
		// unfinished or unpaid entries that sorted mode keeps.
		return queryOrders(map, false);
	}

	public void addTypeFilter(String type) {
		if (!typeFilters.contains(type)) {
			typeFilters.add(type);
		}
	}

	public void clearTypeFilters() {
		typeFilters.clear();
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	/**
	 * 提交充值：把已支付的订单圈存到卡上
	 * 
	 * @param reserverd
	 *            订单参数
	 * @return 成功返回 256
	 */
	public abstract int submitCardChange(Map<String, String> reserverd);
	
	/**
	 * 切换充值业务及充值渠道
	 * 
	 * @param channelType
	 *            渠道类型
	 * @param channelId
     *            渠道标识
     * @param channelName
     *            渠道名称
	 */
	public abstract boolean setChannel(int channelType, String channelId, String channelName);
	
	public abstract int cardManage(Map<String, String> reserved);
	
	/**
     * 下单：创建充值订单
     */
	public abstract Map<String, String> placeOrder(Map<String, String> reserved);
	
	/**
     * 获取订单
     * 
     * @return 返回订单列表
     */
	public abstract List<String> queryOrders(Map<String, String> reserved, boolean bSort);
	
	/**
	 * 获取订单支付状态
	 */
	public abstract Map<String, String> queryOrderStatus(Map<String, String> reserved);
	
	/**
	 * 查询订单历史记录
	 */
	public abstract List<String> queryOrderHistory(Map<String, String> reserved);
	
	/**
     * 读卡并加载卡片助手
     * 
     * @return 读卡失败时返回null
     */
	public abstract CardHelper loadCardHelper(boolean transType) throws IOException;
	
	/**
	 * 获取卡号
	 * 
	 * @return
	 */
	public abstract String getCardNo();
	
	/**
	 * 获取卡片号码(卡内ID)
	 * 
	 * @return
	 */
	public abstract String getCardCode();
	
	/**
	 * 获取余额（分）
	 */
	public abstract int getBalance();
	
	/**
	 * 创建卡片
	 */
	public abstract Map<String, String> createCard(Map<String, String> reserved);
}
