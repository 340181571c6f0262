/*
 * Request that closes the current session. It sets only the destroy-session command id and has no
 * fields of its own.
 */
package com.solrilio.otaserver2.protocol.session;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * Ends the session named by ";sid=" in the URL; header only.
 */
public class DestroySessionReq extends ProtocolHeader {

	public DestroySessionReq() {
		super(Constants.COMMAND_ID_DESTROY_SESSION_REQ);
	}

}
