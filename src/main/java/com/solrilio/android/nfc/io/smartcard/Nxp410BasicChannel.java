/*
 * Sends APDUs to an embedded secure element through an SEService from the NFC-EE API 4.1.2, using
 * the basic channel. Each constructor starts the service with a callback that calls
 * openBasicChannel on connection. That method closes any open session, finds an eSE reader, opens
 * a new session and a basic channel to the current aid, and stores the select response.
 * selectApplet goes through openBasicChannel each time, and so does exchange when no channel is
 * open, so each of those opens a fresh session. The aid field carries the last selected AID into
 * those reopenings, and destroy releases the channel, the session and the service, in order.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.util.Log;

import com.ralvelor.nfceeapi.ver_4_1_2.Channel;
import com.ralvelor.nfceeapi.ver_4_1_2.Reader;
import com.ralvelor.nfceeapi.ver_4_1_2.SEService;
import com.ralvelor.nfceeapi.ver_4_1_2.Session;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.exception.AppletNotFoundException;
import com.solrilio.android.nfc.io.exception.NoARARuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * NXP SEService 4.1.2 implementation using the basic channel.
 */
public class Nxp410BasicChannel extends AbstractSMXIO implements AndroidSmartIO {

    static String logTag = "NXP410BasicChannelImpl";

    private SEService seService = null;

    private Session session = null;

    private Channel channel = null;

    /**
     * Set only by the three-argument constructor and read only in destroy.
     */
    private boolean closeCardModeOnDestroy = false;

    private String callerPackageName = null;

    /**
     * Select response of the most recent basic channel, returned by selectApplet; set to null
     * after a failed channel open.
     */
    private byte[] selectResponse = null;

    /**
     * AID used by every openBasicChannel call; selectApplet replaces it, so a later reopen from
     * exchange targets the last selected applet.
     */
    private byte[] aid = null;

    /**
     * Eight-byte AID used by the constructors that take no AID, and by exchange when a SELECT
     * carries an empty AID.
     */
    private byte[] defaultAid = new byte[] { (byte) 0xa0, 0x00, 0x00, 0x01,
            0x51, 0x00, 0x00, 0x00 };

    /**
     * Kept across calls, so once an eSE reader has been found, a later reader list without one
     * still reuses it.
     */
    private Reader reader = null;

    /**
     * @param context
     * @param listener
     */
    protected Nxp410BasicChannel(Context context, RFCSMXIOListener listener) {

        if (context != null) {

            callerPackageName = context.getPackageName();
            Log.i(logTag, "caller pkg Name: " + callerPackageName );

        }

        // With no AID given, the default applet is opened when the service connects.
        aid = defaultAid;
        Nxp410ServiceCallback callback = new Nxp410ServiceCallback(this,
                listener);

        seService = new SEService(context, callback);

    }

    /**
     * @param context
     * @param listener
     * @param closeCardModeOnDestroy
     */
    protected Nxp410BasicChannel(Context context,
            RFCSMXIOListener listener,
            boolean closeCardModeOnDestroy) {

        if (context != null) {

            callerPackageName = context.getPackageName();
            Log.i(logTag, "caller pkg Name: " + callerPackageName);
        }

        aid = defaultAid;
        this.closeCardModeOnDestroy = closeCardModeOnDestroy;
        Nxp410ServiceCallback callback = new Nxp410ServiceCallback(this,
                listener);
        seService = new SEService(context, callback);
    }

    /**
     * @param context
     * @param aid
     *            application id AID
     * @param listener
     */
    protected Nxp410BasicChannel(Context context, byte[] aid,
            RFCSMXIOListener listener) {

        if (context != null) {

            callerPackageName = context.getPackageName();
            Log.i(logTag, "caller pkg Name: " + callerPackageName
                    );

        }
        // The caller's aid is used as given for the first basic channel.
        this.aid = aid;
        Nxp410ServiceCallback callback = new Nxp410ServiceCallback(this,
                listener);

        seService = new SEService(context, callback);

    }

