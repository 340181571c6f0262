/*
 * Reads a transit card and hands its business calls to a CardService chosen by API version. A
 * caller runs prepareCards to pick the channel and the APDU batch from the inherited apduCommands.
 * The batch from getReadCommands is sent to the card through a session, and the comma-joined
 * commands and replies go to checkCardData, which stores the card id, number and balance.
 * fillRequest then copies those values, with the client identity, into request maps.
 * getRecordCommands and parseRecords turn record reads into JSON strings.
 */
package com.syrifen.card;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syrifen.card.v1.CardServiceV1;
import com.syrifen.card.v2.CardServiceV2;
import com.syrifen.card.v3.CardServiceV3;
import com.syrifen.cloud.OrderBean;
import com.application.client.ApiClient;
import com.application.util.DeviceInfo2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读卡助手：按卡片标识选出读卡指令，解析卡号、城市代码、余额和交易记录，
 * 卡片业务交给当前接口版本的 CardService。
 */
public class CardHelperImpl extends CardHelper {

	private final CardAdapterImpl adapter;
	private final CardService service;
	private int channelType;
	private String channelId;
	private String readCommands;
	/** 可接受的发卡方代码，为空时不限 */
	private List<String> cardTypes = new ArrayList<>();
	/** 交易记录，每条为 JSON {order_amt, type, timeStamp} */
	private List<String> records = new ArrayList<>();
	/**
	 * cardNo, cardId and balance change only when checkCardData succeeds, so before that
	 * fillRequest sends empty strings and 0.
	 */
	private String cardNo = "";
	private String cardId = "";
	private int balance = 0;

	public CardHelperImpl(CardAdapterImpl adapter) {
		this.adapter = adapter;
		// Versions 1 and 2 get their own service and every other value falls to CardServiceV3; the
		// choice is fixed per instance, so a later change of CardConfig's version doesn't reach
		// it.
		switch (CardConfig.getApiVersion()) {
		case 1:
			service = new CardServiceV1(this);
			break;
		case 2:
			service = new CardServiceV2(this);
			break;
		default:
			service = new CardServiceV3(this);
			break;
		}
	}

	@Override
	public SharedPreferences getSharedPrefs() {
		return adapter.getPreferences();
	}

	/**
	 * 选出卡片 cardId 的第 key 组读卡指令
	 */
	@Override
	public void prepareCards(int type, String channelId, String cardId, int key) {
		// Channel type and id are kept for getSession; a missing card id or key sets readCommands
		// to null rather than keeping the previous batch.
		this.channelType = type;
		this.channelId = channelId;
		Map<Integer, String> commands = apduCommands.get(cardId);
		readCommands = commands == null ? null : commands.get(key);
	}

	@Override
	public void addCardType(String cardType) {
		if (!TextUtils.isEmpty(cardType) && !cardTypes.contains(cardType)) {
			cardTypes.add(cardType);
		}
	}

	@Override
	public void setCardTypes(List<String> types) {
		// Copies the list, so the caller's later edits don't reach here; unlike addCardType it
		// keeps empty and duplicate codes, and a null list throws NullPointerException.
		cardTypes = new ArrayList<>(types);
	}

	/**
	 * 补齐请求类中缺少的公共参数和卡片信息
	 */
	@Override
	public void fillRequest(Map<String, String> map, Class mClass) {
		ApiClient client = CardConfig.getApiClient();
		// The card values come from the stored fields, so checkCardData must have succeeded first;
		// city_id is derived from the stored card id by the inherited getCityCodeOf.
		Map<String, String> values = new HashMap<>();
		values.put("card_no", cardNo);
		values.put("city_id", getCityCodeOf(cardId));
		values.put("card_amt", String.valueOf(balance));
		values.put("seid", client.getSeid());
		values.put("username", client.getUsername());
		values.put("mobile", client.getMobile());
		DeviceInfo2.fillParams(map, values, mClass);
	}

