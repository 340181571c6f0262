/*
 * Signs by joining both arguments and passing the result to StringEncoder.encode; AuthTask passes
 * the request text and extraData.
 */
package com.sollanex.auth.util;

public class SignUtil {

	public static String sign(String loginPhone,String userPhone) {
		StringBuffer sb = new StringBuffer();
		// A null argument is appended as the text "null".
		sb.append(loginPhone).append(userPhone);
		String keyEncoded = StringEncoder.encode(sb.toString());
		
		return keyEncoded;
	}
}
