/*
 * Runs an order query off the UI thread. doInBackground builds the request map, lets the adapter
 * fetch the order list, and records results, resultCode and success. onPostExecute then passes the
 * outcome to onQueryResult on the UI thread, and subclasses can override that method.
 */
package com.syrifen.card.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardConfig;
import com.syrifen.card.v1.json.Common;
import com.syrifen.card.v2.json.Card;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class CardQueryTask extends AsyncTask<String, String, Boolean> {
	protected boolean success;

	private CardAdapter adapter;
	private boolean includeAll = false;
	protected String cardType;
	protected List<String> results = null;
	private ApiClient apiClient = CardConfig.getApiClient();
	protected int resultCode = -1;

	public CardQueryTask(CardAdapter adapter) {
		this.adapter = adapter;
	}

	public static Map<String, String> buildQueryParams() {
		Card.CardQueryPostJson queryJson = new Card.CardQueryPostJson();
		// the order type depends on the card OS type
		if (CardConfig.getCosType() == 2) {
			queryJson.setType("06");
		}else if (CardConfig.getCosType() == 3) {
			queryJson.setType("02");
		}
		queryJson.setTimestamp(DeviceInfo2.getTimestamp());
		// Other COS types leave type unset, so the map carries only the timestamp unless
		// doInBackground adds a type.
		return  JsonUtil.toMap(queryJson);
	}

	public static String getQueryUrl() {
		String apiUrl = com.syrifen.card.v3.json.Card.URL_QUERY_ORDER;
		// COS type 1 uses the v1 URL, 2 a fixed path, and anything else the v3 URL.
		if (CardConfig.getCosType() == 1) {
			apiUrl = Common.URL_QUERY_ORDER;
		}else if (CardConfig.getCosType() == 2) {
			apiUrl = "/app/card/query";
		}
		return apiUrl;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	@Override
	protected Boolean doInBackground(String... cardNos) {

		try {
			Map<String, String> queryParams = buildQueryParams();
			// A non-empty cardType replaces the type chosen from the COS type.
			if (!TextUtils.isEmpty(cardType)) {
				queryParams.put("type", cardType);
			}
			List<String> orderList = adapter.queryOrders(queryParams, includeAll);
			// An empty or null list counts as failure and clears results; an exception skips that
			// step and leaves earlier results in place.
			if (orderList != null && !orderList.isEmpty()) {
				resultCode = 0;
				results = orderList;
				success = true;
				return true;
			}
			results = null;
		} catch (Exception e) {
			AppLog.debug("Exception", e.getLocalizedMessage(), e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onQueryResult(result);
	}

	protected void onQueryResult(Boolean result) {
		if (result) {

		}else {

		}
	}

	@Override
	protected void onCancelled() {

	}
}
