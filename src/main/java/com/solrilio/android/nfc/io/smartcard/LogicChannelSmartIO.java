/*
 * Gives APDU access to an embedded secure element through the SEService, Reader, Session and
 * Channel classes, with a channel open for one AID at a time. The constructor stores the starting
 * AID and creates the SEService, whose SEServiceCallback then calls connectChannel to pick the
 * first reader whose name starts with eSE, open or reuse a session and open a channel to that AID.
 * exchange sends APDUs over the channel, hands SELECT-by-name commands to selectApplet (which
 * swaps the stored AID and reopens the channel), and reconnects when the channel is missing or
 * closed. destroy closes the channel, then the session, then the service.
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
 * logic channel communication with SE
 */
public class LogicChannelSmartIO extends AbstractSMXIO implements AndroidSmartIO {

    /**
     * Shared as the log tag with SEServiceCallback.
     */
    static String TAG = "NXP410LogicalChannelImpl";
    private SEService seService = null; // se service
    private Session session = null; // session
    private Channel channel = null; // channel
    /**
     * AID that the next connectChannel opens, set by the constructor and replaced by selectApplet;
     * while it is null connectChannel opens nothing and still reports success.
     */
    private byte[] aid = null; // aid
    /**
     * Select response of the last channel opened by connectChannel, cleared when opening fails and
     * handed back as the result by selectApplet.
     */
    private byte[] selectResponse = null; // select response

    // constructor
    protected LogicChannelSmartIO(Context context, byte[] previousAID, RFCSMXIOListener listener) {

        // Stored before the SEService is created, because the service's connect callback calls
        // connectChannel, which reads this field.
        this.aid = previousAID;

        Log.i(TAG, "Constuct mothod,input previousAID");

        SEServiceCallback cb = new SEServiceCallback(this, listener);

        // The callback receives the service as an argument, so it does not depend on this field
        // being assigned yet.
        this.seService = new SEService(context, cb);

    }

    /**
     * open channel
     * 
     * @param aid Application ID
     * 
     * @return Channel to be used for APDU exchange
     * 
     * @throws IOException
     */
    private Channel openChannel(byte[] aid) throws IOException {
        Channel channel = null;

        // Returns null without touching the session when there is no AID.
        if (aid == null) {
            Log.w(TAG, "AID is null, will not open channel");
            return channel;
        }

        String aidStr = ByteUtil.byteArrayToHex(aid);

        Log.d(TAG, "aidStr:" + aidStr);

        // Only this AID is opened on the basic channel and every other AID gets a logical channel;
        // the hex strings are compared ignoring case, so all nine bytes must match.
        if ("A00000015143525300".equalsIgnoreCase(aidStr)) {
            Log.d(TAG, "open CRS using basic channel");
            channel = session.openBasicChannel(aid);
        } else {
            channel = session.openLogicalChannel(aid);
        }

        return channel;
    }

    /**
     * connect channel
     * 
     * @param service
     *            {@link SEService} that is currently connected to SE Service
     * 
     * @return status of connected or not connected
     * 
     * @throws IOException
     */
    boolean connectChannel(SEService service) throws IOException {
        // Stays false on the two failure paths: no readers at all, or no reader whose name starts
        // with eSE.
        boolean result = false;

        // With no stored AID nothing is opened and true is returned; exchange then still fails
        // because channel stays null, and the channel is opened later when a SELECT arrives.
        if (this.aid == null) {
            Log.i(TAG, "No AID, this channel will be open in the next select APDU ");

            return true;
        }

        // Get all the readers present in the currently connected SE Service
        // object

        waitForService(service);

        // waitForService has already thrown if service was null.
        Reader[] readersArray = service.getReaders();

        if (readersArray != null && readersArray.length != 0) {
            Reader reader = null;
            // Iterate through the readers to find the eSE reader. If eSE reader
            // is found then get a session using
            // the reader object.

            int i = 0;
            // Takes the first reader whose name starts with eSE; later matching readers are
            // ignored.
            for (i = 0; i < readersArray.length; i++) {
                Log.d(TAG, i + " readers's name: " + readersArray[i].getName());
                if (readersArray[i].getName().startsWith("eSE")) {
                    reader = readersArray[i];
                    break;
                }
            }

            if (reader == null) {
                Log.e(TAG, "No eSE reader");
                return result;
            } else {
                try {
                    Log.d(TAG, "Create Session from " + reader.getName() + " reader...");

                    // The session is opened once and reused for every later AID, and opened again once the service has closed it.
                    if (session == null || session.isClosed()) {
                        Log.i(TAG, "Begin to open session.");
                        this.session = reader.openSession();
                        Log.i(TAG, "Opened session.");
                    } else {
                        Log.i(TAG, "Session is avalibale.");
                    }

                    // aid is non-null here, so only an empty array takes the else branch, which
                    // opens nothing and still returns true.
                    if (aid != null && aid.length > 0) {

                        // if this.channel is not null and not closed, you must
                        // close the channel
                        if (this.channel != null && !this.channel.isClosed()) {
                            // A channel left open from an earlier AID is closed first so the new
                            // AID gets its own channel; a failed close is only logged and opening
                            // still goes ahead.
                            try {
                                Log.d(TAG, "Closed channel");
                                this.channel.close();
                                this.channel = null;

                            } catch (Exception ex) {
                                Log.w(TAG, "Failed to close channel:" + ex.getMessage());
                            }

                            // then open the logical channel by aid
                            this.channel = openChannel(this.aid);

                            Log.i(TAG, "Opened logical channel successfully,aid: " + ByteUtil.byteArrayToHex(this.aid));

                            selectResponse = channel.getSelectResponse();

                        } else {

                            Log.i(TAG, "Opening logical channel directly by aid:"
                                    + ByteUtil.byteArrayToHex(this.aid));

                            this.channel = openChannel(this.aid);

                            selectResponse = channel.getSelectResponse();

                            Log.d(TAG, "Opened logical channel successfully,aid: "
                                    + ByteUtil.byteArrayToHex(aid));
                        }

                    } else {
                        Log.i(TAG, "No AID, this channel will be open in the next select APDU ");
                    }

                    // Returned after either branch; problems while opening arrive only as
                    // exceptions.
                    return true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Cleared so a failed open does not report the previous AID's select response;
                    // the exception is rethrown so selectApplet can turn it into a result.
                    this.selectResponse = null;
                    Log.e(TAG, "Failed to open logical channel, AID:" + ByteUtil.byteArrayToHex(this.aid));
                    throw ex;
                }
            }
        } else {
            Log.e(TAG, "Can not get any readers");

        }

        // Reached only when the service lists no readers.
        return result;
    }

