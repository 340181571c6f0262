/*
 * Wraps an Android MifareClassic connection to implement MifareIO. It covers block reads and
 * writes, value-block balance operations, and rewriting sector trailers to change keys or access
 * conditions. Every card operation finds the sector as blockNumber / 4 and authenticates with key
 * A, key B or both before using the block. Trailer edits share mutable state: decodeAccessBits
 * loads the C1/C2/C3 fields and valueMode from a trailer that has been read. getAccessBytes then
 * changes only the bits for one block or the trailer and re-encodes all twelve through
 * encodeAccessBits, so decode must run first or the other blocks keep whatever earlier calls left.
 * readBalance and increment close the tag connection when they finish.
 */
package com.solrilio.android.nfc.io;

import android.nfc.tech.MifareClassic;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.exception.RFCSmartCardException;
import com.zallerix.rfcepayment.util.io.mifare.MifareIO;

import java.io.IOException;

/**
 * 
 * @description Implemented MifareIO leveraging Tech.MifareClassic
 * 
 */
public class AndroidMifareIO implements MifareIO{
	public static byte[] DEFAULT_KEY = {(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00};
	
	
    short count;
    
    /**
     * Set by decodeAccessBits when the trailer bits are C1=0, C2=0, C3=1; the trailer-writing
     * methods then authenticate their write with key A instead of key B.
     */
    boolean valueMode;

    private MifareClassic classic = null;

    /**
     * Connects at once if the tag is not yet connected; a failed connect is only printed, so the
     * object is still returned, unconnected.
     */
    public AndroidMifareIO(MifareClassic classic) {
        this.classic = classic;
        if ( false == classic.isConnected() ) {
            try {
                classic.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when key A authenticates the sector of blockIndex. Key B is tried only when the
     * key A attempt throws IOException and keyB is non-null; a plain false from key A ends in
     * false without trying key B.
     */
    public boolean authenticateSector(int blockIndex, byte[] keyA, byte[] keyB) {
        try {
           if(classic.authenticateSectorWithKeyA(blockIndex / 4,
                    keyA)){
        	   return true;
           }
        } catch (IOException e) {
        	 if(null == keyB){
        		 return false;
        	 }
             try {
                 if(classic.authenticateSectorWithKeyB(blockIndex / 4,
                         keyB)){
                	 return true;
                 }
             } catch (IOException e1) {
                 e1.printStackTrace();
             }
        }
        return false;
    }
    
    /**
     * C1, C2 and C3 access bits for data blocks 0 to 2 and the trailer of the sector being edited,
     * each held as 0 or 1; they persist between calls and decodeAccessBits overwrites all of them.
     */
    byte block0c1 = 0;// 在块0验证KEYA/B的权限
    byte block0c2 = 0;// 在块0读数据的权限
    byte block0c3 = 0;// 在块0写数据的权限
    byte block1c1 = 0;
    byte block1c2 = 0;
    byte block1c3 = 0;
    byte block2c1 = 0;
    byte block2c2 = 0;
    byte block2c3 = 0;
    byte trailerC1 = 0; // 在尾块验证KEYA/B的权限
    byte trailerC2 = 0; // 在尾块读KEY0和控制字节的权限
    byte trailerC3 = 0; // 在尾块写KEY0和控制字节的权限
    /**
     * Builds the four access-condition bytes for a trailer. blockNumber 1, 2 or 3 selects the
     * fields of data block 0, 1 or 2, and any other value leaves them untouched; trailer modes
     * ignore blockNumber. A mode that matches no case changes nothing, so the result re-encodes
     * the current fields. Example: mode 0x13 with blockNumber 2 sets block 1 to C1=1, C2=1, C3=0.
     */
    public byte[] getAccessBytes(byte accessMode, byte blockNumber) {
		/*
		 * Byte 6 Byte 7 Byte 8 Byte 9 Ext Ext Ext UID 4 Bytes BCC CA Ext Ext Ext
		 * Keys 2 Bytes | Access bits | General Purpose Bytes Access bits | Byte
		 * 6 .0..3 | Byte 7 .4..7 | Byte 8 .0..3 Key A Key B Access Conditions
		 * 0000 0000 0000 | xxxx 0001 0001 | xxxx 0010 0010 | xxxx 0011 0011 |
		 * xxxx 0100 0100 | xxxx 0101 0101 | xxxx 0110 0110 | xxxx 0111 0111 |
		 * xxxx 1000 1000 | xxxx 1001 1001 | xxxx 1010 1010 | xxxx 1011 1011 |
		 * xxxx 1100 1100 | xxxx 1101 1101 | xxxx 1110 1110 | xxxx 1111 1111 |
		 */
		// 验证KEY的权限
		// 读数据的权限 data block
		// 写数据的权限 data block
		switch (accessMode) {
		case ((byte) 0x12):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 0;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 0;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 0;
				block2c3 = 0;
			}
			break;
		case ((byte) 0x11):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 0;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 0;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 0;
				block2c3 = 0;
			}
			break;
		// (byte)0x12 - 0x2 is the constant 0x10; the 0x14 + 0x2 and 0x15 + 0x04 labels below are
		// 0x16 and 0x19, so no label repeats.
		case ((byte) 0x12 - 0x2):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 0;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 0;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 0;
				block2c3 = 0;
			}
			break;
		case ((byte) 0x13):
			if (blockNumber == 1) {
				block0c1 = 1;
				block0c2 = 1;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 1;
				block1c2 = 1;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 1;
				block2c2 = 1;
				block2c3 = 0;
			}
			break;
		case ((byte) 0x14):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 0;
				block0c3 = 1;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 0;
				block1c3 = 1;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 0;
				block2c3 = 1;
			}
			break;
		case ((byte) 0x15):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 1;
				block0c3 = 1;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 1;
				block1c3 = 1;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 1;
				block2c3 = 1;
			}
			break;
		case ((byte) 0x14 + 0x2):
			if (blockNumber == 1) {
				block0c1 = 1;
				block0c2 = 0;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 1;
				block1c2 = 0;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 1;
				block2c2 = 0;
				block2c3 = 0;
			}
			break;
		case ((byte) 0x17):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 0;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 0;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 0;
				block2c3 = 0;
			}
			break;
		case ((byte) 0x18):
			if (blockNumber == 1) {
				block0c1 = 0;
				block0c2 = 1;
				block0c3 = 0;
			}
			if (blockNumber == 2) {
				block1c1 = 0;
				block1c2 = 1;
				block1c3 = 0;
			}
			if (blockNumber == 3) {
				block2c1 = 0;
				block2c2 = 1;
				block2c3 = 0;
			}
			break;
		case ((byte) 0x15 + 0x04):
			if (blockNumber == 1) {
				block0c1 = 1;
				block0c2 = 0;
				block0c3 = 1;
			}
			if (blockNumber == 2) {
				block1c1 = 1;
				block1c2 = 0;
				block1c3 = 1;
			}
			if (blockNumber == 3) {
				block2c1 = 1;
				block2c2 = 0;
				block2c3 = 1;
			}
			break;
		// These three cases set only trailerC1..C3; changeSectorKey passes block 0, so these are
		// the only modes that change bits for it.
		case ((byte) 0x22):
			trailerC1 = 1;
			trailerC2 = 0;
			trailerC3 = 1;
			break;
		case ((byte) 0x21):
			trailerC1 = 0;
			trailerC2 = 1;
			trailerC3 = 1;
			break;
		case ((byte) 0x20):
			trailerC1 = 0; // 在尾块验证KEYA/B的权限
			trailerC2 = 0; // 在尾块读KEY0和控制字节的权限
			trailerC3 = 1; // 在尾块写KEY0和控制字节的权限
			break;
		case ((byte) 0x48):
			if (blockNumber == 1) {
				block0c1 = 1;
				block0c2 = 1;
				block0c3 = 1;
			}
			if (blockNumber == 2) {
				block1c1 = 1;
				block1c2 = 1;
				block1c3 = 1;
			}
			if (blockNumber == 3) {
				block2c1 = 1;
				block2c2 = 1;
				block2c3 = 1;
			}
			break;
		default:
			break;
		}

		return encodeAccessBits(block0c1, block1c1, block2c1, trailerC1,
				block0c2, block1c2, block2c2, trailerC2, block0c3, block1c3,
				block2c3, trailerC3);
	}
    
	/**
	 * Packs twelve bits into bytes 6 to 9 of a MIFARE Classic trailer: p1..p4 are C1 for blocks
	 * 0-2 and the trailer, p5..p8 are C2 and p9..p12 are C3. Byte 6 holds inverted C2 in its high
	 * nibble and inverted C1 in its low nibble. Byte 7 holds C1 high and inverted C3 low, byte 8
	 * holds C3 high and C2 low, and byte 9 is 0x00. Each argument must be 0 or 1. Example: all
	 * zero except p12=1 gives FF 07 80 00.
	 */
	public byte[] encodeAccessBits(byte p1, byte p2, byte p3, byte p4,
			byte p5, byte p6, byte p7, byte p8, byte p9, byte p10, byte p11,
			byte p12) {
		byte[] accessBits = new byte[4];
		byte byte6;
		byte byte7;
		byte byte8;
		// For p=1, ~p is -2, so the masked bit is 0; for p=0, ~p is -1, so it is 1.
		byte6 = (byte)(~p8 << 7 & 0x80 | ~p7 << 6 & 0x40 | ~p6 << 5 & 0x20
				| ~p5 << 4 & 0x10 | ~p4 << 3 & 0x08 | ~p3 << 2  & 0x4 | ~p2 << 1 & 0x2
				| ~p1 & 0x1);

		byte7 = (byte)(p4 << 7 & 0x80 | p3 << 6 & 0x40 | p2 << 5 & 0x20 | p1 << 4 & 0x10 | ~p12 << 3 & 0x08
				| ~p11 << 2 & 0x4 | ~p10 << 1 & 0x2 | ~p9 & 0x1);

		byte8 = (byte)(p12 << 7 & 0x80 | p11 << 6 & 0x40 | p10 << 5 & 0x20 | p9 << 4 & 0x10 | p8 << 3 & 0x08
				| p7 << 2 & 0x4 | p6 << 1  & 0x2 | p5 & 0x1);

		accessBits[0] = byte6;
		accessBits[1] = byte7;
		accessBits[2] = byte8;
		accessBits[3] = (byte)0x00;

		return accessBits;
	}
	
	/**
	 * Lays out a value block. Bytes 0-3 copy datas[0..3], bytes 4-7 hold their complement and
	 * bytes 8-11 repeat them. Bytes 12 and 14 hold the low byte of blockIndex, with its complement
	 * at 13 and 15. datas needs at least four bytes. Example: blockIndex 5 gives 05 FA 05 FA in
	 * bytes 12-15.
	 */
	public byte[] makeValueBlock(byte[] datas,int blockIndex){
		byte[] rawBlock = new byte[16];
		for (byte i = 0x00; i < 4; i++) {

			rawBlock[i] = datas[i];
			rawBlock[i + 8] = rawBlock[i];
			rawBlock[i + 4] = (byte)~rawBlock[i];
		}
		rawBlock[12] = (byte)blockIndex;
		rawBlock[14] = (byte)blockIndex;
		rawBlock[13] = (byte)~blockIndex;
		rawBlock[15] = (byte)~blockIndex;
		return rawBlock;
	}
	
	/**
	 * Takes C1 from the high nibble of byte 7, C3 from the high nibble of byte 8 and C2 from its
	 * low nibble; the inverted copies in byte 6 are not checked.
	 */
	public void decodeAccessBits(byte byte7, byte byte8) {
		//可以推算出来
		trailerC1 = (byte)((byte7 & 0x80) >> 7);
		block2c1 = (byte)((byte7 & 0x40) >> 6);
		block1c1 = (byte)((byte7 & 0x20) >> 5);
		block0c1 = (byte)((byte7 & 0x10) >> 4);
		
		trailerC3 = (byte)((byte8 & 0x80) >> 7);
		block2c3 = (byte)((byte8 & 0x40) >> 6);
		block1c3 = (byte)((byte8 & 0x20) >> 5);
		block0c3 = (byte)((byte8 & 0x10) >> 4);
		
		trailerC2 = (byte)((byte8 & 0x08) >> 3);
		block2c2 = (byte)((byte8 & 0x04) >> 2);
		block1c2 = (byte)((byte8 & 0x02) >> 1);
		block0c2 = (byte)(byte8 & 0x01);
		
		//check value mode
		if(trailerC3 == 1 && trailerC2 == 0 && trailerC1 == 0){
			valueMode = true;
		}else{
			valueMode = false;
		}
	}
	
    /**
     * Returns the ID of the Tag behind this connection; no authentication is involved.
     */
    @Override
    public byte[] getUID() {
        return classic.getTag().getId();
    }
	
	/**
	 * Authenticates with key A only, ignoring keyB, and reads the whole block. Its first four
	 * bytes go through ByteUtil.byteArrayToIntLeftLeast and are divided by 100 with integer
	 * division, so 12345 becomes 123. Returns -1 if authentication fails or fewer than 16 bytes
	 * come back; an IOException becomes an RFCSmartCardException with code 0.
	 */
	@Override
	public int readBalance(int blockNumber, byte[] keyA, byte[] keyB) throws RFCSmartCardException {
		int balance = -1;
        try {
        	boolean auth = classic.authenticateSectorWithKeyA(blockNumber/4, keyA);
        	if(auth){
        		byte[] tmpvalue = classic.readBlock(blockNumber);
                if(tmpvalue != null && tmpvalue.length >= 16 ){
                	byte[] amount = new byte[4];
                	System.arraycopy(tmpvalue, 0, amount, 0, amount.length);
                	balance = ByteUtil.byteArrayToIntLeftLeast(amount,0)/100;
                }
        	}
        } catch (IOException e) {
        	throw new RFCSmartCardException(e.getMessage(),(short)0);
        }finally{
        	// Runs on every path, leaving the tag connection closed; the constructor is the only
        	// place in this class that connects.
        	try{
        		classic.close();
        	}catch(IOException e){
        		e.printStackTrace();
        	}
        }
        return balance;
    }
	
	/**
	 * Checks key B first, then stores the value block through write(), which authenticates again
	 * and tries key A first when it is non-null. An IOException during the key B check gives
	 * false.
	 */
	@Override
	public boolean setBalance(int value, int blockNumber, byte[] keyA, byte[] keyB) {
		boolean ret = false;
		try{
			boolean auth = classic.authenticateSectorWithKeyB(blockNumber/4, keyB);
			if(auth){
				byte[] block = this.makeValueBlock(ByteUtil.intToByteArrayLeftLeast(value), blockNumber);
	            ret = write(blockNumber,block,keyA,keyB);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
        return ret;
	}

	/**
	 * Copies the whole block into target at startIndex, so target needs BLOCK_SIZE free bytes from
	 * there. Key A is tried first, then key B when key A is refused. If any step throws
	 * IOException, one more key B attempt is made, and a null keyB then gives false.
	 */
	@Override
	public boolean read(int blockNumber, byte[] target, int startIndex,
			byte[] keyA, byte[] keyB) {

		boolean ret = false;
        try {
        	boolean auth = classic.authenticateSectorWithKeyA(blockNumber / 4,
                   keyA);
			if (auth) {
				byte[] cmd = classic.readBlock(blockNumber);
				System.arraycopy(cmd, 0, target, startIndex, cmd.length);
				ret = true;
			} else if (keyB != null && classic.authenticateSectorWithKeyB(blockNumber / 4,
					keyB)) {
				byte[] cmd = classic.readBlock(blockNumber);
				System.arraycopy(cmd, 0, target, startIndex, cmd.length);
				ret = true;
			}
        }catch (IOException e) {
        	if(keyB == null){
        		return false;
        	}
			try {
				boolean auth = classic.authenticateSectorWithKeyB(blockNumber / 4,
						keyB);
				if (auth) {
					byte[] cmd = classic.readBlock(blockNumber);
					System.arraycopy(cmd, 0, target, startIndex, cmd.length);
					ret = true;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Reads len consecutive blocks, putting block i at startIndex + i * BLOCK_SIZE, and stops at
	 * the first failure. Example: blockNumber 4 with len 3 reads blocks 4, 5 and 6 into offsets
	 * startIndex, +16 and +32. len 0 returns true without reading.
	 */
	@Override
	public boolean read(int blockNumber, int len, byte[] target,
			int startIndex, byte[] keyA, byte[] keyB) {
		boolean ret = true;
		for (int i = 0; i < len; i++) {
			ret = this.read(blockNumber + i, target, startIndex + i
					* MifareClassic.BLOCK_SIZE, keyA, keyB);
			if (!ret) {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * @param data
	 *            exactly 16 bytes of data
	 */
	@Override
	public boolean write(int blockNumber, byte[] data, int startIndex,
			byte[] keyA, byte[] keyB) {
		// A null keyA goes straight to key B, which the trailer-writing methods use to force a key
		// B write; the key fallback otherwise matches read().
		boolean ret = false;
        try {
        	boolean auth = keyA != null && classic.authenticateSectorWithKeyA(blockNumber / 4,
                   keyA);
			if (auth) {
				classic.writeBlock(blockNumber, data);
				ret = true;
			} else if (keyB != null && classic.authenticateSectorWithKeyB(blockNumber / 4,
					keyB)) {
				classic.writeBlock(blockNumber, data);
				ret = true;
			}
		}catch (IOException e) {
			if(keyB == null){
				return false;
			}
			try {
				boolean auth = classic.authenticateSectorWithKeyB(blockNumber / 4,
						keyB);
				if (auth) {
					classic.writeBlock(blockNumber, data);
					ret = true;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	@Override
	public boolean write(int blockNumber, byte[] data,  byte[] keyA,
			byte[] keyB) {
		return this.write(blockNumber, data, 0, keyA, keyB);
	}

	/**
	 * Authenticates with key B and decrements the value block. transfer then writes the result
	 * back to the same block, and both steps are needed for the change to be stored.
	 */
	@Override
	public boolean decrement(int value, int blockNumber, byte[] keyA,
			byte[] keyB) {
		boolean ret = false;
        try {
        	boolean auth = classic.authenticateSectorWithKeyB(blockNumber / 4,
                   keyB);
			if (auth) {
				classic.decrement(blockNumber,value);
				classic.transfer(blockNumber);
				ret = true;
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Uses the same key B, increment and transfer sequence as decrement, but the finally block
	 * closes the tag connection afterwards.
	 */
	@Override
	public boolean increment(int value, int blockNumber, byte[] keyA,
			byte[] keyB) {
		boolean ret = false;
        try {
        	boolean auth = classic.authenticateSectorWithKeyB(blockNumber / 4,
                   keyB);
			if (auth) {
				classic.increment(blockNumber,value);
				classic.transfer(blockNumber);
				ret = true;
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				classic.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Rewrites the trailer that governs blockNumber so that block takes the given mode, keeping
	 * the supplied keys. Blocks 0-2 map to trailer 3, with blockInSector equal to blockNumber + 1.
	 * For higher blocks the sector is (blockNumber - 3) / 4, raised by one when the remainder is
	 * non-zero. Block 4 gives sector 1, trailer 7 and blockInSector 1, block 6 gives 3, and block
	 * 7 gives 0, which changes trailer bits only. Above block 63 trailerBlock stays 100.
	 */
	@Override
	public boolean setBlockMode(int blockNumber, byte mode, byte[] originalKeyA,byte[] originalKeyB){
		if(originalKeyA == null || originalKeyB == null){
			return false;
		}
		// block 3 is the trailer of sector 0
		if(blockNumber == 3){
			return false;
		}
		boolean ret = false;
		int trailerBlock = 100;
		byte blockInSector;
		byte[] buffer = new byte[16];
		if(blockNumber < 3){
			trailerBlock = 3;
			blockInSector = (byte)(blockNumber + 1);
		}else{
			int sector = (blockNumber - 3) / 4;
			blockInSector = (byte)((blockNumber - 3) % 4);
			if(blockInSector != 0){
				sector++;
			}
			// trailer block of sectors 1..15
			if(sector >= 1 && sector <= 15){
				trailerBlock = sector * 4 + 3;
			}
		}
		// The trailer must be readable with key A alone; decoding it first keeps the other blocks'
		// bits and sets valueMode.
		if(false == this.read(trailerBlock, buffer, 0, originalKeyA, null)){
			return ret;
		}
		this.decodeAccessBits(buffer[7], buffer[8]);
		byte[] accessBytes = this.getAccessBytes(mode, blockInSector);
		int index = 0;
		// The buffer becomes key A, the access bytes, then key B; with six-byte keys this fills
		// all 16 bytes, with the access bytes at 6..9.
		System.arraycopy(originalKeyA, 0, buffer, index, originalKeyA.length);
		index += originalKeyA.length;
		System.arraycopy(accessBytes, 0, buffer, index, accessBytes.length);
		index += accessBytes.length;
		System.arraycopy(originalKeyB, 0, buffer, index, originalKeyB.length);
		index += originalKeyB.length;
		// valueMode selects the write key: key A only, or key B only by passing a null keyA.
		if(valueMode){
			if(false == this.write(trailerBlock, buffer, 0, originalKeyA, null)){
				return false;
			}
		}else{
			if(false == this.write(trailerBlock, buffer, 0, null, originalKeyB)){
				return false;
			}
		}
		ret = true;
		return ret;
	}
	
    /**
     * Treats blockNumber as the trailer itself and writes newKeyA, the access bytes and newKeyB
     * over the trailer read with originalKeyA. Because block 0 is passed, only modes 0x20-0x22
     * change bits; any other mode re-encodes the bits just decoded.
     */
    @Override
    public boolean changeSectorKey(int blockNumber, byte mode, byte[] originalKeyA, byte[] originalKeyB,
    		byte[] newKeyA,byte[] newKeyB) {
    	if(originalKeyA == null || originalKeyB == null 
    		|| newKeyA == null || newKeyB == null){
    		return false;
    	}
		boolean ret = false;
		byte[] buffer = new byte[16];
		if(false == this.read(blockNumber, buffer, 0, originalKeyA, null)){
			return ret;
		}
		this.decodeAccessBits(buffer[7], buffer[8]);//make the valueMode correct
		byte[] accessBytes = this.getAccessBytes(mode, (byte)(0));
		int index = 0;
		System.arraycopy(newKeyA, 0, buffer, index, newKeyA.length);
		index += newKeyA.length;
		System.arraycopy(accessBytes, 0, buffer, index, accessBytes.length);
		index += accessBytes.length;
		System.arraycopy(newKeyB, 0, buffer, index, newKeyB.length);
		index += newKeyB.length;
		if(valueMode){
			if(false == this.write(blockNumber, buffer, 0, originalKeyA, null)){
				return false;
			}
		}else{
			if(false == this.write(blockNumber, buffer, 0, null, originalKeyB)){
				return false;
			}
		}
		ret = true;
		return ret;
	}
    
	/**
	 * Writes new keys with the fixed access bytes FF 07 80 69. FF 07 80 is what encodeAccessBits
	 * gives for trailer C3=1 with every other bit 0, so a later decodeAccessBits on this trailer
	 * sets valueMode. The current trailer is still read and decoded first, and that decides which
	 * key makes the write.
	 */
	@Override
	public boolean uninitCardSector0(int blockNumber, byte[] originalKeyA,
			byte[] originalKeyB, byte[] newKeyA, byte[] newKeyB) {
		if(originalKeyA == null || originalKeyB == null 
	    		|| newKeyA == null || newKeyB == null){
	    		return false;
	    }
    	boolean ret = false;
		byte[] buffer = new byte[16];
		if(false == this.read(blockNumber, buffer, 0, originalKeyA, null)){
			return ret;
		}
		this.decodeAccessBits(buffer[7], buffer[8]);//make the valueMode correct
		int index = 0;
		System.arraycopy(newKeyA, 0, buffer, index, newKeyA.length);
		index += newKeyA.length;
		buffer[index++] = (byte)0xff; // default access conditions
		buffer[index++] = (byte)0x07;
		buffer[index++] = (byte)0x80;
		buffer[index++] = (byte)0x69;
		System.arraycopy(newKeyB, 0, buffer, index, newKeyB.length);
		index += newKeyB.length;
		if(valueMode){
			if(false == this.write(blockNumber, buffer, 0, originalKeyA, null)){
				return false;
			}
		}else{
			if(false == this.write(blockNumber, buffer, 0, null, originalKeyB)){
				return false;
			}
		}
		ret = true;
		return ret;
	}

	/**
	 * Same steps and bytes as uninitCardSector0.
	 */
	@Override
	public boolean uninitCardSector1(int blockNumber, byte[] originalKeyA,
			byte[] originalKeyB, byte[] newKeyA, byte[] newKeyB) {
		if(originalKeyA == null || originalKeyB == null 
				|| newKeyA == null || newKeyB == null){
			return false;
		}
		boolean ret = false;
		byte[] buffer = new byte[16];
		if(false == this.read(blockNumber, buffer, 0, originalKeyA, null)){
			return ret;
		}
		this.decodeAccessBits(buffer[7], buffer[8]);//make the valueMode correct
		int index = 0;
		System.arraycopy(newKeyA, 0, buffer, index, newKeyA.length);
		index += newKeyA.length;
		buffer[index++] = (byte)0xff; // default access conditions
		buffer[index++] = (byte)0x07;
		buffer[index++] = (byte)0x80;
		buffer[index++] = (byte)0x69;
		System.arraycopy(newKeyB, 0, buffer, index, newKeyB.length);
		index += newKeyB.length;
		if(valueMode){
			if(false == this.write(blockNumber, buffer, 0, originalKeyA, null)){
				return false;
			}
		}else{
			if(false == this.write(blockNumber, buffer, 0, null, originalKeyB)){
				return false;
			}
		}
		ret = true;
		return ret;
	}


}
