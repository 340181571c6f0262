/*
 * Static helpers that send APDU commands through an RFCSMXIO channel and judge card responses by
 * their last two bytes, the status word. executeAPDU turns a failed exchange into an exception.
 * The executeAPDUNoException overloads return the raw response bytes, putting 6A 82 in place of a
 * SecurityException or NoSuchElementException, and the list overload stops at the first response
 * whose status is not 90 00. The isAPDURespValid overloads all end in a two-byte comparison
 * against an expected code that defaults to 90 00; the String form takes hex, or * to accept any
 * response.
 */
package com.solrilio.otaserver2.common;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.exception.RFCSmartCardException;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;

import java.util.NoSuchElementException;

public class APDUUtil {

	/**
	 * Equals 5 * 1024 = 5120.
	 */
	public final static int MAX_REQUEST_LENGTH = 5*1024;


    /** 函数功能：执行APDU指令并获取卡片返回结果。<br>
     * @param apdu 待执行的APDU指令
     * @return 卡片执行结果
     * @throws Exception 
     */
	public static byte[] executeAPDU(RFCSMXIO paysIO, byte[] apdu) throws Exception{
    	// A null or empty command returns an empty array without touching the channel.
    	if(apdu==null || apdu.length==0){
    		return new byte[0];
    	}else{    		
    		RFCIOResult ioResult = paysIO.exchange(apdu);
    		// 3101: NFC IO connection invalid
    		if (ioResult.getResultCode()==3101){
    			throw new Exception("Invalid NFC IO connection ");
    		}
    		
    		if (RFCSMXIOHelper.processCardIOResult(ioResult)){
    			return ioResult.getResult();
    		} else {
    			// The last two bytes of the card result, taken at offset length-2, are converted
    			// by ByteUtil.byteArrayToShort into the code carried by RFCSmartCardException.
    			throw new RFCSmartCardException("Excecute APDU Exception: ",ByteUtil.byteArrayToShort(ioResult.getResult(), ioResult.getResult().length-2));
    		}
    	}
    }

    /** 函数功能：执行APDU指令并获取卡片返回结果。<br>
     * @param apdu 待执行的APDU指令
     * @return 卡片执行结果
     */
	public static byte[] executeAPDUNoException(RFCSMXIO paysIO, byte[] apdu) throws Exception{

    	byte[] response = new byte[0];

    	if(apdu==null || apdu.length==0){
    		response = new byte[0];
    	}else{
    		// Only SecurityException and NoSuchElementException are mapped to the two status bytes
    		// 6A 82, so the caller still gets a response to check; any other exception propagates.
    		try {
    			response = paysIO.exchange(apdu).getResult();
    		} catch (SecurityException e) {
    			e.printStackTrace(); 
    			System.err.println("[SDKUtil] -- SecurityException caused 6A82, may not be ARA rules! Executed APDU:"+ByteUtil.byteArrayToHex(apdu));
    			response = ByteUtil.hexToByteArray("6A82");
    		} catch (NoSuchElementException e){
    			e.printStackTrace();
    			System.err.println("[SDKUtil] -- NoSuchElementException caused 6A82, AID may not be found! Executed APDU:"+ByteUtil.byteArrayToHex(apdu));
    			response = ByteUtil.hexToByteArray("6A82");
    		}
    	}

    	return response;
    }

    /** 函数功能：执行APDU指令并获取卡片返回结果。<br>
     * @param apdulist 待执行的APDU指令列表
     * @return 卡片执行结果
     */
	public static byte[] executeAPDUNoException(RFCSMXIO paysIO, byte[][] apdulist) throws Exception{

    	byte[] response = new byte[0];

    	if(apdulist==null || apdulist.length==0){
    		System.err.println("[SDKUtil] -- None APDU received to execute!");
    		response = new byte[0];
    	}else{
    		// Commands run in order and stop at the first response whose last two bytes are not 90
    		// 00, so the result is either that failing response or the last successful one. For
    		// example, with three commands where the second answers with a response ending 6A 82,
    		// the third never runs and the second's response is returned. A null or empty command
    		// in the list yields an empty response, which fails the check and also stops the loop.
    		for(byte[] apdu : apdulist){
    			response = executeAPDUNoException(paysIO,apdu);
    			if(!isAPDURespValid(response)){
    				System.err.println("[SDKUtil] -- apdu["+ByteUtil.byteArrayToHex(apdu)+"] executed failed: "+ByteUtil.byteArrayToHex(response));
    				break;
    			}
    		}
    	}

    	return response;
    }

