/*
 * Drives payment applets on a secure element through an RFCSMXIO channel. Each operation selects
 * an applet or exchanges APDUs built by APDUHelper, checks the status with
 * RFCSMXIOHelper.processCardIOResult, then parses the raw response bytes. Application lists come
 * from PSE records or from the PPSE select response, parsed into PaymentApp objects, and the
 * getPayment lookups filter those lists by AID. The balance read, the card-info read and
 * isExistPayment4PSE send commands without selecting first, so they act on whichever applet the
 * channel last selected. isPersonalized selects the configured aid before it reads the balance.
 */
package com.solrilio.cash.crs;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.exception.RFCSmartCardException;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;
import com.solrilio.cash.APDUHelper;
import com.solrilio.cash.Constants;
import com.solrilio.cash.ECashService;
import com.solrilio.cash.EcashCardInfo;
import com.solrilio.cash.PSERecord;
import com.solrilio.cash.PaymentApp;
import com.solrilio.sptsm.client.topup.records.TopupRecords;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * E-cash card services over a secure element channel.
 */
public class ECashServiceImpl implements ECashService {
	/**
	 * Channel used by every card method; the no-argument and aid-only constructors leave it null.
	 */
	RFCSMXIO smxIO = null;
	boolean flag = false;
	/**
	 * Hex string of the applet selected by isInstalled, isPersonalized and selectECash; those
	 * methods handle a null value.
	 */
	String aid = "";
	
	
	public ECashServiceImpl() {	
	}
	
	public ECashServiceImpl(RFCSMXIO smxIO, String aid) {
		this.aid = aid;
		this.smxIO = smxIO;
	}
	
	public ECashServiceImpl(RFCSMXIO smxIO,String aid,String extra) {
		this.smxIO = smxIO;
		this.aid = aid;
	}
	
	public ECashServiceImpl(String aid) {
		this.aid = aid;
	}
	
