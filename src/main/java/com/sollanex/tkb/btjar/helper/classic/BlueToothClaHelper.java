/*
 * Sends hex APDU commands to a card reader over a classic Bluetooth RFCOMM socket and checks the
 * framed replies. connectDev runs a WorkThread, which hands the connected socket back through
 * connectSocket. sendApdu then runs each exchange on a one-thread executor with a timeout, using
 * send and recv on that stored socket. The request bytes and the receive buffer are fields shared
 * by the caller and the executor task, so sendApdu reads the reply only after the task's future
 * completes. An I/O failure in send or recv closes the socket and surfaces as a CardException with
 * code 9999.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.inf.IClaConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.util.ArrayUtils;
import com.sollanex.tkb.btjar.util.BleLog;
import com.sollanex.tkb.btjar.util.HexCodec;
import com.sollanex.tkb.btjar.util.HexConverter;
import com.sollanex.tkb.btjar.util.StatusWordMessages;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 经典蓝牙连接 辅助类
 * 
 */
public class BlueToothClaHelper implements IClaConnectCallBack {
	/**
	 * 蓝牙适配器
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private static final String TAG = BlueToothClaHelper.class.getSimpleName();

	private static BlueToothClaHelper blueToothClaHelper;

	/**
	 * Creates the shared instance lazily on the first call; the constructor is public too, so
	 * other instances with their own socket can exist.
	 */
	public static BlueToothClaHelper getInstrance() {
		if (blueToothClaHelper == null) {
			blueToothClaHelper = new BlueToothClaHelper();
		}
		return blueToothClaHelper;
	}

	/**
	 * 蓝牙设备socket
	 */
	private BluetoothSocket mSocket;
	/**
	 * 保存的一个蓝牙设备
	 */
	private ScanDeviceBean mDevice;
	private byte[] apduByte;
	/**
	 * 蓝牙返回的数据
	 */
	private byte[] recvData;

	/**
	 * One worker thread means sendApdu exchanges run one at a time, in submit order.
	 */
	private ExecutorService service = Executors.newFixedThreadPool(1);

	public BlueToothClaHelper() {
		init();
	}

	public void init() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 连接 蓝牙设备
	 */
	public void connectDev(ScanDeviceBean device, IConnectCallBack callBack) {
		// run() is called directly, not start(), so the connection attempt and its callbacks
		// happen on the calling thread, and this method returns only when they are done.
		new WorkThread(device, callBack, this).run();
	}

	@Override
	public void connectSocket(final ScanDeviceBean scanDevice, BluetoothSocket socket) {
		this.mSocket = socket;
		this.mDevice = scanDevice;
	}

	/**
	 * 检查当前设备是否连接
	 */
	public boolean isConnected() {
		// False when no socket has been handed over yet.
		return mSocket != null ? mSocket.isConnected() : false;
	}

