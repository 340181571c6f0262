/*
 * Sends APDUs to a secure element over the Open Mobile API basic channel. Each constructor starts
 * an SEService whose callback calls openChannel once the service connects. openChannel closes any
 * open session, then opens a new one on the first reader matching readerNamePrefix and a basic
 * channel on the current aid. exchange and selectApplet share the session, channel, aid and
 * selectResponse fields. A SELECT by name goes to selectApplet, which stores the AID and reopens;
 * other commands go over the open channel, which is reopened first if it is closed. destroy
 * releases the channel, the session and then the service.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.exception.AppletNotFoundException;
import com.solrilio.android.nfc.io.exception.NoARARuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * To handle the I/O stuffs from the platform to the smart device. <br>
 * With this implementation, the basic channel is opened in the beginning and you can transmit APDUs to the card through the channel. A closed channel is opened again before transmitting.
 */
public class BasicChannelSmartIO extends AbstractSMXIO implements AndroidSmartIO {

	/**
	 * Output the log.
	 */
	static String logTag = "BasicChannelImpl";

	/**
	 * Created in the constructor and set to null by destroy once shut down; after that,
	 * openChannel(seService) throws from waitForService.
	 */
	private SEService seService = null;
	
	/**
	 * Replaced on every openChannel. isCardConnected reports on it, and exchange sends nothing
	 * while it is null or closed.
	 */
	private Session session = null;

	/**
	 * Channel that carries every non-SELECT APDU; exchange reopens it when it is null or closed.
	 */
	private Channel channel = null;

	/**
	 * Only tested for null, in setMode.
	 */
	private NfcAdapter nfcAdapter = null;
	
	/**
	 * AID that openChannel selects; null makes it select the fixed default AID instead. Set by the
	 * previous-AID constructor and by selectApplet, which can also set it to null.
	 */
	private byte[] aid = null;
	/**
	 * A reader is chosen only if its name starts with this prefix.
	 */
	private String readerNamePrefix = SMXIOFactory.DEFAULT_READER_NAME;
	/**
	 * Select answer from the last successful open, returned by selectApplet; cleared to null when
	 * opening throws.
	 */
	private byte[] selectResponse = null;

	
	/**
	 * Every constructor hands a BasicChannelCallback for this instance to the new SEService, so
	 * the channel opens asynchronously. Until the service connects, session is null and exchange
	 * returns the 3101 result.
	 */
	protected BasicChannelSmartIO(Context context, RFCSMXIOListener listener) {

		this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		SEService.CallBack callback = new BasicChannelCallback(this,listener);
		seService = new SEService(context, callback);
		
	}
	
	/**
	 * Same start-up as above, but with a caller-chosen reader prefix in place of
	 * SMXIOFactory.DEFAULT_READER_NAME.
	 */
	protected BasicChannelSmartIO(Context context,String readerNamePrefix, RFCSMXIOListener listener){

		this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		this.readerNamePrefix = readerNamePrefix;
		SEService.CallBack callback = new BasicChannelCallback(this,listener);
		seService = new SEService(context, callback);
	
	}
	
	/**
	 * Presets aid, so the first open selects that applet rather than the default AID.
	 */
	protected BasicChannelSmartIO(Context context, byte[] previousSelectAID, RFCSMXIOListener listener) {
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		this.aid = previousSelectAID;
		SEService.CallBack callback = new BasicChannelCallback(this,listener);
		seService = new SEService(context, callback);
		
	}