	/**
	 * Creates and discards an instance, clears TopupRecords.filter, then prints each record
	 * TopupRecords returns for the current date.
	 */
	public static void printRecords(String []args) {
		try {
			new ECashServiceImpl();
			TopupRecords.filter = "";
			List yx = TopupRecords.getRecords(new Date(),"");
			for(int i=0;i<yx.size();i++){
				System.out.println(yx.get(i));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads records 1 to 10 of SFI 1 and stops at the first failing status. Each record is parsed
	 * from offset 0 and kept only when it yields an AID. Returns null, not an empty array, when
	 * nothing is kept.
	 */
	public PaymentApp[] getAllPayments4PSE() throws Exception
	{
		List aps = new ArrayList();
		byte[] readRecordAPDU;
		RFCIOResult result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		System.out.println("Select PSE Respond: "
		          + ByteUtil.byteArrayToHex(result.getResult()));
		int i = 1;
		PaymentApp app = null;
		for (; i < 11; i++) {
			readRecordAPDU = APDUHelper.readRecordAPDU(1, i, (byte)0);
			System.out.println("" + ByteUtil.byteArrayToHex(readRecordAPDU));
			result = this.smxIO.exchange(readRecordAPDU);
			// A failing status ends the scan, so a gap in the records hides every later record.
			if (!RFCSMXIOHelper.processCardIOResult(result))
				break;
			app = new PaymentApp();
			app.disassemble(result.getResult(),Short.valueOf("0").shortValue());
			if (app.getAid() != null) {
				aps.add(app);
			}
		}
		if (aps.size() == 0) {
			return null;
		}else{
			PaymentApp[] apps = new PaymentApp[aps.size()];		
			for(i=0;i<apps.length;i++) {
				apps[i] = (PaymentApp)aps.get(i);
			}
			return apps;		
		}
	}
	
	/**
	 * The APDU is built before the select and is sent only if the select succeeds. The select's
	 * status is what is returned, so false means nothing was sent. A failing store-data status
	 * throws, using the first two response bytes as a short.
	 */
	public boolean deactivePayment4PPSE(byte[] aid) throws Exception {
		byte[] deactiveAPDU = prepareDeactivePayment4PPSEAPDU(aid);
		boolean flag = RFCSMXIOHelper.processCardIOResult(this.smxIO.selectApplet(ByteUtil.hexToByteArray("")));
		if (flag) {
			RFCIOResult result = smxIO.exchange(deactiveAPDU);
			if (!RFCSMXIOHelper.processCardIOResult(result)) {
				throw new RFCSmartCardException(
				          "The deactive the application is failed: ", ByteUtil
				                    .byteArrayToShort(result.getResult(), (short)0));
			}
		}
		return flag;
	}
	
	/**
	 * On a successful PPSE select, walks the response body as consecutive entries, with each
	 * disassemble call returning the offset of the next one. The last two bytes are the status
	 * word and are excluded. Returns null on a failing select or when no entry has an AID.
	 */
	public PaymentApp[] getAllPayments4PPSE()
	{
		List aps = new ArrayList();
		PaymentApp app = null;
		RFCIOResult result = this.smxIO.selectApplet(Constants.PPSE_INSTANCEID);
		boolean flag = RFCSMXIOHelper.processCardIOResult(result);
		if (flag) {
			System.out.println("Select PPSE Respond: "
			        + ByteUtil.byteArrayToHex(result.getResult()));
			for (int i = 0; i < result.getResult().length - 2;) {
				app = new PaymentApp();
				i = app.disassemble(result.getResult(), (short)i);
				if (app.getAid() != null) {
					aps.add(app);
				}
			}
			if (aps.size() == 0) {
				return null;
			}else{
				PaymentApp[] apps = new PaymentApp[aps.size()];		
				for(int i=0;i<apps.length;i++) {
					apps[i] = (PaymentApp)aps.get(i);
				}
				return apps;		
			}			
		}else{
			return null;
		}
	}
	
	/**
	 * Same walk as getAllPayments4PPSE, but the select status is not checked. An empty array,
	 * never null, is returned when no entry has an AID.
	 */
	public PaymentApp[] getAllPayments4PPSENonContact() throws Exception
	{
		List aps = new ArrayList();
		PaymentApp app = null;
		RFCIOResult result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		System.out.println("Select PPSE Respond: "
		          + ByteUtil.byteArrayToHex(result.getResult()));
		for (int i = 0; i < result.getResult().length - 2;) {
			app = new PaymentApp();
			i = app.disassemble(result.getResult(), (short)i);
			if (app.getAid() != null) {
				aps.add(app);
			}
		}
		PaymentApp[] apps = new PaymentApp[aps.size()];		
		for(int i=0;i<apps.length;i++) {
			apps[i] = (PaymentApp)aps.get(i);
		}
		return apps;
	}
	
	/**
	 * Reads the balance data object (9F79), BCD-encoded in cents.
	 */
	public String getBalance() throws Exception
	{
		int balance = 0;
		// -24711 is 0x9F79 as a signed 16-bit value, the tag compared below.
		byte[] apdu = APDUHelper.getDataAPDU(-24711);
		RFCIOResult result = smxIO.exchange(apdu);
		boolean flag = RFCSMXIOHelper.processCardIOResult(result);
		if (!flag) {
			throw new Exception(ByteUtil.byteArrayToHex(result.getResult()));
		}
		byte[] bs = result.getResult();
		int bslength = bs.length;
		// -112 is 0x90, so with the next test the status word must be 9000. Otherwise, or when the
		// tag differs, the method falls through to "00.00".
		if (-112 == bs[(bslength-2)]) {
			if (bs[(bslength - 1)] == 0x0) {
				int cmd = (bs[0] & 0xFF) << 8;
				cmd += (bs[1] & 0xFF);
				if (0x9F79 == cmd) {
					// Byte 2 is the length. Each later byte up to the status word holds two BCD
					// digits, so bytes 00 01 23 45 give 12345.
					for (int i = 3; i < bs.length - 2; ++i) {
						balance = balance * 100 + ((bs[i] >> 4 & 0xF) * 10 + (bs[i] & 0xF));
					}
					// The cast applies to balance and the division runs in double, so 12345
					// becomes "123.45" and 100 becomes "1.0".
					return ((float) balance / 100.0) + "";
				}				
			}
		}
		return "00.00";
	}
 
	/**
	 * Both dates get a "20" prefix in front of the hex digits read from the card. The sequence
	 * number that readCardInfo returns is not copied into the result.
	 */
	public EcashCardInfo getEcashCardInfo () throws Exception {
		EcashCardInfo info = new EcashCardInfo();
		String[] tlvData = readCardInfo();
		info.setCardNO(tlvData[0]);
		info.setIndate("20" + tlvData[1]);
		info.setCreateDate("20" + tlvData[2]);
	    return info;
	  }
	
	/**
	 * Parses record 1 of SFI 2: card number, validity date, creation date and sequence number.
	 */
	private String[] readCardInfo() throws Exception {
		byte[] apdu = APDUHelper.readRecordAPDU(0x02, 0x01, (byte) 0x00);
		System.out.println("" + ByteUtil.byteArrayToHex(apdu));
		RFCIOResult result = smxIO.exchange(apdu);
		boolean flag = RFCSMXIOHelper.processCardIOResult(result);
		if (!flag) {
			throw new Exception(ByteUtil.byteArrayToHex(result.getResult()));
		}
		
		String[] values = new String[4];
		System.out.println(ByteUtil.byteArrayToHex(result.getResult()));
		// The trailing status word is dropped so the parser sees only the record body.
		byte[] b_0201 = new byte[result.getResult().length - 2];
		System.arraycopy(result.getResult(), 0, b_0201, 0, b_0201.length);
		System.out.println("b_0201 result: " + ByteUtil.byteArrayToHex(b_0201));
	    // Only a record that starts with template 70 and a one-byte length is parsed; otherwise
	    // all four values stay null.
	    if (b_0201[0] == 0x70) {
	    	int te = b_0201[1] & 0xFF;
	      int k = 2;
	      while (k < te - 2) {
	    	  switch (b_0201[(k++)] & 0xFF) {
				case 0x5A:
					// Card number as hex digits. A trailing F pad nibble is removed, so hex 1234F
					// becomes 1234.
					byte[] dst = new byte[b_0201[(k++)] & 0xFF];
					System.arraycopy(b_0201, k, dst, 0, dst.length);
					k += dst.length;
					String cardNO = ByteUtil.byteArrayToHex(dst);
					int l = cardNO.length();
					if ('F' == cardNO.charAt(l - 1)) {
						values[0] = cardNO.substring(0, l - 1);
					} else {
						values[0] = cardNO;
					}
					break;
				case 0x5F:
					switch (b_0201[(k++)]) {
						case 0x24:
							byte[] dst2 = new byte[b_0201[(k++)] & 0xFF];
							System.arraycopy(b_0201, k, dst2, 0, dst2.length);
							k += dst2.length;
							// Dates are kept as the raw hex digits of their value bytes.
							values[1] = ByteUtil.byteArrayToHex(dst2);
							break;
						case 0x25:
							byte[] dst3 = new byte[b_0201[(k++)] & 0xFF];
							System.arraycopy(b_0201, k, dst3, 0, dst3.length);
							k += dst3.length;
							values[2] = ByteUtil.byteArrayToHex(dst3);
							break;
						case 0x34:
							// skip the length byte
							k++;
							// The one-byte sequence number is stored as a signed decimal string,
							// so 0x01 gives "1".
							values[3] = (b_0201[(k++)] + "");
							break;
						default:
							// another 5F tag: skip its length and value
							k += (b_0201[k] & 0xFF) + 1;
							break;
					}
					break;
				default:
					// another tag (two bytes when the first ends in 1F): skip it, its length and value
					if ((b_0201[k - 1] & 0x1F) == 0x1F) {
						k++;
					}
					k += (b_0201[k] & 0xFF) + 1;
					break;
	    	  	}
	      	}
	      return values;
	    }    
	    return values;
	}
	
	
	/**
	 * Re-reads the PPSE on every call and returns the first app whose AID matches ignoring case,
	 * or null.
	 */
	public PaymentApp getPayment4PPSE(String aid) 
	{
		PaymentApp[] apps=getAllPayments4PPSE();
		if (apps == null) {
			return null;
		}
		for(int i=0;i<apps.length;i++) {
			if(apps[i].getAid().equalsIgnoreCase(aid)){
				return apps[i];
			}
		}
		return null;
	}
	
	/**
	 * No null check is needed here because the non-contact list is never null.
	 */
	public PaymentApp getPayment4PPSENonContact(String aid) throws Exception
	{
		PaymentApp[] apps=getAllPayments4PPSENonContact();
		for(int i=0;i<apps.length;i++) {
			if(apps[i].getAid().equalsIgnoreCase(aid)){
				return apps[i];
			}
		}
		return null;
	}
	
	public PaymentApp getPayment4PSE(String aid) throws Exception
	{
		PaymentApp[] apps=getAllPayments4PSE();
		if (apps == null) {
			return null;
		}
		for(int i=0;i<apps.length;i++) {
			if(apps[i].getAid().equalsIgnoreCase(aid)){
				return apps[i];
			}
		}
		return null;
	}
	
	/**
	 * Scans records 1 to 10 of SFI 1 on the currently selected applet. A failing read sets exist
	 * to false and recordNO to that record. A record whose hex text contains aid sets exist to
	 * true and recordNO to its number. If all ten records are read and none matches, the result
	 * keeps its defaults.
	 */
	public PSERecord isExistPayment4PSE(String aid)
	{
		PSERecord rs=new PSERecord();
		byte[] readRecordAPDU;
		RFCIOResult result;
		for(int i=1;i<11;i++) {
			readRecordAPDU = APDUHelper.readRecordAPDU(0x01, i, (byte)0);
			result = this.smxIO.exchange(readRecordAPDU);
			boolean flag = RFCSMXIOHelper.processCardIOResult(result);
			if (!flag) {
				rs.setExist(false);
				rs.setRecordNO(i);
				break;
			}else{
				if(ByteUtil.byteArrayToHex(result.getResult()).indexOf(aid)!=-1){					
					rs.setExist(true);
					rs.setRecordNO(i);
					break;
				}
			}
		}
		return rs;
	}	
	
	/**
	 * Result code 3101 from the channel gets one retry, and a second 3101 throws. Only status 6A82
	 * yields false; any other status word, including other errors, counts as installed.
	 */
	public boolean isInstalled() throws Exception {
		RFCIOResult result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		System.out.println("Select PPSE respont: " + ByteUtil.byteArrayToHex(result.getResult()));
		boolean flag = true;
		if (this.aid == null) {
			this.aid = "";
		}
		System.out.println("" + this.aid);
		result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(this.aid));
		if (result.getResultCode() == 3101) {
			result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(this.aid));
			if (result.getResultCode() == 3101) {
				throw new Exception("NFC Exception !");
			}
		}
		byte[] r = result.getResult();
		System.out.println("Select PBOC2 respont: " + ByteUtil.byteArrayToHex(r));
		// 6A82: applet not found
		if (r[(r.length - 2)] == 106) {
			if (r[(r.length - 1)] == -126) {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Requires a successful select of aid and then a getBalance call that does not throw. The
	 * balance value is ignored, so a reply without tag 9F79 still passes.
	 */
	public boolean isPersonalized() throws Exception {
		boolean flag = true;
		if (this.aid == null) {
	        this.aid = "";
	    }
	    System.out.println("" + this.aid);
	    RFCIOResult result = smxIO.selectApplet(ByteUtil.hexToByteArray(this.aid));
	    if (result.getResultCode() == 3101) {
	    	result = smxIO.selectApplet(ByteUtil.hexToByteArray(this.aid));
	    	if (result.getResultCode() == 3101) {
	    		throw new Exception("NFC Exception !");
	    	}
	    }
	    System.out.println("Select PBOC2 Respond: " + ByteUtil.byteArrayToHex(result.getResult()));
	    flag = RFCSMXIOHelper.processCardIOResult(result);
	    if (!flag) {
	    	throw new Exception(
	          this.aid + " Exception ! Error code: " + 
	          ByteUtil.byteArrayToHex(result.getResult()));
	    }
	    try {
	    	getBalance();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	throw e;
	    }
	    return flag;
	  }
	
	/**
	 * True when the select succeeds and the response, status word included, is longer than 20
	 * bytes.
	 */
	public boolean isPersonalizedPSE() throws Exception {
		boolean flag = true;
		RFCIOResult result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		flag = RFCSMXIOHelper.processCardIOResult(result);
		if (flag) {
			flag = result.getResult().length > 20;
		}
		return flag;
	}
	
	/**
	 * Same select-then-send flow and return meaning as deactivePayment4PPSE.
	 */
	public boolean modifyPriorLevel(byte[] aid, byte level) throws Exception {
		byte[] modifyAPDU = prepareModifyPriorLevelAPDU(aid, level);
		boolean flag = RFCSMXIOHelper.processCardIOResult(this.smxIO.selectApplet(ByteUtil.hexToByteArray("")));
		if (flag) {
			RFCIOResult result = smxIO.exchange(modifyAPDU);
			if (!RFCSMXIOHelper.processCardIOResult(result)) {
				throw new RFCSmartCardException(
					"This is to modify the application priority level failed: ", 
					ByteUtil.byteArrayToShort(result.getResult(), 0));
			}
		}
		return flag;
	}
	
	public byte[] prepareDeactivePayment4PPSEAPDU(byte[] aid) 
	{
		// Layout is two header bytes, a length, tag 4F, the AID length and the AID. The length
		// covers only the 4F TLV, so a 7-byte AID gives length 9 and 12 data bytes.
		byte[] data = new byte[5 + aid.length];
		int i = 0;
		data[(i++)] = 0x66;
		data[(i++)] = 0x66;
		data[(i++)] = ((byte)(2 + aid.length));
		data[(i++)] = 0x4F;
		data[(i++)] = ((byte)aid.length);
		System.arraycopy(aid, 0, data, i, aid.length);
		
		byte[] deactiveAPDU = APDUHelper.getOneStoreDataAPDU((byte)0x0, data);
		System.out.println("Deactive Payment for PPSE APDU: " 
				+ ByteUtil.byteArrayToHex(deactiveAPDU));
		return deactiveAPDU;
	}
	
	public byte[] prepareModifyPriorLevelAPDU(byte[] aid, byte priorLevel) 
	{
		// Layout is two header bytes, a length, the 4F TLV, then 87 01 and the level. The length
		// covers both TLVs, so a 7-byte AID gives length 12 and 15 bytes in total.
		byte[] data = new byte[aid.length + 7 + 1];
		int i = 0;
		data[(i++)] = 0x55;
		data[(i++)] = 0x55;
		data[(i++)] = ((byte)(aid.length + 4 + 1));
		
		data[(i++)] = 0x4F;
		data[(i++)] = ((byte)aid.length);
		System.arraycopy(aid, 0, data, i, aid.length);
		i += aid.length;
		
		// application priority indicator (87), one byte long
		data[(i++)] = (byte) 0x87;
		data[(i++)] = 0x01;
		data[(i++)] = priorLevel;
		

		byte[] modifyAPDU = APDUHelper.getOneStoreDataAPDU((byte)0x40, data);
		System.out.println("Modify Payment for PPSE APDU: " + ByteUtil.byteArrayToHex(modifyAPDU));
		return modifyAPDU;
	}
	
	
	/**
	 * Falls back to the empty hex string when aid is null. A failing status throws with the first
	 * two response bytes as a short, so the method returns only true.
	 */
	public boolean selectECash() throws Exception {
		RFCIOResult result;
		if (this.aid != null) {
			result = this.smxIO.selectApplet(ByteUtil
					.hexToByteArray(this.aid));
		} else
			result = this.smxIO.selectApplet(ByteUtil.hexToByteArray(""));
		System.out.println("selectApplet: "
				+ ByteUtil.byteArrayToHex(result.getResult()));
		boolean flag = RFCSMXIOHelper.processCardIOResult(result);
		if (!flag) {
			throw new RFCSmartCardException(
					"ECash Applet not found: ",
					ByteUtil.byteArrayToShort(result
							.getResult(),(short)0));
		}
		ByteUtil.byteArrayToHex(result.getResult());
		return flag;
	}
}
