/*
 * Converts NFC event broadcasts into broadcasts for this app's listeners. onReceive checks the
 * incoming action. A transaction event has its hex-encoded data parsed for amount, result,
 * transaction type and masked PAN, and these are copied into a TRANSACTION_FINISHED intent. A
 * field-on event is passed on as POS_DETECTED, and an AID-selected event is only logged. The
 * private helpers serve the parse: splitAtTag finds byte-aligned tags, ConvBalance reads the BCD
 * amount, and convertCardNo2Start masks the PAN through replace and then groups it with
 * convertCardNo.
 */
package com.solrilio.android.tsm2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zallerix.rfcepayment.util.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RHGHCIReceiver extends BroadcastReceiver {

	private String TAG = "RHGHCIReceiver";
	
	/**
	 * Incoming actions compared in onReceive; the transaction and field-on actions each produce an
	 * outgoing broadcast, while the AID one is only logged.
	 */
	private String ACTION_TRANSACTION_DETECTED = "com.ralvelor.action.TRANSACTION_DETECTED";
	private String ACTION_AID_SELECTED = "com.android.nfc_extras.action.AID_SELECTED";
	private String RF_FIELD_ON_DETECTED = "com.android.nfc_extras.action.RF_FIELD_ON_DETECTED";

	/**
	 * Extras read from the incoming transaction intent; the AID bytes are forwarded unchanged and
	 * the data bytes are parsed.
	 */
	private String EXTRA_AID = "com.ralvelor.extra.AID";
	private String EXTRA_DATA = "com.ralvelor.extra.DATA";
	
	/**
	 * Extra key under which the incoming AID bytes are forwarded on the finished broadcast.
	 */
	private String RHG_EXTRA_AID = "com.solrilio.extra.AID";
	private String RHG_EXTRA_DATA = "com.solrilio.extra.DATA";
	
	/**
	 * Both outgoing broadcasts reach only receivers that hold this permission.
	 */
	private String permission_RECEIVE = "com.solrilio.nfcwallet.permission.EVENT";			
	
    private static final String ACTION_APPLET_SELECTED = "com.solrilio.nfcwallet.action.APPLET_SELECTED";
    private static final String ACTION_TRANSACTION_FINISHED = "com.solrilio.nfcwallet.action.TRANSACTION_FINISHED";
    private static final String ACTION_POS_DETECTED = "com.solrilio.nfcwallet.action.POS_DETECTED";
    
    /**
     * 卡号
     */
    private String RHG_PAN = "com.solrilio.extra.PAN";
    /**
     * 交易类型
     */
    private String RHG_TRANSACTION_TYPE = "com.solrilio.extra.TRANSTYPE";
    /**
     * 交易金额
     */
    private String RHG_TRANSACTION_AMOUNT = "com.solrilio.extra.AMOUNT";
    /**
     * 交易时间
     */
    private String RHG_TRANSACTION_TIME = "com.solrilio.extra.TIME";
    /**
     * 交易结果
     */
    private String RHG_TRANSACTION_RESULT = "com.solrilio.extra.RESULT";
    
    /**
     * 从第4个字节起按BCD解析金额
     * @param str_amount 十六进制字符串
     * @return 返回float类型金额
     * @throws Exception
     */
    private float ConvBalance(String str_amount) throws Exception {
        // The first three bytes are skipped and each later byte is read as two BCD digits, adding
        // two decimal digits per byte before the final division by 100. For "000000012345" the
        // bytes 01, 23 and 45 give 1, 123 and then 12345, so the result is 123.45.
        byte[] data = ByteUtil.hexToByteArray(str_amount);
        int amount = 0;
        for (int i = 3; i < data.length; i++) {
            amount *= 100;
            int temp = ((data[i]>>4)&0x0F)*10;
            amount += ((data[i]&0x0F)+temp);
        }
        return (float) (amount / 100.0);
    }
    
    /**
     * 每4个字符加1个空格
     * @param str 待转换字符串
     * @return 返回转换后字符串
     * @throws Exception
     */
    private String convertCardNo(String str) throws Exception {

        if (str != null && !"".equalsIgnoreCase(str)) {
            String source = new StringBuilder(str).toString();
            String grouped = "";
            // Each step appends four characters and a space, and the last short remainder is
            // appended without a space, so "1234567890" becomes "1234 5678 90".
            for (int i = 0; i < source.length(); i++) {
                if (i * 4 + 4 > source.length()) {
                    grouped = grouped + source.substring(i * 4, source.length());
                    break;
                }
                grouped = grouped + source.substring(i * 4, i * 4 + 4) + " ";
            }
            return grouped.endsWith(",") ? grouped.substring(0, grouped.length() - 1) : grouped;
        }
        
        return "";
    }
    
    private String convertCardNo2Start(String cardNo) throws Exception {

        String ret = "";
        // With 16 or more digits, characters 4 to 11 are replaced by eight stars:
        // "1111222233334444" becomes "1111********4444" and then "1111 **** **** 4444".
        if (cardNo.length() >= 16) {
            ret = replace(cardNo.substring(4, 12), "********", cardNo);
        } else {
           // Shorter numbers keep only their last four digits visible; fewer than four characters
           // makes substring throw, and the catch in onReceive handles that.
           String cardNo2start = cardNo.substring(0, cardNo.length() - 4);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < cardNo2start.length(); i++) {
                sb.append("*");
            }
            ret = replace(cardNo2start, sb.toString(), cardNo);
        }

        return convertCardNo(ret);
    }

    /**
     * 替换指定字符串
     * @param from 被替换的字符串
     * @param to 替换后的字符串
     * @param source 要操作的字符串
     * @return 返回处理后字符串
     */
    private String replace(String from, String to, String source) {
        if (source == null || from == null || to == null) {
            return null;
        }
        
        StringBuffer bf = new StringBuffer("");
        // Each pass copies the text before the next match plus the replacement, then continues
        // after the match, so every non-overlapping occurrence is replaced from left to right; a
        // null argument returns null instead.
        while (true) {
            int index = source.indexOf(from);
            if (index == -1) {
                break;
            }
            bf.append((source.substring(0, index) + to));
            source = source.substring(index + from.length());
            index = source.indexOf(from);
        }
        bf.append(source);
        
        return bf.toString();
    }

	/**
	 * 在每个从字节边界开始的标签处分割十六进制字符串
	 * @param hex 十六进制字符串
	 * @param tag 标签
	 * @return 分割后的字符串
	 */
	private static String[] splitAtTag(String hex, String tag) {
		List<String> parts = new ArrayList<String>();
		int from = 0;
		// Matches at odd positions straddle two bytes and are ignored. Each aligned match ends the
		// current part, and the next part starts after the tag, so "AA9C0112" with tag "9C01"
		// gives ["AA", "12"]. One aligned occurrence yields exactly two parts, which is what
		// onReceive checks for.
		for (int i = hex.indexOf(tag); i != -1; i = hex.indexOf(tag, i + 1)) {
			if (i % 2 == 0) {
				parts.add(hex.substring(from, i));
				from = i + tag.length();
			}
		}
		parts.add(hex.substring(from));
		return parts.toArray(new String[0]);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d( TAG, "onReceive--------+intent.getAction(): " + intent.getAction());
		
		if (intent.getAction().equals(ACTION_TRANSACTION_DETECTED)) {
			// Transaction information has been received after a contactless transaction has been executed.
			Log.d(TAG, "ACTION_TRANSACTION_FINISHED ");
			byte[] aid = intent.getByteArrayExtra(EXTRA_AID);
			byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
			
			Intent intent_tran_finish= new Intent();
			
			// When the data equals exactly the four bytes 01 01 90 00, parsing is skipped and the
			// finished broadcast carries only the AID.
			byte[] amountData = new byte[]{1, 1, (byte) 0x90, 0};
			if ( !Arrays.equals(data, amountData) ) {
	
				Log.d( TAG, "data: " + ByteUtil.byteArrayToHex(data) );
				
				// Any exception ends parsing of the remaining fields and is shown as a toast, but
				// the broadcast below is still sent with whatever extras were already added.
				try{
					
					String str_data = ByteUtil.byteArrayToHex(data);
					
                    // parse amount
					{
						String[] arrAmount = splitAtTag(str_data, "9F0206");
						Log.d( TAG, "arrAmount len: " + arrAmount.length );
						Log.d( TAG, "arrAmount len: " + arrAmount[0].toString() );
						
						// get amount
						String strAmount = "";
						// Zero or several aligned 9F0206 matches leave the amount extra unset; the
						// 12 hex digits go to ConvBalance, which counts only their last three
						// bytes.
						if ( arrAmount.length == 2 ) {
							// 9F02 is the tag of amount, 
							// and 06 is its length, 
							// so the value is 12 hex digits
							strAmount = arrAmount[1].substring(0, 12);
							System.out.println("str amount: " + strAmount);
							float amount = ConvBalance(strAmount);
							Log.d( TAG, "amount: " + amount );
							intent_tran_finish.putExtra( RHG_TRANSACTION_AMOUNT, amount );
						}
					}
					
					//parse transaction result
					{
						// Hex digits 76 to 79 are bytes 38 and 39 of the data; shorter data throws
						// here and, through the catch, skips the type and PAN. Values other than
						// the four listed leave the result extra unset.
						String transResult = str_data.substring(76, 80);
						Log.d( TAG, "transResult: " + transResult );
						if ( ("0080".equalsIgnoreCase(transResult)) || ("0040".equalsIgnoreCase(transResult)) ) {
							intent_tran_finish.putExtra( RHG_TRANSACTION_RESULT, true );
						} else if ( ("0010".equalsIgnoreCase(transResult)) || ("0000".equalsIgnoreCase(transResult)) ) {
							intent_tran_finish.putExtra( RHG_TRANSACTION_RESULT, false );
						}
					}
					
					//parse transaction type
					{
						String[] arrTtransType = splitAtTag(str_data, "9C01");
						Log.d( TAG, "arrTtransType len: " + arrTtransType.length );
						if ( arrTtransType.length == 2 ) {
							// 9C is the tag of transaction type, 
							// and 01 is its length
							String transType = arrTtransType[1].substring(0, 2);
							Log.d( TAG, "transType: " + transType );
							intent_tran_finish.putExtra( RHG_TRANSACTION_TYPE, transType );
						}
					}
					
					//parse PAN
					{
						// The one-byte length after 5A counts bytes, so a length of 08 selects 16
						// hex digits of PAN, which are masked and grouped before they are sent.
						String[] arrPAN = splitAtTag(str_data, "5A");
						if ( arrPAN.length == 2 ) {
							// 5A is the tag of PAN, 
							// followed by a one-byte length
							short PANlen = (short) (ByteUtil.hexToByteArray(arrPAN[1].substring(0, 2))[0] & 0x00FF); // length
							int lengthIndex = PANlen*2;
							String pan = arrPAN[1].substring( 2, 2 + lengthIndex );
							Log.d( TAG, "pan length: " + pan.length() );
	
							String cardNo2start = convertCardNo2Start(pan);
							Log.d( TAG, "cardNo2Start: " + cardNo2start );
							intent_tran_finish.putExtra(RHG_PAN, cardNo2start);
						}
					}
					
				} catch (Exception e) {
					Toast.makeText(context, "error msg: " + e.getMessage(), 1).show();
				}				
			}
			// Runs whether or not parsing took place, so the AID and action are always present on
			// the finished broadcast.
			intent_tran_finish.putExtra(RHG_EXTRA_AID, aid);
			intent_tran_finish.setAction(ACTION_TRANSACTION_FINISHED);
			// Also delivers the broadcast to apps in the stopped state, which would otherwise not
			// receive it.
			intent_tran_finish.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent_tran_finish, permission_RECEIVE);
			
		} else if (intent.getAction().equals(ACTION_AID_SELECTED)) {
			// Select APDU (such as SELECT PPSE) has been received from the reader and the NFC Controller internal routing table has been updated accordingly.
			Log.d(TAG, "ACTION_APPLET_SELECTED ");
			
		} else if (intent.getAction().equals(RF_FIELD_ON_DETECTED)) {
			//NFC field from the reader has been detected.
			Log.d(TAG, "ACTION_POS_DETECTED ");
			
			// The field-on event is passed on with no extras, under the same permission as the
			// finished broadcast.
			Intent intent_field_on = new Intent();
			intent_field_on.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			
			intent_field_on.setAction(ACTION_POS_DETECTED);
			context.sendBroadcast(intent_field_on, permission_RECEIVE);
		}
		
	}

}
