/*
 * Drives a transit e-purse applet on a secure element over a logical channel. It selects and
 * activates applets, reads the balance, binary records, logs and purse details, runs the load
 * command pair, and passes raw APDUs through. Most methods follow one path: wait for the channel,
 * select the applet by AID, send a SELECT for the ADF returned by getAdf, then exchange commands
 * and check each reply with RFCSMXIOHelper.processCardIOResult. The shared field transitAid
 * records the applet left selected and ready. Most selecting methods clear it first and set it
 * once the ADF is reached, and transit() refuses to run while it is null. initForLoad returns a
 * CreditForLoadReq, the type that creditForLoad takes.
 */
package com.solrilio.android.sdk.transit;

import android.content.Context;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.EncodeUtil;
import com.zallerix.rfcepayment.util.StringExtend;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;
import com.solrilio.android.nfc.io.smartcard.SMXIOFactory;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.transit.crs.ApduBuilder;
import com.solrilio.transit.crs.CrsTransitCardIO;
import com.solrilio.transit.crs.TransitApp;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import lombok.SneakyThrows;

public class TransitEPurseImpl extends TransitTsmUnifiedImpl implements RHGTransitEPurse{
	  /**
	   * Log tag; activeTransit and verifyPin log under the same text written as a literal.
	   */
	  private static final String TAG = "RHGTransitEPurseImpl";
	  

	  /**
	   * Builds the full I/O stack in order. The listener is created first because the factory
	   * needs it to open the logical channel, and crsAdapter wraps the resulting smxIO, so smxIO
	   * must exist before it.
	   */
	  public TransitEPurseImpl(Context paramContext, RHGServiceConnectedListener paramListener)
	    throws Exception
	  {
	   
	    // Chains to the base constructor with an empty second argument; the channel fields are
	    // filled in right after.
	    this(paramContext,"");
	    this.tsmChannel = new SmartIoListener(paramListener,this, "");
	    this.smxIO = SMXIOFactory.getLogicalChannelIO(paramContext, null, this.tsmChannel);
	    this.crsAdapter = new CrsTransitCardIO(this.smxIO);
	  }

	/**
	 * Bare constructor that only runs base setup; smxIO, tsmChannel and crsAdapter are left for
	 * the caller or the other constructor to set.
	 */
	public TransitEPurseImpl(Context paramContext, String paramString)	    throws Exception
	  {

		  super(paramContext,paramString);
	  }

	
	/**
	 * Returns a fixed 60-entry table of command byte arrays, each converted from a hex string;
	 * index order is the only structure.
	 */
	private byte[][] buildPresetApdus()
	  throws Exception
	{
		byte[][] arrayOfByte = new byte[60][];
		arrayOfByte[0] = ByteUtil.hexToByteArray("");
		arrayOfByte[1] = ByteUtil.hexToByteArray("");
		arrayOfByte[2] = ByteUtil.hexToByteArray("");
		arrayOfByte[3] = ByteUtil.hexToByteArray("");
		arrayOfByte[4] = ByteUtil.hexToByteArray("");
		arrayOfByte[5] = ByteUtil.hexToByteArray("");
		arrayOfByte[6] = ByteUtil.hexToByteArray("");
		arrayOfByte[7] = ByteUtil.hexToByteArray("");
		arrayOfByte[8] = ByteUtil.hexToByteArray("");
		arrayOfByte[9] = ByteUtil.hexToByteArray("");
		arrayOfByte[10] = ByteUtil.hexToByteArray("");
		arrayOfByte[11] = ByteUtil.hexToByteArray("");
		arrayOfByte[12] = ByteUtil.hexToByteArray("");
		arrayOfByte[13] = ByteUtil.hexToByteArray("");
		arrayOfByte[14] = ByteUtil.hexToByteArray("");
		arrayOfByte[15] = ByteUtil.hexToByteArray("");
		arrayOfByte[16] = ByteUtil.hexToByteArray("");
		arrayOfByte[17] = ByteUtil.hexToByteArray("");
		arrayOfByte[18] = ByteUtil.hexToByteArray("");
		arrayOfByte[19] = ByteUtil.hexToByteArray("");
		arrayOfByte[20] = ByteUtil.hexToByteArray("");
		arrayOfByte[21] = ByteUtil.hexToByteArray("");
		arrayOfByte[22] = ByteUtil.hexToByteArray("");
		arrayOfByte[23] = ByteUtil.hexToByteArray("");
		arrayOfByte[24] = ByteUtil.hexToByteArray("");
		arrayOfByte[25] = ByteUtil.hexToByteArray("");
		arrayOfByte[26] = ByteUtil.hexToByteArray("");
		arrayOfByte[27] = ByteUtil.hexToByteArray("");
		arrayOfByte[28] = ByteUtil.hexToByteArray("");
		arrayOfByte[29] = ByteUtil.hexToByteArray("");
		arrayOfByte[30] = ByteUtil.hexToByteArray("");
		arrayOfByte[31] = ByteUtil.hexToByteArray("");
		arrayOfByte[32] = ByteUtil.hexToByteArray("");
		arrayOfByte[33] = ByteUtil.hexToByteArray("");
		arrayOfByte[34] = ByteUtil.hexToByteArray("");
		arrayOfByte[35] = ByteUtil.hexToByteArray("");
		arrayOfByte[36] = ByteUtil.hexToByteArray("");
		arrayOfByte[37] = ByteUtil.hexToByteArray("");
		arrayOfByte[38] = ByteUtil.hexToByteArray("");
		arrayOfByte[39] = ByteUtil.hexToByteArray("");
		arrayOfByte[40] = ByteUtil.hexToByteArray("");
		arrayOfByte[41] = ByteUtil.hexToByteArray("");
		arrayOfByte[42] = ByteUtil.hexToByteArray("");
		arrayOfByte[43] = ByteUtil.hexToByteArray("");
		arrayOfByte[44] = ByteUtil.hexToByteArray("");
		arrayOfByte[45] = ByteUtil.hexToByteArray("");
		arrayOfByte[46] = ByteUtil.hexToByteArray("");
		arrayOfByte[47] = ByteUtil.hexToByteArray("");
		arrayOfByte[48] = ByteUtil.hexToByteArray("");
		arrayOfByte[49] = ByteUtil.hexToByteArray("");
		arrayOfByte[50] = ByteUtil.hexToByteArray("");
		arrayOfByte[51] = ByteUtil.hexToByteArray("");
		arrayOfByte[52] = ByteUtil.hexToByteArray("");
		arrayOfByte[53] = ByteUtil.hexToByteArray("");
		arrayOfByte[54] = ByteUtil.hexToByteArray("");
		arrayOfByte[55] = ByteUtil.hexToByteArray("");
		arrayOfByte[56] = ByteUtil.hexToByteArray("");
		arrayOfByte[57] = ByteUtil.hexToByteArray("");
		arrayOfByte[58] = ByteUtil.hexToByteArray("");
		arrayOfByte[59] = ByteUtil.hexToByteArray("");
		return arrayOfByte;
	}

