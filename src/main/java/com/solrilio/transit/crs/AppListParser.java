/*
 * Reads BER-style tag-length-value data from card responses. Size helpers give how many bytes a
 * tag plus length field, or a length field alone, occupies, and readTlvLength decodes a length
 * field. The two parsers walk AID and state items in pairs into TransitApp objects. After each
 * TlvItem.parse they advance by header size plus value length, so tlvLengthFieldSize must match
 * how the records encode their lengths; any exception stops parsing and what was read so far is
 * returned.
 */
package com.solrilio.transit.crs;

import com.zallerix.rfcepayment.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class AppListParser
{
    /**
     * Number of bytes taken by a one-byte tag plus the BER-encoded length
     * field for the given length.
     */
    public static int tlvLengthFieldSize(int length)
    {
    	if(length >= 0 && length <= 127)
    		return 2;
    	else if(127 < length && length <= 255)
    		return 3;
    	else if(255 < length)
    		return 4;
    	else
    		return -1;
    }
    
    /**
     * 0x81 means one following length byte, and 0x82 means a two-byte length read by
     * ByteUtil.byteArrayToShort from startPos + 1; a first byte from 0x00 to 0x7F is itself the
     * length.
     */
    public static int readTlvLength(byte[] responseBytes, int startPos)
    {
    	int len = 0;
    	if((responseBytes[startPos] & 0x00FF) == 0x81)
    	{
    		len = (responseBytes[startPos + 1] & 0x00FF);
    	}
    	else if((responseBytes[startPos] & 0x00FF) == 0x82)
    	{
    		startPos++;
    		len = ByteUtil.byteArrayToShort(responseBytes, startPos++);
    	}
    	else if(responseBytes[startPos] <= 0x80)
    	{
    		len = responseBytes[startPos];
    	}
    	else
    	{
    		len = 0;
    	}
    	
    	return len;
    }
    
    /**
     * length is an end offset compared against startPos, not a count. Each pass adds an app only
     * after both its AID and state items parse, so a failure halfway drops that app. An AID item
     * whose length and value are both 9 bytes moves the position by 2 + 9 = 11 before the state
     * item is read.
     */
    public static List parseApps(byte[] records, short startPos, int length)
    {
        TransitApp tApp = null;

        List list = new ArrayList();

        while (length > startPos)
        {
            try
            {
            	tApp = new TransitApp();
            	
            	// parse the AID
            	TlvItem tlvItem = TlvItem.parse(records, startPos);
            	System.out.println("AID---" + ByteUtil.byteArrayToHex(tlvItem.getValue()));
            	tApp.setAid(tlvItem.getValue());
                startPos = (short) (startPos + tlvLengthFieldSize(tlvItem.getLength()));
                startPos = (short) (startPos + tlvItem.getValue().length);
            	
                // parse the state
                tlvItem = TlvItem.parse(records, startPos);
                tApp.setIsDefaultSelect(tlvItem.getValue()[0]);
                System.out.println("State---" + ByteUtil.byteArrayToHex(tlvItem.getValue()));
                startPos = (short) (startPos + tlvLengthFieldSize(tlvItem.getLength()));
                startPos = (short) (startPos + tlvItem.getValue().length);
                
                list.add(tApp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        return list;
    }

    /**
     * Same thresholds as tlvLengthFieldSize but without the tag byte, so each result is one less;
     * negative lengths give -1.
     */
    public static int encodedLengthSize(int length)
    {
    	if(length >= 0 && length <= 127)
    		return 1;
    	else if(127 < length && length <= 255)
    		return 2;
    	else if(255 < length)
    		return 3;
    	else
    		return -1;
    }
    
    /**
     * Reading stops after the first complete pair, so the result holds the first pair read. It is
     * non-null even when nothing was parsed.
     */
    public static TransitApp parseFirstApp(byte[] records, short startPos, int length)
    {
        // On an exception after the AID item, the returned app keeps that AID but no state.
        TransitApp tApp = new TransitApp();
        while (length > startPos)
        {
            try
            {
            	// parse the AID
            	TlvItem tlvItem = TlvItem.parse(records, startPos);
            	System.out.println("AID---" + ByteUtil.byteArrayToHex(tlvItem.getValue()));
            	tApp.setAid(tlvItem.getValue());
                startPos = (short) (startPos + tlvLengthFieldSize(tlvItem.getLength()));
                startPos = (short) (startPos + tlvItem.getValue().length);
            	
                // parse the state
                tlvItem = TlvItem.parse(records, startPos);
                tApp.setIsDefaultSelect(tlvItem.getValue()[0]);
                System.out.println("State---" + ByteUtil.byteArrayToHex(tlvItem.getValue()));
                startPos = (short) (startPos + tlvLengthFieldSize(tlvItem.getLength()));
                startPos = (short) (startPos + tlvItem.getValue().length);
                
                break;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        return tApp;
    }
}
