/*
 * Runs one request/reply exchange at a time with a card reader over a single GATT characteristic.
 * It splits a hex command into packets of at most 20 bytes, writes them, and waits for the reply
 * that read() assembles from incoming values. write() calls sendAPDU(), then checks the reply's
 * echoed business code and status words and strips its 4-byte header. sendAPDU() and the caller of
 * read() run on different threads and meet only through returnValue, readOver, returnValues and
 * sendBusinessCode, so sendAPDU() resets that state before sending and read() expects each
 * incoming value in arrival order. initialize() and connect() must succeed before any exchange.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.sollanex.tkb.btjar.util.BleLog;
import com.sollanex.tkb.btjar.util.BluetoothState;
import com.sollanex.tkb.btjar.util.HexCodec;
import com.sollanex.tkb.btjar.util.StatusWordMessages;
import com.sollanex.tkb.btjar.base.OperateCardBLEInterface;
import com.sollanex.tkb.btjar.exception.CardException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 实现蓝牙发送与接收
 */
@SuppressLint("NewApi")
public class BleServiceHelper implements OperateCardBLEInterface {
	private final static String TAG = BleServiceHelper.class.getSimpleName();
	private static BleServiceHelper bleHelper = null;
	private Context mContext;
	// 读取返回串
	private String resultBuffer = "";
	// 数据接收包数
	private volatile int getStep = 0;
	// 接收返回值 如果是超过20的包 分包
	private volatile String returnValue = "";
	private String returnBuffer = "";
	/**
	 * Holds the packets of a multi-packet reply in arrival order: the first one whole with its
	 * header, each continuation without its 2-character prefix. It is copy-on-write because read()
	 * appends while the polling thread in sendAPDU iterates.
	 */
	private List<String> returnValues = new CopyOnWriteArrayList<String>();
	// 数据接收包 是否完毕 true:读取完成 false:未读取完成
	private volatile boolean readOver = false;
	// 发送指令
	private String APDU = "";
	/**
	 * First byte of the current command. A reply belongs to this command only when its second byte
	 * equals this value plus one.
	 */
	private int sendBusinessCode;
	private int recvBusinessCode;
	/**
	 * Continuation count taken from the first byte of a reply's first packet. read() marks the
	 * reply complete once that many continuations have followed.
	 */
	private int reNum;
	ExecutorService service;

