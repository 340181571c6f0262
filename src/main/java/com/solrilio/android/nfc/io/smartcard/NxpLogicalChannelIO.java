/*
 * Gives the AbstractSMXIO contract access to an applet on the embedded secure element, through a
 * logical channel opened with that applet's AID on the first reader whose name starts with "eSE".
 * The constructor creates the SEService with a LogicalChannelServiceCallback, which calls
 * connectLogicalChannel when the service connects and destroys this object if that fails. An open
 * session is reused, and the channel is replaced only when the requested AID differs from
 * previousAid. exchange sends SELECT-by-name commands that carry an AID to selectApplet, and sends
 * everything else on the current channel, reconnecting if it is closed.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.util.Log;

import com.ralvelor.nfceeapi.Channel;
import com.ralvelor.nfceeapi.Reader;
import com.ralvelor.nfceeapi.SEService;
import com.ralvelor.nfceeapi.Session;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.exception.AppletNotFoundException;
import com.solrilio.android.nfc.io.exception.NoARARuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

public class NxpLogicalChannelIO extends AbstractSMXIO implements AndroidSmartIO {
    static String TAG = "NXPLogicalChannelImpl";

    private SEService seService = null;

    private Session session = null;

    private Channel channel = null;

    /**
     * The target AID; when it is null or empty, connectLogicalChannel opens no channel and still
     * reports success.
     */
    private byte[] aid = null;

    /**
     * Filled when a logical channel is opened. selectApplet returns it, so selecting the same AID
     * again returns these bytes without sending anything to the card.
     */
    private byte[] selectResponse = null;

    /**
     * The AID of the channel that is taken to be open; only the constructor and selectApplet set
     * it, and connectLogicalChannel compares it with aid.
     */
    private byte[] previousAid = null;

    /**
     * aid and previousAid start as the same array, so the first connect finds no channel and
     * simply opens one for that AID; a null AID leaves the channel to a later select.
     */
    protected NxpLogicalChannelIO(final Context ctx, final byte[] paramArrayOfByte,
            final RFCSMXIOListener listener) {
        this.aid = paramArrayOfByte;
        this.previousAid = paramArrayOfByte;
        Log.i(TAG, "Constuct mothod,input previousAID");
        LogicalChannelServiceCallback serviceCallback = new LogicalChannelServiceCallback(this,
                listener);
        this.seService = new SEService(ctx, serviceCallback);
    }

    /**
     * 如果当前aid不为空，那么比较缓存的前一个aid与当前aid是否一样,若不一样则说明需要关闭旧的channel
     * ,用新的aid重新打开一个新的channel, 如果相同则不重新打开channel
     * 
     * 若当前aid为空，则直接返回true，channel在下一个select APDU时打开
     * @param paramSEService
     * @return
     * @throws IOException
     */
    final boolean connectLogicalChannel(final SEService paramSEService) throws IOException {

        // Returns before paramSEService is used, so exchange's reconnect with a null AID succeeds
        // but leaves channel null, which exchange then checks.
        if (this.aid == null) {
            Log.i(TAG, "No AID, this channel will be open in the next select APDU ");
            return true;
        }
        Reader[] arrayOfReader = paramSEService.getReaders();
        if (arrayOfReader == null || arrayOfReader.length == 0) {
            Log.e(TAG, "Can not get any readers");
            return false;
        }
        Reader localReader = null;
        // The reader is looked up on every call and not kept; only the session and the channel
        // persist between calls.
        for (int i = 0; i < arrayOfReader.length; i++) {
            Log.d(TAG, i + " readers's name: " + arrayOfReader[i].getName());
            if (arrayOfReader[i].getName().startsWith("eSE")) {
                localReader = arrayOfReader[i];
                break;
            }
        }
        if (localReader == null) {
            Log.e(TAG, "No eSE reader");
            return false;
        }

        try {
            Log.d(TAG, "Create Session from " + localReader.getName() + " reader...");
            // An existing open session is reused as is; a null or closed one is opened anew.
            if (session == null || session.isClosed()) {
                Log.d(TAG, "Begin to open session.");
                session = localReader.openSession();
                Log.d(TAG, "Opened session.");
            } else {
                Log.d(TAG, "Session is avalibale.");
                Log.i(TAG, "Session is avalibale.");
            }
            // An empty AID reaches this point after a session is opened, and the method returns
            // true with no channel.
            if (this.aid != null && this.aid.length > 0) {

                if (channel != null && channel.isClosed() == false) {
                    // Example: with a channel open for A, selectApplet(B) sets previousAid to A
                    // and aid to B, so the old channel closes and one for B opens. Calling
                    // selectApplet(B) again sets both to B and keeps the channel.
                    if (!ByteUtil.compareByte(previousAid, this.aid)) {
                        Log.d(TAG, "Closing the previous logical channel frist,previousAID:"
                                + ByteUtil.byteArrayToHex(previousAid)
                                + " Open new logical Channel,AID: "
                                + ByteUtil.byteArrayToHex(this.aid));
                        channel.close();
                        Log.d(TAG, "Closed channel");
                        channel = null;
                        // If this throws, the old channel is already closed and channel stays
                        // null, so the next exchange takes the reconnect path and opens one
                        // directly.
                        channel = session.openLogicalChannel(this.aid);
                        Log.d(TAG, "Retrieve new session by channel is null.");
                        this.selectResponse = this.channel.getSelectResponse();
                        Log.i(TAG, "Opened logical channel successfully,aid: "
                                + ByteUtil.byteArrayToHex(this.aid));
                    } else {
                        Log.d(TAG, "Aid and previousAID is same,not need open again.");
                    }
                } else {
                    Log.d(TAG, "Opening logical channel directly by aid:"
                            + ByteUtil.byteArrayToHex(aid));
                    channel = session.openLogicalChannel(aid);
                    Log.d(TAG, "Retrieve new session.");
                    selectResponse = channel.getSelectResponse();
                    Log.i(TAG, "Opened logical channel successfully,aid: "
                            + ByteUtil.byteArrayToHex(aid));
                }

            } else {
                Log.d(TAG, "No AID, this channel will be open in the next select APDU ");
            }
            return true;
        } catch (Exception localException) {
            localException.printStackTrace();
            selectResponse = null;
            Log.e(TAG, "Failed to open logical channel, AID:" + ByteUtil.byteArrayToHex(this.aid));
            throw localException;
        }

    }

    /**
     * Keeps the session and previousAid, so the next connect finds no channel and opens a fresh
     * one for the current aid.
     */
    @Override
    public void closeChannel() {
        if (channel == null || channel.isClosed()) {
            Log.i(TAG, "The channel is empty and channel closed.");
            return;
        }
        try {
            channel.close();
            channel = null;
        } catch (Exception localException) {
            Log.e(TAG, "Failed to invoke closeChannel, error msg: " + localException.getMessage());
            throw localException;
        }
    }

    /**
     * Closes the channel, then the session, then shuts the service down, each only while still
     * open, and nulls the fields so a second call does nothing further.
     */
    @Override
    public void destroy() {
        if (channel != null && channel.isClosed() == false) {
            Log.i(TAG, "chanel closing ...");
            channel.close();
            channel = null;
        }
        if (session != null && session.isClosed() == false) {
            Log.i(TAG, "session closing..");
            session.close();
            session = null;
        }

        if (seService != null && seService.isConnected()) {
            Log.i(TAG, "SEService shutdown....");
            seService.shutdown();
            seService = null;
        }
    }

    @Override
    public RFCIOResult exchange(final byte[] apdu, final int offset, final int length) {
        Log.d(TAG, "Begin to exchange apdu.");
        RFCIOResult result = new RFCIOResult();
        // 3101 is kept for null or empty input and for a failed reconnect; 3100 is set once the
        // card answers.
        result.setResultCode(3101);

        if (apdu == null || apdu.length == 0) {
            return result;
        }

        Log.d(TAG, "Apdu content: " + ByteUtil.byteArrayToHex(apdu));

        byte[] readApdu = null;
        byte[] response = null;
        try {
            // As in the basic-channel class, offset is used only when length differs from
            // apdu.length.
            if (length != apdu.length) {
                readApdu = new byte[length];
                System.arraycopy(apdu, offset, readApdu, 0, length);
            } else {
                readApdu = apdu;
            }

            // A SELECT by name (INS A4, P1 04) with a non-zero Lc goes to selectApplet. With Lc
            // zero it falls through and is transmitted like any other command. A signed Lc of 0x80
            // or more makes the allocation throw.
            if (readApdu[1] == (byte) 0xA4 && readApdu[2] == (byte) 0x04) {
                Log.d(TAG, "Command is select...");

                byte[] aid = null;
                byte aidLength = readApdu[4];
                aid = new byte[aidLength];

                System.arraycopy(readApdu, 5, aid, 0, aidLength);
                if (aid != null && aid.length > 0) {
                    return this.selectApplet(aid);
                }
            }

            Log.d(TAG, "Sending APDU command: " + ByteUtil.byteArrayToHex(readApdu));
            if (channel != null && channel.isClosed() == false) {
                Log.d(TAG, "Channel isn't null and not is close.");
                response = channel.transmit(readApdu);
                Log.d(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
                result.setResultCode(3100);
                result.setResult(response);
            } else {
                Log.d(TAG, "Channel is null and close.");
                boolean isConnected = this.connectLogicalChannel(seService);
                // The channel check is needed because connectLogicalChannel returns true without
                // opening a channel when aid is null or empty.
                if (isConnected && channel != null) {
                    Log.i(TAG, "Open Connection again when invoke closeChannel.");
                    response = channel.transmit(readApdu);
                    Log.d(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
                    result.setResultCode(3100);
                    result.setResult(response);
                } else {
                    Log.e(TAG, "Failed to open connection");
                    result.setResultCode(3101);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exchange error occured: " + e.getMessage());
            if (response != null) {
                Log.e(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
            }
            // Any failure, including a negative Lc, leaves this method as a RuntimeException.
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public byte getPreviousMode() {
        return 0;
    }

    @Override
    public byte[] getUID() {

        // Returns null when no channel exists or when the UID read throws IOException; a closed
        // but non-null channel is still asked for its UID.
        if (channel != null) {
            try {
                return channel.getUid();
            } catch (IOException e) {
                Log.e(TAG, "Get uid occured error : " + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * True while the session is open, whatever the state of the channel.
     */
    @Override
    public boolean isCardConnected() {
        boolean result = false;
        if (session == null || session.isClosed()) {
            Log.d(TAG, "session is not available.");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A null aid returns null. The current AID is saved as previousAid before the new one is set,
     * so connectLogicalChannel can decide whether to reopen. No SELECT APDU is built here, because
     * opening the channel performs the selection. A false connect yields 3100 with 6A82, whereas
     * the basic-channel class uses 3101.
     */
    @Override
    public RFCIOResult selectApplet(final byte[] aid) {
        RFCIOResult result = new RFCIOResult();
        if (aid == null) {
            return null;
        }

        try {

            previousAid = this.aid;
            this.aid = aid;
            boolean isConn = connectLogicalChannel(seService);
            if (isConn == false) {
                Log.d(TAG, "Failed to select. ");
                result.setResultCode(3100);

                try {
                    Log.d(TAG, "set Responsed to 6A82.");
                    result.setResult(ByteUtil.hexToByteArray("6A82"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }
        } catch (SecurityException e) {
            try {
                Log.w(TAG,
                        "SecurityException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + e.getMessage());
                result.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                result.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return result;
        } catch (NoARARuleException e) {
            try {
                Log.w(TAG,
                        "NoARARuleException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + e.getMessage());
                result.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                result.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            return result;
        } catch (NoSuchElementException e) {
            try {
                Log.w(TAG,
                        "NoSuchElementException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + e.getMessage());
                result.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                result.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return result;
        } catch (AppletNotFoundException e) {
            try {
                Log.w(TAG, "AppletNotFoundException no ara rule by aid : "
                        + ByteUtil.byteArrayToHex(aid) + " and error msg: " + e.getMessage());
                result.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                result.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            return result;
        } catch (Exception localException1) {
            localException1.printStackTrace();
            Log.e(TAG, "Cann't open basic channel when select applet: "
                    + localException1.getMessage());
            throw new RuntimeException(localException1);
        }

        // On success the result is whatever selectResponse holds: the bytes from the channel just
        // opened, or the earlier bytes when the channel was kept or when no channel was opened for
        // an empty AID.
        result.setResultCode(3100);
        if (this.selectResponse != null) {
            Log.d(TAG, "RespOfSelect value: " + ByteUtil.byteArrayToHex(selectResponse));
        }
        result.setResult(this.selectResponse);
        return result;
    }

    @Override
    public void setMode(final byte paramByte) {
    }

}
