/*
 * Carries the outcome of one I/O exchange: an integer result code paired with the received bytes,
 * which may be null. A new instance starts at the reader error code until the caller sets another
 * code.
 */
package com.zallerix.rfcepayment.util.io;

public class RFCIOResult 
{
	//following as RFCHttpIO errcode
	public static final int RFC_HTTP_SUCCESS=200;
	public static final int  RFC_HTTP_TIMEOUT=100;
	public static final int  RFC_HTTP_NETWORK_UNAVAIABLE=101;
	public static final int  RFC_HTTP_FAILURE=102;

	//following as RFCReader errcode
	public static final int RFC_READER_SUCCESS=3100;
	/**
	 * Evaluates to 3101, one above the reader success code.
	 */
	public static final int RFC_READER_REQERR=RFC_READER_SUCCESS+1;


	private byte[] resultDataBytes;	
	private int resultCode;

	public RFCIOResult()
	{
		resultCode=RFC_READER_REQERR;
		resultDataBytes=null;
	}

	public RFCIOResult(int rescode,byte[] resdata)
	{
		resultCode=rescode;
		resultDataBytes=resdata;
	}

	public byte[] getResult()
	{
		return resultDataBytes;
	}

	public int getResultCode(){
		return resultCode;
	}

	public void setResult(byte[] resdata){
		this.resultDataBytes=resdata;
	}

	public void setResultCode(int rescode)
	{
		this.resultCode=rescode;
	}

}
