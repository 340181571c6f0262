/*
 * Reads one TLV at a given offset and copies its value into a new array, so later changes to buf
 * do not reach it.
 */
package com.solrilio.transit.crs;

/**
 * One TLV with a one-byte tag and a BER length (one byte, or 81 / 82 and the length after it).
 */
public class TlvItem {
	private byte[] value;

	public static TlvItem parse(byte[] buf, short pos) {
		TlvItem item = new TlvItem();
		// Skips the tag byte. pos is a local copy, so the caller's offset is unchanged.
		pos++;
		int length = AppListParser.readTlvLength(buf, pos);
		pos += AppListParser.encodedLengthSize(length);
		item.value = new byte[length];
		// Throws IndexOutOfBoundsException if buf holds fewer than length bytes after pos.
		System.arraycopy(buf, pos, item.value, 0, length);
		return item;
	}

	public byte[] getValue() {
		return value;
	}

	public int getLength() {
		return value.length;
	}
}
