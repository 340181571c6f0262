/*
 * Builds and parses the byte arrays exchanged with a transit purse card and its security module.
 * Each build method allocates a fixed-size or length-derived array, writes a five-byte ISO 7816
 * header (class, instruction, P1, P2, length), then appends its arguments at a running offset. The
 * parse methods walk a response with a moving index and copy fixed-width fields into PurseInfo,
 * CreditForLoadReq or TransLog, turning packed date and time bytes into Date through ByteUtil and
 * StringExtend. No method keeps state, so calls can come in any order the card dialogue needs.
 * computeMac and buildEncryptedApdu turn a plain command into an enciphered one with a MAC
 * appended.
 */
package com.solrilio.android.sdk.transit;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.EncodeUtil;
import com.zallerix.rfcepayment.util.StringExtend;
import com.zallerix.rfcepayment.util.security.SecurityUtil;

import java.util.Date;

public class TransitApdu {
	public static final byte VERSION = (byte)0x06;

	
	/**
	 * Builds a four-byte buffer and hands it to ByteUtil.byteArrayToInt. For appType 2, byte 0
	 * stays zero and only bytes 1..3 are copied, so a three-byte balance is read even if the card
	 * put something in byte 0. Any other type copies all four bytes. purseBalance must hold at
	 * least four bytes either way.
	 */
	public static int parseBalance(byte[] purseBalance, byte appType){
		byte[] temp1 = new byte[4];
		if(appType == 2) {
			System.arraycopy(purseBalance, 1, temp1, 1, 3);
		} else {
            System.arraycopy(purseBalance, 0, temp1, 0, 4);
		}
		return ByteUtil.byteArrayToInt(temp1);
	}
	
	/**
	 * Relies on pad8LSB returning whole eight-byte blocks, at least one. Every block but the last
	 * is chained with single DES CBC from iv. The final cipher block of that run is the chaining
	 * value for the last block, which is encrypted with DESede CBC. Only the first four bytes of
	 * that result reach out at out_offset, and the method returns 8 in every case.
	 */
	public static int computeMac(byte[] key, byte[] iv, byte[] data, short in_offset, int in_len, byte[] out, short out_offset) throws Exception{
		byte[] pad = SecurityUtil.pad8LSB(data, in_offset, in_len);
		byte[] temp = new byte[8];
		System.arraycopy(iv, 0, temp, 0, 8);
		
		// Example: 29 input bytes padded to 32 give a 24-byte tail run. Its bytes 16..23 become
		// iv2 for the final block at pad offset 24.
		byte[] tail = new byte[pad.length - 8];
		if(0 != (pad.length - 8)){
			SecurityUtil.encryptDES_CBC_NoPadding(key, temp, pad, 0, pad.length - 8, tail, 0);
			System.out.println("data: " + ByteUtil.byteArrayToHex(pad));
		}
		else{
			// With a single block there is nothing to chain, so the iv copy in temp is used
			// directly as the chaining value.
			tail = temp;
		}
		byte[] iv2 = new byte[8];
		System.arraycopy(tail, tail.length - 8, iv2, 0, 8);
		// The result overwrites temp, which no longer holds the iv at this point.
		SecurityUtil.encryptDESede_CBC_NoPadding(key, iv2, pad, (short)(pad.length - 8), 8, temp, 0);
		
		System.arraycopy(temp, 0, out, out_offset, 4);
		System.out.println("output: " + ByteUtil.byteArrayToHex(out));
		return 8;
	}
	
	/**
	 * Drops the two trailing status bytes and parses the last 30 bytes of the body, the exact size
	 * parsePurseInfo reads. Example: a 32-byte response gives a 30-byte body, which is parsed
	 * whole. A response under two bytes fails on the array size. One of 2 to 31 bytes fails in
	 * arraycopy because the start offset is negative.
	 */
	public static PurseInfo parseResponsePurseInfo(byte[] apdu) throws Exception{
        byte[] temp1 = new byte[(apdu.length - 2)];
        System.arraycopy(apdu, 0, temp1, 0, temp1.length);
        byte[] temp2 = new byte[30];
        System.arraycopy(temp1, temp1.length - 30, temp2, 0, temp2.length);
        return parsePurseInfo(temp2);
	}
	
	/**
	 * Le 0 asks the card for all available bytes of the file selected by P1.
	 */
	public static byte[] readPurseInfoCommand(){
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0xB0;
		apdu[2] = (byte)0x95;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x00;
		return apdu;
	}
	
