/*
 * Implements CardAdapter by delegating card work to a CardHelper built when a card is read. When
 * no helper exists, order and status queries go straight to the server through ApiClient, and
 * history and card creation always do. setChannel picks the channel and drops a helper that
 * belongs to another channel. loadCardHelper then opens a session, probes the card with APDU
 * command lists, and stores the resulting helper, or null. Instances come from a process-wide
 * singleton or a small name-keyed cache, and all of them share one SharedPreferences file.
 */
package com.syrifen.card;

import android.content.Context;
import android.text.TextUtils;

import com.syrifen.card.task.CardQueryTask;
import com.syrifen.card.apdu.ApduTransmitter;
import com.syrifen.card.json.BaseCard;
import com.syrifen.card.table.PayOrder;
import com.syrifen.card.v2.json.Card;
import com.syrifen.card.v3.json.Common;
import com.application.AppConfig;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.DateFormatUtil;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardAdapterImpl extends CardAdapter {

	private static CardAdapterImpl instance;
	/**
	 * Created on the first getInstanceFor call. It holds instances separate from the singleton in
	 * instance.
	 */
	private static Map<String, CardAdapterImpl> instanceCache = null;
	private int channelType = 0;
	private String channelId = "";
	private String channelName = "";
	private int retryCount = 0;
	private String cardNumber = "";
	private Integer statusCode = 0;
	private String extraInfo = "";
	/**
	 * Stays null until loadCardHelper matches a card, and setChannel clears it when the channel
	 * changes. While it is null, submitCardChange and cardManage return -1, placeOrder returns
	 * null, getCardNo and getCardCode return "", and getBalance returns 0.
	 */
	private CardHelper cardHelper;
	private ApiClient apiClient;

	/**
	 * If the no-argument call throws NullPointerException, it is retried with the application
	 * context. The preferences file is named after this class in MODE_PRIVATE, so every instance shares
	 * it.
	 */
	private CardAdapterImpl() {
		try{
			com.orm.SugarContext.getSugarContext();
		}catch(NullPointerException e){
			com.orm.SugarContext.init(AppConfig.getContext());
		}
		preferences = AppConfig.getContext().getSharedPreferences(
				getClass().getName(), Context.MODE_PRIVATE);
		apiClient = CardConfig.getApiClient();
	}

	/**
	 * Synchronized lazy singleton. Instances returned by getInstanceFor are separate objects with
	 * their own channel and helper.
	 */
	public static synchronized CardAdapter getInstance() {
		if (instance == null){
			instance = new CardAdapterImpl();
		}
		
		return instance;
	}
	
	public static CardAdapter getInstanceFor(String name) {
		if (instanceCache == null) {
			instanceCache = new HashMap<>();
		}

		CardAdapterImpl mInstance = instanceCache.get(name);
		if (mInstance == null) {
			mInstance = new CardAdapterImpl();
			// The whole cache is dropped once it already holds more than five names. For example,
			// with six entries a seventh new name clears it and leaves only that name.
			if (instanceCache.size() > 5) {
				instanceCache.clear();
			}
			instanceCache.put(name, mInstance);
		}
		return mInstance;
	}

	@Override
	public boolean setChannel(int type, String id, String name) {
		AppLog.debugf("channelType %d,%s,%s", type, id == null ? "null" : id,
						name == null ? "null" : name);
		// The helper survives only when the type matches and the id is a non-null string equal to
		// the current one. Passing a null id always drops it and stores null as channelId.
		if (channelType != type || id == null || !id.equals(channelId)) {
			cardHelper = null;
		}
		channelType = type;
		channelId = id;
		// An empty name keeps the previous channel name, and loadCardHelper may later replace it
		// with the session's name.
		if (!TextUtils.isEmpty(name)) {
			channelName = name;
		}
		
		if(!TextUtils.isEmpty(channelId)){
			// Only CHANNEL_220200 restricts reading to two fixed type codes. Every other id,
			// including null or empty, clears the filters.
			if(channelId.equals(CardConstants.CHANNEL_220200)){
				clearTypeFilters();
				addTypeFilter("05162498");
				addTypeFilter("01182420");
			}else{
				clearTypeFilters();
			}
		}else{
			clearTypeFilters();
		}
		// Returns false in every case, so callers learn nothing from the result.
		return false;
	}

	public int submitCardChange(Map<String, String> map) {
		if (cardHelper == null)
			return -1;
		return cardHelper.submitCardChange(map);
	}

	@Override
	public int cardManage(Map<String, String> reserved) {
		if (cardHelper == null)
			return -1;
		return cardHelper.cardManage(reserved);
	}

	@Override
	public Map<String, String> placeOrder(Map<String, String> map) {
		if (cardHelper == null) {
			AppLog.info("CardAdapterImpl", "mCardHelper is null @" + this,
					new Object[0]);
			return null;
		}
		return cardHelper.placeOrder(map);
	}

	@Override
	public List<String> queryOrders(Map<String, String> map, boolean sort) {
		if (cardHelper == null) {
			return queryOrdersRemote(map, sort);
		}
		return cardHelper.queryOrders(map, sort);
	}

	private List<String> queryOrdersRemote(Map<String, String> map,
			boolean sort) {
		try {
			if (map == null)
				return null;

			// Adds the user's mobile and username to the caller's map in place, so the caller sees
			// these keys afterwards.
			map.put("mobile", apiClient.getMobile());
			map.put("username", apiClient.getUsername());
			DeviceInfo2.fillParams(map, null,
					Card.CardQueryPostJson.class);
			Object request;
			// API versions 1 and 2 use the v2 request bean and any other version uses the v3 one,
			// but the reply is always parsed as the v2 response type.
			if(CardConfig.getApiVersion() != 2 && CardConfig.getApiVersion() != 1){
				request = JsonUtil.toBean(map,
						com.syrifen.card.v3.json.Card.QueryOrderPostJson.class);
			}else{
				request = JsonUtil.toBean(map,
						Card.CardQueryPostJson.class);
			}
			Card.CardQueryRespondJson resp = apiClient
					.request(CardQueryTask.getQueryUrl(), request, Card.CardQueryRespondJson.class);
			// A res_code that is not an integer makes Integer.valueOf throw. The catch below then
			// logs it and null is returned.
			if (resp != null && Integer.valueOf(resp.getRes_code()) == 0) {

				List<String> arrayList = null;
				Gson gson = new Gson();
				arrayList = new ArrayList<String>();

				for (Card.CardQueryRespondJson.CardArrayBean bean : resp.getCard_array()) {
					// In unsorted mode, entries with result 1 are dropped. For types "06" and
					// "01", entries whose pay_status isn't 1 are dropped too. For example, type
					// "01" with pay_status 0 is skipped, while any other type with result 0 is
					// kept.
					if (!sort && (bean.getResult() == 1 ||
							(("06".equals(map.get("type"))) && (bean.getPay_status() != 1)) ||
							(("01".equals(map.get("type"))) && (bean.getPay_status() != 1)))){
						continue;
					}

					arrayList.add(gson.toJson(bean));
				}

				return arrayList;
			}
		} catch (Exception e) {
			AppLog.debugError("CardAdapterImpl", "getOrders fail", e, new Object[0]);
		}
		return null;
	}
	
	@Override
	public Map<String, String> queryOrderStatus(Map<String, String> map) {
		if (cardHelper == null) {
			return defaultOrderState(map);
		} else {
			return cardHelper.queryOrderStatus(map);
		}
	}

	private Map<String, String> defaultOrderState(Map<String, String> map) {
		Map<String, String> item = null;
		if (map != null) {
			DeviceInfo2.fillParams(map, null,
					com.syrifen.card.v3.json.Card.QueryStatusPostJson.class);
			try {
				com.syrifen.card.v3.json.Card.QueryStatusPostJson request = JsonUtil.toBean(map,
						com.syrifen.card.v3.json.Card.QueryStatusPostJson.class);
				if (TextUtils.isEmpty(request.getType())) {
					// With no type in the request, channel type 0 sends "02" and any other channel
					// type sends "03".
					request.setType(channelType == 0 ? "02" : "03");
				}
				com.syrifen.card.v3.json.Card.QueryStatusRespondJson resp = apiClient.request(
						"/app/card/status",
						request,
						com.syrifen.card.v3.json.Card.QueryStatusRespondJson.class);
				if (resp != null
						&& Integer.valueOf(resp.getRes_code()) == 0) {
					List<com.syrifen.card.v3.json.Card.QueryStatusRespondJson.OrdArrayBean> ordArrays = resp.getOrd_array();
					if (ordArrays == null || ordArrays.size() <= 0)
						return null;
					int respOrderNum = ordArrays.size();
					for (com.syrifen.card.v3.json.Card.QueryStatusRespondJson.OrdArrayBean ordArray : ordArrays) {
						int txn_amt = Integer.valueOf(ordArray.getTxn_amt());
						int status = ordArray.getStatus();
						int ordstate = ordArray.getOrdstate();
						// 由订单状态推导交易状态
						if (0 == status && ordstate > 0) {
							switch (ordstate) {
								case 0:
								case 5:
								case 8:
								case 9:
								case 10:
									status = 0;
									break;
								case 1:
									status = 2;
									break;
								case 2:
								case 6:
								case 7:
									status = 1;
									break;
								case 3:
								case 4:
									status = 3;
									break;
								default:
									break;
							}
						}
						// With several orders, those with status 0 or amount 0 are skipped. A
						// single order is taken whatever its status or amount, but in both cases
						// it must have a non-empty ord_id.
						if ((respOrderNum > 1) && ((0 == status) || (0 == txn_amt))) {
							continue;
						} else {
							String ord_id = ordArray.getOrd_id();
							if (TextUtils.isEmpty(ord_id)) {
								continue;
							}
							String date = ordArray.getDate();
							String time = ordArray.getTime();
							// The timestamp is the date and time strings joined with no separator.
							String timeStamp = date + time;
							item = new HashMap<>();
							item.put("txn_amt", Integer.toString(txn_amt));
							item.put("status", Integer.toString(status));
							item.put("ord_id", ord_id);
							item.put("ordstate", Integer.toString(ordstate));
							item.put("timeStamp", timeStamp);
							AppLog.debug("CardAdapterImpl",
									"defaultOrderState mOrd_id = "
											+ ord_id,
									new Object[0]);
							// The first order that qualifies wins. If none does, item stays null
							// and null is returned.
							break;
						}
					}
				}
			} catch (Exception e) {
				AppLog.debugError("Exception", e.getLocalizedMessage(), e,
						new Object[0]);
				// Any request or parse failure, such as a non-numeric amount or code, yields null.
				item = null;
			}
		}
		return item;
	}

	
	@Override
	public CardHelper loadCardHelper(boolean readRecords) throws IOException {
		// When no session opens, this returns null at once and leaves the stored cardHelper as it
		// was.
		CardSession session = CardConfig.openSession(channelType, channelId);
		if (session == null) {
			return null;
		}
		String n = session.getChannelName();
		if(!TextUtils.isEmpty(n)){
			channelName = n;
		}
		boolean retry = false;
		CardHelper h = null;
		
		// A fresh helper is built on each call. It is stored only at the end.
		h = new CardHelperImpl(this );
		h.addCardType(channelName);
		try {
			
			String cityCode = null;
			// For channel type 1 with no channel id, card codes are probed in turn. The default
			// city's code comes first, then each code in CardHelper's list that differs from it.
			// Each code is tried with slot 1 and then slot 0, and probing stops at the first
			// match.
			if (channelType == 1 && TextUtils.isEmpty(channelId)) {
				int i = 0;
				do {
					String cmd;
					if (cityCode == null) {
						// 先尝试默认城市对应的卡
						String deftCity = CardHelper.getDefaultCityId();
						cmd = CardHelper.getChannelOfCity(deftCity);
						if (cmd == null) {
							cmd = "";
						}
						cityCode = cmd;
					} else {
						// Ends the probe with no match once every listed code has been tried.
						if (i == CardHelper.getCommandCount()) {
							break;
						}
						cmd = CardHelper.getCommand(i);
						i++;
						// Skips the code already tried as the default. continue goes to the loop
						// test, which is still true.
						if (cityCode.equals(cmd)) {
							continue;
						}
					}
					if (!TextUtils.isEmpty(cmd)) {
						h.prepareCards(channelType, channelId, cmd, 1);
						if (!typeFilters.isEmpty()) {
							h.setCardTypes(typeFilters);
						}
						String readCommands = h.getReadCommands();
						String response = ApduTransmitter.transmitApduList(
								readCommands, session);
						// checkCardData returns true when the card data matches. The loop
						// therefore runs while this stays false.
						retry = h.checkCardData(readCommands, response);
						AppLog.info("CardAdapterImpl", "Type: " + channelType
								+ " " + retry + " @" + this, new Object[0]);
						if (!retry) {
							h.prepareCards(channelType, channelId,
									cmd, 0);
							if (!typeFilters.isEmpty()) {
								h.setCardTypes(typeFilters);
							}
							readCommands = h.getReadCommands();
							response = ApduTransmitter.transmitApduList(
									readCommands, session);
							retry = h.checkCardData(readCommands, response);
							AppLog.info("CardAdapterImpl", "Type: " + channelType
									+ " " + retry + " @" + this, new Object[0]);
						}
					}
				} while (!retry);
			} else {
				// Types 1 and 2 try slot 1 first and fall back to slot 0. Every other type tries
				// only slot 0.
				if (channelType == 1 || channelType == 2) {
					h.prepareCards(channelType, channelId,
							CardHelper.getChannelId(channelId), 1);
					if (!typeFilters.isEmpty()) {
						h.setCardTypes(typeFilters);
					}
					cityCode = h.getReadCommands();
					String response = ApduTransmitter.transmitApduList(cityCode,
							session);
					retry = h.checkCardData(cityCode, response);
					AppLog.info("CardAdapterImpl", "Type: " + channelType + " "
							+ retry + " @" + this, new Object[0]);
				}
				if (!retry) {
					h.prepareCards(channelType, channelId,
							CardHelper.getChannelId(channelId), 0);
					if (!typeFilters.isEmpty()) {
						h.setCardTypes(typeFilters);
					}
					cityCode = h.getReadCommands();
					String result = ApduTransmitter.transmitApduList(cityCode,
							session);
					retry = h.checkCardData(cityCode, result);
					AppLog.info("CardAdapterImpl", "Type: " + channelType + " "
							+ retry + " @" + this, new Object[0]);
				}
			}
			if (retry) {
				// The transaction records are read only after a successful match, and only when
				// readRecords is true.
				if (readRecords) {
					String recordCommands = h.getRecordCommands();
					String result = ApduTransmitter.transmitApduList(recordCommands,
							session);
					h.parseRecords(recordCommands, result);
				}
			} else {
				// No match leaves h null, and the stored helper is cleared below.
				h = null;
			}
		} catch (Exception e) {
			AppLog.error("CardAdapterImpl", e.getMessage());
			// Any failure during card exchange is rethrown as IOException. The stored cardHelper
			// keeps its old value because the assignment below is skipped.
			throw new IOException(e.getMessage());
		} finally {
			AppLog.debug("CardAdapterImpl", "finally", new Object[0]);
			// The session is closed on every path once it has been opened, including when the
			// exception is rethrown.
			session.close();
		}
		// A null here clears the previous helper, so a failed read leaves the adapter with no
		// card.
		cardHelper = h;
		return h;
	}

	@Override
	public String getCardNo() {
		// Returns the helper's getCardNo value, or "" when there is no helper.
		return (cardHelper == null) ? "" : cardHelper.getCardNo();
	}

	@Override
	public String getCardCode() {
		// The card code comes from the helper's getCardId.
		return (cardHelper == null) ? "" : cardHelper.getCardId();
	}

	@Override
	public int getBalance() {
		return (cardHelper == null) ? 0 : cardHelper.getBalance();
	}
	
	public Map<String, String> createCard(Map<String, String> map) {
		Map<String, String> resultMap = null;
		// A null map returns null without any request.
		if (map != null) {
			DeviceInfo2.fillParams(map, null,
					BaseCard.CreateCardPostJson.class);
			BaseCard.CreateCardPostJson request = JsonUtil.toBean(map,
					BaseCard.CreateCardPostJson.class);
			request.setUsername(apiClient.getUsername());
			request.setMobile(apiClient.getMobile());
			final Gson gson = new Gson();
			try {
				BaseCard.CreateCardRespondJson resp = apiClient.request("/app/card/create", request, BaseCard.CreateCardRespondJson.class);

				int res_code = -1;
				if(null != resp){
					res_code = Integer.valueOf(resp.getRes_code());
				}
				// Result codes 0 and 2 both count as success. Any other code, or a null response,
				// gives null.
				if (res_code == 0 || res_code == 2) {
					resultMap = JsonUtil.toStringMap(resp);

					// The amounts and seid are copied from the request so the saved PayOrder
					// carries them alongside the server's fields.
					resultMap.put("supply_amt", String.valueOf(request.getSupply_amt()));
					resultMap.put("card_amt", String.valueOf(request.getCard_amt()));
					resultMap.put("seid", request.getSeid());
					PayOrder order = JsonUtil.toBean(resultMap, PayOrder.class);
					order.setType(2);
					// Order type 2 is saved through Sugar ORM. A save failure is caught below and
					// the whole call returns null.
					com.orm.SugarRecord.save(order);
				}else{
					resultMap = null;
				}
			} catch (Exception e) {
				AppLog.warn("CardAdapterImpl", "createCard fail", e,
						new Object[0]);
				return null;
			}
		}
		return resultMap;
	}

	@Override
	public List<String> queryOrderHistory(Map<String, String> map) {
		if(map != null){
			try {
				DeviceInfo2.fillParams(map, null, Common.QueryOrderHistoryPostJson.class);
				Common.QueryOrderHistoryPostJson request = JsonUtil.toBean(map, Common.QueryOrderHistoryPostJson.class);

				request.setUsername(apiClient.getUsername());
				request.setMobile(apiClient.getMobile());
				if(TextUtils.isEmpty(request.getOrder_num())){
					request.setOrder_num("ALL");
				}
				// skip is always forced to 0, so only the first page is ever requested.
				request.setSkip(0);
				if(0 == request.getLimit()){
					// A limit of 0 is read as unset and becomes 100.
					request.setLimit(100);
				}
				if(TextUtils.isEmpty(request.getMin_time())){
					// 2*24*60*60*1000 = 172,800,000 ms, so the default window runs from two days
					// before now to two days after. The value fits in an int.
					String tm = DateFormatUtil.formatTimestamp(System.currentTimeMillis() -  2 * 24 * 60 * 60 * 1000);
					request.setMin_time(tm);
				}
				if(TextUtils.isEmpty(request.getMax_time())){
					String tm = DateFormatUtil.formatTimestamp(System.currentTimeMillis() +  2 * 24 * 60 * 60 * 1000);
					request.setMax_time(tm);
				}
				Common.QueryOrderHistoryRespondJson resp = apiClient.request(Common.URL_ORDER_HISTORY,request, Common.QueryOrderHistoryRespondJson.class);
				if (resp != null && Integer.valueOf(resp.getRes_code()) == 0) {
					List<String> arrayList = null;
					Gson gson = new Gson();
					arrayList = new ArrayList<>();
					List<Common.QueryOrderHistoryRespondJson.DataBean> lstData = resp.getData();
					if(null != lstData){
						for (Common.QueryOrderHistoryRespondJson.DataBean bean : lstData) {
							arrayList.add(gson.toJson(bean));
						}
					}
					// A null data list still returns an empty list. null is returned only on a
					// failed or non-zero response, an exception, or a null map.
					return arrayList;
				}
			} catch (Exception e) {
				AppLog.debugError("Exception", e.getLocalizedMessage(), e,
						new Object[0]);
			}
		}
		return null;
	}
}