	/**
	 * Splits a READ RECORD reply into TransLog entries, reading fields in card order with a
	 * running offset nRet. The entry count is (length - 2) / 22, which drops the trailing status
	 * bytes; for example, a 24-byte reply gives (24 - 2) / 22 = 1 entry.
	 */
	private TransLog[] parseTransLogs(byte[] bAllData)
			throws Exception {
		int len = 22;
		int nSize = (bAllData.length - 2) / len;
		TransLog[] tls = new TransLog[nSize];
		
		int nRet = 0;
		
		for (int i = 0; i < nSize; i++) {
			TransLog tl = new TransLog();
			
			byte[] temp = new byte[2];
			
			// Two-byte log number.
			temp[0] = bAllData[nRet++];
			temp[1] = bAllData[nRet++];
			tl.setLogNums(ByteUtil.byteArrayToShort(temp));
			
			// Only three bytes come from the card here; temp[0] stays zero, so the three bytes
			// fill the low positions of the four-byte int.
			temp = new byte[4];			
			temp[1] = bAllData[nRet++];
			temp[2] = bAllData[nRet++];
			temp[3] = bAllData[nRet++];
			tl.setOverDraftLimit(ByteUtil.byteArrayToInt(temp,0));
			
			temp = new byte[4];
			temp[0] = bAllData[nRet++];
			temp[1] = bAllData[nRet++];
			temp[2] = bAllData[nRet++];
			temp[3] = bAllData[nRet++];
			tl.setTransAmt(ByteUtil.byteArrayToInt(temp, 0));
			
			// One-byte transaction type, followed by a six-byte terminal id.
			tl.setTransType(bAllData[nRet++]);
			
			temp = new byte[6];
			temp[0] = bAllData[nRet++]; 
			temp[1] = bAllData[nRet++]; 
			temp[2] = bAllData[nRet++]; 
			temp[3] = bAllData[nRet++]; 
			temp[4] = bAllData[nRet++]; 
			temp[5] = bAllData[nRet++];
			tl.setTerminalID(temp);
			
			// Four date bytes and three time bytes are turned into strings, joined with a space
			// and parsed together into one Date.
			temp = new byte[4];
			temp[0] = bAllData[nRet++];
			temp[1] = bAllData[nRet++];
			temp[2] = bAllData[nRet++];
			temp[3] = bAllData[nRet++];
			
			String sTime = ByteUtil.dateBytesToString(temp) + " ";
			temp = new byte[3];
			temp[0] = bAllData[nRet++];
			temp[1] = bAllData[nRet++];
			temp[2] = bAllData[nRet++];
			sTime += ByteUtil.timeBytesToString(temp);
			Date dTime = StringExtend.string2Date(sTime);
			// Copies the parsed time into a new Date object before it is stored on the log.
			Date nextTime = new Date();
			nextTime.setTime(dTime.getTime());
			tl.setTransTime(nextTime);
			tls[i] = tl;
		}
		
		return tls;
	}