	/**
	 * 逐条检查读卡指令的应答（状态字 9000），取出发卡方代码、卡号（00B095 的第 0-3 和 10-19 字节）和余额（805C）
	 */
	@Override
	public boolean checkCardData(String commands, String responses) {
		if (TextUtils.isEmpty(commands) || TextUtils.isEmpty(responses)) {
			return false;
		}
		// Both strings are comma-joined and paired by position, so the i-th reply must answer the
		// i-th command.
		String[] cmds = commands.split(",");
		String[] rsps = responses.split(",");
		if (cmds.length != rsps.length) {
			return false;
		}
		String code = null;
		String number = "";
		long amount = -1;
		for (int i = 0; i < cmds.length; i++) {
			if (!rsps[i].endsWith("9000")) {
				return false;
			}
			String data = rsps[i].substring(0, rsps[i].length() - 4);
			// Offsets count hex characters: chars 0-8 are bytes 0-3 and chars 20-40 are bytes
			// 10-19, so a shorter reply is skipped rather than failing the read.
			if (cmds[i].startsWith("00B095") && data.length() >= 40) {
				code = data.substring(0, 8);
				number = data.substring(20, 40);
			} else if (cmds[i].startsWith("805C") && data.length() >= 8) {
				// The first 4 bytes are read as an unsigned big-endian number, e.g. 000003E8 gives
				// 1000; a non-hex field throws NumberFormatException, and a later 805C reply
				// overwrites an earlier one.
				amount = Long.parseLong(data.substring(0, 8), 16);
			}
		}
		// Fails when no balance reply was seen (amount stays -1) or when a filter is set and the
		// code isn't in it; with a filter, a read lacking 00B095 leaves code null and also fails.
		if (amount < 0 || (!cardTypes.isEmpty() && !cardTypes.contains(code))) {
			return false;
		}
		cardId = code == null ? "" : code;
		cardNo = number;
		balance = (int) amount;
		return true;
	}

	@Override
	public CardSession getSession() {
		return CardConfig.openSession(channelType, channelId);
	}

	@Override
	public String getReadCommands() {
		return readCommands;
	}

	/**
	 * 解析交易记录（每条 23 字节）
	 */
	@Override
	public boolean parseRecords(String commands, String responses) {
		// Reset first, so a failed parse leaves an empty list, never the previous card's records.
		records = new ArrayList<>();
		if (TextUtils.isEmpty(responses)) {
			return false;
		}
		Gson gson = new Gson();
		for (String rsp : responses.split(",")) {
			// 50 hex chars are 23 data bytes plus the 4-digit status word; shorter or failed
			// replies are skipped silently.
			if (rsp.endsWith("9000") && rsp.length() >= 50) {
				OrderBean bean = new OrderBean(DeviceInfo2.hexToBytes(rsp.substring(0, rsp.length() - 4)));
				Map<String, String> record = new HashMap<>();
				record.put("order_amt", String.valueOf(bean.getOrder_amt()));
				record.put("type", bean.getType());
				record.put("timeStamp", String.valueOf(bean.getTimeStamp()));
				records.add(gson.toJson(record));
			}
		}
		return !records.isEmpty();
	}

	/**
	 * 读交易记录的指令：记录文件（SFI 18）的第 1 到 10 条
	 */
	@Override
	public String getRecordCommands() {
		StringBuilder commands = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			if (i > 1) {
				commands.append(',');
			}
			// P2 C4 puts SFI 18 (hex) in its top five bits with mode 4, reading record P1, and Le
			// 17 asks for 23 bytes, the length parseRecords expects; e.g. i=10 gives 00B20AC417.
			commands.append(String.format("00B2%02XC417", i));
		}
		return commands.toString();
	}

	/**
	 * 卡号
	 */
	@Override
	public String getCardNo() {
		return cardNo;
	}

	/**
	 * 发卡方代码（卡片标识）
	 */
	@Override
	public String getCardId() {
		return cardId;
	}

	/**
	 * 余额（分）
	 */
	@Override
	public int getBalance() {
		return balance;
	}

	/**
	 * 交易记录
	 */
	@Override
	public List<String> getRecords() {
		return records;
	}

	@Override
	public int getCardMode() {
		return channelType == 0 ? 0 : 1;
	}

	@Override
	public int charge(Map<String, String> params) {
		// The business calls below only forward to the service picked in the constructor.
		return service.charge(params);
	}

	@Override
	public int cardManage(Map<String, String> params) {
		return service.cardManage(params);
	}

	@Override
	public Map<String, String> queryStatus(Map<String, String> params) {
		return service.queryStatus(params);
	}

	@Override
	public Map<String, String> order(Map<String, String> params) {
		return service.order(params);
	}

	@Override
	public List<String> queryOrders(Map<String, String> params, boolean all) {
		return service.queryOrders(params, all);
	}

	@Override
	public CardSession openSession() {
		return getSession();
	}

	@Override
	public void addCommonParams(Map<String, String> params, Class beanClass) {
		fillRequest(params, beanClass);
	}

	@Override
	public int getCardType() {
		return getCardMode();
	}

	@Override
	public SharedPreferences getPreferences() {
		return getSharedPrefs();
	}
}