	/**
	 * The caller's type goes into P2, and the card is asked for four bytes back.
	 */
	public static byte[] buildInitLoadApdu(byte type){
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x5C;
		apdu[2] = (byte)0x00;
				
		apdu[3] = type;
		apdu[4] = (byte)0x04;
		return apdu;
	}
	
	/**
	 * The length argument lands in P2, not in the final byte, which stays 0.
	 */
	public static byte[] buildReadRecordApdu(byte index, byte length){
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0xB2;
		apdu[2] = index;

		apdu[3] = length;
		apdu[4] = (byte)0x00;
		return apdu;
	}
	
	/**
	 * Layout: random in P2, 0x01 at 5, four money bytes at 6..9, fp from 10, then 0x0F right after
	 * fp. A six-byte fp puts the trailer at 16, the last slot. A longer fp throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] buildCreditApdu(byte index, byte random, int money, byte[] fp){
		byte[] apdu = new byte[17];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x50;
		apdu[2] = index;
				
		apdu[3] = random;
		apdu[4] = (byte)0x0B;
		apdu[5] = (byte)0x01;
		int off = 6;
		byte[] temp = ByteUtil.intToByteArray(money);
        System.arraycopy(temp, 0, apdu, off, temp.length);
		off += (byte)temp.length;
        System.arraycopy(fp, 0, apdu, off, fp.length);
		off += (byte)fp.length;
		apdu[off] = (byte)0x0F;
		return apdu;
	}
	
	/**
	 * Returns null for a null info or more than 256 bytes. For 256 bytes the Lc cast gives 0. The
	 * array is header plus data plus one trailing zero, e.g. 10 bytes of info give 16.
	 */
	public static byte[] buildWriteRecordApdu(byte index, byte random, byte[] info){
		byte[] apdu = null;
		if(info == null || info.length > 256)
			return null;
		
		apdu = new byte[6 + info.length];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0xDC;
		apdu[2] = index;
		
		// Only the low five bits of random survive. Example: 0x21 shifted is 0x108, and masking
		// with 0xF8 leaves 0x08.
		apdu[3] = (byte)((random << 3) & 0xF8);
		apdu[4] = (byte)info.length;
        System.arraycopy(info, 0, apdu, 5, info.length);
		apdu[info.length + 5] = (byte)0x00;
		return apdu;
	}
	
	/**
	 * Sixteen bytes: random at 5, money at 6..9, then pasmId from 10, so pasmId may be at most six
	 * bytes. Nothing is written after the id.
	 */
	public static byte[] buildDebitInitApdu(byte index, int money, byte[] pasmId, byte random){
		byte[] apdu = new byte[16];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x50;
		apdu[2] = (byte)0x00;
		
		apdu[3] = index;
		apdu[4] = (byte)0x0B;
		apdu[5] = random;
		int off =6;
		
		byte[] temp = ByteUtil.intToByteArray(money);
        System.arraycopy(temp, 0, apdu, off, temp.length);
		off += (byte)temp.length;
        System.arraycopy(pasmId, 0, apdu, off, pasmId.length);
		off += pasmId.length;
		return apdu;
	}
	
	/**
	 * Lc is the random length and 0x08 follows the data. Example: 8 random bytes give a 14-byte
	 * command with 0x08 at index 13.
	 */
	public static byte[] buildVerifyApdu(byte index, byte[] random){
		byte[] apdu = new byte[random.length + 6];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x5A;
		apdu[2] = (byte)0x00;
				
		apdu[3] = index;
		apdu[4] = (byte)random.length;
        System.arraycopy(random, 0, apdu, 5, random.length);
		apdu[(byte)random.length + 5] = (byte)0x08;
		return apdu;
	}
	
	/**
	 * Returns null unless terminalId is exactly six bytes, so the layout is fixed. Random is at 5,
	 * money at 6..9, the id at 10..15 and 0x0F at 16.
	 */
	public static byte[] buildInitCreditApdu(int money, byte random, byte[] terminalId){
		byte[] apdu = null;
		if(terminalId.length != 6)
			return null;
		
		apdu = new byte[17];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x50;
		apdu[2] = (byte)0x03;
				
		apdu[3] = (byte)0x02;
		apdu[4] = (byte)0x0B;
		apdu[5] = random;
		int off = 6;
		byte[] temp = ByteUtil.intToByteArray(money);
        System.arraycopy(temp, 0, apdu, off, temp.length);
		off += (byte)temp.length;
        System.arraycopy(terminalId, 0, apdu, off, terminalId.length);
		off += (byte)terminalId.length;
		apdu[off] = 0x0F;
		return apdu;
	}
	