	/**
	 * Makes the given AID the active transit applet. It selects a fixed applet and reads the
	 * currently active AID. If that AID is already the requested one, it reselects transitAid and
	 * returns true. Otherwise it deactivates the current AID, activates the requested one,
	 * confirms the change, and finally reselects transitAid. The first select sets activeResult,
	 * and later failures only set it to false, so the result is true only if that select and every
	 * later checked step succeeded. A failed deactivation returns false at once.
	 */
	@Override
	@SneakyThrows
	public boolean activeTransit(byte[] paramArrayOfByte)
	{
		  boolean activeResult = false;
		  Log.d("RHGTransitEPurseImpl", "activeTransit :" + ByteUtil.byteArrayToHex(paramArrayOfByte));
		  Log.d("RHGTransitEPurseImpl", "");
		 	
		    // The result of this first select decides the starting value of activeResult.
		    RFCIOResult selectResult = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		    if (!RFCSMXIOHelper.processCardIOResult(selectResult))
		    {
		      Log.e("RHGTransitEPurseImpl", "" + ByteUtil.byteArrayToHex(selectResult.getResult()));
		      activeResult = false;
		    }else {
		    	activeResult = true;
			}
		   /**
		    * get the actived aid 
		    */
		    byte[] arrayOfByte1 = ApduBuilder.buildGetDataAltCommand();
		    Log.d("RHGTransitEPurseImpl", "prepareGetActiveAppAPDU: " + ByteUtil.byteArrayToHex(arrayOfByte1));
		    // The active AID is taken from the GET DATA reply by dropping five leading and five
		    // trailing bytes. For example, a 20-byte reply gives a 10-byte AID from offsets 5 to
		    // 14. A reply of 10 bytes or fewer leaves aid null, and the method goes straight to
		    // activation.
		    RFCIOResult localRFCIOResult1 = this.smxIO.exchange(arrayOfByte1);
		    Log.d("RHGTransitEPurseImpl", "GetActiveApp result: " + ByteUtil.byteArrayToHex(localRFCIOResult1.getResult()));
		     
		    byte[] aid = null;
		    if((localRFCIOResult1.getResult().length > 10)){
		    	int nLen = localRFCIOResult1.getResult().length - 10;
		    	aid = new byte[nLen];
		    	System.arraycopy(localRFCIOResult1.getResult(), 5,aid, 0, aid.length);
		    	 Log.d("RHGTransitEPurseImpl", "The actively aid! "+ ByteUtil.byteArrayToHex(aid));
		    }
		    Log.d("RHGTransitEPurseImpl", "select CRS!");
		    // Selects the fixed applet again before issuing the activate or deactivate commands.
		    RFCIOResult selectResult1 = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		    if (!RFCSMXIOHelper.processCardIOResult(selectResult1))
		    {
		      Log.e("RHGTransitEPurseImpl", "select A00000015143525300 return: " + ByteUtil.byteArrayToHex(selectResult1.getResult()));
		      activeResult = false;
		    }
		    // If the requested AID is already active, no commands that change state are sent.
		    if(aid != null){
		    	if(ByteUtil.compareByte(paramArrayOfByte, aid)){
		    		 Log.d("RHGTransitEPurseImpl", "The aid was activated! ");
			    	/**
			    	  * reselect the aid
			    	  */
					    
			    		if(transitAid != null){
			    			
							Log.d("RHGTransitEPurseImpl", "transitAID :" +  ByteUtil.byteArrayToHex(transitAid));
							RFCIOResult selectResult2 = smxIO.selectApplet(transitAid);
						    if (!RFCSMXIOHelper.processCardIOResult(selectResult2))
						    {
						    	Log.e("RHGTransitEPurseImpl", "select transit aid: " +  ByteUtil.byteArrayToHex(paramArrayOfByte) + " return: " + ByteUtil.byteArrayToHex(selectResult2.getResult()));
						    }
						}
			    	return true; 
			    }else{
			    		 // Deactivates the AID that is currently active before activating the new
			    		 // one; if the card refuses, the method returns false without trying
			    		 // activation.
			    		 byte[] arrayOfByte2 = buildApduWithP2Zero(aid);
			    		    Log.d("RHGTransitEPurseImpl", "prepareDeactivationPayAPDU: " + ByteUtil.byteArrayToHex(arrayOfByte2));
			    		    RFCIOResult localRFCIOResult2 = this.smxIO.exchange(arrayOfByte2);
			    		    Log.e("RHGTransitEPurseImpl", "CRS deactive" + ByteUtil.byteArrayToHex(aid) + " return: " + ByteUtil.byteArrayToHex(localRFCIOResult2.getResult()));
			    		    if (!RFCSMXIOHelper.processCardIOResult(localRFCIOResult2))
			    		    {
			    		      return false;
			    		    }
			    }
		    }
		 
		    /**
		     * start to activation 
		     */
		    byte[] arrayOfByte3 = buildApduWithP2One(paramArrayOfByte);
		    // Activation command for the requested AID; on failure the method still goes on to the
		    // confirmation steps, with activeResult already false.
		    Log.d("RHGTransitEPurseImpl", "prepareActivationPayAPDU: " + ByteUtil.byteArrayToHex(arrayOfByte3));
		    RFCIOResult localRFCIOResult3 = this.smxIO.exchange(arrayOfByte3);
		    if (!RFCSMXIOHelper.processCardIOResult(localRFCIOResult3))
		    {
		      Log.e("RHGTransitEPurseImpl", "CRS active" + ByteUtil.byteArrayToHex(paramArrayOfByte) + " return: " + ByteUtil.byteArrayToHex(localRFCIOResult3.getResult()));
		      activeResult = false;
		    }
		    
		    RFCIOResult selectResult3 = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		    if (!RFCSMXIOHelper.processCardIOResult(selectResult3))
		    {
		      Log.e("RHGTransitEPurseImpl", "" + ByteUtil.byteArrayToHex(selectResult3.getResult()));
		      activeResult = false;
		    }
		    
		 
			    // Queries the card about the requested AID after activation; a failing status
			    // marks the result false.
			    byte[] arrayOfByte4 = ApduBuilder.buildGetDataType3Command(paramArrayOfByte);
			    Log.d("RHGTransitEPurseImpl", "prepareActiveAPDU: " + ByteUtil.byteArrayToHex(arrayOfByte4));
			    RFCIOResult localRFCIOResult4 = this.smxIO.exchange(arrayOfByte4);
			    Log.d("RHGTransitEPurseImpl", "ActiveApp result: " + ByteUtil.byteArrayToHex(localRFCIOResult4.getResult()));
			    if (!RFCSMXIOHelper.processCardIOResult(localRFCIOResult4))
			    {
			      Log.e("RHGTransitEPurseImpl", "Active" + ByteUtil.byteArrayToHex(paramArrayOfByte) + " return: " + ByteUtil.byteArrayToHex(localRFCIOResult4.getResult()));
			      activeResult = false;
			    }

		    /**
		     * reselect the aid in case of the select CRS
		     */
		    if(transitAid != null){
				Log.d("RHGTransitEPurseImpl", "transitAID :" +  ByteUtil.byteArrayToHex(transitAid));
				RFCIOResult selectResult4 = smxIO.selectApplet(transitAid);
			    if (!RFCSMXIOHelper.processCardIOResult(selectResult4))
			    {
			    	Log.e("RHGTransitEPurseImpl", "select transit aid: " +  ByteUtil.byteArrayToHex(paramArrayOfByte) + " return: " + ByteUtil.byteArrayToHex(selectResult4.getResult()));
			    	activeResult = false;
			    }
			}
	    return activeResult;
	}

