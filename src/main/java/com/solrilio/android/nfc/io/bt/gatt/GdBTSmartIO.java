/*
 * Sends APDU commands to a device over a Bluetooth LE GATT link and blocks the caller until a
 * reply arrives. The constructor starts a thread with a CallbackRunner, and runLoop steps through
 * btState, opening the GATT connection in stateConnect and writing pendingApdu in chunks in
 * stateReady. exchange parses the command bytes into an ApduMessage, and transmitApdu sends it
 * with at most one follow-up. sendRawApdu stores pendingApdu, then polls statusBytes and
 * receivedData until a reply or a timeout. Nothing in this class sets writeCharacteristic, a
 * non-null statusBytes or receivedData, or stateReady, so exchange depends on code outside this
 * class to set them; the constructor passes this instance to a GattCallbackHandler.
 */
package com.solrilio.android.nfc.io.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.bt.WDBTIOHelper;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

import java.util.Arrays;
import java.util.UUID;

/**
 * 
 * @description G&D的蓝牙链接实现，当前使用的是（Gatt其中的一种标准）
 * 
 */
public class GdBTSmartIO extends AbstractSMXIO implements AndroidSmartIO {

	static String logTag = "BTGDSmartIOImpl";

	static final UUID serviceUuid = UUID.fromString("");
	static final UUID writeCharUuid = UUID.fromString("");
	static final UUID notifyCharUuid = UUID.fromString("");

	/**
	 * Static, so every instance shares one connection; the connect step closes whatever is stored
	 * here before connecting again, and destroy on any instance closes it.
	 */
	static BluetoothGatt gatt = null;
	private BluetoothGattCallback gattCallback = null;
	BluetoothGattCharacteristic writeCharacteristic = null;

	// 当前需要的蓝牙地址，客户端设备上保存的
	private String deviceAddress = null;

	/**
	 * Hand-off from the calling thread to runLoop: sendRawApdu or waitForPowerOn stores a command,
	 * and runLoop in stateReady writes it and sets this back to null.
	 */
	private byte[] pendingApdu = null;

	// 接受到的数据
	byte[] receivedData = null;
	// 状态
	byte[] statusBytes = null;

	// 默认长度值
	int expectedLength = 0;
	// set by onCharacteristicWrite when the last chunk was written
	boolean chunkWritten = false;
	// ---begin------------ 蓝牙对外状态 ------------
	/** 空闲状态 */
	private final int stateIdle = 0;
	/** 连接状态 */
	private final int stateConnect = 1;
	/** 等待状态 */
	private final int stateWait = 2;
	/** 准备状态 */
	private final int stateReady = 3;
	/** 设置当前蓝牙状态为空闲状态 */
	// declare and initialize the initial state
	int btState = stateIdle;
	// ---end------------ 蓝牙对外状态 ------------

	// 设备Context
	private Context context = null;
	// 是否第一次调用交换方法
	private boolean firstExchange = true;
	// 是否停止该交换线程
	boolean stopped = false;

	/**
	 * 客户端设备，首先调用的方法
	 * @param context
	 * @param deviceAddress
	 * @param ioListener
	 */
	public GdBTSmartIO(Context context, String deviceAddress,
			RFCSMXIOListener ioListener) {
		this.context = context;
		this.deviceAddress = deviceAddress;
		this.gattCallback = new GattCallbackHandler(
				this, ioListener);
		// Starting in stateConnect makes the first runLoop pass open the GATT connection.
		this.btState = this.stateConnect;
		CallbackRunner callbackRunner = new CallbackRunner(this);
		Thread r = new Thread(callbackRunner);
		r.start();
	}

