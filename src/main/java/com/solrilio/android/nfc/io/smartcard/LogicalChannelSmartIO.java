/*
 * Sends APDUs to a secure element, opening one channel per selected AID: the CRS AID goes on the
 * basic channel and any other on a logical channel. The constructors start an SEService whose
 * connection callback receives this instance and the listener. openChannel keeps an open session,
 * replaces only the channel, and opens nothing while no AID is known. selectApplet stores the AID
 * and opens it; exchange routes SELECT commands there and sends all others over the current
 * channel, reopening it when needed. If the card answers 6881 after a reopen, the channel is
 * reopened once more and the command is retransmitted.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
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
 * 
 * With this implementation, the channel is opened by the aid given at construction or by the aid in a select APDU. <br>
 * The CRS applet is opened on the basic channel, any other applet on a logical channel. <br>
 * If the response sw is 6881 after the channel was opened again, the channel is refreshed and the APDU is transmitted again. <br>
 * 6A82 will be returned if no ara rule or the applet is not found. <br>
 * Set selectResponse to null and throw exception if open channel error. <br>
 * 
 */
public class LogicalChannelSmartIO extends AbstractSMXIO implements AndroidSmartIO {

	/**
	 * Output the log.
	 */
	static String logTag = "LogicalChannelImpl";		
	/**
	 * Created in the constructor and set to null by destroy once shut down; after that, opening
	 * with an AID throws from waitForService.
	 */
	private SEService seService = null;
	/**
	 * Opened by the first openChannel that has an AID and reused while open; only destroy closes
	 * it.
	 */
	private Session session = null;
	/**
	 * Channel for aid, replaced by each openChannel that has an AID; it stays null while no AID
	 * has been opened.
	 */
	private Channel channel = null;
	/**
	 * Null until set by a constructor or selectApplet. While it is null, openChannel opens
	 * nothing, and exchange answers 3101 to non-SELECT commands when no channel exists.
	 */
	private byte[] aid = null;
	/**
	 * Select answer of the last channel opened; set to null when opening throws.
	 */
	private byte[] selectResponse = null;
	/**
	 * The chosen reader's name must start with this prefix.
	 */
	private String readerNamePrefix = SMXIOFactory.DEFAULT_READER_NAME;
	
	/**
	 * Construct method.
	 * 
	 * @param context
	 *            the android context
	 * @param previousSelectAID
	 *            the aid under the smartcard terminal
	 * @param listener
	 *            the listener
	 */
	protected LogicalChannelSmartIO(Context context, byte[] previousSelectAID, RFCSMXIOListener listener) {
		// previousSelectAID may be null; then nothing is opened until a SELECT arrives.
		this.aid = previousSelectAID;
		Log.i(logTag,"Constuct mothod,input previousAID.");
		ServiceConnectionCallback callback = new ServiceConnectionCallback(this,listener);
		seService = new SEService(context, callback);
		
	}
	
	/**
	 * Same start-up, with a caller-chosen reader prefix.
	 */
	protected LogicalChannelSmartIO(Context context, byte[] previousSelectAID,String readerNamePrefix, RFCSMXIOListener listener) {
		this.aid = previousSelectAID;
		this.readerNamePrefix = readerNamePrefix;
		Log.i(logTag,"Constuct mothod,input previousAID.");
		ServiceConnectionCallback callback = new ServiceConnectionCallback(this,listener);
		seService = new SEService(context, callback);	
	}
	
	
	/**
	 * Chooses the channel type from the AID: the CRS AID, compared as case-insensitive hex, gets
	 * the basic channel and any other AID a logical channel. session must already be open. Returns
	 * null for a null AID.
	 */
	private Channel openChannelByAid(byte[] bs) {
		if (bs == null) {
			Log.w(logTag, "AID is null, will not open channel");
			return null;
		} else {
			String aidStr = ByteUtil.byteArrayToHex(bs);
			Log.d(logTag, "aidStr:" + aidStr);
			if ("A00000015143525300".equalsIgnoreCase(aidStr)) {
				Log.d(logTag, "open CRS use basicachannel");
				return session.openBasicChannel(bs);
			} else {
				return session.openLogicalChannel(bs);
			}
		}
	}
	

