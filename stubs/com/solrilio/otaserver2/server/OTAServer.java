package com.solrilio.otaserver2.server;

import com.google.gson.Gson;
import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.common.ETSMServiceType;
import com.solrilio.otaserver2.protocol.ProtocolHeader;
import com.solrilio.otaserver2.protocol.dp.APDUBean;
import com.solrilio.otaserver2.protocol.dp.APDURespBean;
import com.solrilio.otaserver2.protocol.dp.DPInitReq;
import com.solrilio.otaserver2.protocol.dp.DPInitResp;
import com.solrilio.otaserver2.protocol.dp.DPProcessorResp;
import com.solrilio.otaserver2.protocol.initialize.InitializeReq;
import com.solrilio.otaserver2.protocol.initialize.InitializeResp;
import com.solrilio.otaserver2.protocol.retrieveData.RetrieveDataReq;
import com.solrilio.otaserver2.protocol.retrieveData.RetrieveDataResp;
import com.solrilio.otaserver2.protocol.session.BuildSessionReq;
import com.solrilio.otaserver2.protocol.session.BuildSessionResp;
import com.solrilio.otaserver2.protocol.topup.NWFinishReq;
import com.solrilio.otaserver2.protocol.topup.NWFinishResp;
import com.solrilio.otaserver2.protocol.topup.NWInitReq;
import com.solrilio.otaserver2.protocol.topup.NWInitResp;
import com.solrilio.otaserver2.protocol.topup.NWProcessReq;
import com.solrilio.otaserver2.protocol.topup.NWProcessResp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OTA/TSM server (another machine, which commands the card): a plain server that
 * lets the SDK's OTA client (OTAClientImpl) run, started in-process on 127.0.0.1. It answers each
 * command of the JSON protocol (com.solrilio.otaserver2.protocol) posted to {@link #getURL()},
 * with the session id as ";sid=" in the URL: build and destroy session, initialize (funCallId
 * "methodName:instanceAID" for the TSM service), the data-personalisation rounds (select the
 * instance; it holds no personalisation data), the top-up rounds (INITIALIZE FOR LOAD of the
 * ordered amount, then CREDIT FOR LOAD built from the card's answer) and retrieve data (what
 * {@link #putData} holds). It holds no keys: MAC2 is a digest of the load, MAC1 and TAC are not
 * checked.
 */
public class OTAServer {

	/** This server's terminal number, written into INITIALIZE FOR LOAD. */
	private static final String TERMINAL_ID = "000000000001";

	private final Gson gson = new Gson();
	private final int port;
	private HttpServer server;
	private int counter;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Order> orders = new HashMap<>();
	private final Map<String, String> data = new HashMap<>();

	private static class Session {
		String instanceAID;
		/** the order this session tops up, from its first process request */
		Order order;
	}

	private static class Order {
		String instanceAID;
		int amount;
		byte[] creditForLoad;
	}

	/** @param port the port to listen on, 0 for any free one */
	public OTAServer(int port) {
		this.port = port;
	}

	public OTAServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The server URL that the OTA client is given. */
	public String getURL() {
		return "http://127.0.0.1:" + getPort() + "/ota";
	}

	/** Stores the item that RetrieveData answers for an instance AID and key (e.g. "dk_adf"). */
	public synchronized void putData(String instanceAID, String key, String value) {
		data.put(instanceAID + "/" + key, value);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		String sid = path.contains(";sid=") ? path.substring(path.indexOf(";sid=") + 5) : null;
		byte command = gson.fromJson(body, ProtocolHeader.class).getCommandID();
		ProtocolHeader resp;
		if (command == Constants.COMMAND_ID_BUILD_SESSION_REQ) {
			resp = buildSession(gson.fromJson(body, BuildSessionReq.class));
		} else if (command == Constants.COMMAND_ID_RETRIEVE_DATA_REQ) {
			resp = retrieveData(gson.fromJson(body, RetrieveDataReq.class));
		} else if (sid == null || !sessions.containsKey(sid)) {
			resp = error(Constants.RESP_CODE_INVALID_SESSION_PARA);
		} else {
			switch (command) {
			case Constants.COMMAND_ID_DESTROY_SESSION_REQ:
				sessions.remove(sid);
				resp = new ProtocolHeader();
				break;
			case Constants.COMMAND_ID_INITIALIZE_REQ:
				resp = initialize(sessions.get(sid), gson.fromJson(body, InitializeReq.class));
				break;
			case Constants.COMMAND_ID_DP_INIT_REQ:
				DPInitResp dpInit = new DPInitResp();
				dpInit.setNewSelectCMD(gson.fromJson(body, DPInitReq.class).getInstanceAID());
				dpInit.setApduBeans(new ArrayList<APDUBean>());
				resp = dpInit;
				break;
			case Constants.COMMAND_ID_DP_PROCESS_REQ:
				DPProcessorResp dpProcess = new DPProcessorResp();
				dpProcess.setLast(true);
				dpProcess.setApduBeans(new ArrayList<APDUBean>());
				resp = dpProcess;
				break;
			case Constants.COMMAND_ID_NWTOPUP_INIT_REQ:
				resp = topUpInit(gson.fromJson(body, NWInitReq.class));
				break;
			case Constants.COMMAND_ID_NWTOPUP_PROCESS_REQ:
				resp = topUpProcess(sessions.get(sid), gson.fromJson(body, NWProcessReq.class));
				break;
			case Constants.COMMAND_ID_NWTOPUP_FINISH_REQ:
				resp = topUpFinish(sessions.get(sid).order, gson.fromJson(body, NWFinishReq.class));
				break;
			default: // DP finish and unknown commands
				resp = new ProtocolHeader();
			}
		}
		byte[] out = gson.toJson(resp).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private ProtocolHeader buildSession(BuildSessionReq req) {
		String sid = "S" + (++counter);
		Session session = new Session();
		session.instanceAID = req.getInstanceAID();
		sessions.put(sid, session);
		BuildSessionResp resp = new BuildSessionResp();
		resp.setResponse(sid);
		return resp;
	}

	private ProtocolHeader initialize(Session session, InitializeReq req) {
		for (ETSMServiceType type : ETSMServiceType.values()) {
			if (type.name().equals(req.getMethodName())) {
				InitializeResp resp = new InitializeResp();
				resp.setFunCallId(req.getMethodName() + ":" + session.instanceAID);
				resp.setServiceId(req.getServiceID());
				return resp;
			}
		}
		return error(Constants.RESP_CODE_INVALID_REQUEST_PARA);
	}

	private ProtocolHeader topUpInit(NWInitReq req) {
		if (req.getInstanceAID() == null || req.getTradeAmount() <= 0) {
			return error(Constants.RESP_CODE_INVALID_REQUEST_PARA);
		}
		Order order = new Order();
		order.instanceAID = req.getInstanceAID();
		order.amount = req.getTradeAmount();
		String orderId = "O" + (++counter);
		orders.put(orderId, order);
		NWInitResp resp = new NWInitResp();
		resp.setOrderId(orderId);
		return resp;
	}

	/**
	 * Round 1 selects the instance and sends INITIALIZE FOR LOAD (e-purse, key 01, the amount,
	 * this terminal); round 2 reads the card's answer from the request and sends CREDIT FOR LOAD.
	 */
	private ProtocolHeader topUpProcess(Session session, NWProcessReq req) {
		Order order = orders.get(req.getOrderID());
		if (order == null || order.creditForLoad != null) {
			return error(Constants.RESP_CODE_INVALID_REQUEST_PARA);
		}
		session.order = order;
		NWProcessResp resp = new NWProcessResp();
		byte[] init = answerTo(req.getApduRspBeans(), 0x50);
		if (init == null) {
			byte[] apdu = hex("805000020B01" + String.format("%08X", order.amount) + TERMINAL_ID + "10");
			resp.setNewSelectCMD(order.instanceAID);
			resp.setApduBeans(bean(apdu));
			return resp;
		}
		// balance 4, serial 2, key version 1, algorithm 1, random 4, MAC1 4, status word 2
		if (init.length != 18) {
			return error(Constants.RESP_CODE_INVALID_APDU_RESP);
		}
		String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		byte[] mac2 = digest(Arrays.copyOfRange(init, 4, 12), hex(String.format("%08X", order.amount)
				+ "02" + TERMINAL_ID + dateTime));
		order.creditForLoad = hex("805200000B" + dateTime + hex(Arrays.copyOf(mac2, 4)) + "04");
		resp.setLast(true);
		resp.setApduBeans(bean(order.creditForLoad));
		return resp;
	}

	/** verifyRs: the card answered CREDIT FOR LOAD with a TAC and 9000. */
	private ProtocolHeader topUpFinish(Order order, NWFinishReq req) {
		NWFinishResp resp = new NWFinishResp();
		byte[] credit = answerTo(req.getApduRspBeans(), 0x52);
		resp.setVerifyRs(order != null && order.creditForLoad != null && req.getRespCode() == 0
				&& credit != null && credit.length == 6);
		return resp;
	}

	private ProtocolHeader retrieveData(RetrieveDataReq req) {
		String value = data.get(req.getInstanceAID() + "/" + req.getKey());
		if (value == null) {
			return error(Constants.RESP_CODE_INVALID_REQUEST_PARA);
		}
		RetrieveDataResp resp = new RetrieveDataResp();
		resp.setDataInfo(value);
		return resp;
	}

	/** The card's answer (ending 9000) to the sent APDU with this INS, or null. */
	private static byte[] answerTo(List<APDURespBean> beans, int ins) {
		if (beans != null) {
			for (APDURespBean b : beans) {
				byte[] r = b.getApduResp();
				if (b.getOriginalApdu() != null && b.getOriginalApdu().length > 1
						&& (b.getOriginalApdu()[1] & 0xFF) == ins && r != null && r.length >= 2
						&& r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0) {
					return r;
				}
			}
		}
		return null;
	}

	private static List<APDUBean> bean(byte[] apdu) {
		APDUBean bean = new APDUBean();
		bean.setApdu(apdu);
		bean.setApduScope("transit");
		bean.setExpectedRespCode("9000");
		bean.setNeedResp(true);
		List<APDUBean> list = new ArrayList<>();
		list.add(bean);
		return list;
	}

	private static ProtocolHeader error(byte code) {
		ProtocolHeader resp = new ProtocolHeader();
		resp.setRespCode(code);
		return resp;
	}

	private static byte[] digest(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (byte[] p : parts) {
				md.update(p);
			}
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}
}