    /**
     * Opens a new session on the eSE reader and a basic channel to the current AID.
     *
     * @param service
     * @return open successful
     * @throws IOException
     */
    boolean openBasicChannel(SEService service) throws IOException {

        // Returns false only when no readers are listed or no eSE reader has been found; otherwise
        // it returns true or throws when the session or channel cannot be opened.
        boolean success = false;

        Log.d(logTag, "Begin to open connect serivce." );
        // Wait for service
        waitForService(service);

        // Any open session is closed first, so each call opens a new session instead of reusing
        // the old one.
        if (session != null && !session.isClosed()) {

            Log.i(logTag, "Session is available,close it first.");

            session.close();
            session = null;
        }
        Log.d(logTag, "Getting to get reader." + service );
        Reader[] readers = service.getReaders();
        Log.d(logTag, "Got to get reader." );

        if (readers != null && readers.length != 0) {

            // Check the eSE reader existence
            for (int i = 0; i < readers.length; i++) {

                Log.d(logTag, "readers's name: " + readers[i].getName()
                        );

                // Only the first reader whose name begins with eSE is taken.
                if (readers[i].getName().startsWith("eSE")) {

                    reader = readers[i];

                    break;

                }

            }

        } else {

            Log.e(logTag, "Can not get any readers");
            return success;
        }

        if (reader == null) {

            Log.e(logTag, "No eSE reader." );
            return success;
        }

            if (session == null || session.isClosed()) {

                Log.i(logTag, "Begin to open session." );
                // open new session
                session = reader.openSession();
            } else {
                Log.i(logTag, "Session is avalibale. "
                        );
                if (channel != null && !channel.isClosed()) {
                    Log.d(logTag, "close the old channel first ");

                    try {
                        channel.close();
                        channel = null;
                    } catch (Exception e) {
                        Log.w(logTag, "Failed to close channel");
                    }
                }
            }

            try {

                Log.i(logTag,
                        "Begin to open channel by aid: "
                                + ByteUtil.byteArrayToHex(aid));

                // One call opens the basic channel and selects aid; its select response is then
                // kept for selectApplet.
                channel = session.openBasicChannel(aid);

                success = true;

                Log.i(logTag, "Open channel sucessfully." );
                selectResponse = channel.getSelectResponse();
                Log.d(logTag, "Open channel sucessfully and response select apdu: "
                                + ByteUtil.byteArrayToHex(selectResponse));

            } catch (Exception e) {

                e.printStackTrace();
                Log.e(logTag,
                        "Failed to open open channel error msg: "
                                + e.getMessage());

                // Clearing selectResponse stops a failed open from reporting an earlier applet's
                // response.
                selectResponse = null;
                throw e;
            }

        return success;
    }

    /**
     * Returns true when any reader name begins with eSE; an empty array gives false.
     */
    private boolean hasEseReader(Reader[] readers) {

        boolean hasEse = false;

        for (int i = 0; i < readers.length; i++) {

            Log.d(logTag, "readers's name: " + readers[i].getName()
                    );

            if (readers[i].getName().startsWith("eSE")) {

                hasEse = true;

                break;

            }

        }

        return hasEse;
    }

    /**
     * A non-null service returns at once. A null one sleeps 200 ms per pass and stops after the
     * pass where wait reaches 10, which is eleven sleeps. Exceptions during a sleep are swallowed.
     */
    private void waitForService(SEService service) {

        int wait = 0;

        while (service == null) {

            Log.d(logTag, "Se service is null, wait for "
                    + wait);

            try {
                Thread.sleep(200);
            } catch (Exception e) {

            }

            if (wait >= 10) {

                Log.d(logTag, "Se service is null, " + wait);
                break;

            }
            wait++;
        }

        // destroy sets seService to null, so this throw is reached by a later select or reopen;
        // selectApplet and exchange wrap it again in a RuntimeException.
        if (service == null) {
            Log.d(logTag,
                    "Se service is still not connected after wating for 2000 ms ");

            throw new RuntimeException(
                    "Se service is still not connected after waiting for 2000 ms");

        }

    }