    /**
     * While the given service is null this sleeps 200 ms per round and stops after the round in
     * which the counter reaches 10, so a null service costs eleven sleeps (about 2.2 s) before the
     * RuntimeException; a non-null service returns at once.
     */
    private void waitForService(SEService service) {
        int i = 0;
        do {
            if (service != null) {
                break;
            }

            Log.d(TAG, "Se service is null, wait for " + i);

            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }

            if (i >= 10) {
                Log.d(TAG, "Se service is null, " + i);
                break;
            }

            i++;
        } while (true);

        if (service == null) {

            Log.d(TAG, "Se service is still not connected after wating for 2000 ms ");

            throw new RuntimeException(
                    "Se service is still not connected after waiting for 2000 ms");
        }
    }

    // closeChannel
    @Override
    public void closeChannel() {

        // Only the channel is closed; the session and service stay open so a later select or
        // exchange can open a new channel.
        if (channel == null || channel.isClosed()) {
            Log.d(TAG, "The channel is empty and channel closed.");
            return;
        }

        try {
            channel.close();
            // Cleared only after a successful close; if close throws, the field keeps the old
            // channel and the exception reaches the caller.
            channel = null;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to invoke closeChannel, error msg: " + ex.getMessage());
            throw ex;
        }

    }

    /**
     * close channel session and se service
     * 
     */
    @Override
    public void destroy() {

        // Each resource is closed only if still open, and its field is nulled. Afterwards
        // seService is null, so a reconnect through exchange or selectApplet with an AID set ends
        // in waitForService's RuntimeException.
        if (channel != null && !channel.isClosed()) {

            Log.i(TAG, "chanel closing ...");

            channel.close();

            channel = null;
        }

        if (session != null && !session.isClosed()) {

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

    // exchange
    @Override
    public RFCIOResult exchange(byte[] apdu, int offset, int length) {

        Log.i(TAG, "Begin to exchange apdu.");

        byte[] response = null;
        // 3101 is also what a null or empty APDU returns; 3100 is set only once a response has
        // been received.
        RFCIOResult rfcioResult = new RFCIOResult();
        rfcioResult.setResultCode(3101);

        if (apdu == null || apdu.length == 0) {
            return rfcioResult;
        }

        Log.d(TAG, "Apdu content: " + ByteUtil.byteArrayToHex(apdu));

        try {

            byte[] apduBytes = apdu;

            // copy apdu content
            if (length != apdu.length) {
                // A copy of length bytes from offset is made only when length differs from the
                // array size; when length equals apdu.length the whole array is sent and offset is
                // not used.
                apduBytes = new byte[length];
                System.arraycopy(apdu, offset, apduBytes, 0, length);
            }

            // isSelect command
            boolean isSelect = (apduBytes[1] == (byte) 0xA4) && apduBytes[2] == 0x04;

            // if it is select command
            if (isSelect) {
                Log.i(TAG, "Command is select...");
                // For SELECT by name (INS A4, P1 04), byte 4 is read as Lc and the next Lc bytes
                // as the AID: for 00 A4 04 00 07 followed by seven bytes, selAid gets those seven
                // bytes and selectApplet handles the command.
                byte[] selAid = new byte[apduBytes[4]];
                System.arraycopy(apduBytes, 5, selAid, 0, apduBytes[4]);
                // With Lc of zero the array is empty and the command is transmitted as is.
                if (selAid != null && selAid.length > 0) {

                    rfcioResult = selectApplet(selAid);
                    return rfcioResult;
                }
            }

            Log.d(TAG, "Sending APDU command: " + ByteUtil.byteArrayToHex(apduBytes));

            if (channel != null && !channel.isClosed()) {
                Log.d(TAG, "Channel isn't null and not is close.");
                response = channel.transmit(apduBytes);
                Log.d(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
                rfcioResult.setResultCode(3100);
                rfcioResult.setResult(response);

            } else {
                Log.w(TAG, "Channel is null or close,open again.");
                // connectChannel can return true without opening anything when no AID is stored,
                // so the channel null check keeps that case on the 3101 path.
                if (connectChannel(seService) && channel != null) {
                    Log.i(TAG, "Open Connection again when invoke closeChannel.");

                    response = channel.transmit(apduBytes);
                    Log.d(TAG, "Response:" + ByteUtil.byteArrayToHex(response));

                    rfcioResult.setResultCode(3100);
                    rfcioResult.setResult(response);

                } else {
                    Log.e(TAG, "Failed to open connection");
                    rfcioResult.setResultCode(3101);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exchange error occured: " + ex.getMessage());
            if (response != null) {
                Log.e(TAG, "Response:" + ByteUtil.byteArrayToHex(response));
            }

            // Transport failures are wrapped in RuntimeException rather than returned as a result
            // code.
            throw new RuntimeException(ex);
        }

        return rfcioResult;
    }

    @Override
    public byte getPreviousMode() {
        // Always 0; setMode below stores nothing, so the mode never changes.
        return 0;
    }

    @Override
    public byte[] getUID() {
        // Returns null when no channel exists or getUid throws IOException.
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

    // 检查Card是否连接
    @Override
    public boolean isCardConnected() {
        boolean result = false;

        // Judged by the session alone, so an open session with a closed or missing channel still
        // counts as connected; NXP410SmartIOFactory relies on this to decide whether to reuse its
        // shared instance.
        if (session == null || session.isClosed()) {
            Log.d(TAG, "session is not available.");
        } else {
            result = true;

        }

        return result;
    }

    // select aid
    @Override
    public RFCIOResult selectApplet(byte[] aid) {

        RFCIOResult rfcioResult = new RFCIOResult();
        // A null AID yields null, not a result object.
        if (aid == null) {
            return null;
        }

        try {
            // Replacing the stored AID first makes connectChannel close the current channel and
            // open one for this AID.
            this.aid = aid;

            // open channel by aid
            if (connectChannel(seService)) {

                rfcioResult.setResultCode(3100);

                if (selectResponse != null) {
                    Log.d(TAG, "RespOfSelect value: " + ByteUtil.byteArrayToHex(selectResponse));
                }

                // Null when the opened channel gave no select response.
                rfcioResult.setResult(selectResponse);
            } else {
                Log.d(TAG, "Failed to select. ");
                // A false connect (no readers or no eSE reader) is reported as code 3100 carrying
                // status word 6A82, not as 3101.
                rfcioResult.setResultCode(3100);

                try {
                    Log.d(TAG, "set Responsed to 6A82.");
                    rfcioResult.setResult(ByteUtil.hexToByteArray("6A82"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (SecurityException e) {
            // SecurityException, NoARARuleException, NoSuchElementException and
            // AppletNotFoundException all give the same result as a false connect: code 3100 with
            // 6A82.
            try {
                Log.w(TAG, "SecurityException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid) + " and error msg: "
                        + e.getMessage());
                rfcioResult.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                rfcioResult.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (NoARARuleException e) {
            try {
                Log.w(TAG, "NoARARuleException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid) + " and error msg: "
                        + e.getMessage());
                rfcioResult.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                rfcioResult.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (NoSuchElementException e) {
            try {
                Log.w(TAG, "NoSuchElementException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid) + " and error msg: "
                        + e.getMessage());
                rfcioResult.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                rfcioResult.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (AppletNotFoundException e) {
            try {
                Log.w(TAG, "AppletNotFoundException no ara rule by aid : " + ByteUtil.byteArrayToHex(aid) + " and error msg: "
                        + e.getMessage());
                rfcioResult.setResultCode(3100);
                Log.d(TAG, "Responsed 6A82.");
                rfcioResult.setResult(ByteUtil.hexToByteArray("6A82"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Cann't open logic channel when select applet: " + ex.getMessage());
            // Any other exception reaches the caller as a RuntimeException.
            throw new RuntimeException(ex);
        }

        return rfcioResult;

    }

    @Override
    public void setMode(byte mode) {

    }

}
