/*
 * Encodes bytes as standard Base64 with '=' padding. The static initializer builds the
 * 64-character output alphabet and a 128-entry reverse table indexed by character. encode turns
 * each 3-byte group into four 6-bit table indices, then pads a one- or two-byte remainder so the
 * output length is always a multiple of four.
 */
package com.application.util;

public final class Base64Coder{
	// Mapping table from 6-bit nibbles to Base64 characters.
    private static final char[] encodeTable= new char[64];

    //The base64 decode table
    private static final byte[] decodeTable = new byte[128];

    //Initializtion the encoding and decoding table
    static{
        // Characters outside the alphabet map to -1, which can never be confused with the valid
        // values 0–63.
        for(int i=0;i<decodeTable.length;i++){
            decodeTable[i] = (byte)-1;
        }
        for(char c='Z';c>='A';--c){
            decodeTable[c] = (byte)(c-'A');
        }
        for(char c='z';c>='a';--c){
        	decodeTable[c] = (byte)(c-'a'+26);
        }
        for(char c='9';c>='0';--c){
            decodeTable[c] = (byte)(c-'0'+52);
        }
        decodeTable['+']=62;
        decodeTable['/']=63;

        for(int i=0;i<=25;i++){
            encodeTable[i]=(char)('A'+i);
        }
        for(int i=26,j=0;i<=51;i++,j++){
            encodeTable[i] = (char)('a'+j);
        }
        for(int i=52,j=0;i<=61;i++,j++){
            encodeTable[i]=(char)('0'+j);
        }
        encodeTable[62]='+';
        encodeTable[63]='/';
    }

    /**   
    * <p>Encodes a byte array into Base64 format.</p>   
    *   
    * @param in byte[] array to convert   
    * @return A String containing only Base64 character data  
    */   
    public static String encode(byte[] in){      
	    if(in==null){
	    	return null;
	    }
        int bitLen = in.length * 8;
        if(bitLen == 0){
            return "";
        }
        int tail = bitLen % 24;		// bits left over after the full 3-byte groups
        int groups = bitLen / 24;
        // Four characters per started group: 5 bytes give bitLen 40, groups 1 and tail 16, so the
        // array holds 8 characters.
        char[] out = new char[(tail != 0 ? groups + 1 : groups) * 4];   
        int ip = 0;   
        int op = 0;   
        for(int g=0; g<groups; g++){   
   			// 3 bytes input make 4 full characters output - no padding   
            byte b0 = in[ip++];   
            byte b1 = in[ip++];   
            byte b2 = in[ip++];   
            byte low1 = (byte)(b1 & 0xf);
            byte low0 = (byte)(b0 & 3);
            // Right shifts that drop the sign extension of negative bytes
            byte hi0 = (b0 & ~0x7f) == 0 ? (byte)(b0 >> 2) : (byte)(b0 >> 2 ^ 0xc0);
            byte hi1 = (b1 & ~0x7f) == 0 ? (byte)(b1 >> 4) : (byte)(b1 >> 4 ^ 0xf0);
            byte hi2 = (b2 & ~0x7f) == 0 ? (byte)(b2 >> 6) : (byte)(b2 >> 6 ^ 0xfc);
			
			// Encode the matching output octet & append to output   
            out[op++] = encodeTable[hi0];   
            // The low two bits of b0 fill bits 4–5 and the high nibble of b1 fills bits 0–3, so
            // the index is at most 63.
            out[op++] = encodeTable[hi1 | low0 << 4];   
            out[op++] = encodeTable[hi2 | low1 << 2];   
            out[op++] = encodeTable[b2 & 0x3f];   
        }   
        // One leftover byte gives two characters, the second being its low two bits followed by
        // zeros, plus two pads.
        if(tail == 8){
            byte b0 = in[ip];
            byte low0 = (byte)(b0 & 3);
            byte hi0 = (b0 & ~0x7f) == 0 ? (byte)(b0 >> 2) : (byte)(b0 >> 2 ^ 0xc0);
            out[op++] = encodeTable[hi0];
            out[op++] = encodeTable[low0 << 4];
            out[op++] = '=';
            out[op++] = '=';
        } else if(tail == 16){
            byte b0 = in[ip];
            byte b1 = in[ip + 1];
            byte low1 = (byte)(b1 & 0xf);
            byte low0 = (byte)(b0 & 3);
            byte hi0 = (b0 & ~0x7f) == 0 ? (byte)(b0 >> 2) : (byte)(b0 >> 2 ^ 0xc0);
            byte hi1 = (b1 & ~0x7f) == 0 ? (byte)(b1 >> 4) : (byte)(b1 >> 4 ^ 0xf0);
            out[op++] = encodeTable[hi0];
            out[op++] = encodeTable[hi1 | low0 << 4];
            out[op++] = encodeTable[low1 << 2];
            out[op++] = '=';
        }
        return new String(out);   
    }
}
