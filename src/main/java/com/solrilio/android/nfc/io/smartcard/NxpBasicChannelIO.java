/*
 * Gives the AbstractSMXIO contract access to an applet on the embedded secure element, over the
 * basic channel of a session opened on the first reader whose name starts with "eSE". Each
 * constructor creates the SEService with a BasicChannelServiceCallback. That callback calls
 * connectBasicChannel once the service connects, and destroys this object if the call fails.
 * exchange sends APDUs on the open channel and reconnects when the channel is gone; it hands any
 * SELECT-by-name command to selectApplet, which reconnects and sends a fresh SELECT for the
 * requested AID. seService, session and channel are shared state that destroy releases in reverse
 * order of creation.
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
import com.zallerix.rfcepayment.util.io.smx.CommandAPDU;
import com.solrilio.android.nfc.io.exception.AppletNotFoundException;
import com.solrilio.android.nfc.io.exception.NoARARuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

public class NxpBasicChannelIO extends AbstractSMXIO implements AndroidSmartIO {
    static String TAG = "NXPBasicChannelImpl";

    /**
     * Created by each constructor and cleared only by destroy, after shutdown.
     */
    private SEService seService = null;

    private Session session = null;

    private Channel channel = null;

    private boolean cardModeEnabled = false;

    private String callerPackageName = null;

    /**
     * Holds the bytes from the last channel opening or SELECT; cleared when opening the channel
     * throws.
     */
    private byte[] selectResponse = null;

    /**
     * The AID that selectApplet passes to CommandAPDU.createSelectAPDU; it starts as defaultAid
     * unless the desFireAid constructor supplies one.
     */
    private byte[] aid = null;

    /**
     * Used when no AID is given, and by exchange for a SELECT command whose Lc is zero.
     */
    private byte[] defaultAid = {
            (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00
    };

    /**
     * Kept once found, because the lookup loop only assigns on a match; a later connect that finds
     * no eSE reader therefore still uses the earlier reader.
     */
    private Reader eseReader = null;

    /**
     * Does not connect by itself; the callback opens the channel when the service reports
     * connected, and exchange or selectApplet reconnect on their own otherwise.
     */
    protected NxpBasicChannelIO(final Context ctx, final RFCSMXIOListener listener) {
        if (ctx != null) {
            this.callerPackageName = ctx.getPackageName();
            Log.i(TAG, "caller pkg Name: " + this.callerPackageName);
        }

        this.aid = this.defaultAid;

        BasicChannelServiceCallback serviceCallback = new BasicChannelServiceCallback(this,
                listener);
        this.seService = new SEService(ctx, serviceCallback);

    }

    protected NxpBasicChannelIO(final Context ctx, final RFCSMXIOListener listener,
                                final boolean cardModeEnabled) {
        if (ctx != null) {
            this.callerPackageName = ctx.getPackageName();
            Log.i(TAG, "caller pkg Name: " + this.callerPackageName);
        }
        this.aid = this.defaultAid;
        this.cardModeEnabled = cardModeEnabled;

        BasicChannelServiceCallback serviceCallback = new BasicChannelServiceCallback(this,
                listener);
        this.seService = new SEService(ctx, serviceCallback);

    }

    /**
     * Stores the given array as the AID for later SELECT commands, without copying it.
     */
    protected NxpBasicChannelIO(final Context ctx, final byte[] desFireAid,
            final RFCSMXIOListener listener) {
        if (ctx != null) {
            this.callerPackageName = ctx.getPackageName();
            Log.i(TAG, "caller pkg Name: " + this.callerPackageName);
        }
        this.aid = desFireAid;

        BasicChannelServiceCallback serviceCallback = new BasicChannelServiceCallback(this,
                listener);
        this.seService = new SEService(ctx, serviceCallback);

    }

    /**
     * Any open session is closed first, so every successful call ends with a new session and a new
     * basic channel. Returns false when there are no readers, no eSE reader or a null channel. If
     * opening the channel throws, selectResponse is cleared and the exception is rethrown.
     */
    boolean connectBasicChannel(final SEService paramSEService) throws IOException {

        boolean canConnect = false;

        Log.d(TAG, "Begin to open connect serivce.");

        if (this.session != null && this.session.isClosed() == false) {
            Log.i(TAG, "Session is available,need not open again.");
            this.session.close();
            this.session = null;
        }

        Log.d(TAG, "Getting to get reader." + paramSEService);

        Reader[] readers = paramSEService.getReaders();

        Log.d(TAG, "Got to get reader.");

        if (readers == null || readers.length == 0) {
            Log.e(TAG, "Can not get any readers");
            return canConnect;
        }

        for (int i = 0; i < readers.length; i++) {
            Log.d(TAG, "readers's name: " + readers[i].getName());
            if (readers[i].getName().startsWith("eSE")) {
                this.eseReader = readers[i];
                break;
            }
        }
        if (this.eseReader == null) {
            Log.e(TAG, "No eSE reader.");
            return canConnect;
        }

        if (this.session == null || this.session.isClosed()) {
            Log.d(TAG, "Begin to open session.");
            this.session = eseReader.openSession();
            Log.d(TAG, "Opened session.");
        } else {
            Log.i(TAG, "Session is avalibale.");
        }

        Log.i(TAG, "Open session sucessfully.");
        Log.i(TAG, "Begin to open channel.");
        try {
            Log.i(TAG, "Begin to open channel by aid: " + ByteUtil.byteArrayToHex(this.aid));
            // The basic channel is opened with a null AID, so this.aid is only logged here; the
            // applet is selected afterwards by the SELECT command that selectApplet sends.
            this.channel = session.openBasicChannel(null);
            if (this.channel == null) {
                Log.e(TAG, "Failed to open open channel,channel is null.");
                return canConnect;
            }

            Log.d(TAG, "Open channel sucessfully.");
            this.selectResponse = this.channel.getSelectResponse();
            Log.d(TAG,
                    "Open channel sucessfully and response select apdu: "
                            + ByteUtil.byteArrayToHex(this.selectResponse));

            canConnect = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to open open channel error msg: " + e.getMessage());
            this.selectResponse = null;
            throw e;
        }
        return canConnect;
    }

    /**
     * Applies the same name test as the reader loop in connectBasicChannel, but only reports
     * whether any reader matches.
     */
    private boolean hasEseReader(final Reader[] readers) {
        boolean hasEseReader = false;
        for (int i = 0; i < readers.length; i++) {
            Log.d(TAG, "readers's name: " + readers[i].getName());
            if (readers[i].getName().startsWith("eSE")) {
                hasEseReader = true;
                break;
            }
        }
        return hasEseReader;
    }

    /**
     * Leaves the session open; a later exchange reopens the channel through connectBasicChannel,
     * which replaces the session too.
     */
    @Override
    public void closeChannel() {
        if (this.channel == null || this.channel.isClosed()) {
            Log.i(TAG, "The channel is empty and channel closed.");
            return;
        }
        try {
            this.channel.close();
            this.channel = null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke closeChannel, error msg: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Releases the channel, then the session, then the service, each only while still open, and
     * nulls each field so a repeated call does nothing further. BasicChannelServiceCallback also
     * calls this when opening fails.
     */
    @Override
    public void destroy() {
        if (this.channel != null && this.channel.isClosed() == false) {
            Log.i(TAG, "chanel closing ...");
            this.channel.close();
            this.channel = null;
        }
        if (this.session != null && this.session.isClosed() == false) {
            Log.i(TAG, "session closing ...");

            this.session.close();
            this.session = null;
        }

        if (this.seService != null && this.seService.isConnected()) {
            Log.i(TAG, "SEService shutdown ...");

            if (this.cardModeEnabled) {
                try {
                    Log.i(TAG, "switched to card mode.");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to switch to card mode.");
                    e.printStackTrace();
                }
            }

            this.seService.shutdown();
            this.seService = null;
        }
    }

    @Override
    public RFCIOResult exchange(final byte[] apdu, final int offset, final int length) {
        // 3101 is kept for null or empty input and for a failed reconnect; 3100 is set only after
        // the card returns a response.
        RFCIOResult result = new RFCIOResult();
        result.setResultCode(3101);
        if (apdu == null || apdu.length == 0) {
            return result;
        }

        byte[] readApdu = null;
        byte[] response = null;
        try {
            // A slice is copied only when length differs from the array length; otherwise the
            // whole array is used and offset is ignored. Example: a 10-byte apdu with offset 2 and
            // length 5 copies bytes 2 to 6.
            if (length != apdu.length) {
                readApdu = new byte[length];
                System.arraycopy(apdu, offset, readApdu, 0, length);
            } else {
                readApdu = apdu;
            }
            // This is the ISO 7816-4 SELECT by name (INS A4, P1 04). Lc at index 4 gives the AID
            // length and the AID starts at index 5, so 00 A4 04 00 07 followed by 7 bytes yields a
            // 7-byte AID. Lc is a signed Java byte, so a value of 0x80 or more gives a negative
            // size and the allocation throws, which reaches the caller as a RuntimeException.
            if (readApdu[1] == (byte) 0xA4 && readApdu[2] == (byte) 0x04) {
                Log.d(TAG, "Command is select...");
                byte[] aid = null;
                byte aidLength = readApdu[4];
                aid = new byte[aidLength];

                System.arraycopy(readApdu, 5, aid, 0, aidLength);
                // aid cannot be null at this point, so only an Lc of zero falls back to
                // defaultAid.
                if (aid != null && aid.length > 0) {
                    result = this.selectApplet(aid);
                } else {
                    result = this.selectApplet(this.defaultAid);
                }
            } else {
                Log.d(TAG, "Sending APDU command: " + ByteUtil.byteArrayToHex(readApdu));
                if (this.channel != null && this.channel.isClosed() == false) {
                    Log.d(TAG, "Channel isn't null and not is close.");
                    response = this.channel.transmit(readApdu);
                    result.setResult(response);
                    Log.d(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
                    result.setResultCode(3100);
                    result.setResult(response);
                } else {
                    Log.d(TAG, "Channel is null and close.");
                    // When the channel was closed by closeChannel or never opened, a full
                    // reconnect is tried before the command is sent.
                    boolean isConnected = this.connectBasicChannel(this.seService);
                    if (isConnected) {
                        Log.i(TAG, "Open Connection again when invoke closeChannel.");
                        response = this.channel.transmit(readApdu);
                        Log.d(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
                        result.setResultCode(3100);
                        result.setResult(response);
                    } else {
                        Log.e(TAG, "Failed to open connection");
                        result.setResultCode(3101);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exchange error occured: " + e.getMessage());
            if (response != null) {
                Log.e(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
            }
            // Any exception reaches the caller wrapped in a RuntimeException rather than as a
            // failure code.
            throw new RuntimeException(e);
        }

        return result;
    }

    @Override
    public byte getPreviousMode() {
        return 0;
    }

    /**
     * Returns null when there is no channel or when reading the UID throws IOException.
     */
    @Override
    public byte[] getUID() {
        if (this.channel != null) {
            try {
                return this.channel.getUid();
            } catch (IOException e) {
                Log.e(TAG, "Get uid occured error : " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reports only whether a session is open; the channel may still be closed.
     */
    @Override
    public boolean isCardConnected() {
        boolean result = false;
        if (this.session == null || this.session.isClosed()) {
            Log.d(TAG, "session is not available.");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A null aid returns null rather than a result. Otherwise the AID is stored and
     * connectBasicChannel rebuilds the session and channel before a SELECT built by CommandAPDU is
     * transmitted, so each call replaces the session. A failed connect yields code 3101 with 6A82
     * as the response bytes.
     */
    @Override
    public RFCIOResult selectApplet(final byte[] aid) {
        RFCIOResult result = new RFCIOResult();
        if (aid == null) {
            return null;
        }

        try {
            this.aid = aid;
            boolean isConn = this.connectBasicChannel(this.seService);
            if (isConn == false) {
                Log.d(TAG, "Failed to select. ");
                result.setResultCode(3101);
                try {
                    Log.d(TAG, "set Responsed to 6A82.");
                    result.setResult(ByteUtil.hexToByteArray("6A82"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            byte[] recBytes = CommandAPDU.createSelectAPDU(this.aid).getApdu();
            Log.d(TAG, "Retrieved select apdu: " + ByteUtil.byteArrayToHex(recBytes));

            this.selectResponse = this.channel.transmit(recBytes);

            result.setResultCode(3100);
            if (this.selectResponse != null) {
                Log.d(TAG, "RespOfSelect value: " + ByteUtil.byteArrayToHex(this.selectResponse));
            }
            result.setResult(this.selectResponse);
        } catch (SecurityException e) {
            try {
                Log.w(TAG, "SecurityException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid)
                        + " and error msg: " + e.getMessage());
                result.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                result.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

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

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cann't open basic channel when select applet: " + e.getMessage());
            throw new RuntimeException(e);
        }

        return result;
    }

    @Override
    public void setMode(final byte mode) {
        if (this.seService != null) {
        }

    }

}
