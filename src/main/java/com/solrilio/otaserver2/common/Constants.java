/*
 * Shared protocol constants: two protocol version strings, one-byte command IDs, response codes
 * and DP step IDs, short error codes, tag name strings, a signature algorithm name and a
 * hex-encoded applet AID. Interface fields are implicitly public, static and final. So every
 * member here is a constant, including the ones declared without final, and implementing classes
 * can use them unqualified.
 */
package com.solrilio.otaserver2.common;

public interface Constants {	

	public static final String PROT_VER = "1.01";
	public static final String PROT_VER_NO_SIGN = "1.00";

	/**
	 * Command IDs run contiguously from 0x01 to 0x0a, one per request kind.
	 */
	public static final byte COMMAND_ID_BUILD_SESSION_REQ 		= 0x01;
	public static final byte COMMAND_ID_DESTROY_SESSION_REQ 	= 0x02;
	public static final byte COMMAND_ID_INITIALIZE_REQ 			= 0x03;
	public static final byte COMMAND_ID_DP_INIT_REQ 			= 0x04;
	public static final byte COMMAND_ID_DP_PROCESS_REQ 			= 0x05;
	public static final byte COMMAND_ID_DP_OVER_REQ 			= 0x06;
	public static final byte COMMAND_ID_NWTOPUP_INIT_REQ 		= 0x07;
	public static final byte COMMAND_ID_NWTOPUP_PROCESS_REQ 	= 0x08;
	public static final byte COMMAND_ID_NWTOPUP_FINISH_REQ 		= 0x09;
	public static final byte COMMAND_ID_RETRIEVE_DATA_REQ 		= 0x0a;
	
	/**
	 * 0x00 is the success code; OTAClientUtil.executeHttp treats any nonzero respCode in a server
	 * reply as a failure.
	 */
	public static final byte RESP_CODE_SUCCEES 					= 0x00;
	public static final byte RESP_CODE_FAILURE 					= 0x01;
	public static final byte RESP_CODE_INVALID_REQUEST_PARA 	= 0x02;
	public static final byte RESP_CODE_NONE_REQUEST_PARA 		= 0x03;
	public static final byte RESP_CODE_INVALID_MAC1 			= 0x04;
	public static final byte RESP_CODE_INVALID_MAC2 			= 0x05;
	public static final byte RESP_CODE_INVALID_TRAN_TYPE 		= 0x06;
	public static final byte RESP_CODE_AMOUNT_BROKEN 			= 0x07;
	public static final byte RESP_CODE_INVALID_APDU_RESP 		= 0x08;
	public static final byte RESP_CODE_INVALID_SESSION_PARA 	= 0x09;
	public static final byte RESP_CODE_INNER_ERROR 				= 0x0a;
	
	/**
	 * Step IDs are not contiguous: 0x00 and 0x01, then 0x0a to 0x0f and 0x11 to 0x14. No step
	 * takes 0x02 to 0x09 or 0x10.
	 */
	public static final byte DP_STEP_ID_VERIFY 					= 0x00;
	public static final byte DP_STEP_ID_FINISH_DP 				= 0x01;
	public static final byte DP_STEP_ID_PRETREATMENT 			= 0x0a;
	public static final byte DP_STEP_ID_SC_INITUPDATE 			= 0x0b;
	public static final byte DP_STEP_ID_SC_EXTAUTH_WITH_CCK 	= 0x0c;
	public static final byte DP_STEP_ID_RETRIEVE_CCK 			= 0x0d;
	public static final byte DP_STEP_ID_RETRIEVE_PSE_KEY 		= 0x0e;
	public static final byte DP_STEP_ID_RETRIEVE_ADF_KEY 		= 0x0f;
	public static final byte DP_STEP_ID_STOREDATA 				= 0x11;
	public static final byte DP_STEP_ID_SD_CHECK 				= 0x12;
	public static final byte DP_STEP_ID_SC_INIT_4SD 			= 0x13;
	public static final byte DP_STEP_ID_PREPARE_VERIFY 			= 0x14;
	