	/**
	 * Open connection.
	 * 
	 * @return true if the channel was opened or no aid is set yet.
	 */
	boolean openChannel(SEService service) {		
		// Returns true both when a channel was opened and when aid is null, so callers must check
		// channel themselves, as exchange does.
		boolean result = false;		
		if(aid == null){
			Log.i(logTag, "No AID, this channel will be open in the next select APDU.");
			//Need not open channel again if no aid now.
			result = true;
		}else{			
			//get reader
			waitForService(service);
			// No readers, or no name match, returns false and leaves session and channel as they
			// were.
			Reader[] readers = service.getReaders();
			if(readers == null || readers.length == 0){
				Log.e(logTag, "Can not get any readers.");
				return result;
			}
			//the target reader
	        Reader reader = null;
	        
	        for (int i = 0; i < readers.length; i++) {
	            Log.d(logTag,"readers's name: "+readers[i].getName());
	            if (readers[i].getName().startsWith(readerNamePrefix)) {
	            	Log.d(logTag,"reader's name is: "+ readers[i].getName());
	                reader = readers[i];
	                break;
	            }
	        }
	               
	        if(reader == null){
	        	Log.e(logTag, "No eSE reader.");
	        	return result;
	        }
	        
	        try{
	        		Log.d(logTag, "Create Session from "+reader.getName()+" reader ...");
	        		// An open session is reused; a new one is opened only when there is none or it
	        		// was closed.
	        		if(session == null || session.isClosed()){
	        			Log.d(logTag,"Begin to open session.");
	        			session = reader.openSession();
	        			Log.d(logTag,"Opened session.");  
	        		}else{
	        			Log.d(logTag,"Session is avalibale.");  
	        		}
	        		
	        		// aid is known to be non-null here, so this only skips an empty AID, which
	        		// opens nothing and still returns true.
	        		if(aid !=null && aid.length >0){
		        		// The old channel is closed before the new one opens; a failure to close
		        		// is only logged, and the open goes ahead.
		        		if(channel!=null&&!channel.isClosed()){
		        				try {
		        					Log.d(logTag, "Closed channel.");
									channel.close();
									channel = null;
								} catch (Exception e) {
									Log.w(logTag, "Failed to close channel:"+ e.getMessage());
								}
								channel=openChannelByAid(aid);
								// Kept for selectApplet to return to its caller.
								selectResponse = channel.getSelectResponse();
								Log.i(logTag,"Opened logical channel successfully,aid: "+ByteUtil.byteArrayToHex(aid));
		        		}else{
		        			Log.i(logTag,"Opening logical channel directly by aid: "+ByteUtil.byteArrayToHex(aid));
		        			channel=openChannelByAid(aid);
							selectResponse = channel.getSelectResponse();
							Log.i(logTag,"Opened logical channel successfully,aid: "+ByteUtil.byteArrayToHex(aid));
		        		}
	        		}else{
	        			Log.i(logTag, "No AID, this channel will be open in the next select APDU.");
	        		}
	        		
	        	result = true;
	        
	        }catch(Exception e){
	        	
	        	e.printStackTrace();
	        	Log.e(logTag, "Failed to open open channel error msg: "+e.getMessage());
	        	selectResponse =  null;
	        	// Rethrown unchanged, so the exception types that selectApplet catches reach it
	        	// directly.
	        	throw e;
	        }

		}//End of aid null.
		
		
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
		
		// Releases the channel, then the session, then the service; the service is shut down only
		// while it is connected.
		if (channel != null && !channel.isClosed()) {
			Log.i(logTag,"chanel closing ...");
			channel.close();
			channel = null;
		}
		
		if(session != null && !session.isClosed()){
			Log.i(logTag,"session closing..");
			session.close();
			session = null;
		}

		if( seService != null  && seService.isConnected()){
			Log.i(logTag,"SEService shutdown ...");
			seService.shutdown();
			seService = null;
			
		}

	}


