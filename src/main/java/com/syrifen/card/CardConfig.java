/*
 * Static holder for the card module's shared state: one NFC reader, a flag for whether a tag is
 * connected, and a test-mode flag. isSupportedTag must succeed before openSession(1, …) returns a
 * channel, and reset clears that again. Channel type 0 instead configures the shared TSM helper
 * with the given AID and begins a transmit through it.
 */
package com.syrifen.card;

import android.content.Context;
import android.nfc.Tag;
import android.text.TextUtils;

import com.syrifen.card.nfc.NfcReaderImpl;
import com.syrifen.card.se.TsmHelper;
import com.application.AppConfig;
import com.application.client.ApiClient;

/**
 * 卡片模块的配置与通道：接口版本、测试模式、NFC 读卡器（连接最近一张标签）和 SE 通道。
 */
public class CardConfig {

	private static final NfcReaderImpl nfcReader = new NfcReaderImpl();
	private static boolean tagConnected = false;
	private static boolean testMode = false;

	public static ApiClient getApiClient() {
		return ApiClient.getInstance();
	}

	public static Context getContext() {
		return AppConfig.getContext();
	}

	/**
	 * 接口版本 1、2、3，取自配置 HostVersion，默认 3
	 */
	public static int getApiVersion() {
		String hostVersion = AppConfig.getString("HostVersion");
		// An empty or missing HostVersion gives 3; any other text is parsed as is, so "2" gives 2
		// and non-numeric text throws NumberFormatException.
		return TextUtils.isEmpty(hostVersion) ? 3 : Integer.parseInt(hostVersion);
	}

	/**
	 * 卡片系统类型，与接口版本一一对应（订单查询的地址和类型随之而定）
	 */
	public static int getCosType() {
		return getApiVersion();
	}

	/**
	 * 测试模式下圈存在随机的步数后中止
	 */
	public static boolean isTestMode() {
		return testMode;
	}

	public static void setDebugTest(boolean debug) {
		testMode = debug;
	}

	/**
	 * 连接 NFC 标签，之后 openSession(1, …) 经它与卡通讯
	 */
	public static boolean isSupportedTag(Tag tag) {
		// Stores the outcome, so a failed connect also clears the flag left by an earlier
		// connection.
		tagConnected = nfcReader.connect(tag);
		return tagConnected;
	}

	/**
	 * 断开 NFC 标签
	 */
	public static void reset() {
		tagConnected = false;
		nfcReader.disconnect();
	}

	/**
	 * 打开通道：1 为 NFC 标签，0 为 SE 中 AID 为 channelId 的应用。没有卡时返回 null
	 */
	public static CardSession openSession(int channelType, String channelId) {
		if (channelType == 1) {
			// Returns null until a tag has connected, without asking the reader.
			return tagConnected ? nfcReader.openChannel() : null;
		} else if (channelType == 0) {
			TsmHelper se = TsmHelper.getInstance();
			// The shared helper is reconfigured on every call, so the latest AID and SE type apply
			// to the session it begins.
			se.setAid(channelId);
			se.setSeType(1);
			return se.beginTransmit();
		}
		// Any channel type other than 0 or 1 gives null.
		return null;
	}
}