	/**
	 * 断开连接
	 */
	public void disConnected() {
		if (mSocket != null && mSocket.isConnected()) {
			try {
				mSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 发送蓝牙指令
	 * 
	 * @throws CardException
	 */
	public String sendApdu(String apdu, final int timeout, boolean raw) throws CardException {
		// The leading 00 byte becomes apduByte[0], so the caller's first command byte lands at
		// apduByte[1], which the reply checks below rely on.
		final String command = "00" + apdu;
		recvData = new byte[512];
		Callable<Integer> walk = new Callable<Integer>() {
			@Override
			public Integer call() throws CardException {
				return transceive();
			}

			public Integer transceive() throws CardException {
				apduByte = HexCodec.hexToBytes(command);
				send(apduByte, 0, apduByte.length);
				// 短暂延迟后再读取
				ArrayUtils.sleep(20);

				// A single read of at most 256 bytes into the 512-byte buffer; a negative length
				// (end of stream) is returned as is and leads to a null response.
				int recvLen = recv(recvData, 0, 256);
				if (recvLen < 0) {
					return recvLen;
				}

				// 获取剩余长度
				if (recvLen == 6 && recvData[4] == 0x61) {

					// A 6-byte reply whose fifth byte is 0x61 asks for a follow-up: the 7-byte
					// command 00 6F 00 C0 00 00 n is built with n taken from reply byte 5, and its
					// reply replaces the first one.
					byte[] cmd = new byte[7];
					cmd[1] = 0x6F;
					cmd[3] = (byte) 0xC0;
					cmd[6] = recvData[5];
					// Only the first 10 bytes are zeroed; the second read overwrites the buffer
					// from offset 0.
					ArrayUtils.clear(recvData, (byte) 0, 10);
					// 这里需要重新去拼装指令
					send(cmd, 0, cmd.length);

					recvLen = recv(recvData, 0, 256);
				}
				return recvLen;
			}
		};

		String response = null;
		Integer receiveLen = 0;
		Future<Integer> future = service.submit(walk);
		try {
			receiveLen = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			// A task still pending is cancelled, and the socket is closed to release a blocked read.
			if (future.cancel(true)) {
				disConnected();
			}
			String message = StatusWordMessages.getMessage("9999");
			throw new CardException("9999", message);
		}

		// A zero or negative length skips all checks and returns null.
		if (receiveLen > 0) {
			// 判断是否原始指令
			if (raw) {
				// The converter is given twice the byte count, as in the send and recv logging.
				response = HexConverter.toHexString(recvData, 0, receiveLen * 2);
			} else {
				if (receiveLen < 4) {
					String message = StatusWordMessages.getMessage("1003");
					throw new CardException("1003", message);
				}

				// Reply byte 1 must echo the command byte plus one; e.g. sending command byte 0x20
				// expects 0x21 back.
				if (apduByte[1] + 1 != recvData[1]) {
					String message = StatusWordMessages.getMessage("6E81");
					throw new CardException("6E81", message);
				}

				// Bytes 2 and 3 carry the status word; anything but 9000 becomes a CardException
				// with that code.
				if (!"9000".equals(HexCodec.toHex(recvData, 2, 2))) {
					BleLog.log(HexCodec.toHex(recvData, 2, 2));
					String sw = HexCodec.toHex(recvData, 2, 2);
					String message = StatusWordMessages.getMessage(HexCodec.toHex(recvData, 2, 2));
					throw new CardException(sw, message);
				}

				// When the first command byte is 0x6F, the last two reply bytes are a second
				// status word that must also be 9000.
				if (apduByte[1] == 0x6F) {
					if (!"9000".equals(HexCodec.toHex(recvData, receiveLen - 2, 2))) {
						String sw = HexCodec.toHex(recvData, receiveLen - 2, 2);
						String message = StatusWordMessages.getMessage(HexCodec.toHex(recvData, receiveLen - 2, 2));
						throw new CardException(sw, message);
					}
				}
				// The payload starts after the 4-byte header; e.g. a 10-byte reply yields 6 bytes,
				// 12 hex characters.
				response = HexConverter.toHexString(recvData, 4, (receiveLen - 4) * 2);
			}
		}

		return response;
	}

	private void send(byte[] data, int offset, int length) throws CardException {
		BleLog.log("SEND:" + HexConverter.toHexString(data, offset, length * 2));
		// Refuses to write without a connected socket rather than letting the stream call fail.
		if (mSocket == null || !isConnected()) {
			throw new CardException("9999", StatusWordMessages.getMessage("9999"));
		}
		try {
			mSocket.getOutputStream().write(data, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
			disConnected();
			throw new CardException("9999", StatusWordMessages.getMessage("9999"));
		}
	}

	private int recv(byte[] data, int offset, int length) throws CardException {
		if (mSocket == null || !isConnected()) {
			throw new CardException("9999", StatusWordMessages.getMessage("9999"));
		}
		try {
			// Blocks until data arrives; the timeout in sendApdu is what bounds this wait.
			int len = mSocket.getInputStream().read(data, offset, length);
			if (len > 0) {
				BleLog.log("RECV:" + HexConverter.toHexString(data, offset, len * 2));
			}
			return len;
		} catch (IOException e) {
			e.printStackTrace();
			disConnected();
			throw new CardException("9999", StatusWordMessages.getMessage("9999"));
		}
	}

}
