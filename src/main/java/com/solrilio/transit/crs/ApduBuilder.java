/*
 * Builds command APDUs as new byte arrays: fixed GET DATA-style headers (instruction 0xCA) and
 * STORE DATA-style commands (instruction 0xE2) that wrap caller bytes in a 0x4F tag-length-value
 * inside an outer tag. Every single-command builder stores its result in the shared static
 * lastCommand. A builder given a null argument returns that earlier command instead of building a
 * new one. The batch builder uses no shared state and returns one command per input array, or null
 * for a null batch.
 */
package com.solrilio.transit.crs;

public class ApduBuilder 
{
    public static final int MAX_RECORD_LENGTH = 200;

    /**
     * Holds the array most recently built by any single-command builder here; it starts null, so a
     * null argument before any build returns null.
     */
    static byte[] lastCommand = null;
    
    /**
     * Always five bytes, 80 CA F6 00 00; the returned array is the same object kept in
     * lastCommand.
     */
    public static byte[] buildGetDataCommand()
    {
    	lastCommand = new byte[5];
    	lastCommand[0] = (byte) 0x80;
    	lastCommand[1] = (byte) 0xCA;
    	lastCommand[2] = (byte) 0xF6;
    	lastCommand[3] = (byte) 0x00;
    	lastCommand[4] = (byte) 0x00;
    	return lastCommand;
    }
    
    /**
     * Layout is header 80 E2 00 00, Lc, then F7, inner length, 4F, n and the n data bytes, 9 + n
     * in all; for n = 10 that gives 19 bytes with Lc 14 and inner length 12. Length bytes are
     * plain casts, so n above 251 wraps Lc.
     */
    public static byte[] buildStoreDataCommand(byte[] data)
    {
    	if(data == null)
    		return lastCommand;
    	
    	lastCommand = new byte[9 + data.length];
    	lastCommand[0] = (byte) 0x80;
    	lastCommand[1] = (byte) 0xE2;
    	lastCommand[2] = (byte) 0x00;
    	lastCommand[3] = (byte) 0x00;
    	lastCommand[4] = (byte) (4 + data.length);  // total length
    	lastCommand[5] = (byte) 0xF7;
    	lastCommand[6] = (byte) (2 + data.length);
    	lastCommand[7] = (byte) 0x4F;
    	lastCommand[8] = (byte) data.length;
    	System.arraycopy(data, 0, lastCommand, 9, data.length);
    	int pos = 9+data.length;
    	return lastCommand;
    }

    /**
     * P1 and P2 both carry the array index and the outer tag is the caller's instruction byte; a
     * null entry leaves a null slot at that index, and indexes above 255 wrap in the cast.
     */
    public static byte[][] buildStoreDataBatch(byte[][] data, byte instruction)
    {
    	if(data == null)
    		return null;
    	
    	byte[][] commands = new byte[data.length][];
    	
    	for(int batch=0; batch < data.length; batch++)
    	{
    		if(data[batch] == null)
    			continue;
    		
		    commands[batch] = new byte[9 + data[batch].length];
		    commands[batch][0] = (byte) 0x80;
		    commands[batch][1] = (byte) 0xE2;
		    commands[batch][2] = (byte) batch;
		    commands[batch][3] = (byte) batch;
		    commands[batch][4] = (byte) (4 + data[batch].length);  // total length
		    commands[batch][5] = instruction;
		    commands[batch][6] = (byte) (2 + data[batch].length);
		    commands[batch][7] = (byte) 0x4F;
		    commands[batch][8] = (byte) data[batch].length;
		    System.arraycopy(data[batch], 0, commands[batch], 9, data[batch].length);
		    int pos = 9+data[batch].length;
    	}
    	
    	return commands;
    }
    
    /**
     * Same as buildGetDataCommand except that P1 is 0xF5.
     */
    public static byte[] buildGetDataAltCommand()
    {
    	lastCommand = new byte[5];
    	lastCommand[0] = (byte) 0x80;
    	lastCommand[1] = (byte) 0xCA;
    	lastCommand[2] = (byte) 0xF5;
    	lastCommand[3] = (byte) 0x00;
    	lastCommand[4] = (byte) 0x00;
    	return lastCommand;
    }
    
    /**
     * Same layout as buildStoreDataCommand, with outer tag 0xF8 in place of 0xF7.
     */
    public static byte[] buildStoreDataAltCommand(byte[] data)
    {
    	if(data == null)
    		return lastCommand;
    	
    	lastCommand = new byte[9 + data.length];
    	lastCommand[0] = (byte) 0x80;
    	lastCommand[1] = (byte) 0xE2;
    	lastCommand[2] = (byte) 0x00;
    	lastCommand[3] = (byte) 0x00;
    	lastCommand[4] = (byte) (4 + data.length);  // total length
    	lastCommand[5] = (byte) 0xF8;
    	lastCommand[6] = (byte) (2 + data.length);
    	lastCommand[7] = (byte) 0x4F;
    	lastCommand[8] = (byte) data.length;
    	System.arraycopy(data, 0, lastCommand, 9, data.length);
    	int pos = 9+data.length;
    	return lastCommand;
    }
    
    /**
     * Layout is 80 CA 03 00, Lc = 2 + n, then 4F, n and the data, 7 + n in all;
     * buildGetDataType4Command differs only in P1 0x04.
     */
    public static byte[] buildGetDataType3Command(byte[] data)
    {
    	if(data != null)
    	{
	    	lastCommand = new byte[7 + data.length];
	    	lastCommand[0] = (byte) 0x80;
	    	lastCommand[1] = (byte) 0xCA;
	    	lastCommand[2] = (byte) 0x03;
	    	lastCommand[3] = (byte) 0x00;
	    	lastCommand[4] = (byte) (2 + data.length);  // total length
	    	lastCommand[5] = (byte) 0x4F;
	    	lastCommand[6] = (byte) (data.length);
			System.arraycopy(data, 0, lastCommand, 7, data.length);
			int pos = 7 + data.length;
    	}
    	return lastCommand;
    }
    
    public static byte[] buildGetDataType4Command(byte[] data)
    {
    	if(data != null)
    	{
	    	lastCommand = new byte[7 + data.length];
	    	lastCommand[0] = (byte) 0x80;
	    	lastCommand[1] = (byte) 0xCA;
	    	lastCommand[2] = (byte) 0x04;
	    	lastCommand[3] = (byte) 0x00;
	    	lastCommand[4] = (byte) (2 + data.length);  // total length
	    	lastCommand[5] = (byte) 0x4F;
	    	lastCommand[6] = (byte) (data.length);
			System.arraycopy(data, 0, lastCommand, 7, data.length);
			int pos = 7 + data.length;
    	}
    	return lastCommand;
    }
}