	/**
	 * 交换计算
	 * @param aMessage
	 * @param respBuffer
	 * @param timeout
	 * @return
	 */
	private boolean transmitApdu(ApduMessage aMessage, CommandBuffer respBuffer,
			int timeout) {
		boolean firstStepStauts = false;
		firstStepStauts = this.sendRawApdu(aMessage, respBuffer, timeout);

		Log.d(logTag, "Frist receive apdu status: " + firstStepStauts);

		// Status 61 XX means XX more reply bytes are waiting: the same message is rewritten into
		// GET RESPONSE, e.g. 61 1A yields 00 C0 00 00 1A.
		if (respBuffer.p1 == 0x61) // the respBuffer balen <256
		{
			aMessage.header.cla = 0x00;
			aMessage.header.ins = (byte) (0xC0);
			aMessage.header.p1 = 0x00;
			aMessage.header.p2 = 0x00;
			aMessage.body.sw1 = 0x00;
			aMessage.body.sw2 = respBuffer.p2;

			firstStepStauts = this.sendRawApdu(aMessage, respBuffer, timeout);

		} else if (respBuffer.p1 == 0x6C) // the respBuffer balen ==256
		{

			// Status 6C XX means the length byte was wrong and XX is the right one: the same
			// header is resent without data and with XX as the fifth byte.
			aMessage.body.sw1 = 0x00;
			aMessage.body.sw2 = respBuffer.p2;

			firstStepStauts = this.sendRawApdu(aMessage, respBuffer, timeout);

		}

		// Only one follow-up is sent, and it overwrites respBuffer, so the caller sees only the
		// second reply.
		Log.d(logTag, "Second receive apdu status: " + firstStepStauts);

		return firstStepStauts;
	}

