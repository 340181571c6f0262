/*
 * Runs card operations against a backend over ApiClient. charge and cardManage open a CardSession
 * and loop: each request reports the card's answers from the previous round, and each reply may
 * carry APDU commands that are sent to the card. The loop ends when a reply has no commands
 * (status 0x100) or a round fails (-1). lastApduNum and lastApduList carry the answers between
 * rounds and are reset at the start of each operation. createOrder, queryOrders and queryStatus
 * are single requests that return null on failure.
 */
package com.syrifen.card.v1;

import com.syrifen.card.CardConfig;
import com.syrifen.card.CardHelper;
import com.syrifen.card.CardService;
import com.syrifen.card.CardSession;
import com.syrifen.card.apdu.ApduTransmitter;
import com.syrifen.card.table.PayOrder;
import com.syrifen.card.v1.json.Card.CardManagePostJson;
import com.syrifen.card.v1.json.Card.CardManageRespondJson;
import com.syrifen.card.v1.json.Card.ChangerNewPostJson;
import com.syrifen.card.v1.json.Card.ChangerNewRespondJson;
import com.syrifen.card.v1.json.Card.OrderPostJson;
import com.syrifen.card.v1.json.Card.OrderRespondJson;
import com.syrifen.card.v1.json.Card.QueryStatusPostJson;
import com.syrifen.card.v1.json.Card.QueryStatusRespondJson;
import com.syrifen.card.v1.json.Common;
import com.syrifen.card.v1.json.Common.QueryOrderPostJson;
import com.syrifen.card.v1.json.Common.QueryOrderRespondJson;
import com.syrifen.card.v1.json.Common.QueryOrderRespondJson.OrderBean;
import com.syrifen.card.v2.CardServiceV2;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.DateFormatUtil;
import com.application.util.JsonUtil;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CardServiceV1 implements CardService {

	private final static String logTag = CardServiceV2.class.getSimpleName();
	private final CardHelper cardContext;
	private ApiClient service;
	/** TEST MODE */
	private boolean testMode = false;
	/**
	 * Used only in test mode: drawn from 0 to 9 per charge and decremented at each check in
	 * postCharge, which fails the round once the value is 0 or less before the decrement. Starting
	 * at 3, round one passes both checks (3, 2); round two sends its APDUs and then fails on the
	 * value 0.
	 */
	private int testCountdown;
	private Random random;
	/** HOLD DATA */
	private Integer lastApduNum = 0;
	private String lastApduList = "";
	private String apduBuffer = "";

	public CardServiceV1(CardHelper context) {
		this.service = CardConfig.getApiClient();
		this.cardContext = context;
	}

	@Override
	public int charge(Map<String, String> map) {
		int status = -1;
		CardSession session = cardContext.openSession();
		if (session != null) {
			if (map != null) {
				cardContext.fillRequest(map, ChangerNewPostJson.class);
				ChangerNewPostJson req = JsonUtil.toBean(map, ChangerNewPostJson.class);

				lastApduNum = 0;
				lastApduList = "";
				req.setReq_seq(0);
				// Card mode 0 maps to channel "0", any other mode to "1".
				req.setCard_chnl(cardContext.getCardMode() == 0 ? "0" : "1");
				req.setCharge_type("0");
				req.setLstapdu_num(lastApduNum);
				req.setLstapdu_list(lastApduList);

				testMode = CardConfig.isTestMode();
				if (testMode) {
					if (random == null) {
						random = new Random();
					}
					testCountdown = random.nextInt(10);
				}

				// HTTP通信
				int i = 0;
				// Sequence numbers run 0, 1, 2 and so on, and the loop repeats while a round
				// returns 0, so it stops only on completion 0x100 or failure -1.
				do {
					status = postCharge(req, i++, session);
				} while (status == 0);

				// Closed only after the last round, since every round may need to reach the card.
				session.close();
			}
		} 
		return status;
	}

	/**
	 * Returns 0 when APDUs were relayed and another round is needed, 0x100 when the reply holds no
	 * APDUs, and -1 on a non-zero res_code, a test abort or any exception, including a null or
	 * non-numeric res_code.
	 */
	private int postCharge(ChangerNewPostJson req, int i, CardSession session) {
		int status = -1;

		req.setReq_seq(i);
		req.setLstapdu_num(lastApduNum);
		req.setLstapdu_list(lastApduList);

		Gson json = new Gson();
		String resJson;
		try {

			resJson = service.post("/card/charge_new", json.toJson(req), true);

			ChangerNewRespondJson res = json.fromJson(resJson, ChangerNewRespondJson.class);

			if (Integer.valueOf(res.getRes_code()) == 0) {

				lastApduNum = res.getApdu_num();
				if (lastApduNum > 0) {
					if (testMode && testCountdown-- <= 0) {
						AppLog.debug("test return");
					} else {
						// The card's answers replace lastApduList for the next request.
						lastApduList = ApduTransmitter.transmitApduList(res.getApdu_list(), session);
						if (testMode && testCountdown-- <= 0) {
							AppLog.debug("test return");
						} else {
							status = 0;
						}
					}
				} else {
					// 圈存成功
					status = 0x100;
				}
			}
		} catch (Exception e) {
			AppLog.error(logTag, "postCharge Exception", e);
		}
		return status;
	}

	@Override
	public int cardManage(Map<String, String> map) {
		int status = -1;
		CardSession session = cardContext.openSession();
		if (session != null && map != null) {
			cardContext.fillRequest(map, CardManagePostJson.class);
			CardManagePostJson req = JsonUtil.toBean(map, CardManagePostJson.class);

			lastApduNum = 0;
			lastApduList = "";
			// Unlike charge, this request takes its sequence number as a string.
			req.setReq_seq(Integer.toString(0));
			req.setLstapdu_num(lastApduNum);
			req.setLstapdu_list(lastApduList);

			int i = 0;
			do {
				status = postCardManage(req, i++, session);
			} while (status == 0);
			session.close();
		} 
		return status;
	}

	private int postCardManage(CardManagePostJson req, int i, CardSession session) {
		int status = -1;

		req.setReq_seq(Integer.toString(i));
		req.setLstapdu_num(lastApduNum);
		req.setLstapdu_list(lastApduList);

		Gson json = new Gson();
		String resJson;
		try {
			resJson = service.post("/card/card_manage", json.toJson(req), true);

			CardManageRespondJson res = json.fromJson(resJson, CardManageRespondJson.class);

			if (Integer.valueOf(res.getRes_code()) == 0) {

				lastApduNum = res.getApdu_num();
				if (lastApduNum > 0) {
					lastApduList = ApduTransmitter.transmitApduList(res.getApdu_list(), session);
					status = 0;
				} else {
					// 处理完成
					status = 0x100;
				}
			}
		} catch (Exception e) {
			AppLog.error(logTag, "postCardManage Exception", e);
		}
		return status;
	}

	/**
	 * Sends pay type "04". On res_code 0 it returns a map of pay_url, ord_id, pay_order_no,
	 * ref_num, order_num and res_code, and saves that map locally as a PayOrder of type
	 * TYPE_CHANGER_CARD.
	 */
	@Override
	public Map<String, String> createOrder(Map<String, String> map) {
		Map<String, String> result = null;
		if (map != null) {
			cardContext.fillRequest(map, OrderPostJson.class);
			OrderPostJson req = JsonUtil.toBean(map, OrderPostJson.class);
			req.setPay_type("04");
			req.setCard_chnl(cardContext.getCardMode() == 0 ? "0" : "1");
			Gson json = new Gson();
			String resJson;
			try {
				resJson = service.post("/card/order_charge", json.toJson(req), true);
				OrderRespondJson res = json.fromJson(resJson, OrderRespondJson.class);
				if (Integer.valueOf(res.getRes_code()) == 0) {
					result = new HashMap<String, String>();
					result.put("pay_url", res.getPay_url());
					result.put("ord_id", res.getOrd_id());
					result.put("pay_order_no", res.getPay_order_no());
					result.put("ref_num", res.getRef_num());
					result.put("order_num", res.getOrder_num());
					result.put("res_code", res.getRes_code());
					
					PayOrder order = JsonUtil.toBean(result, PayOrder.class);
					order.setType(PayOrder.TYPE_CHANGER_CARD);
					SugarRecord.save(order);
				}
			} catch (Exception e) {
				AppLog.error(logTag, "order Exception", e);
			}
		}

		return result;
	}

	@Override
	public List<String> queryOrders(Map<String, String> map, boolean isFindAll) {
		List<String> allCityResult = null;
		if (map != null) {
			try {
				cardContext.fillRequest(map, QueryOrderPostJson.class);
				QueryOrderPostJson req = JsonUtil.toBean(map, QueryOrderPostJson.class);

				req.setOrder_num("ALL");
				req.setSkip(0);
				req.setLimit(100);
				req.setType(cardContext.getCardMode() == 0 ? "101102" : "101103");
				// 172800000 ms is 48 hours, so the window runs from two days before now to two
				// days after, and only the first 100 orders are requested.
				req.setMin_time(DateFormatUtil.formatTimestamp(System.currentTimeMillis() - 172800000));
				req.setMax_time(DateFormatUtil.formatTimestamp(System.currentTimeMillis() + 172800000));

				QueryOrderRespondJson res = service.postObject(Common.URL_QUERY_ORDER, req,
						QueryOrderRespondJson.class);

				if (res != null && Integer.valueOf(res.getRes_code()) == 0) {
					Gson gson = new Gson();
					allCityResult = new ArrayList<String>();
					// These are the response's nested OrderBean type, not the table class of the
					// same name.
					List<OrderBean> order = res.getOrder();
					if (order != null) {
						for (OrderBean b : order) {
							// && binds tighter than ||, so isFindAll accepts every order.
							// Otherwise only orders with pay_status 1 and a status other than
							// 10207 or 10209 are kept. Each kept order is added as its JSON text.
							if (isFindAll || b.getPay_status() == 1 && !"10207".equals(b.getStatus()) && !"10209".equals(b.getStatus())) {
								allCityResult.add(gson.toJson(b));
							}
						}
					}
				}
			} catch (Exception e) {
				AppLog.warn("Exception", e.getLocalizedMessage(), e);
			}
		}
		return allCityResult;
	}

	@Override
	public Map<String, String> queryStatus(Map<String, String> map) {
		Map<String, String> respond = null;
		if (map != null) {
			// Called outside the try block, so an exception here reaches the caller instead of
			// yielding null.
			cardContext.fillRequest(map, QueryStatusPostJson.class);
			try {
				QueryStatusPostJson req = JsonUtil.toBean(map, QueryStatusPostJson.class);
				req.setType(cardContext.getCardMode() == 0 ? "101102" : "101103");

				QueryStatusRespondJson res = service.postObject("/card/query_status", req,
						QueryStatusRespondJson.class);

				if (res != null && Integer.valueOf(res.getRes_code()) == 0) {
					respond = JsonUtil.toStringMap(res);
				}
			} catch (Exception e) {
				AppLog.warn("Exception", e.getLocalizedMessage(), e);
			}
		}
		return respond;
	}
}
