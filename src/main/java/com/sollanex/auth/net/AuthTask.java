/*
 * At construction it builds the signed request JSON from RequestParams. sendRequest then runs the
 * exchange through the shared SocketClient on one worker thread and waits at most 20 seconds for
 * the reply. Every failure, including timeout and interruption, turns into an AuthException with a
 * message, so callers only need to handle that one type.
 */
package com.sollanex.auth.net;

import android.content.Context;

import com.sollanex.auth.request.RequestParams;
import com.sollanex.auth.util.PlugUtils;
import com.sollanex.auth.util.SignUtil;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollanex.auth.error.AuthException;

public class AuthTask {

	private Context context;
	private JSONObject requestJson;
	private String reqCode;

	private final byte version = 1; 

	public AuthTask(Context context, RequestParams authParam) {
		this.context = context;
		// 获取请求中的REQ_CODE
		this.reqCode = authParam.getReqCode();

		buildRequest(authParam.getMerchantsId(),
				authParam.getUserPhone(),
				authParam.getExtraData(),
				authParam.getTradeAmount(),
				authParam.getPayMode(),
				authParam.getOrderNum(),
				authParam.getCardNo());
	}
	
	/**
	 * 请求数据组装
	 * @param merchantsId
	 * @param userPhone
	 * @param extraData
	 * @param tradeAmount
	 * @param payMode
	 * @param orderNum
	 * @param cardNo
	 */
	private void buildRequest(String merchantsId, String userPhone, String extraData, Integer tradeAmount,
			String payMode, String orderNum, String cardNo) {
		try {
			requestJson = new JSONObject();
			requestJson.put("REQ_CODE", reqCode);
			requestJson.put("USER_PHONE", userPhone);
			requestJson.put("MERCHANTS_ID", merchantsId);
			requestJson.put("TRADE_AMOUNT", tradeAmount);
			requestJson.put("PAY_MODE", payMode);
			requestJson.put("ORDER_NUM", orderNum);
			// getSignatureMd5 returns null when the signature lookup fails. In Android's org.json,
			// put with null removes the key, so APPMD5 is then absent.
			requestJson.put("APPMD5", PlugUtils.getSignatureMd5(context));
			requestJson.put("PACKAGENAME", context.getPackageName());
			requestJson.put("REQUEST_TIME", PlugUtils.formatNow(PlugUtils.timeFormat));
			// The value is 0 when the plugin is not installed.
			requestJson.put("PLUG_VERSIONCODE", PlugUtils.getPlugVersionCode(context));
			requestJson.put("CARD_NO", cardNo);
			// The signed text is RequestParams.toString() of the fields above, parsed back from
			// the JSON. Any change to that toString format therefore changes CHECK_CODE. extraData
			// has no key of its own and enters only the signature. CHECK_CODE is added last, so it
			// is not part of its own input.
			RequestParams tbr = new RequestParams(requestJson.toString());
			requestJson.put("CHECK_CODE", SignUtil.sign(tbr.toString(), extraData));
		} catch (JSONException e) {
			// On failure requestJson keeps whatever keys were already added, and getPayload sends
			// those.
			e.printStackTrace();
		}
	}

	public String getPayload() {
		// Returns an empty string when no JSON was built.
		return requestJson != null ? requestJson.toString() : "";
	}
	
	public JSONObject sendRequest() throws AuthException {
		// Host and port come from the static PlugUtils settings, so every task talks to the same
		// server.
		return transceiveWithTimeout(PlugUtils.serverHost,PlugUtils.serverPort.intValue());
	}
	
	/**
	 * socket数据收发，20秒超时
	 * 
	 * @param host
	 * @param port
	 * @return 服务端返回的JSONObject
	 * @throws AuthException
	 */
	private synchronized JSONObject transceiveWithTimeout(final String host,final int port) throws AuthException {
		// getInstance returns one shared client and resets its address. This method's synchronized
		// locks only this AuthTask, not other tasks.
		final SocketClient socketClient = SocketClient.getInstance(new InetSocketAddress(host, port));
		final AuthTask task = this;
		// A new single-thread pool per call lets get() put a time limit on the blocking socket
		// exchange.
		ExecutorService exec = Executors.newFixedThreadPool(1); 
		Future<JSONObject> futureTask = exec.submit(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws Exception {
				return socketClient.exchange(task);
			}
		});

		JSONObject result = null;
		try {
			 // Waits 20000 ms. For example, a server that accepts the connection but never sends a
			 // line makes get throw TimeoutException after 20 seconds.
			 result = futureTask.get(20000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new AuthException("连接中断，请重试！");
		} catch (ExecutionException e) {
			e.printStackTrace();
			// exchange throws only AuthException, so the cause's message is passed through
			// unchanged.
			throw new AuthException(e.getCause().getMessage());
		} catch (TimeoutException e) {
			e.printStackTrace();
			throw new AuthException("网络环境差，请求超时，请稍后再试！");
		} catch (Exception e){
			throw new AuthException("咦！网络拥堵了 数据加载失败");
		} finally {
			// Runs on every path: cancel(true) interrupts the worker, and shutdownNow releases the
			// pool's thread.
			futureTask.cancel(true);
			exec.shutdownNow();
		}
		return result;
	}
}
