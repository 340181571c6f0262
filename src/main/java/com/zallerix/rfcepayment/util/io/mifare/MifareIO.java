/*
 * Abstracts a Mifare Classic card: reading and writing blocks, treating value blocks as balances,
 * and changing sector keys or access modes. Each method names a block and takes the key A and key
 * B used to authenticate that block's sector. Most methods report failure by returning false,
 * while readBalance throws RFCSmartCardException. The setup methods take the original keys and,
 * where the keys change, the new ones.
 */
package com.zallerix.rfcepayment.util.io.mifare;

import com.zallerix.rfcepayment.util.exception.RFCSmartCardException;

/**
 * A Mifare Classic card: blocks, value blocks and sector keys. Each call authenticates the
 * block's sector with key A or key B first.
 */
public interface MifareIO {

	public byte[] getUID();

	public int readBalance(int blockNumber, byte[] keyA, byte[] keyB) throws RFCSmartCardException;

	public boolean setBalance(int value, int blockNumber, byte[] keyA, byte[] keyB);

	public boolean read(int blockNumber, byte[] target, int startIndex, byte[] keyA, byte[] keyB);

	public boolean read(int blockNumber, int len, byte[] target, int startIndex, byte[] keyA, byte[] keyB);

	public boolean write(int blockNumber, byte[] data, int startIndex, byte[] keyA, byte[] keyB);

	public boolean write(int blockNumber, byte[] data, byte[] keyA, byte[] keyB);

	public boolean decrement(int value, int blockNumber, byte[] keyA, byte[] keyB);

	public boolean increment(int value, int blockNumber, byte[] keyA, byte[] keyB);

	public boolean setBlockMode(int blockNumber, byte mode, byte[] originalKeyA, byte[] originalKeyB);

	public boolean changeSectorKey(int blockNumber, byte mode, byte[] originalKeyA, byte[] originalKeyB,
			byte[] newKeyA, byte[] newKeyB);

	public boolean uninitCardSector0(int blockNumber, byte[] originalKeyA, byte[] originalKeyB,
			byte[] newKeyA, byte[] newKeyB);

	public boolean uninitCardSector1(int blockNumber, byte[] originalKeyA, byte[] originalKeyB,
			byte[] newKeyA, byte[] newKeyB);
}