	/**
	 * Sends the purchase command built from the request's trade time and MAC2. On a success
	 * status, the TAC is the first four bytes of the reply; otherwise only result=false is set. No
	 * applet is selected here, so the applet selected by earlier calls must still be current.
	 */
	@Override
	public CreditForLoadResp creditForLoad(
			CreditForLoadReq paramCreditForLoadReq) {

		CreditForLoadResp cfl = new CreditForLoadResp();

		// Blocks until the channel is ready before the exchange.
		waitForSmxIO(smxIO);

		byte[] bCmd = TransitApdu.buildPurchaseApdu(paramCreditForLoadReq.getTradeTime(), paramCreditForLoadReq.getMac2());
		
		Log.d(TAG, ByteUtil.byteArrayToHex(bCmd));

		RFCIOResult rio = smxIO.exchange(bCmd, 0, bCmd.length);
		
		Log.d(TAG, ByteUtil.byteArrayToHex(rio.getResult()));

		// The TAC copy assumes the successful reply holds at least four bytes.
		if (RFCSMXIOHelper.processCardIOResult(rio)) {
			cfl.setResult(true);			
			byte[] bTacs = new byte[4];
			System.arraycopy(rio.getResult(), 0, bTacs, 0, 4);
			cfl.setTac(bTacs);			
		} else {
			cfl.setResult(false);
		}

		return cfl;
	}

	//get balance
	@Override
	@SneakyThrows
	public float getBalance(byte[] aid) {

		try {

		String str = getAdf(ByteUtil.byteArrayToHex(aid));
		
		// Builds an ISO 7816 SELECT with P1 and P2 zero and Lc equal to the byte length of the ADF
		// hex. For example, an 8-character ADF gives "00A4000004" followed by the ADF.
		String selectAdfCommand = String.format("00A40000%02X", str.length() / 2) + str;

		Log.i(TAG, "Select AID: " + ByteUtil.byteArrayToHex(aid));

		waitForSmxIO(smxIO);

		RFCIOResult selectResult = smxIO.selectApplet(aid);

		Log.d(TAG, "Select aid Return: "
				+ ByteUtil.byteArrayToHex(selectResult.getResult()));

		if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
			transitAid = null;
			throw new Exception(EncodeUtil.getHexString(selectResult.getResult()));
		}

		float addAmount = 0;

		if (ByteUtil.compareByte(aid, ByteUtil.hexToByteArray(""))) {
			selectResult = smxIO.exchange(ByteUtil
					.hexToByteArray(selectAdfCommand));

			Log.d(TAG, "select adf Return: "
					+ ByteUtil.byteArrayToHex(selectResult.getResult()));

			if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
				transitAid = null;
				throw new Exception(EncodeUtil
						.getHexString(selectResult.getResult()));
			}

			// The PIN step runs only in this branch and uses the inherited defaultPin.
			byte[] pinMac = TransitApdu.buildPinVerifyApdu(defaultPin);
			
			Log.d(TAG, "verify PIN");

			RFCIOResult pinResult = smxIO
					.exchange(pinMac, 0, pinMac.length);

			Log.d(TAG, "verify PIN response: "
					+ ByteUtil.byteArrayToHex(pinResult.getResult()));

			if (!RFCSMXIOHelper.processCardIOResult(pinResult)) {
				transitAid = null;
				throw new Exception(EncodeUtil
						.getHexString(pinResult.getResult()));
			}

			// Set before the init-load command, so that command runs with transitAid already set;
			// the catch clears it again if the command fails.
			transitAid = aid;

			byte[] cmd = TransitApdu.buildInitLoadApdu((byte)0x01);
			
			Log.d(TAG, ByteUtil.byteArrayToHex(cmd));

			RFCIOResult rio = smxIO.exchange(cmd, 0, cmd.length);

			Log.d(TAG, ByteUtil.byteArrayToHex(rio.getResult()));

			if (RFCSMXIOHelper.processCardIOResult(rio)) {
				// Balance is parsed from the init-load reply with the second argument 02 in both
				// branches.
				addAmount = TransitApdu.parseBalance(rio.getResult(), (byte)02);
			} else {
				transitAid = null;
				throw new Exception(EncodeUtil.getHexString(rio
						.getResult()));
			}
		} else {
			selectResult = smxIO
					.exchange(ByteUtil.hexToByteArray(selectAdfCommand));

			if (RFCSMXIOHelper.processCardIOResult(selectResult)) {
                byte[] cmd = TransitApdu.buildInitLoadApdu((byte)0x02);
				
				Log.d(TAG, ByteUtil.byteArrayToHex(cmd));

				RFCIOResult rio = smxIO.exchange(cmd, 0, cmd.length);

				Log.d(TAG, ByteUtil.byteArrayToHex(rio.getResult()));

				if (RFCSMXIOHelper.processCardIOResult(rio)) {
					addAmount = TransitApdu.parseBalance(rio.getResult(), (byte)02);
				} else {
					transitAid = null;
					throw new Exception(EncodeUtil.getHexString(rio
							.getResult()));
				}
				
				// In this branch transitAid is set only after the balance has been read.
				transitAid = aid;

			} else {
				transitAid = null;
				Log.e(TAG, "Select Return2: "
						+ ByteUtil.byteArrayToHex(selectResult.getResult()));
				throw new Exception(EncodeUtil.getHexString(selectResult
						.getResult()));
			}
		}