    @Override
    public void closeChannel() {

        // Only the channel is closed and the session stays open, so isCardConnected still returns
        // true and the next exchange reopens a channel for the current aid.
        if (channel != null && !channel.isClosed()) {
            try {

                channel.close();
                channel = null;
            } catch (Exception e) {
                Log.e(logTag,
                        "Failed to invoke closeChannel, error msg: "
                                + e.getMessage());
                throw e;
            }
        } else {

            Log.i(logTag, "The channel is empty and channel closed."
                    );
        }

    }

    @Override
    public void destroy() {

        // Released in order (channel, session, then service), and each field is set to null so
        // that a repeat call does nothing.
        if (channel != null && !channel.isClosed()) {

            Log.i(logTag, "chanel closing ..."
                    );
            channel.close();
            channel = null;
        }

        if (session != null && !session.isClosed()) {

            Log.i(logTag, "session closing ..."
                    );

            session.close();
            session = null;

        }

        if (seService != null && seService.isConnected()) {

            Log.i(logTag, "SEService shutdown ..."
                    );

            if (closeCardModeOnDestroy) {

                try {

                    Log.i(logTag, "switched to card mode."
                            );
                }catch (Exception e) {
                    Log.e(logTag, "Failed to switch to card mode.");
                    e.printStackTrace();
                }

            }

            seService.shutdown();

            seService = null;

        }

    }

    @Override
    public RFCIOResult exchange(byte[] apduCMD, int offset, int length) {

        RFCIOResult result = new RFCIOResult();
        // 3101 is returned for a null or empty command and for a failed reopen; 3100 is set only
        // after transmit has answered.
        result.setResultCode(3101);

        if (apduCMD == null || apduCMD.length == 0) {

            return result;
        }

        byte[] response = null;
        try {

            byte[] cmd = null;

            // A slice is copied only when length differs from the array length, and a matching
            // length ignores offset. For example, a 12-byte array with offset 2 and length 10
            // copies bytes 2 through 11.
            if (length != apduCMD.length) {

                cmd = new byte[length];

                System.arraycopy(apduCMD, offset, cmd, 0, length);

            } else {

                cmd = apduCMD;
            }

            // An ISO 7816-4 SELECT by name (INS A4, P1 04) is never transmitted; its result comes
            // from selectApplet.
            if (cmd[1] == (byte) 0xA4 && cmd[2] == (byte) 0x04) {

                Log.d(logTag, "Command is select...");

                // Lc at index 4 gives the AID length, and the AID starts at index 5. For 00 A4 04
                // 00 08 followed by eight AID bytes, bytes 5 through 12 are copied. Lc is a signed
                // byte, so 0x80 or more gives a negative array size, which ends in the
                // RuntimeException below.
                byte aidLen = cmd[4];
                byte[] selectAID = new byte[aidLen];
                System.arraycopy(cmd, 5, selectAID, 0, aidLen);

                // An Lc of 0 selects defaultAid instead.
                if (selectAID != null && selectAID.length > 0) {

                    // The select result replaces the preset 3101 result.
                    result = selectApplet(selectAID);

                } else {
                    result = selectApplet(defaultAid);
                }

            } else {

                Log.d(logTag,
                        "Sending APDU command: "
                                + ByteUtil.byteArrayToHex(cmd)
                        );

                // Send command to SE, the response containing SW1,SW2 and
                // data if
                // exists

                if (channel != null && !channel.isClosed()) {

                    Log.d(logTag, "Channel isn't null and not is close."
                            );
                    response = channel.transmit(cmd);
                    Log.d(logTag,
                            "Response:" + ByteUtil.byteArrayToHex(response)
                            );

                    result.setResultCode(3100);
                    result.setResult(response);

                } else {

                    Log.d(logTag, "Channel is null and close."
                            );

                    // A missing channel triggers a full reopen, new session included, for the last
                    // selected aid before the command is sent.
                    if (openBasicChannel(seService)) {

                        Log.i(logTag,
                                "Open Connection again when invoke closeChannel."
                                        );
                        response = channel.transmit(cmd);
                        Log.d(logTag,
                                "Response:" + ByteUtil.byteArrayToHex(response)
                                );

                        result.setResultCode(3100);
                        result.setResult(response);

                    } else {
                        Log.e(logTag, "Failed to open connection"
                                );
                        result.setResultCode(3101);
                    }

                }

            }

        } catch (Exception e) {
            Log.e(logTag, "Exchange error occured: " + e.getMessage()
                    );

            if (response != null) {
                Log.e(logTag,
                        "Response:" + ByteUtil.byteArrayToHex(response)
                        );
            }
            throw new RuntimeException(e);
        }

        return result;
    }