	@Override
	public RFCIOResult exchange(byte[] cmd, int offset, int length) {

		Log.d(logTag, "Begin to exchange apdu.");
		
		byte[] resp = null;
		RFCIOResult result = new RFCIOResult();
		// Starts as 3101 and becomes 3100 once the card has answered.
		result.setResultCode(3101);	
		
		if(cmd == null || cmd.length == 0){
			return result;
		}
		
		try{
        
			byte[] bs = null;
			// A slice is copied only when length differs from cmd.length: a 12-byte cmd with
			// offset 2 and length 8 sends bytes 2 to 9. Otherwise offset is ignored.
			if (length != cmd.length) {
				bs = new byte[length];
				System.arraycopy(cmd, offset, bs, 0, length);
			}else{
				bs = cmd;
			}

			//select aid command
			if( bs[1] == (byte)0xA4 && bs[2] == (byte)0x04 ){
				Log.d(logTag,"Command is select ...");
				byte len = bs[4];
				byte[] aid2 = new byte[len];
				System.arraycopy(bs, 5, aid2, 0, len);
				if(aid2 != null && aid2.length > 0){											
					result = this.selectApplet(aid2);
					return result;
				}
			}
			
			Log.d(logTag,"Sending APDU command: " + ByteUtil.byteArrayToHex(bs));
			//if channel is close or other reason,open channel again and transmit.
			if(channel == null || channel.isClosed()){
				Log.d(logTag,"Channel is null and close.");
				boolean connected =  this.openChannel(seService);		
				if(!connected || channel == null){
					Log.e(logTag, "Failed to open connection");
					result.setResultCode(3101);
					return result;
				}else{
					Log.i(logTag, "Open Connection again when invoke closeChannel.");
					resp =  channel.transmit(bs);
					if(resp != null){
						try {
							// If the last two bytes are 68 81, the reopened channel is dropped,
							// openChannel opens another one for the same aid, and the command is
							// sent once more. A failure during this retry is logged and the first
							// response is kept. The check runs only on this reopen path.
							if(resp.length!=0 && resp[resp.length - 2] == (byte)0x68 && resp[resp.length - 1] == (byte)0x81){
								Log.i(logTag,"Logic channel is not available");
								channel = null;
								boolean cha = this.openChannel(seService);
								if(cha){
									Log.i(logTag,"Transmit again.");
									resp = channel.transmit(bs);
								}
								
							}
						} catch (Exception e1) {
							Log.w(logTag, "Failed to refresh channel,error msg: " + e1.getMessage());
						}
					}
				}				
			} else{
				Log.d(logTag, "Channel isn't null and not is close.");
				resp = channel.transmit(bs);
			}
			Log.d(logTag,"Response:" + ByteUtil.byteArrayToHex(resp));
			result.setResultCode(3100);
			result.setResult(resp);
			
		}catch(Exception e){
			Log.e(logTag, "Exchange error occured: "+e.getMessage());
			if (resp!=null) {					
				Log.e(logTag,"Response:" + ByteUtil.byteArrayToHex(resp));
			}
			// Wrapped in RuntimeException, including errors from selectApplet.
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

		// Null when no channel exists or getUid throws IOException; a non-null channel is asked
		// even if it is closed.
		byte[] uid = null;
		if (channel != null) {
			try {
				uid = channel.getUid();
			} catch (IOException e) {
				Log.d(logTag, "Get uid occured error : "+e.getMessage());
				e.printStackTrace();
			}
		}

		return uid;

	}

	@Override
	public boolean isCardConnected() {
		
		boolean result = false;
		
		// True once a session is open, even if no channel has been opened.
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
		// A null AID returns null instead of a result object and leaves the stored aid unchanged.
		if(aid == null){
			result = null;
		}else{
			try {
				
				// Stored before opening, so later reopens in exchange reuse it even if this open
				// fails.
				this.aid = aid;
				
				boolean isSuccess =  this.openChannel(seService);
				// false means there are no readers or none matches; it is reported as 3100 with a
				// 6A82 body, like the caught exceptions below.
				if(!isSuccess){
					Log.d(logTag,"Failed to select.");
					result.setResultCode(3100);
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
			} catch (SecurityException e) {
				// don't throw, set 6A82 response.
				try {
					// These four exception types become 3100 with a 6A82 body instead of
					// propagating. openChannel rethrows them unwrapped, so they are matched here.
					Log.w(logTag,"SecurityException no ara rule by aid : "+ByteUtil.byteArrayToHex(aid)+" and error msg: "+e.getMessage());
					result.setResultCode(3100);
					Log.d(logTag, "Responsed 6A82.");
					result.setResult(ByteUtil.hexToByteArray("6A82"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
			}catch(NoARARuleException e){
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
			}catch(AppletNotFoundException e){
				try {
					Log.w(logTag,"AppletNotFoundException no ara rule by aid : "+ByteUtil.byteArrayToHex(aid)+" and error msg: "+e.getMessage());
					result.setResultCode(3100);
					Log.d(logTag, "Responsed 6A82.");
					result.setResult(ByteUtil.hexToByteArray("6A82"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}catch (Exception e) {
				// Any other exception propagates wrapped in RuntimeException.
				e.printStackTrace();
				Log.e(logTag, "Cann't open logic channel when select applet: "+ e.getMessage());			
				throw new RuntimeException(e);
			}
		}
		
		return result;
	}

	/**
	 * Accepts any mode and does nothing.
	 */
	@Override
	public void setMode(byte mode) {
		
		
	}



}
