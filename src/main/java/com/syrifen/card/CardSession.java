/*
 * transceive exchanges one APDU as raw bytes; close only calls endTransmit, so either one ends the
 * session.
 */
package com.syrifen.card;

import java.io.IOException;

/**
 * 与卡片之间的一次通讯（NFC 读卡器或 SE 通道）。打开时取得的锁由 endTransmit() 释放。
 */
public interface CardSession {

	byte[] transceive(byte[] apdu) throws IOException;

	String getInfo();

	void endTransmit();

	/**
	 * 通道名称，可为空
	 */
	default String getChannelName() {
		return null;
	}

	/**
	 * 结束通讯，释放读卡器或 SE 的锁
	 */
	default void close() {
		endTransmit();
	}
}