	/**
	 * Open an connection
	 * 
	 * @return true: open connection successfully,otherwise return false.
	 */
	boolean openChannel(SEService service) {

		// Opens a new session on the first reader whose name starts with readerNamePrefix, then a
		// basic channel on aid, or on the fixed default AID when aid is null. Returns false when
		// there are no readers or none matches. Errors while opening are logged, selectResponse is
		// cleared and the exception is rethrown, a checked one wrapped in RuntimeException.
		boolean isOpen = false;
		
		// Any open session is closed here, and a new one is opened below, also in place of a
		// session the service closed, which stays set here.
		if(session != null && !session.isClosed()){
			Log.i(logTag,"Session is available,need not open again.");
			session.close();
			session = null;
		}

		// With a null service this throws RuntimeException after waiting, before any reader is
		// read.
		waitForService(service);
		
		// A false return from here reaches the callback, which then destroys this object and
		// reports the failure.
		Reader[] readers = service.getReaders();
		if(readers == null || readers.length == 0){
			Log.e(logTag, "Can not get any readers.");
			return isOpen;
		}

		//the target reader
        Reader reader = null;
        
        // The first match wins. With prefix "eSE", a reader named "eSE1" is chosen and one named
        // "SIM1" is passed over.
        for (int i = 0; i < readers.length; i++) {
            Log.d(logTag,"readers's name: "+readers[i].getName());
            if (readers[i].getName().startsWith(readerNamePrefix)) {
                reader = readers[i];
                break;
            }
        }
        
        if(reader == null){
        	Log.e(logTag, "No eSE reader.");
        	return isOpen;
        }
        
        try{      
        	if(session == null || session.isClosed()){
	        	Log.i(logTag,"Begin to open session.");
	        	session = reader.openSession();
	        	Log.i(logTag,"Opened session.");
        	}else{
        		Log.i(logTag,"Session is avalibale.");
        		if(channel!=null&&!channel.isClosed()){
        			Log.d(logTag,"close the old channel first ");
        			try {
						channel.close();
						channel = null;
					} catch (Exception e) {
						Log.w(logTag, "Failed to close channel");
					}
        		}
        	}
        	Log.i(logTag,"Open session sucessfully.");
            

            if (aid != null) {
            	Log.i(logTag,"Begin to open channel by aid: "+ByteUtil.byteArrayToHex(aid) );
            	channel = session.openBasicChannel(aid);        	
            } else {
            	Log.i(logTag,"Begin to open channel without aid.");      
            	channel = session.openBasicChannel(new byte[]{-96, 0, 0, 1, 81, 0, 0,0});
            }
            Log.i(logTag,"Open channel sucessfully.");
            
            // Kept so that selectApplet can hand the card's answer to the SELECT back to its
            // caller.
            selectResponse = channel.getSelectResponse();
            Log.d(logTag,"Open channel sucessfully and response select apdu: "+ByteUtil.byteArrayToHex(selectResponse));
            isOpen = true;   
            
        }catch(Exception e){
        	
        	Log.e(logTag, "Error occured during open connection",e);   
        	e.printStackTrace();
        	selectResponse =  null;
        	if (e instanceof RuntimeException) {
        		throw (RuntimeException) e;
        	}
        	throw new RuntimeException(e);
        }

        return isOpen;

	}
	
	
	/**
	 * Returns true at the first reader whose name starts with "eSE", and false for an empty array.
	 */
	private boolean hasEseReader(Reader[] readers){
		boolean result = false; 		
		
		for(int i = 0; i < readers.length; i++){
            Log.d(logTag,"readers's name: "+ readers[i].getName());
            if (readers[i].getName().startsWith("eSE")) {
            	result = true;
            	break;
            }
        }
		
		return result;
		
	}
	
	
	/**
	 * A non-null service returns at once. A null service sleeps 200 ms per pass for 11 passes
	 * (wait 0 through 10), then throws RuntimeException.
	 */
	private void waitForService(SEService service){
		
		int wait = 0;
		
        while (service == null) {

                Log.d(logTag, "Se service is null, wait for "+ wait);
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
		        
        if(service == null){     
        	Log.d(logTag, "Se service is still not connected after wating for 2000 ms ");    	
        	throw new RuntimeException("Se service is still not connected after waiting for 2000 ms");
        }

	}


	/**
	 * Close logic channel.
	 */
	@Override
	public void closeChannel() {		

		// If close throws, the error is logged and rethrown, and channel keeps its old reference.
		if (channel == null || channel.isClosed()) {
			Log.i(logTag, "The channel is empty and channel closed.");
		} else {
			try {
				channel.close();
				channel = null;
			} catch (Exception e) {
				Log.e(logTag, "Failed to invoke closeChannel, error msg: "+ e.getMessage());
				throw e;
			}

		}

	}

	@Override
	public void destroy() {
		
		// Releases the channel before its session and the session before the service. Each step is
		// skipped when already closed or null, and the service is shut down only while it is
		// connected.
		if (channel != null && !channel.isClosed()) {
			Log.i(logTag,"chanel closing ...");
			channel.close();
			channel = null;
		}
		
		if(session != null && !session.isClosed()){
			Log.i(logTag,"session closing ...");
			session.close();
			session = null;
		}

		if( seService != null  && seService.isConnected()){
			Log.i(logTag,"SEService shutdown ....");
			seService.shutdown();
			seService = null;
			
		}

	}


	/**
	 * The result code starts at 3101 and becomes 3100 only after the card answers or selectApplet
	 * returns its own result.
	 */
	@Override
	public RFCIOResult exchange(byte[] cmd, int offset, int length) {
		
		byte[] resp = null;
		RFCIOResult result = new RFCIOResult();
		result.setResultCode(3101);
		
		// A null or empty command returns 3101 without touching the card.
		if(cmd == null || cmd.length == 0){
			return result;
		}
		
		try{
		
			// Without an open session, nothing is reopened here and the 3101 result is returned.
			if(!isCardConnected()){
				return result;
			}
			
			byte[] bs = null;
			// Copies a slice only when length differs from the array size: a 12-byte cmd with
			// offset 2 and length 8 sends bytes 2 to 9. When length equals cmd.length, offset is
			// ignored.
			if (length != cmd.length) {
				bs = new byte[length];
				System.arraycopy(cmd, offset, bs, 0, length);
			}else{
				bs = cmd;
			}
			
			Log.d(logTag,"Sending APDU command: " + ByteUtil.byteArrayToHex(bs));
			byte[] select = bs;
			//select aid command
			if( select[1] == (byte)0xA4 && select[2] == (byte)0x04 ){
				Log.d(logTag,"Command is select...");
					byte len = bs[4];
				byte[] aid2 = new byte[len];
				System.arraycopy(bs, 5, aid2, 0, len);
				if(aid2 != null && aid2.length > 0){
					Log.d(logTag,"aid2: "+ByteUtil.byteArrayToHex(aid2));
					result = this.selectApplet(aid2);
				}else{
					// Reached when Lc is 0. selectApplet(null) also clears aid, so later reopens
					// fall back to the default AID.
					result = this.selectApplet((byte[])null);
				}
			}else{
				if(channel !=null && !channel.isClosed()){
					Log.d(logTag,"Channel is avaiable ");
					resp = channel.transmit(bs);
					Log.d(logTag,"Response:" + ByteUtil.byteArrayToHex(resp));
					result.setResultCode(3100);
					result.setResult(resp);
				}else{
					// openChannel recreates the session too and reselects the stored aid before
					// this command is sent.
					Log.d(logTag,"Channel is null or closed, need open again");
					boolean connected = this.openChannel(seService);
					if(!connected){
						return result;
					}else{
						Log.i(logTag, "Open Connection again when invoke closeChannel.");
						resp = channel.transmit(bs);
					}
				}				
				
				Log.d(logTag,"Response: " + ByteUtil.byteArrayToHex(resp));
				result.setResultCode(3100);
				result.setResult(resp);
				
			}
			
		}catch(Exception e){
			Log.e(logTag, "Exchange error occured: "+e.getMessage());
			if (resp!=null) {					
				Log.e(logTag,"Response:" + ByteUtil.byteArrayToHex(resp));
			}
			// Every failure, including one rethrown by selectApplet, reaches the caller as a
			// RuntimeException.
			throw new RuntimeException(e);
		}

		return result;
	}

	@Override
	public byte getPreviousMode() {

		// Always 0 here.
		return 0;
	}

	@Override
	public byte[] getUID() {

		// Null when there is no channel or when getUid throws IOException.
		byte[] uid = null;
		if (channel != null) {
			try {
				uid = channel.getUid();
			} catch (IOException e) {
				Log.e(logTag, "Get uid occured error: "+e.getMessage());
				e.printStackTrace();
			}
		}

		return uid;

	}

	@Override
	public boolean isCardConnected() {
		
		boolean result = false;
		
		// Looks only at the session; the channel may still be closed.
		if(session != null && !session.isClosed()){
			result = true;
		}else{
			Log.d(logTag, "session is not available.");
		}

		return result;
	}

	@Override
	public RFCIOResult selectApplet(byte[] aid) {
		
		RFCIOResult result = new RFCIOResult();
		try {
			// Stored first, so that later reopens in exchange select this applet even if this open
			// fails.
			this.aid = aid;
			boolean openConnState = this.openChannel(seService);		
			Log.d(logTag,"openConnState: "+openConnState);
			// false means there are no readers or none matches; this yields 3101 with a 6A82 body.
			if (!openConnState) {
				Log.d(logTag,"Failed to select. ");
				result.setResultCode(3101);
				try {
					Log.d(logTag, "set Responsed to 6A82.");
					result.setResult(ByteUtil.hexToByteArray("6A82"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				result.setResultCode(3100);
				if(selectResponse != null){
					Log.d(logTag,"RespOfSelect value: "+ByteUtil.byteArrayToHex(selectResponse));
				}
				result.setResult(selectResponse);								
			}
		}
		catch (SecurityException e) {
			// don't thrown,set 6A82 response.
			try {
				// SecurityException, NoARARuleException, NoSuchElementException and
				// AppletNotFoundException are all answered the same way: code 3100 with a 6A82
				// body instead of an exception. openChannel rethrows runtime exceptions unwrapped,
				// so they are matched here.
				Log.w(logTag,"SecurityException no ara rule by aid : "+ByteUtil.byteArrayToHex(aid)+" and error msg: "+e.getMessage());
				result.setResultCode(3100);
				Log.d(logTag, "Responsed 6A82.");
				result.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
		catch (NoARARuleException e) {
			try {
				Log.w(logTag,"NoARARuleException no ara rule by aid : "+ByteUtil.byteArrayToHex(aid)+" and error msg: "+e.getMessage());
				result.setResultCode(3100);
				Log.d(logTag, "Responsed 6A82.");
				result.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}catch(NoSuchElementException e){
			try {
				Log.w(logTag,"NoSuchElementException no ara rule by aid : "+ByteUtil.byteArrayToHex(aid)+" and error msg: "+e.getMessage());
				result.setResultCode(3100);
				Log.d(logTag, "Responsed 6A82.");
				result.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}catch (AppletNotFoundException e) {
			try {
				Log.w(logTag,"AppletNotFoundException applet no found by aid : "+ByteUtil.byteArrayToHex(aid)+" and error msg: "+e.getMessage());
				result.setResultCode(3100);
				Log.d(logTag, "Responsed 6A82.");
				result.setResult(ByteUtil.hexToByteArray("6A82"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
		catch (Exception e) {
			// Any other failure is rethrown wrapped, and exchange wraps it once more.
			e.printStackTrace();
			Log.e(logTag, "Cann't open basic channel when select applet: "+ e.getMessage());		
			throw new RuntimeException(e);
		}
		
		return result;
	}

	@Override
	public void setMode(byte mode) throws IOException {
		try{
            // No mode value changes any state, so the call only logs and returns.
            if (nfcAdapter != null)
            {
                switch (mode)
                {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        break;
                 }
             }
             Log.d(logTag,"switched to card mode.");
            
		}catch(Exception e){
			Log.e(logTag, "Failed to switch to card mode.");
			throw new IOException("Failed to switch to card mode,May channel closed before switch.");
		}

	}


}