	/**
	 * The first eight characters of the formatted date go to the date bytes and the rest to the
	 * time bytes. If either conversion throws, the trace is printed and the array stays null, so
	 * the later copy throws NullPointerException. Only bytes 1..3 of the four-byte money are sent.
	 * From 8, the date, time and tac must total 11 bytes, e.g. 4+3+4, so that 0x04 lands at 19.
	 */
	public static byte[] buildCreditDateApdu(int money, Date time, byte[] tac){
		String timeString = StringExtend.parseDate2String(time, "");
		String head = timeString.substring(0, 8);
		String tail = timeString.substring(8);
		byte[] head1 = null;
		byte[] tail1 = null;
		try{
			head1 = ByteUtil.stringToDateBytes(head);
			tail1 = ByteUtil.stringToTimeBytes(tail);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] apdu = new byte[20];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x58;
		apdu[2] = (byte)0x00;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x0E;
		
		byte[] temp = ByteUtil.intToByteArray(money);
        System.arraycopy(temp, 1, apdu, 5, 3);
		int off = 8;
        System.arraycopy(head1, 0, apdu, off, head1.length);
		off += head1.length;
        System.arraycopy(tail1, 0, apdu, off, tail1.length);
		off += tail1.length;
        System.arraycopy(tac, 0, apdu, off, tac.length);
		off += tac.length;
		apdu[off] = (byte)0x04;
		return apdu;
	}
	
	/**
	 * The password's bytes come from the platform default charset of String.getBytes, then go
	 * through encodeBCDForStringBytes. Lc is the encoded length, and no Le byte is appended.
	 */
	public static byte[] buildPinVerifyApdu(String psw){
		byte[] temp = EncodeUtil.encodeBCDForStringBytes(psw.getBytes());
		int index = 0;
		
		byte[] apdu = new byte[5 + temp.length];
		apdu[index++] = (byte)0x00;
		apdu[index++] = (byte)0x20;
		apdu[index++] = (byte)0x00;
		
		apdu[index++] = (byte)0x00;
		apdu[index++] = (byte)temp.length;
        System.arraycopy(temp, 0, apdu, index, temp.length);
		index += (byte)temp.length;
		return apdu;
	}
	
