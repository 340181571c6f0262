/*
 * Answer to DestroySessionReq with no fields beyond ProtocolHeader.
 */
package com.solrilio.otaserver2.protocol.session;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

public class DestroySessionResp extends ProtocolHeader {

}