	private BleServiceHelper(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 单例模式
	 * 
	 * @param mContext
	 * @return
	 */
	public static BleServiceHelper getInstrance(Context mContext) {
		// Double-checked creation. The Context passed on the first call is kept for the life of
		// the instance, and later arguments are ignored.
		if (bleHelper == null) {
			synchronized (BleServiceHelper.class) {
				if (bleHelper == null) {
					bleHelper = new BleServiceHelper(mContext);
				}
			}
		}
		return bleHelper;
	}

	/**
	 * Set by initialize(). BlueToothBleHelper.isConnected() reads this field directly.
	 */
	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	public String mBluetoothDeviceAddress;
	/**
	 * Kept after disconnect() so that connect() with the same address can reuse it; only close()
	 * releases and clears it.
	 */
	public BluetoothGatt mBluetoothGatt;

	/**
	 * 硬件的初始化
	 * 
	 * @return
	 */
	public boolean initialize() {
		// 硬件的初始化
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				BleLog.log(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The adapter is fetched on every call, even when the manager was cached, so a later
		// initialize() refreshes it.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			BleLog.log(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * 进行硬件的连接 连接到 Specification的 service
	 * 
	 * @return
	 */
	public boolean connect(String address,
			BluetoothGattCallback bluetoothGattCallback) {

		if (mBluetoothAdapter == null || address == null) {
			BleLog.log(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			BleLog.log(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reconnecting through the existing gatt keeps its original callback; the
			// bluetoothGattCallback argument is not used on this path.
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			BleLog.log(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(mContext, false,
				bluetoothGattCallback);
		BleLog.log(TAG, "Trying to create a new connection.");
		// The address is recorded after connectGatt is issued, so the reuse branch above applies
		// to the next call with the same address.
		mBluetoothDeviceAddress = address;
		return true;
	}

	public List<BluetoothGattService> getServices() {
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.getServices();
		}
		// Null when no connection object exists, for example before connect() or after close().
		return null;
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			BleLog.log(TAG, "BluetoothAdapter not initialized");
			return;
		}
		BleLog.log("mBluetoothGatt.disconnect()");
		mBluetoothGatt.disconnect();
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Clearing the field forces the next connect() to build a new gatt instead of taking
			// the reuse branch.
			mBluetoothGatt = null;
		}
	}

	/* 以下是使用蓝牙接口进行操作。 */
	/**
	 * 发送认证指令
	 * 
	 * @return
	 */
	@Override
	public synchronized String write(String commandData, int timeOut,
			boolean isRawData) throws CardException {
		String returnValue = null;
		try {
			Thread.sleep(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// An empty command returns null without sending anything.
		if (commandData != null && commandData.length() == 0) {
			return null;
		}
		returnValue = sendAPDU(commandData, timeOut, isRawData);
		// A 4-character result (2 bytes), such as the "1003" set by read() or the polling thread,
		// is always raised as a CardException. Codes without a message in StatusWordMessages are
		// reported as 6E81.
		if(returnValue!=null&&returnValue.length()==4){
			if(StatusWordMessages.getMessage(returnValue)!=null){
				throw new CardException(returnValue,
						StatusWordMessages.getMessage(returnValue),
						commandData, returnValue);
			}
			throw new CardException("6E81",
					StatusWordMessages.getMessage("6E81"), commandData,
					returnValue);
		}else if (returnValue == null || returnValue.length() < 8) {
			// Null and anything under 4 bytes become code 9999. This includes the empty string the
			// poller returns when timeOut passes with no reply.
			throw new CardException("9999", "未接受到数据或接受数据超时",
					commandData, returnValue);
		}

		// 验证业务码
		byte[] returnValueCnt = HexCodec.hexToBytes(returnValue);
		// Byte 1 of the reply must echo the command's first byte plus one. For example, a command
		// starting 05 needs a reply whose second byte is 06; anything else raises 1003.
		recvBusinessCode = HexCodec.bytesToInt(returnValueCnt, 1, 1);
		if(sendBusinessCode+1!=recvBusinessCode){
			// 抛出异常
			throw new CardException("1003",
					StatusWordMessages.getMessage("1003"), commandData,
					returnValue);
		}
		
		// 如果不读取完整数据 sw1sw2不包含在返回数据中 自己补上
		if (!isRawData) {
			// The reply header is byte 0 (continuation count), byte 1 (business code) and bytes
			// 2-3 (protocol status). Longer replies also carry data after these 4 bytes.
			if (returnValueCnt.length > 4) {
				// 验证接受数据
				if (!getProtocolSw12(returnValueCnt)) {
					throw new CardException(HexCodec.toHex(returnValueCnt, 2, 2),
							StatusWordMessages.getMessage(HexCodec.toHex(
									returnValueCnt, 2, 2)), commandData,
							returnValue);
				}
				// 验证场景
				if (isApdu(HexCodec.hexToBytes(APDU))) {
					// 安全装置
					if (!getApduSw12(returnValueCnt)) {
						// Reached only for commands whose first byte is 0x6F (see isApdu). The
						// reply's last two bytes must then read 9000, and those two bytes become
						// the error code.
						throw new CardException(HexCodec.toHex(returnValueCnt,
								returnValueCnt.length - 2, 2),
								StatusWordMessages.getMessage(HexCodec.toHex(
										returnValueCnt,
										returnValueCnt.length - 2, 2)),
								commandData, returnValue);
					}
					// Strips the 4-byte header but keeps the trailing status. For example,
					// 0006900012349000 becomes 12349000.
					returnValue = HexCodec.toHex(returnValueCnt, 4,
							returnValueCnt.length - 4);
				} else {
					// Other commands get the same header stripping, without the trailing-status
					// check.
					returnValue = HexCodec.toHex(returnValueCnt, 4,
							returnValueCnt.length - 4);
				}
			} else {
				// 验证接受数据
				if (!getProtocolSw12(returnValueCnt)) {
					throw new CardException(HexCodec.toHex(returnValueCnt, 2, 2),
							StatusWordMessages.getMessage(HexCodec.toHex(
									returnValueCnt, 2, 2)), commandData,
							returnValue);
				}
				// A reply of exactly 4 bytes (shorter ones were rejected above) has no data, so it
				// is reported as 9000.
				returnValue = "9000";
			}
		}
		// With isRawData, the full reply hex, header included, is returned once the business code
		// matches.
		return returnValue;
	}

	/**
	 * 验证协议的sw12
	 * 
	 * @param data
	 *            返回的写入数据
	 * @return
	 */
	public boolean getProtocolSw12(byte[] data) {
		boolean sw12Value = false;
		// 最小返回 9000 所以为大于等于4。
		if (data.length >= 4) {
			// Bytes are sign-extended before the OR, so 0x90 becomes 0xFFFF9000. The short cast
			// drops the upper bits, giving the same -28672 as (short) 0x9000.
			short sw1 = (short) (data[2] << 8 | data[3]);
			if (sw1 == (short) 0x9000) {
				sw12Value = true;
			}
		}
		return sw12Value;
	}

	/**
	 * 验证apdu的sw12
	 * 
	 * @param data
	 * @return
	 */
	public boolean getApduSw12(byte[] data) {
		boolean sw12Value = false;
		int length = data.length;
		// 最小返回 9000 所以为大于等于4。
		if (length >= 4) {
			// Same comparison as getProtocolSw12, but applied to the last two bytes of the reply.
			short sw1 = (short) (data[length - 2] << 8 | data[length - 1]);
			if (sw1 == (short) 0x9000) {
				sw12Value = true;
			}
		}
		return sw12Value;
	}

	/**
	 * 检查是不是apdu的指令 确定该apdu需不需要验证该apdu的返回
	 * 
	 * @param data
	 *            apdu指令byte
	 * @return
	 */
	public boolean isApdu(byte[] data) {
		boolean isApdu = false;
		// 长度大于2才校验
		if (data.length >= 2) {
			if (data[0] == 0x6F) {
				isApdu = true;
			}
		}
		return isApdu;
	}

	/**
	 * 发送Apdu返回Apdu，数据同步
	 * 
	 * @return 返回写命令得到的数据
	 * @throws CardException
	 */
	public String sendAPDU(final String apduData, final int timeOut,
			final boolean isRawData) throws CardException {
		// Clears the state shared with read() before anything is sent. returnValues is not cleared
		// here; read() clears it when a new multi-packet reply starts.
		getStep = 0;
		returnBuffer = "";
		returnValue = "";
		sendBusinessCode = 0;
		recvBusinessCode = 0;
		readOver = false;
		String write_buffer;
		boolean writeStatus = false;
		// A fresh single-thread pool, stored in the shared BluetoothState.executor, looks up the
		// write characteristic. shutdownNow in the finally block interrupts the retry loop
		// whatever the outcome.
		BluetoothState.executor = Executors.newFixedThreadPool(1);
		Future<BluetoothGattCharacteristic> bluetoothGatt = BluetoothState.executor
				.submit(new Callable() {
					@Override
					public BluetoothGattCharacteristic call()
							throws InterruptedException {
						BluetoothGattCharacteristic gatt = null;
						while (true) {
							try {
								// getService returns null until the service is found, which makes
								// the chained call throw and the loop retry every 100 ms. A found
								// service without the characteristic returns null without
								// retrying.
								gatt = mBluetoothGatt
										.getService(
												UUID.fromString(BluetoothState.serviceName))
										.getCharacteristic(
												UUID.fromString(BluetoothState.fileName));
								return gatt;
							} catch (Exception e) {
								e.printStackTrace();
								Thread.sleep(100);
								continue;
							}
						}
					}
				});
		// 必须要超时 等待服务 否则得不到读取管道
		BluetoothGattCharacteristic writeCh;
		try {
			// Waits at most 10 s. A timeout or any other failure becomes a CardException with an
			// empty code and message.
			writeCh = bluetoothGatt.get(10000L,
					TimeUnit.MILLISECONDS);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new CardException("", "");
		} finally {
			BluetoothState.executor.shutdownNow();
		}
		// 如果写通道为null 断开蓝牙连接 抛出异常
		if (writeCh == null) {
			// A null characteristic disconnects the link before code 1005 is reported.
			disconnect();
			throw new CardException("1005",
					StatusWordMessages.getMessage("1005"));
		}

		// Taken from the raw command, before any packet prefix is added.
		sendBusinessCode = HexCodec.bytesToInt(HexCodec.hexToBytes(apduData),
				0, 1);
		List<String> valueList = new ArrayList<String>();
		String returnData = null;
		String args = null;
		APDU = apduData;
		Log.d(TAG, "APDU:" + APDU);
		write_buffer = apduData;
		// Commands over 38 hex characters are cut into 38-character chunks, and each chunk after
		// the first gets "c" plus its hex sequence number. For example, a 100-character command
		// gives 38, "c1"+38 and "c2"+24.
		if (write_buffer.length() > 38) {
			int step = 0;
			while (write_buffer.length() > 38) {
				args = write_buffer.substring(0, 38);
				if (step == 0) {
					valueList.add(args);
					write_buffer = write_buffer.substring(38,
							write_buffer.length());
				} else {
					valueList.add("c" + Integer.toHexString(step) + args);
					write_buffer = write_buffer.substring(38,
							write_buffer.length());
				}
				step++;
			}
			if (write_buffer.length() > 0) {
				valueList.add("c" + Integer.toHexString(step) + write_buffer);
			}
		} else {
			valueList.add(write_buffer);
		}
		if (valueList.size() > 0) {
			args = valueList.get(0);
			// The first packet is prefixed with "0" and the count of following packets, so the
			// 100-character example starts "02" and each packet stays within 40 hex characters. A
			// command of 38 characters or fewer is sent as one packet prefixed "00".
			valueList.set(0, "0" + Integer.toHexString(valueList.size() - 1)
					+ args);
		}
		// Packets are written in order and removed as they are sent. The first write that returns
		// false stops the loop, leaving the rest unsent, and leads to code 1004.
		while (valueList.size() >= 1) {
			BleLog.log(TAG, "BLE SEND:" + valueList.get(0));
			// 写入数据
			writeCh.setValue(HexCodec.hexToBytes(valueList.get(0)));
			writeStatus = mBluetoothGatt.writeCharacteristic(writeCh);
			valueList.remove(0);
			if (!writeStatus) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!writeStatus) {
			throw new CardException("1004",
					StatusWordMessages.getMessage("1004"));
		}
		// A second single-thread pool polls every 10 ms, for up to timeOut ms, for the reply that
		// read() is building.
		BluetoothState.executor = Executors.newFixedThreadPool(1);
		Future<String> rdata = BluetoothState.executor.submit(new Callable() {
			@Override
			public String call() throws InterruptedException {
				long timeStartWait = System.currentTimeMillis();
				// Ends as soon as returnValue is non-empty, which read() causes for a
				// single-packet reply or an error code. It also ends once readOver is set and the
				// stored packets have been joined.
				while (System.currentTimeMillis() - timeStartWait < timeOut) {
					if (returnValue == null || returnValue.length() <= 0) {
						if (readOver) {
							for (int i = 0; i < returnValues.size(); i++) {
								if (i == 0) {
									// 控制读取包数的长度
									int defaultBao = Integer.parseInt(
											returnValues.get(i).substring(0, 2),
											16);
									// 包数不足 抛出异常
									if (returnValues.size() < defaultBao + 1) {
										// The first packet's two leading hex characters give the
										// expected continuation count. Fewer stored packets than
										// that count plus one yields 1003; for example, a first
										// packet starting 02 needs three entries.
										returnValue = "1003";
										break;
									}
								}
								if (returnValues.get(i) != null
										&& returnValues.get(i).length() > 0) {
									// Joins the packets in list order: the first packet with its
									// header, then each continuation's payload.
									returnValue += returnValues.get(i);
									if (!isRawData) {
										// 数据读取完毕 验证sw1sw2
										if (i == (returnValues.size() - 1)
												&& APDU.indexOf("006F") >= 0) {
											// 获取指定数据
											if(returnValues.get(i) != null
													&& returnValues.get(i).length()>=4
													&&returnValues.get(i).lastIndexOf("0070900061")>=0
													&& APDU.indexOf("006F") >= 0){
												// For a command containing 006F, a last packet
												// containing 0070900061 replaces the joined reply
												// with that packet alone.
												returnValue = returnValues.get(i);
											}
											// 验证sw1sw2
											else if (returnValues.get(i) != null
													&& returnValues.get(i).length()>=4
													&&returnValues.get(i).lastIndexOf("9000")<0
													&& APDU.indexOf("006F") >= 0) {
												// Otherwise, for such a command, a last packet
												// without 9000 anywhere in it turns the result into
												// 1003.
												returnValue = "1003";
												break;
											}
									
										}
									}
								} else {
									// An empty stored packet also yields 1003.
									returnValue = "1003";
									break;
								}
							}
							// Once readOver is set, only one pass over the list is made, whatever
							// its outcome.
							break;
						} else {
							Thread.sleep(10);
						}
					} else {
						break;
					}
				}
				// If timeOut passes with nothing received, the field is still empty, and write()
				// turns that into 9999.
				return returnValue;
			}
		});
		try {
			// The outer wait allows twice timeOut, so the poller's own deadline normally ends
			// first. A timeout or any failure here yields null.
			returnData = rdata.get(timeOut * 2, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			returnData = null;
			e.printStackTrace();
		} catch (Exception e) {
			returnData = null;
			e.printStackTrace();
		} finally {
			BluetoothState.executor.shutdownNow();
			// Cleared once its value has been taken into returnData, so the field is empty between
			// exchanges.
			returnValue = "";
		}
		BleLog.log("APDU:"+APDU+"//BLE RECV-->:" + returnData);
		return returnData;
	}

	@Override
	public String read(BluetoothGattCharacteristic characteristic) {
		// Handles one incoming value by classifying its hex form as the first packet of a reply or
		// as a continuation.
		String s = HexCodec.bytesToHex(characteristic.getValue());
		BleLog.log("RECV------>:" + s);
		if (s != null && s.length() >= 4) {
			int recvBussinessCode = HexCodec.bytesToInt(HexCodec.hexToBytes(s),1, 1);
			// A second byte equal to the sent business code plus one marks the first packet of a
			// reply. Its first byte is the number of continuations to expect.
			if(recvBussinessCode==sendBusinessCode+1){
				getStep = 0;
				reNum = HexCodec.bytesToInt(HexCodec.hexToBytes(s), 0, 1);
				if (reNum > 0) {
					// A new multi-packet reply discards any packets left in the list, then stores
					// its first packet whole, header included.
					if (returnValues != null)
						returnValues.clear();
					returnValues.add(s);
				} else {
					// A reply without continuations is stored directly, which ends the polling
					// loop in sendAPDU at once.
					returnValue = s;
				}
			}else {
				// Any other value is treated as a continuation and must start with "c". If it does
				// not, the result becomes 1003, though the value is still parsed and stored below.
				if (!"c".equals(s.substring(0, 1))) {
					returnValue = "1003";
				}
				// The second hex character is the continuation number. A continuation numbered
				// below reNum - 1 with fewer than 40 hex characters sets 1003; for example, with
				// reNum 3 only c1 is length-checked.
				int curNum = Integer.parseInt(s.substring(1, 2), 16);
				if (reNum > curNum) {
					if (curNum < reNum - 1) {
						// 数据包包数中间不足
						if (s.length() < 40) {
							returnValue = "1003";
						}
					}
				}
				// Drops the 2-character prefix so only the payload is joined.
				s = s.substring(2, s.length());
				returnValues.add(s);
			}
		} else {
			// Values shorter than 2 bytes set 1003 directly.
			returnValue = "1003";
		}

		if (reNum > 0) {
			// readOver is set when the counter equals reNum. For reNum 2: the first packet resets
			// getStep and leaves it at 1, c1 leaves it at 2, and c2 finds 2 == 2.
			if (reNum == getStep) {
				// 读取结束
				readOver = true;
			}
		}
		getStep++;
		// Returns the hex value, without its 2-character prefix when it was a continuation.
		return s;
	}

}
