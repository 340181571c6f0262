/*
 * Implementations override only what their version supports, and the defaults chain alias names to
 * one method each, e.g. placeOrder to order to createOrder, which returns null unless overridden.
 * Session and preference lookups return null by default, and getCardType returns 1.
 */
package com.syrifen.card;

import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

/**
 * 卡片业务。版本1（CardServiceV1）与版本2、3（CardServiceV2/V3）各实现一部分，
 * CardHelper 再以读卡助手的名字提供同样的业务，所以多数方法带默认实现，同一件事的几个名字互相转到一处。
 */
public interface CardService {

	/**
	 * 圈存：按服务器下发的指令分轮写卡，成功返回 256
	 */
	int charge(Map<String, String> params);

	/**
	 * 卡片管理（补写未完成的圈存），成功返回 256
	 */
	int cardManage(Map<String, String> params);

	/**
	 * 查询订单状态
	 */
	Map<String, String> queryStatus(Map<String, String> params);

	/**
	 * 下单（版本1）
	 */
	default Map<String, String> createOrder(Map<String, String> params) {
		return null;
	}

	/**
	 * 下单（版本2、3）
	 */
	default Map<String, String> order(Map<String, String> params) {
		// An implementation that overrides createOrder must not make it call order, or the two
		// defaults recurse without end.
		return createOrder(params);
	}

	/**
	 * 查询订单列表
	 */
	default List<String> queryOrders(Map<String, String> params, boolean all) {
		return null;
	}

	default int submitCardChange(Map<String, String> params) {
		return charge(params);
	}

	default Map<String, String> placeOrder(Map<String, String> params) {
		return order(params);
	}

	default Map<String, String> queryOrderStatus(Map<String, String> params) {
		return queryStatus(params);
	}

	default CardSession openSession() {
		return null;
	}

	default CardSession getCardSession() {
		return openSession();
	}

	/**
	 * 按请求类的字段补齐公共参数
	 */
	default void addCommonParams(Map<String, String> params, Class beanClass) {
	}

	/**
	 * 0 为 SE 卡，1 为 NFC 卡
	 */
	default int getCardType() {
		return 1;
	}

	default SharedPreferences getPreferences() {
		return null;
	}
}
