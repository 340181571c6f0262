/*
 * Talks to an embedded secure element through the NFC-EE API. Each constructor creates the
 * SEService with a service callback, and that callback later calls openSessionAndChannel to pick
 * the first reader named "eSE…", open a session and open a basic channel to the current aid.
 * exchange sends APDUs over that channel but routes SELECT-by-name commands to selectApplet, which
 * swaps aid and reopens the session and channel. The fields seService, session, channel, reader,
 * aid and selectResponse hold the state these calls share. destroy releases the channel, then the
 * session, then the service.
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

public class Nxp310SmartCardIO extends AbstractSMXIO implements AndroidSmartIO {

	/**
	 * Package-visible so the callback class logs under the same tag.
	 */
	static String tag = "NXP310BasicChannelImpl";
	
	private SEService seService = null;

	private Session session = null;

	private Channel channel = null;

	private boolean cardMode = false;
	
	private String callerPackage = null;
	
	/**
	 * Response to the SELECT done when the basic channel opens; set to null when opening fails,
	 * and returned by selectApplet on success.
	 */
	private byte [] selectResponse = null;
	
	/**
	 * AID used to open the basic channel; selectApplet replaces it, and exchange reuses it when it
	 * reopens a closed channel.
	 */
	private byte[] aid = null;
	
	private byte[] defaultAid = new byte[] { (byte)0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00 };
	
	/**
	 * Assigned only when an eSE reader is found, so a reader found on an earlier call stays set.
	 */
	private Reader reader = null;
	
	/**
	 * Nothing is opened here: the session and channel appear only once the callback receives the
	 * connected service.
	 */
	protected Nxp310SmartCardIO(Context context,RFCSMXIOListener l) {
		if(context != null){
			this.callerPackage = context.getPackageName();
			Log.i(tag, "caller pkg Name: "+ this.callerPackage);
		}
		this.aid = this.defaultAid;
		Nxp310ServiceCallback callback = new Nxp310ServiceCallback(this, l);
		this.seService = new SEService(context, callback);// SEService异步回调
	}
	
	protected Nxp310SmartCardIO(Context context,RFCSMXIOListener l,boolean cardMode) {
		if(context != null){
			this.callerPackage = context.getPackageName();
			Log.i(tag, "caller pkg Name: "+ this.callerPackage);
		}
		this.aid = this.defaultAid;
		this.cardMode = cardMode;
		Nxp310ServiceCallback callback = new Nxp310ServiceCallback(this, l);
		this.seService = new SEService(context, callback);// SEService异步回调
	}
	
	protected Nxp310SmartCardIO(Context context,byte[] aid,RFCSMXIOListener l) {
		if(context != null){
			this.callerPackage = context.getPackageName();
			Log.i(tag, "caller pkg Name: "+ this.callerPackage);
		}
		this.aid = aid;
		Nxp310ServiceCallback callback = new Nxp310ServiceCallback(this, l);
		this.seService = new SEService(context, callback);// SEService异步回调
	}
	
	/**
	 * Returns true only when a basic channel was opened, and false when the service lists no
	 * readers or none whose name starts with "eSE". An already open session is closed first, so
	 * every call opens a fresh session. Exceptions from openBasicChannel clear selectResponse and
	 * are then rethrown.
	 */
	boolean openSessionAndChannel(SEService service) throws IOException {
		boolean isOpenedChannel = false;
		Log.d(tag, "Begin to open connect serivce.");
		if (this.session != null && !this.session.isClosed()) {
			Log.i(tag, "Session is available,need not open again.");
			this.session.close();
			this.session = null;
		}
		Log.d(tag, "Getting to get reader." + service);
		Reader[] readers = service.getReaders();
		Log.d(tag, "Got to get reader.");
		if (readers == null || readers.length == 0) {
			Log.e(tag, "Can not get any readers");
			return isOpenedChannel;
		}
		
		// Takes the first match; for example, readers named SIM1, eSE1 and eSE2 give eSE1.
		for (int i = 0; i < readers.length; i++) {
			Log.d(tag, "readers's name: " + readers[i].getName());
			if(readers[i].getName().startsWith("eSE")){
				this.reader = readers[i];
				break;
			}
		}
		
		if (this.reader == null) {
			Log.e(tag, "No eSE reader.");
			return isOpenedChannel;
		}
		
		if (this.session == null || this.session.isClosed()) {
			Log.d(tag, "Begin to open session.");
			this.session = this.reader.openSession();
			Log.d(tag, "Opened session.");
		}else{
			Log.d(tag, "Session is avalibale.");
			Log.i(tag, "Session is avalibale.");
		}

		Log.d(tag, "Open session sucessfully.");
		Log.d(tag, "Begin to open channel.");
		try {
			Log.i(tag, "Begin to open channel by aid: " + ByteUtil.byteArrayToHex(aid));
			this.channel = this.session.openBasicChannel(aid);
			isOpenedChannel = true;
			Log.d(tag, "Open channel sucessfully.");
			this.selectResponse = this.channel.getSelectResponse();
			Log.d(tag, "Open channel sucessfully and response select apdu: " + ByteUtil.byteArrayToHex(this.selectResponse));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "Failed to open open channel error msg: " + e.getMessage());
			this.selectResponse = null;
			throw e;
		}
		
		return isOpenedChannel;
	}

	private boolean hasEseReader(Reader[] readers) {
		boolean ess = false;
		for (int i = 0; i < readers.length; i++) {
			Log.d(tag, "readers's name: " + readers[i].getName());
			if(readers[i].getName().startsWith("eSE")){
				ess = true;
				break;
			}
		}
		return ess;
	}

	@Override
	public void closeChannel(){
		if(this.channel != null && !this.channel.isClosed()){
			try {
				this.channel.close();
				this.channel = null;
			} catch (Exception e) {
				Log.e(tag, "Failed to invoke closeChannel, error msg: " + e.getMessage());
				throw e;
			}
		}else{
			Log.i(tag, "The channel is empty and channel closed.");
		}
	}
	
	@Override
	public void destroy() {
		if (this.channel != null && !this.channel.isClosed()) {
			Log.i(tag, "chanel closing ...");
			this.channel.close();
			this.channel = null;
		}
		if (this.session != null && !this.session.isClosed()) {
			Log.i(tag, "session closing ...");
			this.session.close();
			this.session = null;
		}
		if (this.seService != null && this.seService.isConnected()) {
			Log.i(tag, "SEService shutdown ...");
			if(this.cardMode){
				try {
					Log.i(tag, "switched to card mode.");
				} catch (Exception e) {
					Log.e(tag, "Failed to switch to card mode.");
					e.printStackTrace();
				}
			}
			this.seService.shutdown();
			this.seService = null;
		}
	}

	@Override
	public RFCIOResult exchange(byte[] command, int offset, int length) {
		RFCIOResult resp = new RFCIOResult();
		resp.setResultCode(3101);
		if (command == null || command.length == 0) {
			return resp;
		}

		byte[] output = null;
		
		try {
			byte[] apdu = null;
			// A sub-array is copied only when length differs from command.length; when they are
			// equal, offset is ignored and the whole command is sent.
			if (length != command.length) {
				apdu = new byte[length];
				System.arraycopy(command, offset, apdu, 0, length);
			}else {
				apdu = command;
			}
			
			// SELECT by name (INS 0xA4, P1 0x04) is not transmitted; it goes to selectApplet,
			// which reopens the channel to that AID. For example, 00 A4 04 00 08 followed by 8 AID
			// bytes gives Lc 8 at index 4 and copies bytes 5 to 12.
			if(apdu[1] == (byte)0xA4 && apdu[2] == (byte)0x04){
				Log.d(tag, "Command is select: "+ByteUtil.byteArrayToHex(command));
				int fixedIndex = 5;
				// Lc is read as a signed byte, so it must be 0..127 and the command must hold that
				// many bytes after the header. An Lc of 0 gives an empty array, and the default
				// AID is selected.
				int selectAidLength = apdu[4];
				byte[] selectAidBytes = new byte[selectAidLength];
				System.arraycopy(apdu, fixedIndex, selectAidBytes, 0, selectAidLength);
				if(selectAidBytes != null && selectAidBytes.length > 0){
					resp = this.selectApplet(selectAidBytes);
				}else{
					resp = this.selectApplet(this.defaultAid);
				}
			}else{
				Log.d(tag, "Sending APDU command: " + ByteUtil.byteArrayToHex(apdu));
				// A channel that closeChannel cleared is reopened with the current aid before the
				// APDU is sent.
				if (this.channel != null && !this.channel.isClosed()) {
					Log.d(tag, "Channel isn't null and not is close.");
					output = this.channel.transmit(apdu);
					Log.d(tag, "Response:"+ByteUtil.byteArrayToHex(output));
					resp.setResultCode(3100);
					resp.setResult(output);
				}else{
					Log.d(tag, "Channel is null and close.");
					if (this.openSessionAndChannel(this.seService)) {
						Log.i(tag, "Open Connection again when invoke closeChannel.");
						output = this.channel.transmit(apdu);
						Log.d(tag, "Response:"+ByteUtil.byteArrayToHex(output));
						resp.setResultCode(3100);
						resp.setResult(output);
					}else{
						Log.e(tag, "Failed to open connection");
						resp.setResultCode(3101);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Exchange error occured: "+e.getMessage());
			if(output != null){
				Log.e(tag, "Response:"+ByteUtil.byteArrayToHex(output));
			}
			throw new RuntimeException(e);
		}

		return resp;
	}

	@Override
	public byte getPreviousMode() {
		return 0;
	}



	@Override
	public byte[] getUID() {
		if (this.channel != null) {
			try {
				return this.channel.getUid();
			} catch (IOException e) {
				Log.e(tag, "Get uid occured error : " + e.getMessage());
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean isCardConnected() {
		boolean result = false;
		if (this.session == null || this.session.isClosed()) {
			Log.d(tag, "session is not available.");
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public RFCIOResult selectApplet(byte[] Aid) {
		RFCIOResult resp = new RFCIOResult();
		if (Aid == null) {
			return null;
		}
		
		boolean isOpenedChannel = false;
		try {
			this.aid = Aid;
			isOpenedChannel = this.openSessionAndChannel(this.seService);
			if (!isOpenedChannel) {
				Log.d(tag, "Failed to select. ");
				resp.setResultCode(3100);
				try {
					Log.d(tag, "set Responsed to 6A82.");
					resp.setResult(ByteUtil.hexToByteArray("6A82"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return resp;
			}
		}catch (SecurityException se) {
			try {
				Log.w(tag, "SecurityException no ara rule by aid : "+ByteUtil.byteArrayToHex(Aid)+" and error msg: "+se.getMessage());
				resp.setResultCode(3101);
				Log.d(tag, "Responsed 6A82.");
				resp.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resp;
		} catch (NoARARuleException ne) {
			try {
				Log.w(tag, "NoARARuleException no ara rule by aid : "+ByteUtil.byteArrayToHex(Aid)+" and error msg: "+ne.getMessage());
				resp.setResultCode(3101);
				Log.d(tag, "Responsed 6A82.");
				resp.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resp;
		} catch (NoSuchElementException nse) {
			try {
				Log.w(tag, "NoSuchElementException no ara rule by aid : "+ByteUtil.byteArrayToHex(Aid)+" and error msg: "+nse.getMessage());
				resp.setResultCode(3101);
				Log.d(tag, "Responsed 6A82.");
				resp.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resp;
		} catch (AppletNotFoundException e) {
			try {
				Log.w(tag, "AppletNotFoundException no ara rule by aid : "+ByteUtil.byteArrayToHex(Aid)+" and error msg: "+e.getMessage());
				resp.setResultCode(3101);
				Log.d(tag, "Responsed 6A82.");
				resp.setResult(ByteUtil.hexToByteArray("6A82"));
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return resp;
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "Cann't open basic channel when select applet: " + e.getMessage());
			throw new RuntimeException(e);
		}
		
		resp.setResultCode(3100);
		
		if(this.selectResponse != null){
			Log.d(tag, "RespOfSelect value: "+ByteUtil.byteArrayToHex(this.selectResponse));
		}
		
		resp.setResult(this.selectResponse);
		
		return resp;
	}

	@Override
	public void setMode(byte arg0){
		if (this.seService == null) {
			return;
		}
	}
}
