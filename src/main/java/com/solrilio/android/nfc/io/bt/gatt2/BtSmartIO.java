/*
 * Drives a smart-card style session over BLE. exchange powers the element on, trims a trailing Le
 * and sends the APDU through transmitApdu. For 61xx or 6Cxx status words it sends one follow-up
 * and joins the answers. Every command is a CommandFrame sent by sendCommand, which clears the
 * last reply, writes the escaped frame and polls until onReceiveData, fed on another thread, sets
 * response. The volatile state and response fields are the hand-off between the threads; ioLock
 * serialises commands, and the sequence bytes number them after powerOn seeds them.
 */
package com.solrilio.android.nfc.io.bt.gatt2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.bt.WDBTIOHelper;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Carries APDUs to a secure element over a BLE GATT link. Each request is a CommandFrame that is
 * SLIP-style escaped and written in 20-byte chunks. The reply comes back as notifications that
 * onReceiveData reassembles into the response field. Callers must be powered on (see exchange)
 * before APDUs mean anything.
 */
public class BtSmartIO extends AbstractSMXIO implements AndroidSmartIO {

    private static final String TAG = "BTGDSmartIOImpl2";

    /**
     * Only STATE_IDLE and STATE_CONNECTING are assigned in this class; sendCommand treats anything
     * other than STATE_CONNECTED as a dropped link.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_SCANNING = 1;
    public final static int STATE_CONNECTING = 2;
    public final static int STATE_CONNECTED = 3;

    /**
     * volatile because sendCommand's busy loop has to see changes made on other threads while it
     * waits.
     */
    volatile int state = STATE_IDLE;

    /**
     * Set by onReceiveData when a whole frame is parsed and cleared by sendCommand before each
     * write. volatile because the polling thread and the receiving thread both touch it.
     */
    private volatile CommandFrame response = null;
    boolean connectPending = false;
    boolean disconnectPending = false;
    /**
     * cardConnected is polled by isCardConnected and cleared by destroy after a successful
     * power-off; connect resets the two pending flags.
     */
    boolean cardConnected = false;
    boolean recvReady = false;
    boolean sendReady = false;
    int authResult;

