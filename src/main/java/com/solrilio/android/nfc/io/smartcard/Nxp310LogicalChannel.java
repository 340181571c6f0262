/*
 * Sends APDUs to an embedded secure element through an SEService from the NFC-EE API 3.1.0, using
 * logical channels and one applet at a time. The constructor starts the service. Its callback
 * calls openLogicalChannel once the service connects. That method finds the first reader whose
 * name starts with eSE, keeps one session, and opens a logical channel to the current AID.
 * selectApplet and exchange share the session, channel, aid, previousAid and selectResponse
 * fields. A new AID replaces the open channel on the same session, and a closed channel is
 * reopened on demand. destroy releases the channel, the session and the service, in that order.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.util.Log;

import com.ralvelor.nfceeapi.ver_3_1_0.Channel;
import com.ralvelor.nfceeapi.ver_3_1_0.Reader;
import com.ralvelor.nfceeapi.ver_3_1_0.SEService;
import com.ralvelor.nfceeapi.ver_3_1_0.Session;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.exception.AppletNotFoundException;
import com.solrilio.android.nfc.io.exception.NoARARuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * NXP SEService 3.1.0 implementation using logical channels.
 */
public class Nxp310LogicalChannel extends AbstractSMXIO implements
        AndroidSmartIO {

    static String logTag = "NXP310LogicalChannelImpl";

    /**
     * Created in the constructor and passed to openLogicalChannel by selectApplet and exchange;
     * destroy sets it to null.
     */
    private SEService seService = null;

    /**
     * Reused across selects while it is open and replaced only when it is null or closed; only
     * destroy closes it.
     */
    private Session session = null;

    /**
     * When this is null or closed, exchange reopens it for the current aid; closeChannel and
     * destroy set it to null.
     */
    private Channel channel = null;

    /**
     * The AID the channel is or will be opened for; when it is null or empty, openLogicalChannel
     * opens no channel and still returns true.
     */
    private byte[] aid = null;

    /**
     * Captured when a channel is opened and handed back by selectApplet; set to null when an open
     * fails.
     */
    private byte[] selectResponse = null;

    /**
     * Holds the aid value from before the latest selectApplet call; with a channel already open,
     * openLogicalChannel keeps that channel when this equals aid and replaces it otherwise.
     */
    private byte[] previousAid = null;

    /**
     * @param context
     * @param aid
     * @param listener
     */
    protected Nxp310LogicalChannel(Context context, byte[] aid,
            RFCSMXIOListener listener) {
        // Both AIDs start equal, and no channel exists until the callback created below calls
        // openLogicalChannel on connection.
        this.aid = aid;
        this.previousAid = aid;
        Log.i(logTag, "Constuct mothod,input previousAID");
        Nxp310ServiceCallback2 callback = new Nxp310ServiceCallback2(this,
                listener);
        this.seService = new SEService(context, callback);
    }

    /**
     * Opens a session on the eSE reader and a logical channel to the current AID.
     *
     * @param service
     * @return
     * @throws IOException
     */
    final boolean openLogicalChannel(SEService service) throws IOException {

        // Returns false without throwing when there are no readers or no eSE reader, and true when
        // a channel is opened or kept or aid is null or empty; a failure in the session or channel
        // calls clears selectResponse and is rethrown.
        boolean success = false;

        if (aid == null) {

            Log.i(logTag,
                    "No AID, this channel will be open in the next select APDU ");
            success = true;
        } else {
            Reader[] readers = service.getReaders();

            Reader reader = null;

            if (readers != null && readers.length != 0) {

                for (int i = 0; i < readers.length; i++) {

                    Log.d(logTag, i + " readers's name: " + readers[i].getName()
                            );

                    // Only the first matching reader is used: with readers named eSE1 and eSE2,
                    // eSE1 is taken.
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

                Log.e(logTag, "No eSE reader");
                return success;
            }

            try {

                Log.d(logTag, "Create Session from " + reader.getName()
                        + " reader...");

                // The session outlives individual selects and is opened again only after it has
                // closed or been released by destroy.
                if (session == null || session.isClosed()) {

                    Log.d(logTag, "Begin to open session." );
                    session = reader.openSession();
                    Log.d(logTag, "Opened session." );
                } else {
                    Log.d(logTag, "Session is avalibale.");
                    Log.i(logTag, "Session is avalibale.");
                }

                if (aid != null && aid.length > 0) {

                    // A missing or closed channel is opened directly; an open one is kept only if
                    // the requested AID matches previousAid.
                    if (channel == null || channel.isClosed()) {

                        Log.d(logTag, "Opening logical channel directly by aid:"
                                + ByteUtil.byteArrayToHex(aid));

                        channel = session.openLogicalChannel(aid);
                        Log.d(logTag, "Retrieve new session.");

                        selectResponse = channel.getSelectResponse();

                        Log.i(logTag,"Opened logical channel successfully,aid: " + ByteUtil.byteArrayToHex(aid));

                    } else {

                        // Selecting the AID the open channel already uses keeps that channel, so
                        // selectResponse keeps its earlier value.
                        if (!ByteUtil.compareByte(previousAid, aid)) {

                            Log.d(logTag,
                                    "Closing the previous logical channel frist,previousAID:"
                                            + ByteUtil
                                                    .byteArrayToHex(previousAid)
                                            + " Open new logical Channel,AID: "
                                            + ByteUtil.byteArrayToHex(aid));

                            // The old channel is closed before the new one is opened on the same
                            // session.
                            channel.close();
                            Log.d(logTag, "Closed channel");

                            channel = null;

                            channel = session.openLogicalChannel(aid);
                            Log.d(logTag, "Retrieve new session by channel is null.");

                            selectResponse = channel.getSelectResponse();

                            Log.i(logTag,
                                    "Opened logical channel successfully,aid: "
                                            + ByteUtil.byteArrayToHex(aid));
                        } else {
                            Log.d(logTag,
                                    "Aid and previousAID is same,not need open again.");
                        }
                    }

                } else {
                    Log.d(logTag, "No AID, this channel will be open in the next select APDU ");
                }
                success = true;
            } catch (Exception e) {

                e.printStackTrace();
                // Clearing selectResponse stops a failed open from reporting an earlier channel's
                // response; the rethrow lets selectApplet map the exception to a result.
                selectResponse = null;
                Log.e(logTag,
                        "Failed to open logical channel, AID:"
                                + ByteUtil.byteArrayToHex(aid));

                throw e;
            }

        }
        return success;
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

            Log.i(logTag, "The channel is empty and channel closed.");
        }

    }

    @Override
    public void destroy() {

        // Released in dependency order (channel, session, then service), and each field is set to
        // null so that a second call does nothing.
        if (channel != null && !channel.isClosed()) {

            Log.i(logTag, "chanel closing ...");
            channel.close();
            channel = null;
        }

        if (session != null && !session.isClosed()) {

            Log.i(logTag, "session closing..");
            session.close();
            session = null;

        }

        if (seService != null && seService.isConnected()) {
            Log.i(logTag, "SEService shutdown....");
            seService.shutdown();
            seService = null;
        }

    }

    @Override
    public byte[] getUID() {

        // Returns null when there is no channel or reading the UID throws IOException.
        if (channel != null) {
            try {
                return channel.getUid();
            } catch (IOException e) {
                Log.e(logTag, "Get uid occured error : " + e.getMessage());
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
        boolean available = false;
        // Reflects only the session; a session with no open channel still counts as connected.
        if (session != null && !session.isClosed()) {
            available = true;
        } else {
            Log.d(logTag, "session is not available.");
        }
        return available;
    }

    @Override
    public void setMode(byte mode) {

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
            // Moving the old aid into previousAid lets openLogicalChannel tell whether the
            // requested applet differs from the open channel's; aid is updated even if the open
            // then fails.
            previousAid = this.aid;
            this.aid = aid;

            if (openLogicalChannel(seService)) {

                if(selectResponse != null){
                    Log.d(logTag, "RespOfSelect value: " + ByteUtil.byteArrayToHex(selectResponse));
                }

                // On a successful open the result carries code 3100 and whatever selectResponse
                // now holds.
                selectACK.setResultCode(3100);
                selectACK.setResult(selectResponse);

            } else {
                // openLogicalChannel returns false only when there are no readers or no eSE
                // reader; that case still gets code 3100, with the status word 6A82 as data.
                Log.d(logTag, "Failed to select. ");
                selectACK.setResultCode(3100);

                try {
                    Log.d(logTag, "set Responsed to 6A82.");

                    selectACK.setResult(ByteUtil.hexToByteArray("6A82"));
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        } catch (SecurityException se) {

            // SecurityException, NoARARuleException, NoSuchElementException and
            // AppletNotFoundException are all answered the same way, with code 3100 and 6A82 as
            // data, so callers receive a result instead of an exception.
            try {
                Log.w(logTag,
                        "SecurityException no ara rule by aid : "
                                + ByteUtil.byteArrayToHex(aid)
                                + " and error msg: " + se.getMessage());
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
                                + " and error msg: " + ne.getMessage());

                selectACK.setResultCode(3100);

                Log.d(logTag, "Responsed 6A82.");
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
                                + " and error msg: " + nse.getMessage());
                selectACK.setResultCode(3100);

                Log.d(logTag, "Responsed 6A82.");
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
                                + " and error msg: " + ae.getMessage());

                selectACK.setResultCode(3100);

                Log.d(logTag, "Responsed 6A82.");
                selectACK.setResult(ByteUtil
                        .hexToByteArray("6A82"));

            } catch (Exception e) {

                e.printStackTrace();
            }

        }
        
        catch (Exception e) {

            // Any other failure, including a RuntimeException from openLogicalChannel, is wrapped
            // in a RuntimeException and thrown to the caller.
            e.printStackTrace();
            Log.e(logTag,
                    "Cann't open logic channel when select applet: " + e.getMessage());

            throw new RuntimeException(e);
        }

        return selectACK;
    }

    @Override
    public RFCIOResult exchange(byte[] apduCMD, int offset, int length) {
        
        Log.i(logTag, "Begin to exchange apdu.");

        RFCIOResult result = new RFCIOResult();
        // 3101 is returned for a null or empty command and for a failed reopen; 3100 is set only
        // after transmit has answered.
        result.setResultCode(3101);

        if (apduCMD == null || apduCMD.length == 0) {

            return result;
        }

        Log.d(logTag, "Apdu content: " + ByteUtil.byteArrayToHex(apduCMD));
        byte[] response = null;
        try {
            
            byte[] cmd = null;
            
            // A slice is copied only when length differs from the array length, and a matching
            // length ignores offset. For example, a 12-byte array with offset 2 and length 10
            // copies bytes 2 through 11.
            if(length != apduCMD.length){
                
                cmd = new byte[length];
                
                System.arraycopy(apduCMD, offset, cmd, 0, length);
                
            }else{
                
                cmd = apduCMD;
            }
            
            // An ISO 7816-4 SELECT by name (INS A4, P1 04) is not transmitted; it becomes a
            // selectApplet call with the AID from the data field.
            if (cmd[1] == (byte) 0xA4 && cmd[2] == (byte) 0x04) {

                Log.i(logTag, "Command is select...");
                
                // Lc at index 4 gives the AID length, and the AID starts at index 5. For 00 A4 04
                // 00 08 followed by eight AID bytes, bytes 5 through 12 are copied. Lc is read as
                // a signed byte, so 0x80 or more gives a negative array size, which ends in the
                // RuntimeException below.
                byte aidLen = cmd[4];
                byte[] selectAID = new byte[aidLen];
                System.arraycopy(cmd, 5, selectAID, 0, aidLen);

                // An Lc of 0 leaves the AID empty, so the SELECT falls through and is transmitted
                // unchanged.
                if (selectAID != null && selectAID.length > 0) {

                    return selectApplet(selectAID);
                }

            }

            Log.d(logTag,
                    "Sending APDU command: " + ByteUtil.byteArrayToHex(cmd));

            // Send command to SE, the response containing SW1,SW2 and data if
            // exists

            if (channel != null && !channel.isClosed()) {

                Log.d(logTag, "Channel isn't null and not is close.");
                response = channel.transmit(cmd);
                Log.d(logTag,
                        "Response:" + ByteUtil.byteArrayToHex(response));

                result.setResultCode(3100);

                result.setResult(response);

            } else {

                Log.d(logTag, "Channel is null and close.");
                // The channel null check is needed because openLogicalChannel returns true without
                // opening a channel when aid is null or empty; that case yields 3101.
                if (openLogicalChannel(seService) && channel != null) {

                    Log.i(logTag,
                            "Open Connection again when invoke closeChannel.");
                    response = channel.transmit(cmd);
                    Log.d(logTag,
                            "Response:" + ByteUtil.byteArrayToHex(response));

                    result.setResultCode(3100);

                    result.setResult(response);

                } else {
                    Log.e(logTag, "Failed to open connection");
                    result.setResultCode(3101);
                }

            }
        } catch (Exception e) {
            Log.e(logTag, "Exchange error occured: " + e.getMessage());

            // response is non-null here only if transmit returned and a later step failed.
            if (response != null) {

                Log.e(logTag, "Response:" + ByteUtil.byteArrayToHex(response));
            }

            throw new RuntimeException(e);

        }

        return result;
    }

}
