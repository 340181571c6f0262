package com.syrifen.card;

/**
 * 卡片渠道标识。SE 渠道的标识即卡片应用的 AID。
 */
public class CardConstants {

	/**
	 * TSM 下载到 SE 的电子卡应用的 AID（3PUB.SYS.DDF01，与 TransitManager 初始化所用的 CardAids.aidSecondary 相同）
	 */
	public static final String TSM_AID = "335055422E5359532E4444463031";

	/**
	 * 220200 的卡片渠道，即 TSM 下载的电子卡
	 */
	public static final String CHANNEL_220200 = TSM_AID;

	/**
	 * 330100 的卡片渠道，即该卡所选的应用
	 */
	public static final String CHANNEL_330100 = "A00000000386980701";

	/**
	 * 交通联合的卡片渠道
	 */
	public static final String PAY_CHINA = "A000000632010105";

	/**
	 * 卡片详情页读取的卡片渠道（本市卡）
	 */
	public static final String CHANNEL_TYPE = CHANNEL_220200;

	/**
	 * 读卡实例名称的前缀：NFC 充值页沿用 NfcChangerActivity 读过卡的实例（PAY_CHINA + "1"）下单
	 */
	public static final String CARD_ID_PREFIX = PAY_CHINA;
}