		return addAmount;
		} catch (Exception e) {
			transitAid = null;
			throw e;
		}
	}

	//init for load
	@Override
	@SneakyThrows
	public CreditForLoadReq initForLoad(InitForLoadReq initForLoadReq) {
		
		bluetoothEnabled = initForLoadReq.isOTALoad();

		CreditForLoadReq cfl = new CreditForLoadReq();
		
		retryCount = initForLoadReq.getTranAmount();
		keyIndex = initForLoadReq.getTranType();

		String input = null;
		// The length parity of the MSISDN decides whether a prefix is put before it ahead of hex
		// conversion; the result is passed as the terminal-id argument of the init command.
		if(initForLoadReq.getMsisdn().length()%2 != 0) {
			input = "" + initForLoadReq.getMsisdn();
		} else {
			input = initForLoadReq.getMsisdn();
		}
		
		Log.d(TAG, "terminalID: " + input);

		byte[] bCmd = TransitApdu.buildDebitInitApdu(keyIndex, retryCount,
				ByteUtil.hexToByteArray(input),(byte) 1);

		waitForSmxIO(smxIO);
		
		Log.d(TAG, "initForLoad :" + ByteUtil.byteArrayToHex(bCmd));

		RFCIOResult result = smxIO.exchange(bCmd, 0, bCmd.length);
		
		Log.d(TAG, "initForLoad response:" + ByteUtil.byteArrayToHex(result.getResult()));

		// Only six parsed fields are copied into the returned object; the rest of the parsed
		// request is not returned.
		if (RFCSMXIOHelper.processCardIOResult(result)) {
			
			CreditForLoadReq creditForloadReq = TransitApdu.parseCreditForLoadReq(result.getResult());
			
			cfl.setDLKAlg(creditForloadReq.getDLKAlg());
			cfl.setDLKVer(creditForloadReq.getDLKVer());
			cfl.setEpbalance(creditForloadReq.getEpbalance());
			cfl.setIcc(creditForloadReq.getIcc());
			cfl.setMac1(creditForloadReq.getMac1());
			cfl.setPurseTransNO(creditForloadReq.getPurseTransNO());
		} else {
			throw new Exception(EncodeUtil.getHexString(result.getResult()));
		}

		return cfl;
	}

	@Override
	public boolean isCardConnected() {		
		// Returns false after shutdown(), because smxIO is then null.
		return smxIO != null ? smxIO.isCardConnected() : false;
	}

	//isdefaultTransit
	@Override
	public boolean isDefaultTransit(byte[] aid) {

		Log.d(TAG, "isDefaultTransit");
		TransitApp ta = crsAdapter.getSelectedApp();
		
		if (transitAid != null) {
			Log.d(TAG, "transitAID :" + ByteUtil.byteArrayToHex(transitAid));

			// The reselect result is not checked.
			smxIO.selectApplet(transitAid);
		}

		return ta == null || ta.getAid() == null ? false : ByteUtil.compareByte(
				aid, ta.getAid());
	}

	//isInstalled
	@Override
	public boolean isInstall(byte[] aid) {
		transitAid = null;
		return RFCSMXIOHelper
				.processCardIOResult(smxIO.selectApplet(aid));
	}

	//is personalized
	@Override
	@SneakyThrows
	public boolean isPersonalized(byte[] aid) {

		String str = getAdf(ByteUtil.byteArrayToHex(aid));
		
		String selectAdfCommand = String.format("00A40000%02X", str.length() / 2) + str;
		
		waitForSmxIO(smxIO);
		
		transitAid = null;
		
		if( smxIO != null ) {
			RFCIOResult selectResult = smxIO.selectApplet(aid);

			Log.d(TAG, "isPersonalized Select AID Return: "
					+ ByteUtil.byteArrayToHex(selectResult.getResult()));
			
			if (RFCSMXIOHelper.processCardIOResult(selectResult)) {

				selectResult = smxIO.exchange(ByteUtil
						.hexToByteArray(selectAdfCommand));

				Log.d(TAG, "isPersonalized Select ADF Return: "
							+ ByteUtil.byteArrayToHex(selectResult.getResult()));

				if (RFCSMXIOHelper.processCardIOResult(selectResult)) {
		
					try {
						getBalance(aid);
						return true;
					} catch (Exception e) {
						// not personalized
					}
				}
			}
		} else {
			Log.e(TAG, "smartio is null");
		}

		return false;
	}

	//read record
	@Override
	@SneakyThrows
	public byte[] readRecord(byte[] aid, byte sfi) {

		byte[] _return = null;

		waitForSmxIO(smxIO);

		String str = getAdf(ByteUtil.byteArrayToHex(aid));
		
		String selectAdfCommand = String.format("00A40000%02X", str.length() / 2) + str;

		transitAid = null;
		
		if (smxIO != null) {
			
		RFCIOResult selectResult = smxIO.selectApplet(aid);

		Log.d(TAG, "Select aid Return: "
				+ ByteUtil.byteArrayToHex(selectResult.getResult()));

		if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
			return _return;
		}

			selectResult = smxIO.exchange(ByteUtil
					.hexToByteArray(selectAdfCommand));

			Log.d(TAG, "Select adf Return: "
					+ ByteUtil.byteArrayToHex(selectResult.getResult()));

			if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
				return _return;
			}
		}

		// Sets the top bit of the file id for the read command; for example, 0x15 becomes 0x95.
		sfi = (byte) (sfi | 0x80);

		// Set before the read, so transit() stays allowed even if the read reply is a failure.
		transitAid = aid;

		byte[] cmd = TransitApdu.buildReadBinaryApdu(sfi);
		
		Log.d(TAG, "" + ByteUtil.byteArrayToHex(cmd));

		RFCIOResult rio = smxIO.exchange(cmd);

		_return = rio.getResult();

		return _return;
	}

	// read transit logs
	@Override
	@SneakyThrows
	public TransLog[] readTranLogs(byte[] aid) {

		TransLog[] _return = null;
		byte[] _logData = null;
		String str = getAdf(ByteUtil.byteArrayToHex(aid));
		
		String selectAdfCommand = String.format("00A40000%02X", str.length() / 2) + str;
		
		waitForSmxIO(smxIO);
		
		transitAid = null;
			
			RFCIOResult selectResult = smxIO.selectApplet(aid);

			Log.d(TAG, "Select aid Return: "
					+ ByteUtil.byteArrayToHex(selectResult.getResult()));

			if (RFCSMXIOHelper.processCardIOResult(selectResult)) {
				
				if (ByteUtil.compareByte(aid, ByteUtil.hexToByteArray(""))) {
				selectResult = smxIO.exchange(ByteUtil
							.hexToByteArray(selectAdfCommand));
					
					Log.d(TAG, "select adf Return: "
							+ ByteUtil.byteArrayToHex(selectResult.getResult()));

					if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
						return _return;
					}

					byte[] pinMac = TransitApdu.buildPinVerifyApdu(defaultPin);
					
					Log.d(TAG, "verify PIN");

					RFCIOResult pinResult = smxIO.exchange(pinMac, 0,
							pinMac.length);
					Log.d(TAG, "verify PIN response: "
							+ ByteUtil.byteArrayToHex(pinResult.getResult()));
					// A failed PIN check throws instead of returning null; a failed select returns
					// null.
					if (!RFCSMXIOHelper.processCardIOResult(pinResult)) {
						throw new Exception(EncodeUtil
								.getHexString(pinResult.getResult()));
					}
				} else {
					
					selectResult = smxIO.exchange(ByteUtil.hexToByteArray(selectAdfCommand));
					
					Log.d(TAG, "select adf Return2: " + ByteUtil.byteArrayToHex(selectResult.getResult()));

					if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
						return _return;
					}
				}

				// Set before the log reads, so a failed read does not clear it.
				transitAid = aid;
					
				Vector _logs = new Vector();

				for (int i = 1; i < 11; i++) {

					byte[] cmdPreLog = RFCSMXIOHelper.getCmdApduNoLc(
							(byte) 0x00, (byte) 0xB2, (byte) i, (byte) 0xC4,
							(byte) 0);
					RFCIOResult rioPreLog = smxIO.exchange(cmdPreLog, 0,
							cmdPreLog.length);
					// A record that is absent or fails its status is skipped, and the loop goes on
					// to the next command.
					if (RFCSMXIOHelper.processCardIOResult(rioPreLog)) {
						_logData = rioPreLog.getResult();
						Log.d(TAG, "resdata: " + ByteUtil.byteArrayToHex(_logData));
						TransLog[] purseLogs = parseTransLogs(_logData);
						Log.d(TAG, "purseLogs amount: " + purseLogs[0].transAmt);
						_logs.add(purseLogs[0]);
					}

					byte[] cmdLoad = RFCSMXIOHelper.getCmdApduNoLc(
							(byte) 0x00, (byte) 0xB2, (byte) i, (byte) 0xD4,
							(byte) 0);
					RFCIOResult rioLoad = smxIO.exchange(cmdLoad, 0,
							cmdLoad.length);
					if (RFCSMXIOHelper.processCardIOResult(rioLoad)) {
						_logData = rioLoad.getResult();
						Log.d(TAG, "resdata: " + ByteUtil.byteArrayToHex(_logData));
						TransLog[] loadedLogs = parseTransLogs(_logData);
						Log.d(TAG, "purseLogs amount: " + loadedLogs[0].transAmt);
						_logs.add(loadedLogs[0]);
					}

					byte[] cmdCens = RFCSMXIOHelper.getCmdApduNoLc(
							(byte) 0x00, (byte) 0xB2, (byte) i, (byte) 0x84,
							(byte) 0);
					RFCIOResult rioCens = smxIO.exchange(cmdCens, 0,
							cmdCens.length);
					if (RFCSMXIOHelper.processCardIOResult(rioCens)) {
						_logData = rioCens.getResult();
						Log.d(TAG, "resdata: " + ByteUtil.byteArrayToHex(_logData));
						TransLog[] cenLogs = parseTransLogs(_logData);
						Log.d(TAG, "purseLogs amount: " + cenLogs[0].transAmt);
						_logs.add(cenLogs[0]);
					}

				}

				// Reverses the collected order; for example, entries collected as a, b, c are
				// returned as c, b, a.
				if (_logs.size() > 0) {
					_return = new TransLog[_logs.size()];
					for (int i = 0; i < _logs.size(); i++) {
						_return[i] = (TransLog) _logs
								.elementAt(_logs.size() - (i + 1));
					}
				}
			} 

		return _return;
	}

	//retrieve access token
	@Override
	public String retrieveAccessToken(byte[] equipmentID) {
		// Same as the two-argument form with no ODF.
		return retrieveAccessToken(equipmentID, null);
	}

	@Override
	public String retrieveAccessToken(byte[] equipmentID, byte[] appOdf) {
		
		byte[] eid = new byte[16];
		Random r = new SecureRandom();
		r.nextBytes(eid);

		accessToken = ByteUtil.byteArrayToHex(equipmentID);
		
		if (appOdf != null) {
			accessToken += ByteUtil.byteArrayToHex(appOdf);
		}

		accessToken += ByteUtil.byteArrayToHex(eid);
		Log.d(TAG, "AccessToken created");
		return accessToken;
	}

	//retrive propose information
	@Override
	@SneakyThrows
	public PurseInfo retrivelPurseInfo(byte[] aid) {

		PurseInfo pi = null;
		byte[] _return = null;

		String str = getAdf(ByteUtil.byteArrayToHex(aid));
		
		String selectAdfCommand = String.format("00A40000%02X", str.length() / 2) + str;
		
		transitAid = null;
		
		waitForSmxIO(smxIO);
			
			RFCIOResult selectResult = smxIO.selectApplet(aid);

			Log.d(TAG, "Select aid Return: "
					+ ByteUtil.byteArrayToHex(selectResult.getResult()));

			if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
				return pi;
			}
			
			pi = new PurseInfo();
			
			if (ByteUtil.compareByte(aid, ByteUtil.hexToByteArray(""))) {
				selectResult = smxIO.exchange(ByteUtil
						.hexToByteArray(selectAdfCommand));
				
				
				Log.d(TAG, "select adf Return: "
						+ ByteUtil.byteArrayToHex(selectResult.getResult()));

				if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
					return null;
				}
			} else {
				// Outside the constant-AID branch, app info is read at the applet level before the
				// ADF select; only deposit, sequence number and sale time are taken from this
				// read.
				byte[] cmdPI = TransitApdu.buildReadAppInfoApdu();

				Log.d(TAG, "Read purseInfo: " + ByteUtil.byteArrayToHex(cmdPI));

				// Sends only the first five bytes of the built command.
				RFCIOResult rioPI = smxIO.exchange(cmdPI, 0, 5);
				_return = rioPI.getResult();
				if (RFCSMXIOHelper.processCardIOResult(rioPI)) {
					byte[] content = new byte[2];
					System.arraycopy(_return, 6, content, 0, 2);
					pi.setDeposit(ByteUtil.byteArrayToHex(content));
					
					content = new byte[8];
					System.arraycopy(_return, 8, content, 0, 8);
					pi.setAppSequenceNumber(ByteUtil.byteArrayToHex(content));
					
					content = new byte[4];
					System.arraycopy(_return, 32, content, 0, 4);
					pi.setSellCardTime(ByteUtil.byteArrayToHex(content));
				}
				
				selectResult = smxIO.exchange(ByteUtil.hexToByteArray(selectAdfCommand));
				
				Log.d(TAG, "select adf Return2: " + ByteUtil.byteArrayToHex(selectResult.getResult()));
				
				if (!RFCSMXIOHelper.processCardIOResult(selectResult)) {
					return pi;
				}
			}

			// Set once the ADF is selected; the reads below run with transitAid set, whether or
			// not they succeed.
			transitAid = aid;
				
			byte[] cmdPI = TransitApdu.buildReadAppInfoApdu();
			
			Log.d(TAG, "Read purseInfo: " + ByteUtil.byteArrayToHex(cmdPI));

			// Same app-info command, now sent inside the ADF, and its reply is read with a
			// different field layout than the earlier read.
			RFCIOResult rioPI = smxIO.exchange(cmdPI, 0, 5);
			
			_return = rioPI.getResult();
			if (RFCSMXIOHelper.processCardIOResult(rioPI)) {
				// issue mark
				pi.setCardMainType(ByteUtil.byteToHex(_return[0]));
				pi.setCardSubType(ByteUtil.byteToHex(_return[1]));
				pi.setCardMarking(ByteUtil.byteToHex(_return[2]));
				
				byte[] temp = new byte[4];
				System.arraycopy(_return, 3, temp, 0, 4);
				pi.setInspectionDate(ByteUtil.byteArrayToHex(temp));
				pi.setAppStartMarking(ByteUtil.byteToHex(_return[7]));
				pi.setAppBitmap(ByteUtil.byteToHex(_return[8]));
				
				// Reuses the four-byte temp for the last-load date at offsets 9 to 12.
				System.arraycopy(_return, 9, temp, 0, 4);
				pi.setLastLoadDate(ByteUtil.byteArrayToHex(temp));
				
				temp = new byte[2];
				System.arraycopy(_return, 13, temp, 0, 2);
				pi.setLoadNum(ByteUtil.byteArrayToHex(temp));
				
				temp = new byte[16];
				System.arraycopy(_return, 32, temp, 0, 16);
				pi.setBitmapData(ByteUtil.byteArrayToHex(temp));
								
			}
			

			byte[] cmdAppIDTime = TransitApdu.readPurseInfoCommand();
			Log.d(TAG, "Read purseInfo: "
					+ ByteUtil.byteArrayToHex(cmdAppIDTime));

			// The reply holds issuer, city and industry ids in two-byte groups, followed by app
			// type and version at offsets 8 and 9. The two-byte temp is reused for each group.
			RFCIOResult rioAppIDTime = smxIO.exchange(cmdAppIDTime, 0, 5);
			_return = rioAppIDTime.getResult();
			if (RFCSMXIOHelper.processCardIOResult(rioAppIDTime)) {
				pi.setAppType(_return[8]);
				pi.setAppVersion(_return[9]);
				
				byte[] temp = new byte[2];
				System.arraycopy(_return, 0, temp, 0, 2);
				pi.setIssueID(ByteUtil.byteArrayToHex(temp));
				
				System.arraycopy(_return, 2, temp, 0, 2);
				pi.setCityID(ByteUtil.byteArrayToHex(temp));
				
				System.arraycopy(_return, 4, temp, 0, 2);
				pi.setIndustryID(ByteUtil.byteArrayToHex(temp));
				
				System.arraycopy(_return, 10, temp, 0, 2);
				pi.setInterconnectionMarking(ByteUtil
						.byteArrayToHex(temp));
				
				temp = new byte[8];
				System.arraycopy(_return, 12, temp, 0, 8);
				pi.setPurseID(ByteUtil.byteArrayToHex(temp));
				
				temp = new byte[4];
				System.arraycopy(_return, 20, temp, 0, 4);
				// Both dates go through dcodeCnLength, then a date string, then a Date.
				pi.setAppBeginData(StringExtend
						.string2Date(ByteUtil
								.dateBytesToString(EncodeUtil
										.dcodeCnLength(temp))));
				
				temp = new byte[4];
				System.arraycopy(_return, 24, temp, 0, 4);
				pi.setAppEfectData(StringExtend
						.string2Date(ByteUtil
								.dateBytesToString(EncodeUtil
										.dcodeCnLength(temp))));
				
				byte[] fullFCI = new byte[] { _return[28], _return[29] };
				pi.setAppFCI(ByteUtil.byteArrayToHex(fullFCI));
			}
			
			byte[] cmdAppInfo = TransitApdu.buildReadCardInfoApdu();
			Log.d(TAG, "Read purseInfo: "
					+ ByteUtil.byteArrayToHex(cmdAppInfo));

			// Card-holder name and id are built with the platform default charset from fixed-width
			// fields of 20 and 32 bytes, so padding bytes stay in the strings.
			RFCIOResult rioAppInfo = smxIO
					.exchange(cmdAppInfo, 0, 5);
			_return = rioAppInfo.getResult();
			if (RFCSMXIOHelper.processCardIOResult(rioAppInfo)) {
				_return = rioAppInfo.getResult();
				pi.setCardType(_return[0]);
				pi.setIssueEmploye(_return[1]);
				
				byte[] temp = new byte[20];
				System.arraycopy(_return, 2, temp, 0, 20);
				pi.setCardHolderName(new String(temp));
				
				temp = new byte[32];
				System.arraycopy(_return, 22, temp, 0, 32);
				pi.setCardHolderID(new String(temp));
				
				pi.setCardHolderIDType(_return[54]);
			}
		

		return pi;
	}

	@Override
	public void shutdown() {
		// Releases the channel and nulls it; methods that call smxIO without a null check should
		// not be used after this.
		if (smxIO != null) {
			smxIO.destroy();
			smxIO = null;
		}
	}

	//transit
	@Override
	@SneakyThrows
	public byte[] transit(byte[] paramArrayOfByte) {
		// SELECT by name is not allowed through this channel
		if ((paramArrayOfByte[0] == 0) && (paramArrayOfByte[1] == -92)
				&& (paramArrayOfByte[2] == 4)) {
			throw new Exception("invalid apdu!");
		}

		if (transitAid == null) {
			throw new Exception("Please perform getBalance method after !");
		}

		// Sent in full with no status check; the caller reads the status from the returned bytes.
		RFCIOResult iResult = this.smxIO.exchange(paramArrayOfByte);

		return iResult.getResult();
	}

	@Override
	@SneakyThrows
	public boolean verifyPin(byte[] paramArrayOfByte, String paramString)
	{
		boolean ret = false;
    	String str = getAdf(ByteUtil.byteArrayToHex(paramArrayOfByte));
	    String appAdf = String.format("00A40000%02X", str.length() / 2) + str;
	    transitAid = null;
	     RFCIOResult localRFCIOResult1 = null;
		
			waitForSmxIO(smxIO);
			localRFCIOResult1 = this.smxIO.selectApplet(paramArrayOfByte);
			 Log.d("RHGTransitEPurseImpl", "Select aid Return1: " + ByteUtil.byteArrayToHex(localRFCIOResult1.getResult()));
			if(RFCSMXIOHelper.processCardIOResult(localRFCIOResult1)){
				
		       localRFCIOResult1 = this.smxIO.exchange(ByteUtil.hexToByteArray(appAdf));
		       Log.d("RHGTransitEPurseImpl", "select adf Return2: " + ByteUtil.byteArrayToHex(localRFCIOResult1.getResult()));
		       
		       if(RFCSMXIOHelper.processCardIOResult(localRFCIOResult1)){
		    	   // Set once the ADF is selected, before the PIN check, so transit() is allowed
		    	   // even when no PIN is checked.
		    	   transitAid = paramArrayOfByte;
		    	   
		    	   if(paramString != null)
		    	   {
		    		 	byte[] pinMac = TransitApdu.buildPinVerifyApdu(paramString);
						
						Log.d(TAG, "verify PIN");

						RFCIOResult pinResult = smxIO.exchange(pinMac, 0,
								pinMac.length);

						Log.d(TAG, "verify PIN response: "
								+ ByteUtil.byteArrayToHex(pinResult.getResult()));

						if (!RFCSMXIOHelper.processCardIOResult(pinResult)) {
							throw new Exception(EncodeUtil
									.getHexString(pinResult.getResult()));
						}
		    		 	ret = true;
		    	   }
		       }
			}
		       
	     return ret;  
	
	}
}