	/**
	 * Layout from 5: date bytes, time bytes, pasm_id, two money bytes, four random bytes, then
	 * 0x04. Date, time and pasm_id must total at most 11 bytes to fit 23. A date conversion
	 * failure leaves head or tail null and throws on copy.
	 */
	public static byte[] buildDebitApdu(Date auth_time, byte[] pasm_id, short money, byte[] random){
		byte[] head = null;
		byte[] tail = null;
		String timeString = StringExtend.parseDate2String(auth_time, "");
		String headString = timeString.substring(0, 8);
		String tailString = timeString.substring(8);
		try{
			head = ByteUtil.stringToDateBytes(headString);
			tail = ByteUtil.stringToTimeBytes(tailString);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] apdu = new byte[23];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x52;
		apdu[2] = (byte)0x00;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x11;
		int off = 5;
        System.arraycopy(head, 0, apdu, off, head.length);
		off += head.length;
        System.arraycopy(tail, 0, apdu, off, tail.length);
		off += tail.length;
        System.arraycopy(pasm_id, 0, apdu, off, pasm_id.length);
        off += pasm_id.length;
        // Money is written as decimal digits parsed as hex, giving packed decimal digits. Example:
        // 250 becomes "0250", which gives 0x02 0x50. 7 becomes "07", a single 0x07 placed in the
        // second slot. 12345 becomes "012345", and only 0x01 0x23 are kept.
        String money1 = String.valueOf(money);
        if((money1.length()&1) == 1)
        	money1 = "0" + money1;
        try{
        	byte[] money2 = ByteUtil.hexToByteArray(money1);
            System.arraycopy(money2, 0, apdu, money2.length==1?(off+1):off, money2.length>2?2:money2.length);
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        // The slot is always two bytes wide, even when conversion failed and left it zero.
        off+=2;

        
        System.arraycopy(random, 0, apdu, off, 4);
		off += 4;
		apdu[off]= (byte)0x04;
		return apdu;
	}
	
	/**
	 * The later write replaces the 0x00, so P1 ends as 0x08. The two bytes from shortToByteArray
	 * fill 5..6, and index 7 stays zero.
	 */
	public static byte[] buildSetLimitApdu(short money){
		byte[] temp = ByteUtil.shortToByteArray(money);
		
		byte[] apdu = new byte[8];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x5A;
		apdu[2] = (byte)0x00;
		
		apdu[3] = (byte)0x02;
		apdu[4] = (byte)0x02;
        System.arraycopy(temp, 0, apdu, 5, temp.length);
		apdu[2] = (byte)0x08;
		return apdu;
	}
	
	/**
	 * Only the first four bytes of terminal_id are used. From 9, the date, time and random must
	 * total at most 11 bytes before the 0x08 trailer.
	 */
	public static byte[] buildTransTimeApdu(byte[] terminal_id, Date time, byte[] random){
		byte[] head = null;
		byte[] tail = null;
		String timeString = StringExtend.parseDate2String(time, "");
		String headString = timeString.substring(0, 8);
		String tailString = timeString.substring(8);
		try{
			head = ByteUtil.stringToDateBytes(headString);
			tail = ByteUtil.stringToTimeBytes(tailString);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] apdu = new byte[21];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x54;
		apdu[2] = (byte)0x01;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x0F;
        System.arraycopy(terminal_id, 0, apdu, 5, 4);
		int off = 9;
        System.arraycopy(head, 0, apdu, off, head.length);
		off += head.length;
        System.arraycopy(tail, 0, apdu, off, tail.length);
		off += tail.length;
        System.arraycopy(random, 0, apdu, off, random.length);
		off += random.length;
		apdu[off] = (byte)0x08;
		return apdu;
	}
	
	/**
	 * With a six-byte terminal_id and four random bytes, 0x04 lands at 15 and index 16 stays zero.
	 * Together the two arrays may not exceed 11 bytes.
	 */
	public static byte[] buildPurchaseApdu(byte[] terminal_id, byte[] random){
		byte[] apdu = new byte[17];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x52;
		apdu[2] = (byte)0x00;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x0B;
		int off = 5;
        System.arraycopy(terminal_id, 0, apdu, off, terminal_id.length);
		off += terminal_id.length;
        System.arraycopy(random, 0, apdu, off, random.length);
		off += random.length;
		apdu[off] = (byte)0x04;
		return apdu;
	}
	
	/**
	 * oriAPDU must hold at least 26 bytes. Its bytes 4..25 fill a 24-byte block whose byte 22 is
	 * 0x80 and byte 23 is zero, and the block is enciphered in place with 3DES ECB. mac_key only
	 * supplies the MAC's initial vector. des_key keys both the cipher and computeMac.
	 */
	public static byte[] buildEncryptedApdu(byte[] des_key, byte[] oriAPDU, byte[] mac_key) throws Exception{ 
		//pad & apdu_body
		byte[] data = new byte[24];
		// pad
		data[data.length - 2] = (byte)0x80;
		// apdu_body
        System.arraycopy(oriAPDU, 4, data, 0, 22);
		// 3DES运算
		SecurityUtil.encryptDESede_ECB_NoPadding(des_key, data, 0, data.length, data, 0);
		
		// 构建待MAC的信息
		byte[] enAPDU = new byte[5 + data.length];
        // Copying the whole header keeps the instruction and both parameters. Class and length are
        // then replaced, and 0x1C is 28: 24 cipher bytes plus the 4 MAC bytes.
        System.arraycopy(oriAPDU, 0, enAPDU, 0, 5);
		enAPDU[0] = (byte)0x84;
		enAPDU[4] = (byte)0x1C;
        System.arraycopy(data, 0, enAPDU, 5, data.length);
        System.out.println("data: " + ByteUtil.byteArrayToHex(data));
        System.out.println("apdu: " + ByteUtil.byteArrayToHex(enAPDU));
		
		// 构建MAC数据
		byte[] mac = new byte[8];
        // The initial vector is the first four bytes of mac_key followed by four zeros.
        System.arraycopy(mac_key, 0, mac, 0, 4);
        // 29 command bytes plus the four MAC bytes computeMac writes at offset 29 give a 33-byte
        // result.
        byte[] out = new byte[enAPDU.length + 4];
        System.arraycopy(enAPDU, 0, out, 0, enAPDU.length);
        // MAC运算
        computeMac(des_key, mac, enAPDU, (short)0, enAPDU.length, out, (short)enAPDU.length);
        System.out.println("enAPDU: " + ByteUtil.byteArrayToHex(out));
		
		return out;
	}
	
	/**
	 * Concatenates the four arrays after the header with no length checks. Together they must
	 * total at most 15 bytes so that 0x08 still fits at index 20 or before.
	 */
	public static byte[] buildTransferApdu(byte[] money, byte[] auth_time, byte[] pasm_id, byte[] random){
		byte[] apdu = new byte[21];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x54;
		apdu[2] = (byte)0x01;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x0F;
		
		int off = 5;
        System.arraycopy(money, 0, apdu, off, money.length);
		off += money.length;
        System.arraycopy(auth_time, 0, apdu, off, auth_time.length);
		off += auth_time.length;
        System.arraycopy(pasm_id, 0, apdu, off, pasm_id.length);
        off += pasm_id.length;
        System.arraycopy(random, 0, apdu, off, random.length);
		off += random.length;
		apdu[off] = (byte)0x08;		
		return apdu;
	}
	
	
	/**
	 * Expects 30 bytes: issuer id at 0..7, type at 8, version at 9, purse id at 10..19, two
	 * four-byte dates at 20..27 and two FCI bytes at 28..29. The index starts at 8 because the
	 * issuer id is copied separately from offset 0.
	 */
	public static PurseInfo parsePurseInfo(byte[] apdu) throws Exception{
		PurseInfo pursInfo = new PurseInfo();
		
		int index = 8;
		pursInfo.setAppType(apdu[index++]);
		pursInfo.setAppVersion(apdu[index++]);
		//内部物理发卡方卡号
		byte[] temp1 = new byte[8];
        System.arraycopy(apdu, 0, temp1, 0, 8);
        pursInfo.setIssueID(ByteUtil.byteArrayToHex(EncodeUtil.dcodeCnLength(temp1)));
		
		//内部逻辑发卡方卡号
		byte[] temp2 = new byte[10];
		System.arraycopy(apdu, index, temp2, 0, 10);
        pursInfo.setPurseID(ByteUtil.byteArrayToHex(EncodeUtil.dcodeCnLength(temp2)));
		index += 10;

		byte[] temp3 = new byte[4];
		System.arraycopy(apdu, index, temp3, 0, 4);
		String s1 = ByteUtil.dateBytesToString(EncodeUtil.dcodeCnLength(temp3));
        pursInfo.setAppBeginData(StringExtend.string2Date(s1));
		index += 4;
		
		byte[] temp4 = new byte[4];
        System.arraycopy(apdu, index, temp4, 0, 4);
        s1 = ByteUtil.dateBytesToString(EncodeUtil.dcodeCnLength(temp4));
        pursInfo.setAppEfectData(StringExtend.string2Date(s1));
        index += 4;
        
        byte[] temp5 = new byte[2];
        temp5[0] = apdu[index++];
        temp5[1] = apdu[index++];
        pursInfo.setAppFCI(ByteUtil.byteArrayToHex(temp5));
        
		return pursInfo;
	}
	
	/**
	 * Same form as readPurseInfoCommand, differing only in P1.
	 */
	public static byte[] buildReadAppInfoApdu(){
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0xB0;
		apdu[2] = (byte)0x85;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x00;
		return apdu;
	}
	
	/**
	 * The caller picks P1, and Le 0 asks for all available bytes.
	 */
	public static byte[] buildReadBinaryApdu(byte addr){
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0xB0;
		apdu[2] = addr;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x00;
		return apdu;
	}
	
	/**
	 * P2 carries index. Index 1 sends four money bytes, so pasmId fills 10..15 and 0x10 lands at
	 * 16. Any other index sends only money bytes 1..3, putting pasmId at 9..14. Index 2 then adds
	 * a zero so 0x10 is still at 16, while other values put it at 15. pasmId needs at least six
	 * bytes.
	 */
	public static byte[] buildDebitAuthApdu(byte index, int money, byte[] pasmId, byte random){
		byte[] apdu = new byte[17];
		
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x50;
		apdu[2] = (byte)0x05;
		
		apdu[3] = index;
		apdu[4] = (byte)0x0B;
		
		apdu[5] = random;
		int off = 6;
		byte[] temp = ByteUtil.intToByteArray(money);
		if(index == (byte)0x01){
            System.arraycopy(temp, 0, apdu, 6, temp.length);
			off += (byte)temp.length;
		}
		else{
            System.arraycopy(temp, 1, apdu, 6, temp.length - 1);
			off += (byte)(temp.length - 1);
		}
        System.arraycopy(pasmId, 0, apdu, off, 6);
		off += 6;
		
		if(index == (byte)0x02)
			apdu[off++] = 0;
		apdu[off] = 0x10;
		
		return apdu;
	}

	/**
	 * Random is at 5 and tac from 6, followed by 0x13. A six-byte tac puts the trailer at 12, the
	 * last slot, and a longer one throws.
	 */
	public static byte[] buildCreditAckApdu(byte[] tac, byte random){
		byte[] apdu = new byte[13];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x50;
		apdu[2] = (byte)0x04;
		
		apdu[3] = (byte)0x01;
		apdu[4] = (byte)0x07;
		
		apdu[5] = random;
        System.arraycopy(tac, 0, apdu, 6, tac.length);
		apdu[6 + tac.length] = 0x13;
		return apdu;
	}
	
	/**
	 * Exactly four tac bytes are copied and counted in Lc. oriData over 251 bytes makes the Lc
	 * cast wrap, e.g. 252 gives 0.
	 */
	public static byte[] buildSignApdu(byte[] oriData, byte[] tac){
		byte[] apdu = new byte[5 + oriData.length + 4];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x5E;
		
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x00;
		
		apdu[4] = (byte)(oriData.length + 4);
        System.arraycopy(oriData, 0, apdu, 5, oriData.length);
		int off = 5 + oriData.length;
        System.arraycopy(tac, 0, apdu, off, 4);
		return apdu;
	}
	
	
	/**
	 * data1, data2 and tac are concatenated unchecked and must total at most 11 bytes before the
	 * 0x04 trailer.
	 */
	public static byte[] buildMacApdu(byte[] data1, byte[] data2, byte[] tac){
		byte[] apdu = new byte[17];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x54;
		apdu[2] = (byte)0x03;
		
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x0B;
		
		int off = 5;
        System.arraycopy(data1, 0, apdu, off, data1.length);
		off += data1.length;
        System.arraycopy(data2, 0, apdu, off, data2.length);
		off += data2.length;
        System.arraycopy(tac, 0, apdu, off, tac.length);
		off += tac.length;
		apdu[off] = 0x04;
		return apdu;
	}
	
	/**
	 * Reads the same 30-byte layout with the same steps as parsePurseInfo.
	 */
	public static PurseInfo parsePurseInfoLegacy(byte[] apdu) throws Exception{
		PurseInfo pursInfo = new PurseInfo();
		
		int index = 8;
		pursInfo.setAppType(apdu[index++]);
		pursInfo.setAppVersion(apdu[index++]);
		//APP序列号（发卡方编码）
		byte[] temp1 = new byte[8];
        System.arraycopy(apdu, 0, temp1, 0, 8);
        pursInfo.setIssueID(ByteUtil.byteArrayToHex(EncodeUtil.dcodeCnLength(temp1)));

		byte[] temp2 = new byte[10];
		System.arraycopy(apdu, index, temp2, 0, 10);
        pursInfo.setPurseID(ByteUtil.byteArrayToHex(EncodeUtil.dcodeCnLength(temp2)));
		index += 10;
		//APP启用日期
		byte[] temp3 = new byte[4];
		System.arraycopy(apdu, index, temp3, 0, 4);
		String s1 = ByteUtil.dateBytesToString(EncodeUtil.dcodeCnLength(temp3));
        pursInfo.setAppBeginData(StringExtend.string2Date(s1));
		index += 4;
		//APP有效日期
		byte[] temp4 = new byte[4];
        System.arraycopy(apdu, index, temp4, 0, 4);
        s1 = ByteUtil.dateBytesToString(EncodeUtil.dcodeCnLength(temp4));
        pursInfo.setAppEfectData(StringExtend.string2Date(s1));
        index += 4;
        
        byte[] temp5 = new byte[2];
        temp5[0] = apdu[index++];
        temp5[1] = apdu[index++];
        pursInfo.setAppFCI(ByteUtil.byteArrayToHex(temp5));
        
		return pursInfo;
	}
	
	/**
	 * Fixed read command with P1 0x01 and P2 0xAC, and Le 0.
	 */
	public static byte[] buildReadCardInfoApdu(){
		byte[] apdu = new byte[5];
		apdu[0] = 0x00;
		apdu[1] = (byte)0xB2;
		apdu[2] = 0x01;
		
		apdu[3] = (byte)0xAC;
		apdu[4] = 0x00;
		return apdu;
	}
	
	/**
	 * Here random goes in P1 and fff in P2, with 0x10 fixed at 5. fff 1 sends four money bytes,
	 * anything else sends bytes 1..3. pasmId is copied whole, so it may be six bytes for fff 1 or
	 * seven otherwise before 0x0F.
	 */
	public static byte[] buildExtendedSignApdu(byte fff, int money, byte[] pasmId, byte random){
		byte[] apdu = new byte[17];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x50;
		apdu[2] = random;
		
		apdu[3] = fff;
		apdu[4] = (byte)0x0B;
		
		apdu[5] = (byte)0x10;
		int off = 6;
		byte[] temp = ByteUtil.intToByteArray(money);
		if(fff == (byte)0x01){
            System.arraycopy(temp, 0, apdu, 6, temp.length);
			off += (byte)temp.length;
		}
		else{
            System.arraycopy(temp, 1, apdu, 6, temp.length - 1);
			off += (byte)(temp.length - 1);
		}
        System.arraycopy(pasmId, 0, apdu, off, pasmId.length);
		off += pasmId.length;
		
		apdu[off] = 0x0F;
		return apdu;
	}

	/**
	 * A 0xFF separator sits between data and tac, and Lc counts it. Example: 8 data bytes and 4
	 * tac bytes give Lc 13 and an 18-byte array.
	 */
	public static byte[] buildSecureWrapApdu(byte[] oriData, byte[] tac){
		byte[] apdu = new byte[6 + oriData.length + tac.length];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0x5E;
		apdu[2] = (byte)0x01;
		apdu[3] = (byte)0x00;
		
		apdu[4] = (byte)(1 + oriData.length + tac.length);
		int off = 5;
        System.arraycopy(oriData, 0, apdu, off, oriData.length);
		off += oriData.length;
		apdu[off++] = (byte)0xFF;
        System.arraycopy(tac, 0, apdu, off, tac.length);
		off += tac.length;
		return apdu;
	}
	
	/**
	 * Reads 16 bytes in order: four balance bytes, a two-byte transaction number, key version,
	 * algorithm, four icc bytes and four MAC bytes. Shorter input throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static CreditForLoadReq parseCreditForLoadReq(byte[] data){
		int off = 0;
		CreditForLoadReq req = new CreditForLoadReq();
		req.setEpbalance(ByteUtil.byteArrayToInt(data, off));
		off += 4;
		req.setPurseTransNO(ByteUtil.byteArrayToShort(data, off));
		off += 2;
		req.setDLKVer(data[off++]);
		req.setDLKAlg(data[off++]);
		byte[] icc = new byte[4];
		icc[0] = data[off++];
		icc[1] = data[off++];
		icc[2] = data[off++];
		icc[3] = data[off++];
		req.setIcc(icc);
		
		byte[] mac = new byte[4];
		mac[0] = data[off++];
		mac[1] = data[off++];
		mac[2] = data[off++];
		mac[3] = data[off++];
		req.setMac1(mac);
		return req;
	}
	
	/**
	 * Fixed read with P1 0x96 and Le 0.
	 */
	public static byte[] buildCreditForLoadDummy(){
		byte[] apdu = new byte[5];
		apdu[0] = 0x00;
		apdu[1] = (byte)0xB0;
		apdu[2] = (byte)0x96;
		
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		return apdu;
	}
	
	/**
	 * The array reserves exactly four bytes for tac, matching Lc. A longer tac throws, and a
	 * shorter one leaves zeros.
	 */
	public static byte[] buildSecureWrapApduInternal(byte[] oriData, byte[] tac){
		byte[] apdu = new byte[5 + oriData.length + 4];
		apdu[0] = (byte)0x84;
		apdu[1] = (byte)0x24;
		
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x00;

		apdu[4] = (byte)(oriData.length + 4);
		int off = 5;
        System.arraycopy(oriData, 0, apdu, off, oriData.length);
		off += oriData.length;
        System.arraycopy(tac, 0, apdu, off, tac.length);
		off += tac.length;
		return apdu;
	}
	
	/**
	 * Asks the card for four bytes, which the other builders take as their random arguments.
	 */
	public static byte[] buildGetChallengeApdu(){
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0x84;
		
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x04;
		return apdu;
	}
	
	/**
	 * The record count excludes the two status bytes. Example: a 24-byte response yields one
	 * record. Each record is read in order: two count bytes, a three-byte overdraft limit
	 * zero-extended to four, a four-byte amount, a type byte, a six-byte terminal id, four date
	 * bytes and three time bytes.
	 */
	public static TransLog[] parseTransLogs(byte[] apdu) throws Exception{
		int off = 0;
		TransLog[] logs = new TransLog[(apdu.length - 2) / 22];
		for(int i = 0; i < logs.length; i++){
			TransLog log = new TransLog();
			
			byte[] temp1 = new byte[2];
			temp1[0] = apdu[off++];
			temp1[1] = apdu[off++];
			log.setLogNums(ByteUtil.byteArrayToShort(temp1));
			
			byte[] temp2 = new byte[4];
			temp2[0] = 0;
			temp2[1] = apdu[off++];
			temp2[2] = apdu[off++];
			temp2[3] = apdu[off++];
			log.setOverDraftLimit(ByteUtil.byteArrayToInt(temp2, 0));
			
			byte[] temp3 = new byte[4];
			temp3[0] = apdu[off++];
			temp3[1] = apdu[off++];
			temp3[2] = apdu[off++];
			temp3[3] = apdu[off++];
			log.setTransAmt(ByteUtil.byteArrayToInt(temp3, 0));
			
			log.setTransType(apdu[off++]);
			byte[] temp4 = new byte[6];
			temp4[0] = apdu[off++];
			temp4[1] = apdu[off++];
			temp4[2] = apdu[off++];
			temp4[3] = apdu[off++];
			temp4[4] = apdu[off++];
			temp4[5] = apdu[off++];
			log.setTerminalID(temp4);
			
			byte[] temp5 = new byte[4];
			temp5[0] = apdu[off++];
			temp5[1] = apdu[off++];
			temp5[2] = apdu[off++];
			temp5[3] = apdu[off++];
			// Date and time strings are joined with one space before string2Date parses them.
			String timeString = ByteUtil.dateBytesToString(temp5) + " ";
			byte[] temp6 = new byte[3];
			temp6[0] = apdu[off++];
			temp6[1] = apdu[off++];
			temp6[2] = apdu[off++];
			timeString += ByteUtil.timeBytesToString(temp6);
			Date date = StringExtend.string2Date(timeString);
			// The log gets its own Date built from the parsed millisecond value.
			Date purchaseDate = new Date();
			purchaseDate.setTime(date.getTime());
			log.setTransTime(purchaseDate);
			logs[i] = log;
		}
		return logs;
	}
	
	// 去掉apdu的状态字
	public static byte[] stripStatusWord(byte[] data){
		// Input of exactly two bytes yields an empty array. Anything shorter throws
		// NegativeArraySizeException.
		byte[] body = new byte[(data.length - 2)];
        System.arraycopy(data, 0, body, 0, body.length);
		return body;
	}


	// 建造0x84 0x1E apdu commend，申请内部认证
	public static byte[] buildAuthInitApdu(byte[] nSAM){
		// Nine bytes: header with Lc 4, then the first four bytes of nSAM, which must hold at
		// least four.
		int off = 0;
		byte[] commend = new byte[9];
		
		// 命令序号
		commend[off++] = (byte)0x84;
		commend[off++] = (byte)0x1E;
		commend[off++] = 0;
		commend[off++] = 0;
		commend[off++] = 4;
		
		// "nSAM 或 nCW"
        System.arraycopy(nSAM, 0, commend, off, 4);
		off += 4;
		return commend;
	}

	// 建造0x84 0x18 apdu commend，验证MAC
	public static byte[] buildAuthDataApdu(byte[] mic){
		// The buffer fits exactly four data bytes. Lc is mic.length, so a longer mic throws, and a
		// shorter one leaves trailing zeros beyond Lc.
		int off = 0;
		byte[] commend = new byte[9];
		
		// 命令序号
		commend[off++] = (byte)0x84;
		commend[off++] = (byte)0x18;
		commend[off++] = 0;
		commend[off++] = 0;
		commend[off++] = (byte) mic.length;
		
        System.arraycopy(mic, 0, commend, off, mic.length);
		return commend;
	}

	
	// 建造header（plain）
	public static byte[] buildHeaderApdu(byte[] fileHeader){
		// Byte 4 is always 0x3B, not fileHeader's length. The array is sized so the whole
		// fileHeader follows at 5.
		int off = 0;
		byte[] commend = new byte[5 + fileHeader.length];
		
		commend[off++] = (byte)0x04;
		commend[off++] = (byte)0xDC;
		commend[off++] = 1;
		commend[off++] = (byte)0xB4;
		commend[off++] = (byte)0x3B;
		
        System.arraycopy(fileHeader, 0, commend, off, fileHeader.length);
		return commend;
	}
}