    @Override
    public byte[] getUID() {
        // Returns null when there is no channel or reading the UID throws IOException.
        if (channel != null) {
            try {
                return channel.getUid();
            } catch (IOException e) {
                Log.e(logTag, "Get uid occured error : " + e.getMessage()
                        );
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public byte getPreviousMode() {
        return 0;
    }

    @Override
    public boolean isCardConnected() {
        boolean connected = false;
        // Reflects only the session; a session without an open channel still counts as connected.
        if (session != null && !session.isClosed()) {
            connected = true;
        } else {
            Log.d(logTag, "session is not available."
                    );
        }
        return connected;
    }

    @Override
    public void setMode(byte mode) {
        if (seService != null) {
        }
    }

    @Override
    public RFCIOResult selectApplet(byte[] aid) {
        RFCIOResult selectACK = new RFCIOResult();
        // A null AID yields null instead of a result object and leaves all state unchanged.
        if (aid == null) {
            selectACK = null;
            return selectACK;
        }
        try {
            // aid is kept even when the open fails, so a later exchange with no channel retries
            // the same applet.
            this.aid = aid;
            // Every select reopens both the session and the channel, even for the AID that is
            // already open.
            if (openBasicChannel(seService)) {
                if(selectResponse != null){
                    Log.d(logTag, "RespOfSelect value: " + ByteUtil.byteArrayToHex(selectResponse));
                }

                selectACK.setResultCode(3100);
                selectACK.setResult(selectResponse);
            } else {
                // openBasicChannel returns false only when there are no readers or no eSE reader;
                // that case gets code 3100 with the status word 6A82 as data.
                Log.d(logTag, "Failed to select. "
                        );
                selectACK.setResultCode(3100);

                try {
                    Log.d(logTag, "set Responsed to 6A82."
                            );
                    selectACK.setResult(ByteUtil
                            .hexToByteArray("6A82"));
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        } catch (SecurityException se) {

            // SecurityException, NoARARuleException and NoSuchElementException are answered with
            // code 3100 and 6A82 as data, so callers receive a result instead of an exception.
            try {
                Log.w(logTag,
                        "SecurityException no ara rule by aid : "
                                + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + se.getMessage()
                        );
                selectACK.setResultCode(3100);
                Log.d(logTag, "Responsed 6A82.");
                selectACK.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (NoARARuleException ne) {

            try {

                Log.w(logTag,
                        "NoARARuleException no ara rule by aid : "
                                + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + ne.getMessage()
                        );

                selectACK.setResultCode(3100);

                Log.d(logTag, "Responsed 6A82."
                        );
                selectACK.setResult(ByteUtil
                        .hexToByteArray("6A82"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        catch (NoSuchElementException nse) {

            try {
                Log.w(logTag,
                        "NoSuchElementException no ara rule by aid : "
                                + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + nse.getMessage()
                        );
                selectACK.setResultCode(3100);

                Log.d(logTag, "Responsed 6A82."
                        );
                selectACK.setResult(ByteUtil
                        .hexToByteArray("6A82"));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        catch (AppletNotFoundException ae) {

            try {

                Log.w(logTag,
                        "AppletNotFoundException no ara rule by aid : "
                                + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + ae.getMessage()
                        );

                // Unlike the other mapped exceptions, a missing applet gives code 3101, still with
                // 6A82 as data.
                selectACK.setResultCode(3101);

                Log.d(logTag, "Responsed 6A82."
                        );
                selectACK.setResult(ByteUtil
                        .hexToByteArray("6A82"));

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        catch (Exception e) {

            // Any other failure, including the RuntimeException from waitForService, is wrapped in
            // a RuntimeException and thrown to the caller.
            e.printStackTrace();
            Log.e(logTag,
                    "Cann't open basic channel when select applet: "
                            + e.getMessage());

            throw new RuntimeException(e);
        }

        return selectACK;
    }

}