	/**
	 * 等电源开启
	 * @param isPowerOn
	 * @param waittime
	 * @return
	 */
	private boolean waitForPowerOn(boolean isPowerOn, int waittime) {
		// 预编辑APDU
		this.pendingApdu = new byte[] {};
		// With isPowerOn false nothing waits: the empty pendingApdu is stored and true is returned
		// at once.
		boolean result = true;

		if (isPowerOn) {
			long currentTime = System.currentTimeMillis();
			// Cleared first so only data arriving after the empty command counts; at one check per
			// 200 ms, 8000 ms allows about 40 checks.
			this.receivedData = null;
			long spend_time = 0;
			while (true) {
				spend_time = System.currentTimeMillis() - currentTime;
				if (spend_time < waittime) {

					if (this.receivedData != null) {
						result = true;
						Log.d(logTag, "recvData isn't null.");
						break;
					} else {

						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}
						continue;
					}

				} else {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * 发送APDU原始指令到Gatt服务器
	 * @param aMessage
	 * @param respBuffer
	 * @param timeout
	 * @return
	 */
	private boolean sendRawApdu(ApduMessage aMessage, CommandBuffer respBuffer,
			int timeout) {
		// Four header bytes, one length byte and at most 255 data bytes fit in 256.
		byte[] realApdu = new byte[256];
		int size = 5;

		realApdu[0] = aMessage.header.cla;
		realApdu[1] = aMessage.header.ins;
		realApdu[2] = aMessage.header.p1;
		realApdu[3] = aMessage.header.p2;

		// Assemble command
		// Lc
		realApdu[4] = (byte) 0x00;

		// A nonzero body.sw1 is sent as the length byte followed by that many data bytes, e.g. sw1
		// 2 gives a 7-byte command; otherwise a nonzero body.sw2 alone is sent as the fifth byte,
		// giving 5 bytes.
		if ((aMessage.body.sw1 & 0xff) > 0) {
			realApdu[4] = aMessage.body.sw1;

			short dataLength = (short) (0x00FF & aMessage.body.sw1);
			System.arraycopy(aMessage.body.data, 0, realApdu, 5, dataLength);

			size +=  (realApdu[4] & 0x00FF) ;
		} else if ((aMessage.body.sw2 & 0xff) > 0) {
			realApdu[4] = aMessage.body.sw2;

			this.expectedLength = (realApdu[4] & 0x00FF);
		}

		// receivedData is cleared before pendingApdu is published, so data from an earlier command
		// cannot be taken as this reply.
		this.receivedData = null;
		this.pendingApdu = Arrays.copyOf(realApdu, size);

		Log.d(logTag, "real APDU to send: "
				+ ByteUtil.byteArrayToHex(this.pendingApdu));

		long currentTime = System.currentTimeMillis();
		boolean result = false;

		long spend_time = 0;
		while (true) {
			spend_time = System.currentTimeMillis() - currentTime;
			if (spend_time < timeout) {
				// statusBytes marks a reply as complete; receivedData, when present, gets the two
				// status bytes appended, e.g. 3 data bytes give a 5-byte respBuffer.data ending in
				// the status.
				if (this.statusBytes != null) {
					respBuffer.p1 = this.statusBytes[0];
					respBuffer.p2 = this.statusBytes[1];

					if (receivedData != null) {
						Log.d(logTag,
								"Receive data: "
										+ ByteUtil
												.byteArrayToHex(receivedData));
						respBuffer.data = new byte[receivedData.length + 2];
						System.arraycopy(this.receivedData, 0,
								respBuffer.data, 0, receivedData.length);
						respBuffer.length = receivedData.length + 2;
						respBuffer.data[receivedData.length] = this.statusBytes[0];
						respBuffer.data[receivedData.length + 1] = this.statusBytes[1];
						this.receivedData = null;
					} else {

						Log.d(logTag,
								"Receive data is null,must put status to response data.");
						respBuffer.data = new byte[] { this.statusBytes[0],
								this.statusBytes[1] };
					}

					// Cleared so the next command waits for fresh status instead of reusing this
					// one.
					this.statusBytes = null;
					result = true;
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			} else {
				break;
			}
		}
		// On timeout pendingApdu is dropped too, so runLoop will not send this command late.
		if (!result) {
			// time out
			this.statusBytes = null;
			this.receivedData = null;
			this.pendingApdu = null;
			Log.e(logTag, "Time out to wait for the device response");
		}

		return result;
	}

	final void runLoop() {

		while (true) {

			Log.i(logTag, "smart io run, btState: " + this.btState);

			if (this.stopped)
				break;

			switch (this.btState) {
			case stateConnect:

				try {
					BluetoothDevice btDevice = null;
					btDevice = WDBTIOHelper.getInstance(context).getDeviceByAddress(deviceAddress);

					// A null device keeps stateConnect, so the lookup is retried on every 200 ms
					// pass.
					if (btDevice != null) {
						Log.i(logTag, "smart io connect 1...");

						// set next state
						this.btState = this.stateWait;
						// The stored connection is closed before connectGatt replaces it;
						// autoConnect false requests a direct connection.
						if (gatt != null) {
							Log.i(logTag, "smart io connect 2..." + gatt);
							gatt.close();
						}

						gatt = btDevice.connectGatt(this.context, false,
								this.gattCallback);
						Log.i(logTag, "smart io connect 3..." + gatt);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case stateReady:
				if (this.pendingApdu != null) {
					// A failed write is not reported here; sendRawApdu then sees no status and
					// times out.
					this.writeChunks(this.pendingApdu);
					this.pendingApdu = null;
				}
			case stateIdle:
			case stateWait:
			default:
				break;
			} // end switch

			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}

		} // end while

	}

	protected boolean writeChunks(byte[] dataToSend) {
		boolean result = false;

		if (this.gatt != null && this.writeCharacteristic != null) {

			try {
				// Writes go out in 20-byte pieces, e.g. a 45-byte command becomes chunks of 20, 20
				// and 5; an empty array yields no chunks and returns true.
				int chunkSize = 20;

				int totalSizeToWrite = dataToSend.length;
				int totalChunks = (int) Math.ceil((float) totalSizeToWrite
						/ (float) chunkSize);

				for (int i = 0; i < totalChunks; i++) {

					int startOffset = i * chunkSize;

					int sizeToWrite = totalSizeToWrite - (i * chunkSize) > chunkSize ? chunkSize
							: totalSizeToWrite - (i * chunkSize);

					byte[] chunkData = Arrays.copyOfRange(dataToSend,
							startOffset, startOffset + sizeToWrite);

					Log.d(logTag, "Write APDU command: "
							+ ByteUtil.byteArrayToHex(chunkData));

					this.writeCharacteristic.setValue(chunkData);

					// GATT takes one write at a time: the next chunk waits for onCharacteristicWrite
					synchronized (this) {
						this.chunkWritten = false;
						if (!this.gatt.writeCharacteristic(this.writeCharacteristic)) {
							return false;
						}
						// Waits up to 1000 ms; whatever confirms the write must set chunkWritten
						// and call notify on this object while holding its lock, or the write
						// counts as failed.
						this.wait(1000);
						if (!this.chunkWritten) {
							return false;
						}
					}
				}
				result = true;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	@Override
	public void closeChannel() {
		Log.d(logTag, "-----closeChannel----");
		this.destroy();
	}

	@Override
	public void destroy() {
		Log.d(logTag, "-----destroy----");

		try {
			Log.d(logTag, "star to stop smart io....");

			boolean result2 = this.waitForPowerOn(false, 3000);

			Log.d(logTag, "SEChipOff status: " + result2);

			Log.d(logTag, "stopped smart io");
		} catch (Exception e) {
			Log.e(logTag, "failed to stop smart io thread" + e.getMessage());
		}
		if (gatt != null) {

			gatt.disconnect();
			gatt.close();

			Log.d(logTag, "Bluethooth Gatt disconnect.");
		}

		// Set last, so runLoop leaves its loop on its next pass.
		this.stopped = true;

	}

	@Override
	public RFCIOResult exchange(byte[] commandAPDU, int offset, int length) {
		RFCIOResult result = new RFCIOResult();
		result.setResultCode(3101);

		// Without a connection and a write characteristic, the 3101 result is returned and the
		// command is not looked at.
		if (gatt != null && this.writeCharacteristic != null) {

			if (commandAPDU == null || commandAPDU.length == 0) {
				return result;
			}

			// power on the chip before the first exchange
			if (this.firstExchange) {
				// firstExchange is cleared even on failure, so after a failed power-on the next
				// exchange skips this step.
				boolean result1 = this.waitForPowerOn(true, 8000);

				Log.d(logTag, "SEChipOn status: " + result1);

				this.firstExchange = false;

				if (!result1) {

					throw new RuntimeException("Failed to SmartCard power on.");
				}
			}

			try {
				Log.d(logTag, "Sending  APDU command: "
						+ ByteUtil.byteArrayToHex(commandAPDU));
				ApduHeader apduHeader = new ApduHeader();
				// A command shorter than four bytes throws here, and the catch below wraps the
				// error.
				apduHeader.cla = commandAPDU[0];
				apduHeader.ins = commandAPDU[1];
				apduHeader.p1 = commandAPDU[2];
				apduHeader.p2 = commandAPDU[3];

				ResponseBuffer apduData = new ResponseBuffer();

				// Longer commands carry byte 4 as the data length and the data is copied into
				// apduData.data; a byte past the data goes into sw2, e.g. 00 A4 04 00 02 3F 00 10
				// gives sw1 2, data 3F 00 and sw2 0x10. A 5-byte command puts byte 4 in sw2 alone.
				if (commandAPDU.length > 5) {
					apduData.sw1 = commandAPDU[4];
					apduData.sw2 = 0;

					short dataLength = (short) (0x00FF & apduData.sw1);

					Log.d(logTag, "APDU lenght: " + dataLength);
					System.arraycopy(commandAPDU, 5,
							apduData.data, 0, dataLength);
					if (commandAPDU.length > 5 + dataLength) {
						apduData.sw2 = commandAPDU[commandAPDU.length - 1];
					}

				} else if (commandAPDU.length == 5) {
					apduData.sw2 = commandAPDU[commandAPDU.length - 1];
				}

				ApduMessage commandMsg = new ApduMessage();
				commandMsg.header = apduHeader;
				commandMsg.body = apduData;

				CommandBuffer respBuff = new CommandBuffer();

				// 5000 ms for each of the at most two sends in transmitApdu.
				boolean transRead = this.transmitApdu(commandMsg, respBuff, 5000);

				if (!transRead) {
					Log.e(logTag, "Failed to no data received,stauts: "
							+ transRead);
					throw new RuntimeException("Failed to no data received.");
				}

				if (transRead) {
					result.setResultCode(3100);
					result.setResult(respBuff.data);
				} else {
					Log.e(logTag, "Failed to send APDU");
				}

			} catch (Exception e) {
				Log.e(logTag, "Exchange error occured: " + e.getMessage());
				if (receivedData != null)
					Log.e(logTag, "Response:"
							+ ByteUtil.byteArrayToHex(receivedData));
				// Every failure in the block, including the no-data case, comes out as a
				// RuntimeException rather than a 3101 result.
				throw new RuntimeException(e);

			}

		}

		if (result.getResult() != null)
			Log.d(logTag, "response: "
					+ ByteUtil.byteArrayToHex(result.getResult()));
		return result;
	}

	@Override
	public byte getPreviousMode() {
		return 0;
	}

	@Override
	public byte[] getUID() {
		return null;
	}

	@Override
	public boolean isCardConnected() {
		// True only while running and after btState has been moved to stateReady.
		if (!this.stopped && this.btState == this.stateReady) {
			return true;
		}
		return false;
	}

	@Override
	public void setMode(byte mode) {
		
	}

}
