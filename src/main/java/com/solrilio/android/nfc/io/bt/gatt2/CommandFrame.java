/*
 * Assembles a command frame from eight header bytes, optional data and one trailing checksum byte.
 * Setters fill the fields, buildFrame copies them into a fresh array, and getFrame returns null
 * until buildFrame has run.
 */
package com.solrilio.android.nfc.io.bt.gatt2;

public class CommandFrame {
	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	private byte p3;
	private byte p4;
	private byte p5;
	private byte p6;
	private byte checksum;
	private byte[] data;

	private byte[] frame;

	/**
	 * Defaults cla to 0x01 and ins to 0x00; p1 to p6 start at zero.
	 */
	public CommandFrame() {
		this.cla = (byte) 0x01;
		this.ins = (byte) 0x00;
		this.data = null;
	}

	// XOR of the first six header bytes
	private void computeChecksum(byte[] data) {
		int st = 0;
		int len = 6;
		// Only cla, ins and p1 to p4 feed the checksum; p5, p6 and the data never do. Example: cla
		// 0x01, p1 0x02 and the rest zero give 0x03.
		byte sum = data[st];
		for (int i = st + 1; i < len; i++) {
			sum ^= data[i];
		}
		checksum = sum;
	}

	public void buildFrame() {
		int len = data == null ? 0 : data.length;
		// Size is header plus data plus checksum: 9 bytes with no data, 12 with three data bytes,
		// with the checksum then at index 11.
		frame = new byte[8 + len + 1];
		frame[0] = cla;
		frame[1] = ins;
		frame[2] = p1;
		frame[3] = p2;
		frame[4] = p3;
		frame[5] = p4;
		frame[6] = p5;
		frame[7] = p6;
		for (int i = 0; i < len; i++) {
			frame[i + 8] = data[i];
		}
		computeChecksum(frame);
		frame[len + 7 + 1] = checksum;
	}

	public void setCla(byte cla) {
		this.cla = cla;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte getCla() {
		return cla;
	}

	public void setIns(byte ins) {
		this.ins = ins;
	}

	public byte getIns() {
		return ins;
	}

	public void setP1(byte p1) {
		this.p1 = p1;
	}

	public byte getP1() {
		return p1;
	}

	public void setP2(byte p2) {
		this.p2 = p2;
	}

	public byte getP2() {
		return p2;
	}

	public void setP3(byte p3) {
		this.p3 = p3;
	}

	public byte getP3() {
		return p3;
	}

	public void setP4(byte p4) {
		this.p4 = p4;
	}

	public byte getP4() {
		return p4;
	}

	public void setP5(byte p5) {
		this.p5 = p5;
	}

	public byte getP5() {
		return p5;
	}

	public void setP6(byte p6) {
		this.p6 = p6;
	}

	public byte getP6() {
		return p6;
	}

	/**
	 * Any value set here is replaced by the next buildFrame.
	 */
	public void setChecksum(byte checksum) {
		this.checksum = checksum;
	}

	public byte getChecksum() {
		return checksum;
	}

	public byte[] getFrame() {
		return this.frame;
	}

	public byte[] getData() {
		return this.data;
	}

}