    // read/write service/characteristic profile
    public static final UUID SERVICE_UUID = UUID.fromString("48eb9001-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("48eb9002-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("48eb9003-f352-5fa0-9b06-8fcaa22602cf");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it is how notifications on
     * NOTIFY_CHAR_UUID get enabled.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * writeFrame and writeChunks write nothing and return false unless both characteristic and
     * gatt are set.
     */
    BluetoothGattCharacteristic characteristic;
    BluetoothGatt gatt;

    private Context context;

    /**
     * Code from the last transmitApdu or transmitHex: 0, -1 for a dropped link, -2 for a timeout,
     * a nonzero reply P4, or -100 for odd-length hex.
     */
    private int lastError;

    // command sequence number high byte
    private byte sequenceHigh;

    // command sequence number low byte
    private byte sequenceLow;

    private String deviceAddress;

    ReentrantLock queueLock;

    /**
     * Holds, in send order, the byte[] chunks of a frame that follow its first chunk; writeFrame
     * appends them under queueLock.
     */
    ArrayList pendingPackets;

    int pendingCount = 0;

    RFCSMXIOListener listener = null;

    /**
     * Stays true until powerOn returns 0, so exchange retries power-on on every call until then.
     */
    private boolean powerOnPending = true;

    private boolean seOpen = true;

    Handler handler = new AuthHandler(this);

    /**
     * A ReentrantLock, so transmitApdu, powerOn and getAtr can hold it and still call sendCommand,
     * which locks it again.
     */
    private ReentrantLock ioLock;

    private ReentrantLock receiveLock;

    /**
     * Connecting starts here, so the GATT link is already being opened when the constructor
     * returns. Any exception from lookup or connect is only printed, leaving state at STATE_IDLE.
     */
    public BtSmartIO(Context context, String deviceAddress, RFCSMXIOListener nfclistener) {
        this.context = context;
        this.deviceAddress = deviceAddress;
        listener = nfclistener;
        pendingPackets = new ArrayList();
        ioLock = new ReentrantLock();
        receiveLock = new ReentrantLock();
        queueLock = new ReentrantLock();
        // Must exist before connect, because connectGatt is handed this callback.
        gattCallback = new GattCallback(this,nfclistener);
        BluetoothDevice device = null;
        boolean state = false;
        try {
            device = WDBTIOHelper.getInstance(context).getDeviceByAddress(deviceAddress);
            state = connect(device);
            Log.d(TAG, "Connect status: " + state);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // most of communications that transfer frames in specified timeout
    private int sendCommand(CommandFrame cmd, int timeout) {
        // Result rule: -1 if the link is not STATE_CONNECTED after the wait, -2 if timeout ms pass
        // with no reply, otherwise the reply's P4. A P4 of 0x80 or more comes back negative,
        // because the cast sign-extends the byte.
        int errorCode = 0;
        ioLock.lock();
        // Both are cleared before writing, so a late or partial reply to an earlier command cannot
        // be taken as this command's answer.
        receiveBuffer = null;
        response = null;
        writeFrame(cmd.getFrame());
        long startTime = System.currentTimeMillis();
        // Busy-polls without sleeping; the loop ends early when the link drops or a reply lands.
        while(System.currentTimeMillis() - startTime < timeout) {
            if (state != BtSmartIO.STATE_CONNECTED) {
                break;
            } else if (null != response){
                break;
            }
        }
        ioLock.unlock();
        if(state != BtSmartIO.STATE_CONNECTED) {
            errorCode = -1;
        } else if (null == response) {
            errorCode = -2;
        } else {
            errorCode = (int)response.getP4();
        }

        return errorCode;
    }

    /**
     * Partial frame being assembled by onReceiveData; sendCommand sets it to null so that only a
     * fresh start byte begins a new frame.
     */
    private byte[] receiveBuffer;

    /**
     * Only acts from STATE_IDLE, so a second call while connecting or connected returns false and
     * opens no second GATT client. autoConnect is false, so this is a direct connection attempt.
     */
    private boolean connect(BluetoothDevice device) {

        boolean ret = false;
        if (state == STATE_IDLE) {
            state = STATE_CONNECTING;
            connectPending = false;
            disconnectPending = false;
            gatt = device.connectGatt(context, false, gattCallback);
            ret = true;

        }

        return ret;
    }

    private BluetoothGattCallback gattCallback;

    /**
     * P5/P6 carry the APDU length big-endian, for example 300 bytes gives P5=0x01 and P6=0x2C.
     * Returns null whenever sendCommand did not return 0; the cause is left in lastError.
     */
    private byte[] transmitApdu(byte[] apdu, int timeout) {
        CommandFrame cmd = new CommandFrame();
        // Each APDU consumes the next sequence number, carried in P1 and P2.
        advanceSequence();
        cmd.setP1(sequenceHigh);
        cmd.setP2(sequenceLow);
        cmd.setP3((byte)0x01);
        cmd.setP4((byte)0x04);
        int len = apdu.length;
        cmd.setP5((byte)((len >> 8) & 0xff));
        cmd.setP6((byte)(len & 0xff));
        cmd.setData(apdu);
        cmd.buildFrame();
        ioLock.lock();
        try {
            lastError = sendCommand(cmd, timeout);
            Log.d(TAG, "doTransAPDU, mLastError: " + lastError);
            // response is read while ioLock is still held, so no other command can clear it in
            // between.
            return (lastError == 0) ? response.getData() : null;
        } finally {
            ioLock.unlock();
        }
    }

    /**
     * Only asks the stack to drop the link; exceptions are printed and not passed on.
     */
    private void disconnect() {

        if(gatt != null) {
            try {
                Log.d(TAG, "start to bluetooth gatt disconnnect.");
                gatt.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reassembles one frame from notification fragments. A fragment that starts with 0xC0 and has
     * more than one byte begins a new frame and drops any partial one. Other fragments are
     * appended only if a frame has been started, otherwise they are ignored. The frame is complete
     * when its last byte is 0xC0.
     */
    final synchronized void onReceiveData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        receiveLock.lock();
        // Example: notifications C0 01 02 and then 03 C0 build C0 01 02 03 C0. A lone C0 fragment
        // is not a start, so it is appended as the closing delimiter.
        if (data[0] == (byte) 0xC0 && data.length > 1) {
            receiveBuffer = data;
        } else if (receiveBuffer == null) {
            receiveLock.unlock();
            return ;
        } else {
            byte[] buf = new byte[receiveBuffer.length + data.length];
            System.arraycopy(receiveBuffer, 0, buf, 0, receiveBuffer.length);
            System.arraycopy(data, 0, buf, receiveBuffer.length, data.length);
            receiveBuffer = buf;
        }

        // Checked after every fragment, so a first fragment that already ends in C0 completes the
        // frame at once.
        if (receiveBuffer[receiveBuffer.length - 1] == (byte) 0xC0) {
            // The unescaped frame, with its delimiters gone, replaces the raw buffer.
            receiveBuffer = unescapeFrame(receiveBuffer);
            Log.d(TAG, "onRecvData: " + ByteUtil.byteArrayToHex(receiveBuffer));
            // After unescaping, the frame is an 8-byte header (CLA, INS, P1..P6), then data, then
            // one checksum byte. Shorter frames are discarded without setting response, so the
            // sender times out.
            if (receiveBuffer.length < 7) {
                receiveLock.unlock();
                return;
            }
            CommandFrame frame = new CommandFrame();
            frame.setCla(receiveBuffer[0]);
            frame.setIns(receiveBuffer[1]);
            frame.setP1(receiveBuffer[2]);
            frame.setP2(receiveBuffer[3]);
            frame.setP3(receiveBuffer[4]);
            frame.setP4(receiveBuffer[5]);
            frame.setP5(receiveBuffer[6]);
            // A 7-byte frame has no P6 byte and is read with P6 0.
            if (receiveBuffer.length > 7) {
                frame.setP6(receiveBuffer[7]);
            } else {
                frame.setP6((byte)0);
            }
            // Data runs from offset 8 up to but not including the final checksum byte. For an
            // 11-byte frame that is 2 bytes, copied from offsets 8 and 9.
            int rest = receiveBuffer.length - 9;
            // rest is -2, -1 and 0 for 7-, 8- and 9-byte frames; all three get null data.
            if (rest > 0) {
                byte[] buf = new byte[rest];
                System.arraycopy(receiveBuffer, 8, buf, 0, rest);
                frame.setData(buf);
            } else {
                frame.setData(null);
            }
            frame.setChecksum(receiveBuffer[receiveBuffer.length-1]);
            // Assigning response ends the wait in sendCommand, so every field has to be filled
            // before this line.
            response = frame;
        }
        receiveLock.unlock();
    }

    /**
     * Sends a fixed setup command with a 100000 ms timeout and returns sendCommand's code. It
     * advances no sequence number, leaving P1 and P2 at 0.
     */
    final int initSession() {

        CommandFrame cmd = new CommandFrame();
        cmd.setCla((byte)0x01);
        cmd.setIns((byte)0x0);
        cmd.setP1((byte)0x0);
        cmd.setP2((byte)0x0);
        cmd.setP3((byte)0x0);
        cmd.setP4((byte)0x05);
        cmd.setP5((byte)0x0);
        // 0x17 is 23, the byte count of the payload below, with the length split across P5/P6 as
        // in transmitApdu.
        cmd.setP6((byte)0x17);
        cmd.setData(new byte[] {2, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
                0x31, 0x32, 0x33, 0x34});
        cmd.buildFrame();
        return sendCommand(cmd, 100000);
    }

    /**
     * SLIP-style framing: 0xC0 becomes DB DC, 0xDB becomes DB DD, and the result is wrapped in
     * 0xC0 delimiters. For example {01, C0, DB} becomes C0 01 DB DC DB DD C0. Because of this, a
     * raw 0xC0 can only appear as a delimiter.
     */
    private byte[] escapeFrame(byte[] raw) {
        int len = raw.length;
        // Escaping can double the length: n bytes that are all C0 give 2n + 2 bytes with the
        // delimiters.
        ArrayList dst = new ArrayList();
        for (int i = 0; i < len; ++i) {
            if (raw[i] == (byte)0xC0) {
                dst.add((byte)0xDB);
                dst.add((byte)0xDC);
            } else if (raw[i] == (byte)0xDB) {
                dst.add((byte)0xDB);
                dst.add((byte)0xDD);
            } else {
                dst.add(raw[i]);
            }
        }
        // The opening delimiter is inserted after escaping, so it is never itself escaped.
        dst.add(0, (byte)0xC0);
        dst.add((byte)0xC0);
        byte[] ret = new byte[dst.size()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = ((Byte)dst.get(i)).byteValue();
        }
        return ret;
    }

    /**
     * P1 and P2 stay 0 here because the sequence counter is only seeded from this command's reply;
     * the wait is 1000 ms.
     */
    private int powerOn() {

        CommandFrame cmd = new CommandFrame();
        cmd.setCla((byte)0x01);
        cmd.setIns((byte)0x0);
        cmd.setP1((byte)0x0);
        cmd.setP2((byte)0x0);
        cmd.setP3((byte)0x1);
        cmd.setP4((byte)0x2);
        cmd.setP5((byte)0x0);
        cmd.setP6((byte)0x0);
        cmd.buildFrame();
        int errorCode = 0;
        ioLock.lock();
        try {
            errorCode = sendCommand(cmd, 1000);
            // The power-on reply seeds the 12-bit sequence counter from its first two data bytes.
            // Every later command advances from there.
            if (errorCode == 0) {
                sequenceHigh = response.getData()[0];
                sequenceLow = response.getData()[1];
                errorCode = 0;
            }
        } finally {
            ioLock.unlock();
        }
        return errorCode;
    }

    /**
     * Inverse of escapeFrame. Every 0xC0 is dropped as a delimiter, and DB DC / DB DD pairs are
     * turned back into C0 / DB.
     */
    private byte[] unescapeFrame(byte[] dst) {
        int l = dst.length;
        ArrayList al = new ArrayList();
        for (int k=0; k < l; k++) {
            if (dst[k] == (byte)0xC0)
                continue;
            else if (dst[k] == (byte)0xDB && k < l-1) {
                if (dst[k+1] == (byte)0xDC) {
                    al.add((byte)0xC0);
                    k++;
                } else if (dst[k+1] == (byte)0xDD) {
                    al.add((byte)0xDB);
                    k++;
                }
            } else
                al.add(dst[k]);
        }
        l = al.size();
        dst = new byte[l];
        for (int k = 0; k< dst.length; k++)
            dst[k] = ((Byte)al.get(k)).byteValue();

        return dst;
    }

    /**
     * Sends the next-sequence command with a 1000 ms wait and returns the reply data, or null on a
     * nonzero code; exchange only logs it.
     */
    private byte[] getAtr() {
        CommandFrame cmd = new CommandFrame();
        cmd.setCla((byte)0x01);
        cmd.setIns((byte)0x00);
        advanceSequence();
        cmd.setP1(sequenceHigh);
        cmd.setP2(sequenceLow);
        cmd.setP3((byte)0x01);
        cmd.setP4((byte)0x03);
        cmd.setP5((byte)0x00);
        cmd.setP6((byte)0x00);
        cmd.buildFrame();
        int errorCode = 0;
        ioLock.lock();
        try {
            errorCode = sendCommand(cmd, 1000);
            Log.d(TAG, "getATR, mLastError: " + errorCode);
            return (errorCode == 0) ? response.getData() : null;
        } finally {
            ioLock.unlock();
        }
    }

    /**
     * Builds SELECT by name: 00 A4 04 00, then Lc, then the AID. A 7-byte AID gives a 12-byte
     * APDU. A null AID returns null.
     */
    private byte[] buildSelectApdu(byte[] packedAid) {
        // build full select apdu
        byte[] ret = null;
        byte lc;
        byte[] aid = packedAid;
        if (aid == null) {
            ret = null;
        } else {

            if (aid == null) {
                lc = 0;
            } else {
                lc = (byte) aid.length;
            }

            ret = new byte[4 + 1 + (aid == null ? 0 : lc)];

            ret[0] = (byte) 0x00;
            ret[1] = (byte) 0xA4;
            ret[2] = (byte) 0x04;
            ret[3] = (byte) 0x00;
            if (aid != null) {
                ret[4] = lc;
                System.arraycopy(aid, 0, ret, 5, lc);
            }

            Log.d(TAG, "Get APDU By InstanceID: " + ByteUtil.byteArrayToHex(ret));
        }
        return ret;
    }

    /**
     * Leaves CLA and INS unset, takes the next sequence number and waits up to 1000 ms;
     * sendCommand takes ioLock for it.
     */
    private int powerOff() {
        int errorCode = 0;
        CommandFrame cmd = new CommandFrame();
        advanceSequence();
        cmd.setP1(sequenceHigh);
        cmd.setP2(sequenceLow);
        cmd.setP3((byte)0x01);
        cmd.setP4((byte)0x01);
        cmd.setP5((byte)0x00);
        cmd.setP6((byte)0x00);
        cmd.buildFrame();
        errorCode = sendCommand(cmd, 1000);
        return errorCode;
    }

    /**
     * The sequence number is 12 bits: the low nibble of sequenceHigh plus all of sequenceLow. The
     * high nibble of sequenceHigh is kept as is. It runs 1..4095 and wraps to 1, never 0. Example:
     * high 0x01, low 0xFF is 511; it becomes 512, giving high 0x02, low 0x00. Example: high 0x2F,
     * low 0xFF is 4095; it becomes high 0x20, low 0x01.
     */
    private void advanceSequence() {
        // The shift works on the int promotion of sequenceHigh, and the 0x0f00 mask drops the sign
        // bits a negative byte would bring.
        int s = (sequenceHigh << 8) & 0x0f00;
        s += sequenceLow & 0xff;
        if (s == 4095)
            s = 1;
        else
            s++;

        sequenceHigh = (byte) (((sequenceHigh) & 0xf0) + ((s >> 8) & 0xf));
        sequenceLow = (byte) (s & 0xff);
    }

    public int getState() {
        return state;
    }

    /**
     * Writes every 20-byte chunk back to back, without escaping and without waiting for write
     * completion. It returns true once all calls were made, whatever writeCharacteristic answered.
     */
    protected boolean writeChunks(byte[] data) {
        boolean ret = false;
        if(gatt != null && characteristic != null) {
            try {
                int len = data.length;
                // ceil(len/20) chunks: 41 bytes give 20, 20 and 1; an empty array gives none and
                // still returns true.
                int timeForLarge = (int)Math.ceil(data.length / 20.0f);
                for (int i = 0; i < timeForLarge; ++i) {
                    byte[] packet = Arrays.copyOfRange(data, i * 20, ((len - (i * 20)) > 20) ? i * 20 + 20 : data.length);
                    Log.d(TAG, "Send: " + ByteUtil.byteArrayToHex(packet) + i);
                    characteristic.setValue(packet);
                    gatt.writeCharacteristic(characteristic);
                }
                ret = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Two hex characters make one byte, so "00A4" gives {0x00, 0xA4}. An odd length sets lastError
     * to -100 and returns null without sending. Non-hex characters make parseInt throw.
     */
    public byte[] transmitHex(String hexApdu, int timeout) {
        // This local shadows the response field and only holds transmitApdu's result.
        byte[] response = null;
        int l = hexApdu.length();
        if (l % 2 == 1) {
            lastError = -100;
        } else {
            byte[] apdu = new byte[l / 2];
            int k;
            for (k = 0; k < l; k += 2) {
                String element = hexApdu.substring(k, k + 2);
                // Parsing finishes before anything is sent, so a bad digit throws
                // NumberFormatException with nothing written.
                apdu[k / 2] = (byte) (Integer.parseInt(element, 16) & 0xff);
            }
            response = transmitApdu(apdu, timeout);
        }
        return response;
    }

    public int getLastError() {
        return lastError;
    }

    /**
     * Android GATT accepts one outstanding characteristic write at a time. Only the first 20-byte
     * chunk is written here; the others are queued in pendingPackets under queueLock. A 45-byte
     * escaped frame gives chunks of 20, 20 and 5 bytes.
     */
    protected boolean writeFrame(byte[] data) {
        boolean handled = false;
        if(gatt != null && characteristic != null) {
            try {
                byte[] escaped = escapeFrame(data);
                int len = escaped.length;
                // The last chunk holds the remainder; for example a 41-byte escaped frame gives a
                // count of 3.
                int time = (int)Math.ceil(len / 20.0f);

                Log.d(TAG, "time=" + time);

                if (time > 1) {
                    for (int i = 0; i < time; i++) {

                        byte []packet = Arrays.copyOfRange(escaped, i * 20, ((len - (i * 20)) > 20) ? i * 20 + 20 : escaped.length);

                        // only the first packet is written now, the rest is queued
                        if (i == 0) {
                            Log.d(TAG, "time >1 writeBytes: " + ByteUtil.byteArrayToHex(packet));
                            characteristic.setValue(packet);
                            gatt.writeCharacteristic(characteristic);
                        } else {
                            queueLock.lock();
                            pendingPackets.add(packet);
                            queueLock.unlock();
                        }
                    }
                } else {
                    byte []packet = Arrays.copyOfRange(escaped, 0, len);
                    Log.d(TAG, "writeBytes: " + ByteUtil.byteArrayToHex(packet));
                    characteristic.setValue(packet);
                    gatt.writeCharacteristic(characteristic);
                }
                // true means the first chunk was handed to the stack and the rest were queued, not
                // that the frame reached the device.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return handled;
    }

    /**
     * Same as destroy.
     */
    @Override
    public void closeChannel() {
        Log.d(TAG, "-----closeChannel----");
        destroy();
    }

    /**
     * seOpen makes the teardown run once; later calls only log. Steps run in order: power off the
     * SE, request the GATT disconnect, then block 350 ms, since gatt.disconnect() only starts an
     * asynchronous teardown. cardConnected is cleared only if power-off returned 0.
     */
    @Override
    public void destroy() {
        Log.d(TAG, "-----destroy----");
        if (seOpen) {
            // If the link is already down, sendCommand returns -1 at once, so teardown does not
            // sit out the 1000 ms wait; the code is only logged.
            int result = powerOff();
            if(result == 0) {
                cardConnected = false;
            }
            Log.d(TAG, "SEOff return : " + result);
            disconnect();
            Log.d(TAG, "Bluethooth Gatt disconnect." );
            seOpen = false;

            try {
                Log.d(TAG, "after SEOff, start to wait ");
                Thread.sleep(350);
                Log.d(TAG, " finished to wait");
            } catch (Exception ex) {

            }

        } else {
            Log.d(TAG, "Next SE off." );
        }

    }

    @Override
    public RFCIOResult exchange(byte[] command,
                                int intervalStartTime, int timeOut) {

        // 3101 is the failure code and is what an empty or null command returns. 3100 is set only
        // after a full response is built.
        RFCIOResult result = new RFCIOResult();
        result.setResultCode(3101);

        if(null==command || command.length==0){
            return result;
        }

        Log.d(TAG, "input apdu: " + ByteUtil.byteArrayToHex(command));

        byte[] temp = null;
        try {
            // connect se
            if(powerOnPending) {
                int ret = powerOn();
                if(ret == 0) {
                    powerOnPending = false;
                }
                Log.d(TAG, "SEON: " + ret);
                byte[] atr = getAtr();
                Log.d(TAG, "ATR: " + ByteUtil.byteArrayToHex(atr));
            }


            // split le from the commands
            if(command.length>5){
                int len = command.length;
                Log.d(TAG, "apdu's len: " + len);
                short lc = (short) (command[4] & 0xff);
                Log.d(TAG, "apdu's lc: " + lc);
                int dataAndLeLen = len - 5;
                Log.d(TAG, "apdu's dataAndLeLen: " + dataAndLeLen);
                if(dataAndLeLen==(lc+1)){
                    temp = new byte[len-1];
                    System.arraycopy(command, 0, temp, 0, len-1);
                    Log.d(TAG, "Split LE apdu: " + ByteUtil.byteArrayToHex(temp));
                } else {
                    temp = command;
                    Log.d(TAG, "APDU no le.");
                }
            } else {
                temp = command;
            }

            Log.d(TAG, "Exchange apdu: " + ByteUtil.byteArrayToHex(temp));
            // Each transmit in this method waits up to 3000 ms.
            temp = transmitApdu(temp, 3000);

            if(temp==null){
                // A failed transmit surfaces as an exception that the catch below rethrows wrapped
                // again, so callers get an exception rather than a 3101 result.
                throw new RuntimeException("Failed to no data received.");
            }
            byte[] retBytes  = temp;
            // states 61 , send feature command to get the result
            if (retBytes[retBytes.length-2] == (byte)0x61) {

                Log.d(TAG, "Send apdu again by 61.");

                byte[] results = new byte[5];

                results[0] = (byte)0x00;
                results[1] = (byte)0xC0;
                results[2] = (byte)0x00;
                results[3] = (byte)0x00;
                results[4] = retBytes[retBytes.length-1];
                Log.d(TAG, "temp: " + ByteUtil.byteArrayToHex(results));

                byte[] temp2 = this.transmitApdu(results, 3000);
                Log.d(TAG, "Response second: " + ByteUtil.byteArrayToHex(temp2));
                byte[] ret2 = new byte[(retBytes.length-2)  + temp2.length];
                System.arraycopy(retBytes, 0, ret2, 0, retBytes.length-2);
                System.arraycopy(temp2, 0, ret2, retBytes.length-2, temp2.length);
                retBytes = ret2;
                Log.d(TAG, "Response 61 total response2: " + ByteUtil.byteArrayToHex(retBytes));

            } else if (retBytes[retBytes.length-2] == (byte)0x6c) {    // states 6c, send feature command to get the result
                byte[] results = new byte[5];


                Log.d(TAG, "Send apdu again by 6c.");

                // 6C XX means the Le was wrong. The original four header bytes are resent with XX
                // as the length byte, and any data in the original command is left out.
                results[0] = command[0];
                results[1] = command[1];
                results[2] = command[2];
                results[3] = command[3];
                results[4] = retBytes[retBytes.length-1];
                Log.d(TAG, "temp: " + ByteUtil.byteArrayToHex(results));
                byte[] temp2 = this.transmitApdu(results, 3000);
                Log.d(TAG, "Response second: " + ByteUtil.byteArrayToHex(temp2));
                byte[] total = new byte[(retBytes.length-2) + temp2.length];

                System.arraycopy(retBytes, 0, total, 0, retBytes.length-2);
                System.arraycopy(temp2, 0, total, retBytes.length-2, temp2.length);
                retBytes = total;
                Log.d(TAG, "Response 6C total response: " + ByteUtil.byteArrayToHex(retBytes));
            }

            // Reached only when every transmit returned data, so 3100 always comes with a result.
            result.setResultCode(3100);
            result.setResult(retBytes);

        } catch (Exception e) {
            Log.e(TAG, "Exchange error occured: " + e.getMessage());
            throw new RuntimeException(e);
        }

        // Only the first two bytes of the result are tested and overwritten with 90 00, for the
        // pairs 60 61, 60 60, 60 90 and 60 6F.
        if (result.getResult() != null) {
            Log.d(TAG, "response: " + ByteUtil.byteArrayToHex(result.getResult()));
            byte[] temp2 = result.getResult();
            if(temp2[0] == (byte)0x60 && temp2[1] == (byte)0x61) {
                result.getResult()[0] = (byte)0x90;
                result.getResult()[1] = (byte)0x00;
                Log.d(TAG, "response by 6061: " + ByteUtil.byteArrayToHex(result.getResult()));
            } else if(temp2[0] == (byte)0x60 && temp2[1] == (byte)0x60) {
                result.getResult()[0] = (byte)0x90;
                result.getResult()[1] = (byte)0x00;
                Log.d(TAG, "response by 6060: " + ByteUtil.byteArrayToHex(result.getResult()));

            }else if(temp2[0] == (byte)0x60 && temp2[1] == (byte)0x90) {
                result.getResult()[0] = (byte)0x90;
                result.getResult()[1] = (byte)0x00;
                Log.d(TAG, "response by 6090: " + ByteUtil.byteArrayToHex(result.getResult()));
            } else if(temp2[0] == (byte)0x60 && temp2[1] == (byte)0x6f) {
                result.getResult()[0] = (byte)0x90;
                result.getResult()[1] = (byte)0x00;
                Log.d(TAG, "response by 606F: " + ByteUtil.byteArrayToHex(result.getResult()));
            }
        }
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

    /**
     * Waits up to 8 polls of 200 ms, about 1.6 s, for cardConnected to become true. The field's
     * value at return is what is reported.
     */
    @Override
    public boolean isCardConnected() {
        boolean cardStatus = false;
        try {
            long count = 0;
            cardStatus = cardConnected;
            while(!cardStatus) {
                Log.d(TAG,  " connecting..." + count);
                Thread.sleep(200);
                count++;
                if(cardConnected) {
                    Log.d(TAG,  "Buletooth is connected.");
                    cardStatus = true;
                    break;
                }
                if(count == 8) {
                    break;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG,  "Failed to retrieve connect state: " + ex.getMessage());
        }
        // Returns the field rather than cardStatus, so a change made just after the loop ends is
        // still reported.
        return cardConnected;
    }

    @Override
    public RFCIOResult selectApplet(byte[] packedAID) {
        RFCIOResult result = new RFCIOResult();
        result.setResultCode(3101);
        // A null AID returns null, not a result object carrying 3101.
        if (null==packedAID) {
            return null;
        } else {
            byte []selectAID = buildSelectApdu(packedAID);
            try {
                // Goes through AbstractSMXIO's exchange(byte[]); any exception there turns into
                // 3101.
                result = super.exchange(selectAID);
                if (result != null && result.getResult() != null) {
                    Log.d(TAG, "Select appid response apdu: " + ByteUtil.byteArrayToHex(result.getResult()));
                }
                // 3100 is set whenever that exchange returns without throwing, whatever status
                // word the card gave.
                result.setResultCode(3100);
            } catch (Exception ex) {
                result.setResultCode(3101);
            }
            return result;
        }
    }

    @Override
    public void setMode(byte mode) {

    }

}