    /** 函数功能：判断卡片执行结果是否正确。<br>
     * @param response 待判断的卡片返回结果
     * @return 判断结果
     */
	public static boolean isAPDURespValid(byte[] response) {
    	if(response==null || response.length==0){
    		System.err.println("[SDKUtil] -- None APDU Response inputed");
    		return false;
    	}

    	return isAPDURespValid(response, new byte[]{(byte)0x90,0});    	
    }
    /** 函数功能：判断卡片执行结果是否正确。<br>
     * @param response 待判断的卡片返回结果
     * @param exception_resp 期望的错误码
     * @return 判断结果
     */
	public static boolean isAPDURespValid(byte[] response, String exception_resp) throws Exception {
    	// A null or empty expected code means 9000. "*" accepts anything, even a null response,
    	// because it is tested before the response is.
    	if(exception_resp==null || "".equals(exception_resp)){
    		exception_resp = "9000";
    	}
    	if(exception_resp.equals("*")){
    		System.out.println("[SDKUtil] -- don't care APDU response as expected is *!");
    		return true;
    	}

    	if(response==null||response.length==0){
    		System.err.println("[SDKUtil] -- None APDU Response inputed");
    		return false;
    	}    	
    	return isAPDURespValid(response, ByteUtil.hexToByteArray(exception_resp));
    }
    /** 函数功能：判断卡片执行结果是否正确。<br>
     * @param response 待判断的卡片返回结果
     * @return 判断结果
     */
	public static boolean isAPDURespValid(byte[] response, byte[] exception_resp) {

    	boolean result = false;

    	if(response==null || response.length==0){
    		System.err.println("[SDKUtil] -- None APDU Response inputed");
    		result = false;
    	}else{
    		byte[] respCode = new byte[2];
    		// Only the last two bytes of the response are compared, so any data before the status
    		// bytes is ignored.
    		System.arraycopy(response, response.length-2, respCode, 0, 2);
    		if(exception_resp==null || exception_resp.length==0){
    			exception_resp = new byte[]{(byte)0x90,0};
    		}
    		result = ByteUtil.compareByte(respCode, exception_resp);
    	}

    	return result;
    }
    /** 函数功能：判断卡片执行结果是否正确（参数为期望的错误码列表）。<br>
     * @param response 待判断的卡片返回结果
     * @param exception_list 期望的错误码列表
     * @return 判断结果
     */
	public static boolean isAPDURespValid(byte[] response, byte[][] exception_list) {

    	boolean result = false;

    	if(response==null || response.length==0){
    		System.err.println("[SDKUtil] -- None APDU Response inputed");
    		result = false;
    	}else{
    		byte[] respCode = new byte[2];
    		System.arraycopy(response, response.length-2, respCode, 0, 2);
    		// Codes are tried in order and the first match ends the loop; if none matches, result
    		// holds the last comparison, which is false.
    		if(exception_list==null || exception_list.length==0){
    			exception_list = new byte[][]{{(byte)0x90,0}};
    		}
    		for(byte[] exception_resp:exception_list){
    			result = ByteUtil.compareByte(respCode, exception_resp);
    			if(result){
    				System.out.println("[SDKUtil] -- respCode matched with excepted["+ByteUtil.byteArrayToHex(exception_resp)+"]!");
    				break;
    			}
    		}
    	}

    	return result;
    }

}
