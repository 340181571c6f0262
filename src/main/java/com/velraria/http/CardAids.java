package com.velraria.http;

/**
 * These bytes are sent as they are to TransitManager.init and activateTransit. The trailing string
 * comments only help reading.
 */
public class CardAids{
	public static byte[] aidPrimary = new byte[] {
		0x31, // "1"
		0x50, // "P"
		0x55, // "U"
		0x42, // "B"
		0x2E, // "."
		0x53, // "S"
		0x59, // "Y"
		0x53, // "S"
		0x2E, // "."
		0x44, // "D"
		0x44, // "D"
		0x46, // "F"
		0x30, // "0"
		0x31
	};// "1PUB.SYS.DDF01"
	
	public static byte[] mfFileName = new byte[] {
		0x53, // "S"
		0x55, // "U"
		0x58, // "X"
		0x49, // "I"
		0x4E, // "N"
		0x2E, // "."
		0x4D, // "M"
		0x46
	};// "SUXIN.MF"

	public static byte[] aidSecondary = new byte[] {
		0x33, // "3"
		0x50, // "P"
		0x55, // "U"
		0x42, // "B"
		0x2E, // "."
		0x53, // "S"
		0x59, // "Y"
		0x53, // "S"
		0x2E, // "."
		0x44, // "D"
		0x44, // "D"
		0x46, // "F"
		0x30, // "0"
		0x31
	};// "3PUB.SYS.DDF01"
}