	/**
	 * Declared as short. This group spans 5800 to 5827 and is listed out of numeric order, with
	 * 5805 first, plus the outlier 6019 at the end.
	 */
	public static final short ERROR_CODE_DEPRECATED_PROTOCAL_VERSIN		= 5805;
	public static final short ERROR_CODE_INVALID_RESPONSE 				= 5800;
	public static final short ERROR_CODE_INVALID_TOKEN 					= 5801;
	public static final short ERROR_CODE_INVALID_SESSION 				= 5802;
	public static final short ERROR_CODE_FAILED_BUILD_SESSION 			= 5803;
	public static final short ERROR_CODE_INVALID_SP_TOKEN 				= 5804;
	public static final short ERROR_CODE_INVALID_REQ_COMMAND 			= 5806;
	public static final short ERROR_CODE_INVALID_REQ_INSTANCE 			= 5807;
	public static final short ERROR_CODE_INVALID_REQ_SSD 				= 5808;
	public static final short ERROR_CODE_NONE_DP_DATA 					= 5809;
	public static final short ERROR_CODE_NONE_PERSON_INFO 				= 5810;
	public static final short ERROR_CODE_NOT_FOUND_SP_APP 				= 5811;
	public static final short ERROR_CODE_NONE_APDU_PREPARED 			= 5812;
	public static final short ERROR_CODE_INVALID_APDU_RESPONSE 			= 5813;
	public static final short ERROR_CODE_INVALID_SECURITY_CHANNEL 		= 5814;
	public static final short ERROR_CODE_INVALID_SECURITY_DOMAIN 		= 5815;
	public static final short ERROR_CODE_NONE_SSD_KEYSET 				= 5816;
	public static final short ERROR_CODE_FAILED_EXTAUTH 				= 5817;
	public static final short ERROR_CODE_INVALID_APP_IMPL 				= 5818;
	public static final short ERROR_CODE_INVALID_INNER_STEP 			= 5819;
	public static final short ERROR_CODE_INVALID_METHOD_NAME 			= 5820;
	public static final short ERROR_CODE_INVALID_SDK_CONF 				= 5821;
	public static final short ERROR_CODE_INVALID_WS_CLIENT 				= 5822;
	public static final short ERROR_CODE_INVALID_GROUP_CONF 			= 5823;
	public static final short ERROR_CODE_INVALID_CPLC 					= 5824;
	public static final short ERROR_CODE_NONE_SIGN 						= 5825;
	public static final short ERROR_CODE_INVALID_SIGN 					= 5826;
	public static final short ERROR_CODE_NONE_AC_TOKEN 					= 5827;
	public static final short ERROR_CODE_INVALID_SE 					= 6019;
	
	/**
	 * A second range, 5900 to 5904, declared in the order 5902, 5903, 5904, 5900, 5901.
	 */
	public static final short ERROR_CODE_ENCODE_DP_MESSAGE 				= 5902;
	public static final short ERROR_CODE_DECODE_DP_MESSAGE 				= 5903;
	public static final short ERROR_CODE_DP_RESP_FAILURE 				= 5904;
	public static final short ERROR_CODE_INVALID_DP_REQ 				= 5900;
	public static final short ERROR_CODE_NONE_DP_RESP 					= 5901;
	
	/**
	 * Codes 5905 to 5910 continue the 59xx range without gaps.
	 */
	public static final short ERROR_CODE_NW_INVALID_ORDER 				= 5905;
	public static final short ERROR_CODE_NW_INVALID_PIN 				= 5906;
	public static final short ERROR_CODE_NW_INVALID_OFFCARD 			= 5907;
	public static final short ERROR_CODE_NW_INVALID_CONFIG 				= 5908;
	public static final short ERROR_CODE_NONE_SPINFO_DEFINED			= 5909;
	public static final short ERROR_CODE_INVALID_SP_ID					= 5910;
	
	public static String TAG_COMMAND_ID="commandID";
	public static String TAG_VERSION="version";
	public static String TAG_RESP_CODE="respCode";
	/**
	 * SHA1withRSA is the standard Java Signature algorithm name for RSA signatures over SHA-1
	 * digests.
	 */
	public static String SIGNATURE_ALGORITHM_SHA1 = "SHA1withRSA";
	/**
	 * Kept as 28 hex digits, which is 14 bytes once decoded.
	 */
	public static final String APPLET_ID_PSE = "315041592E5359532E4444463031";

}
