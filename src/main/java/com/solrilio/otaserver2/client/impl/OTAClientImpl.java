package com.solrilio.otaserver2.client.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zallerix.rfcepayment.progressbar.ProgressBarObserver;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;
import com.solrilio.otaserver2.client.IOTAClient;
import com.solrilio.otaserver2.common.APDUUtil;
import com.solrilio.otaserver2.common.DataRetrieveReq;
import com.solrilio.otaserver2.common.DeviceInfo;
import com.solrilio.otaserver2.common.ETSMServiceType;
import com.solrilio.otaserver2.common.NWReqPara;
import com.solrilio.otaserver2.common.OTAClientUtil;
import com.solrilio.otaserver2.common.OTAParameter;
import com.solrilio.otaserver2.common.OTARequest;
import com.solrilio.otaserver2.protocol.dp.APDUBean;
import com.solrilio.otaserver2.protocol.dp.APDURespBean;
import com.solrilio.otaserver2.protocol.dp.DPFinishtReq;
import com.solrilio.otaserver2.protocol.dp.DPInitReq;
import com.solrilio.otaserver2.protocol.dp.DPInitResp;
import com.solrilio.otaserver2.protocol.dp.DPProcessorReq;
import com.solrilio.otaserver2.protocol.dp.DPProcessorResp;
import com.solrilio.otaserver2.protocol.initialize.InitializeReq;
import com.solrilio.otaserver2.protocol.initialize.InitializeResp;
import com.solrilio.otaserver2.protocol.retrieveData.RetrieveDataReq;
import com.solrilio.otaserver2.protocol.retrieveData.RetrieveDataResp;
import com.solrilio.otaserver2.protocol.session.BuildSessionReq;
import com.solrilio.otaserver2.protocol.session.BuildSessionResp;
import com.solrilio.otaserver2.protocol.session.DestroySessionReq;
import com.solrilio.otaserver2.protocol.session.DestroySessionResp;
import com.solrilio.otaserver2.protocol.topup.NWFinishReq;
import com.solrilio.otaserver2.protocol.topup.NWFinishResp;
import com.solrilio.otaserver2.protocol.topup.NWInitReq;
import com.solrilio.otaserver2.protocol.topup.NWInitResp;
import com.solrilio.otaserver2.protocol.topup.NWProcessReq;
import com.solrilio.otaserver2.protocol.topup.NWProcessResp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Local API implementations.
 *
 */
public class OTAClientImpl implements IOTAClient {

	/** tsm server url */
	private String serverURL = null;
	
	/** time out **/
	private final static int TIME_OUT = 120000;
	
	/**
	 * This stays null when the constructor receives a null URL. Request methods still pass it on
	 * to OTAClientUtil.
	 */
	private HttpClient client = null;
	
	/** smartio */
	private RFCSMXIO smartio = null;
	
	/**
	 * Constructor with tsm server url.
	 * 
	 * @param sURL
	 * @param SMXIO
	 */
	protected OTAClientImpl(final String sURL, final RFCSMXIO SMXIO) {
		// The URL and HTTP client are set only for a non-null URL, with TIME_OUT (120000) passed
		// on as the client timeout. The card I/O object is stored whatever the URL.
		System.out.println("[SDKClient] -- instantiate OTAClient ...");
		
		if (sURL != null) {
			this.serverURL = sURL;
			
			this.client = OTAClientUtil.createHttpClient(sURL, TIME_OUT);
		}
		
		this.smartio = SMXIO;
	}
	
	/**
	 * constructor
	 * 
	 * @param sURL
	 * @param SMXIO
	 * @param timeOut
	 */
	protected OTAClientImpl(final String sURL, final RFCSMXIO SMXIO, final int timeOut) {
		// This is the same as the other constructor, except the caller's timeOut is handed to
		// createHttpClient in place of TIME_OUT.
		System.out.println("[SDKClient] -- instantiate OTAClient ...");
		
		if (sURL != null) {
			this.serverURL = sURL;
			
			this.client = OTAClientUtil.createHttpClient(sURL, timeOut);
		}
		
		this.smartio = SMXIO;
	}
	
	
	/**
	 * Build session.
	 * 
	 * @param otaRequest
	 * @param persInfo 
	 * @param progressBarObserver
	 * @return boolean
	 * @throws Exception
	 */
	private boolean buildSession(final OTARequest otaRequest, final Map<String, Object> persInfo,
			final ProgressBarObserver progressBarObserver) throws Exception {
		/** instance id */
		String instanceAID = otaRequest.getInstanceAID();
		/** SP id */
		String spID = otaRequest.getSpID();
		//logging
		System.out.println("[SDKClient] -- init session with instance[" + instanceAID 
				+ "], SP ID[" + spID + "] ...");
		
		/** extract device info from request */
		byte[] cplc = otaRequest.getCplc();
		DeviceInfo deviceInfo = otaRequest.getDeviceInfo();
		
		/** retrieve apk token from request */
		byte[] apkToken = otaRequest.getApkToken();
		// The request is built from the card's cplc, the device info and the apk token. Instance
		// AID, SP id, optional SSD AID, pers info and signing data are added below.
		BuildSessionReq sessionReq = new BuildSessionReq(cplc,deviceInfo, apkToken);
		
		/** init this bean with instance aid ..*/
		sessionReq.setInstanceAID(instanceAID);
		sessionReq.setSpID(spID);
		/** set ssd aid in req bean */
		if (otaRequest.getSdAID() != null) {
			sessionReq.setSsdAID(otaRequest.getSdAID());
			
			// The SSD AID is only set when present, so requests coming from transferReqPara, which
			// never copies it, omit it.
			System.out.println("[SDKClient] -- ssd aid[" + otaRequest.getSdAID() + "] prepared ...");
		}
		/** set personalized info in req bean */
		sessionReq.setPersInfo(persInfo);
		
		/** self authentication */
		sessionReq.setSignature(otaRequest.getSignature());
		sessionReq.setSignMode(otaRequest.getSignMode());
		sessionReq.setAcessToken(otaRequest.getAcessToken());
		
		/** logging, access token masked */
		System.out.println("[SDKClient] -- signature[" + otaRequest.getSignature() + "]/" 
				+ "signMode[" + otaRequest.getSignMode() + "]/" 
				+ "acessToken[" + (otaRequest.getAcessToken() != null ? "***" : null) + "]");
		
		Gson gson = new Gson();
		/** transfer req to json */
		String reqJson = gson.toJson(sessionReq);
		//logging
		System.out.println("[SDKClient] -- build session req prepared ...");
		
		/** execute http to retrieve build session resp */
		String respJson = this.executeHttp(reqJson);
		// A response code of 0 means success; any other value returns false, and the URL is left
		// as it was.
		BuildSessionResp buildSessionResp = gson.fromJson(respJson, BuildSessionResp.class);
		
		/** retrieve resp code from response bean*/
		short respCode = buildSessionResp.getRespCode();
		
		boolean retBool = true;
		if (respCode != 0) { 
			//logging	
			System.err.println("[SDKClient] -- failed to build session, response code: " + respCode);
			
			/** failed to build session */
			retBool = false;
		} else {
			/** retrieve session-id from response */
			String sessionID = buildSessionResp.getResponse();
			
			// The session id is appended as ";sid=<id>" only when the URL has no ';' yet, so a
			// second build without a destroy keeps the first id. For example, base URL U with id
			// 42 becomes "U;sid=42", and every later executeHttp call goes to that address.
			if (this.serverURL.indexOf(";") == -1) {
				/** append session id to tsm server url */
				this.serverURL = this.serverURL + ";sid=" + sessionID;
				
				//logging
				System.out.println("[SDKClient] -- reset server url: " + this.serverURL);
			}
		}
		
		return retBool;
	}
	
	
	/**
	 * Destroy session.
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	private boolean destroySession()  throws Exception {
		/** logging */
		System.out.println("[SDKClient] -- start to destroy session ...");
		
		// The destroy request carries no fields, so the session to end is identified only by the
		// session id in the current URL.
		DestroySessionReq destroySessionReq = new DestroySessionReq();
		Gson gson = new Gson();
		
		String reqJson = gson.toJson(destroySessionReq);
		/** http */
		String respJson = this.executeHttp(reqJson);
		
		// The session is considered gone only on a zero response code. On any other code the
		// session id stays in the URL.
		DestroySessionResp destroySessionResp = gson.fromJson(respJson, DestroySessionResp.class);
		short respCode = destroySessionResp.getRespCode();
		
		boolean retBool = true;
		if (respCode != 0) { /** error resp code */
			//logging
			System.err.println("[SDKClient] -- failed to destory session, response code: " + respCode);
			
			retBool = false;
		} else { 
			// Everything from the first ';' onward is cut off, which turns "U;sid=42" back into U.
			// This means a base URL that already holds a ';' is also cut at that point, and
			// buildSession would never have added a session id to it.
			int index = this.serverURL.indexOf(";");
			if (index != -1) {
				/** restore tsm server url without session id */
				this.serverURL = this.serverURL.substring(0, index);
				
				//logging
				System.out.println("[SDKClient] -- restore server url: " + this.serverURL);
			}
		}
		
		return retBool;
	}
	
	/**
	 * Execute http with request json message.
	 * 
	 * @param httpReqJson
	 * @return String
	 * @throws Exception
	 */
	private String executeHttp(final String httpReqJson) throws Exception {
		// This posts to whatever serverURL holds at call time, so the same call reaches the
		// session-scoped address between buildSession and destroySession, and the base address
		// outside that window.
		return OTAClientUtil.executeHttp(this.client, this.serverURL, httpReqJson);
	}
	
	/**
	 * execute http without response
	 * 
	 * @param httpReqJson
	 * @throws Exception
	 */
	private void executeHttpNoResp(final String httpReqJson) throws Exception {
		OTAClientUtil.executeHttpNoResp(this.client, this.serverURL, httpReqJson);
	}
	
	/**
	 * general ota req, include session build, initialize req
	 * 
	 * @param request
	 * @param persInfo
	 * @param observer
	 * @param serviceType
	 * @return
	 * @throws Exception
	 */
	private OTAParameter generalOTAReq(final OTARequest request, final Map<String, Object> persInfo
			, final ProgressBarObserver observer, final String serviceType) throws Exception {
		/** retrieve instance aid */
		String instID = request.getInstanceAID();
		//logging
		System.out.println("[SDKClient] -- start to request service[" + serviceType 
				+ "] for instance[" + instID + "] ...");
		
		/** build session */
		OTAParameter otaParameter = null;
		// A null result from this method covers two cases: the session failed, or the initialize
		// call returned a non-zero code. Once a session is built, it is destroyed on both
		// outcomes.
		if (!this.buildSession(request, persInfo 
				, observer)) { /** failed to build session */
			//logging
			System.err.println("[SDKClient] -- failed to build session!");
		} else { /** building session succeed */
			String servID = request.getServiceID();
			byte[] cplc = request.getCplc();
			DeviceInfo deviceInfo = request.getDeviceInfo();
			
			InitializeReq initializeReq = new InitializeReq();
			
			Gson gson = new Gson();
			initializeReq.setServiceID(servID);
			initializeReq.setCplc(cplc);
			// deviceInfo is dereferenced without a null check here, while retrieveAppInfo
			// tolerates a null one.
			initializeReq.setPhoneModel(deviceInfo.getPhoneMode());
			// The service type's string form is sent as the method name, and that is what selects
			// the server-side operation.
			initializeReq.setMethodName(serviceType);
			
			/** transfer message type to json */
			String reqJson = gson.toJson(initializeReq);
			//logging
			System.out.println("[SDKClient] -- service req prepared ...");
			
			/** execute http */
			String respJson = this.executeHttp(reqJson);
			InitializeResp initializeResp = gson.fromJson(respJson, InitializeResp.class);
			
			/** check response code */
			short respCode = initializeResp.getRespCode();
			if (respCode != 0) { /** error response code */
				//logging
				System.err.println("[SDKClient] -- failed to req service, response code: " + respCode);
				
				/** destroy session */
				this.destroySession();
			} else { /** request service succeed, retrieve callerId and serviceId */
				String callerID = initializeResp.getFunCallId();
				// The service id echoed by the server replaces the one from the request, and that
				// returned id is what goes into OTAParameter.
				servID = initializeResp.getServiceId();
				
				//logging
				System.out.println("[SDKClient] -- succeed to retrieve fcallId[" + callerID 
						+ "]/serviceID[" + servID + "] ...");
				
				/** build ota parameter */
				otaParameter = new OTAParameter();
				otaParameter.setFunctCallerID(callerID);
				otaParameter.setServiceID(servID);
				
				/** Destroy session */
				this.destroySession();
			}
		}
				
		return otaParameter;
	}
	
	
	/**
	 * transfer req para to ota req
	 * 
	 * @param reqPara
	 * @return
	 */
	private OTARequest transferReqPara(final NWReqPara reqPara) {
		// A null parameter gives a null request. Only the fields below are copied, so spID, sdAID
		// and serviceID stay unset.
		OTARequest otaRequest = null;
		
		if (reqPara != null) {
			otaRequest = new OTARequest();
			
			otaRequest.setInstanceAID(reqPara.getInstanceAID());
			otaRequest.setReqType(reqPara.getReqType());
			otaRequest.setCplc(reqPara.getCplc());
			otaRequest.setApkToken(reqPara.getApkToken());
			otaRequest.setDeviceInfo(reqPara.getDeviceInfo());
			otaRequest.setAcessToken(reqPara.getAcessToken());
			otaRequest.setSignature(reqPara.getSignature());
			otaRequest.setSignMode(reqPara.getSignMode());
		}
		
		return otaRequest;
	}
	
	@Override
	public OTAParameter delete(final OTARequest otaRequest,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- going to request App deletion ...");
		
		// App deletion goes through the same session plus initialize exchange as every other TSM
		// service, with deleteApp as the method name.
		return this.requestTSMService(otaRequest, progressBarObserver, ETSMServiceType.deleteApp);
	}

	@Override
	public OTAParameter deletePKG(final OTARequest otaRequest,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- going to request PKG deletion ...");
		
		return this.requestTSMService(otaRequest, progressBarObserver, ETSMServiceType.deletePKG);
	}

	@Override
	public OTAParameter deleteSSD(final OTARequest otaRequest,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- going to request SP SD deletion ...");
		
		return this.requestTSMService(otaRequest, progressBarObserver, ETSMServiceType.deleteSD);
	}

	@Override
	public String initNwTopUp(final NWReqPara reqPara,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- req init-topup ...");
		
		/** transfer req to ota req */
		OTARequest otaReq = this.transferReqPara(reqPara);
		
		// Null is returned when the session cannot be built or the init response code is non-zero.
		// Otherwise the server's order id is returned.
		String orderID = null;
		if (!this.buildSession(otaReq, null
				, progressBarObserver)) { /** failed to build session */
			//logging
			System.err.println("[SDKClient] -- failed to build session!");
		} else { /** build session succeed. */
			String instanceAID = reqPara.getInstanceAID();
			// The amount is sent as is, with no range or sign check in this method.
			int tradeAmount = reqPara.getAmount();
			NWInitReq initReq = new NWInitReq();
			initReq.setInstanceAID(instanceAID);
			initReq.setTradeAmount(tradeAmount);
			
			Gson gson = new Gson();
			/** transfer msg to json */
			String reqJson = gson.toJson(initReq);
			
			/** execute http */
			String respJson = this.executeHttp(reqJson);
			
			NWInitResp initResp = gson.fromJson(respJson, NWInitResp.class);
			/** retrieve response code */
			short respCode = initResp.getRespCode();
			
			if (respCode != 0) { /** error response code received */
				//logging
				System.err.println("[SDKClient] -- failed to retrieve orderID, response code: " + respCode);
			} else { /** success response code received */
				/**retrieve order id from initi resp */
				orderID = initResp.getOrderId();
				
				//logging
				System.out.println("[SDKClient] -- init-topup amount[" + tradeAmount 
						+ "], orderId[" + orderID + "].");
				
				/** Destroy session */
				this.destroySession();
			}
		}
		
		return orderID;
	}

	@Override
	public OTAParameter initialize(final OTARequest otaRequest,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- going to request App loadinstall ...");
		
		return this.requestTSMService(otaRequest, progressBarObserver, ETSMServiceType.loadInstall);
	}

	@Override
	public OTAParameter load(final OTARequest otaRequest,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- going to request load ...");
		
		// The package load uses the shared TSM service path with no pers info.
		return this.requestTSMService(otaRequest, progressBarObserver, ETSMServiceType.loadPKG);
	}

	@Override
	public boolean nwTopUp(final NWReqPara reqPara,
			ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- req nw topup ...");
		
		/** transfer req to ota req */
		OTARequest otaReq = this.transferReqPara(reqPara);
		
		// Every path that builds a session destroys it before returning. Only a session build
		// failure returns without a teardown.
		boolean retBool = true;
		if (!this.buildSession(otaReq, null
				, progressBarObserver)) {  /** Failed to build session */
			//logging
			System.err.println("[SDKClient] -- failed to build session!");
			
			retBool = false;
		} else { /** build session succeed */
			byte[] cplc = reqPara.getCplc();
			byte[] apkToken = reqPara.getApkToken();
			String orderID = reqPara.getOrderId();
			
			Gson gson = new Gson();
			/** topup final req */
			NWFinishReq finishReq = new NWFinishReq(cplc, apkToken);
			
			// The first process request goes out with this empty list. Each later request carries
			// only the responses collected in the round before it.
			List<APDURespBean> rspBeans = new ArrayList<APDURespBean>();
			// This default is only used for a failed select that comes before any APDU bean. After
			// that, it holds the expected code of the last APDU executed, and a later select
			// failure reports that code.
			String expectedRspCode = "9000";
			boolean isLast = false;
			while (!isLast) { /** loop */
				/** Prepare Process req */
				NWProcessReq processReq = new NWProcessReq();
				processReq.setOrderID(orderID);
				processReq.setApduRspBeans(rspBeans);
				/** logging */
				if (rspBeans != null && rspBeans.size() > 0) {
					System.out.println("[SDKClient] -- APDU Resp Beans prepared for topuo Req, size[" 
							+ rspBeans.size() + "].");
					
					for (APDURespBean rspBean : rspBeans) {
						byte[] resp = rspBean.getApduResp();
						byte[] oriApdu = rspBean.getOriginalApdu();
						String expCode = rspBean.getExpectedRespCode();
						
						System.out.println("[SDKClient] -- Original-APDU[" + ByteUtil.byteArrayToHex(oriApdu) 
								+ "], Resp-APDU[" + ByteUtil.byteArrayToHex(resp) + "], Expected-Code[" 
								+ expCode + "].");
					}
				}
				
				/** transfer msg type to json */
				String processReqJson = gson.toJson(processReq);
				/** execute http */
				String processRespJson = this.executeHttp(processReqJson);
				NWProcessResp processResp = gson.fromJson(processRespJson, NWProcessResp.class);
				
				/** record is last */
				isLast = processResp.isLast();
				//logging
				System.out.println("[SDKClient] -- isLast received from nw topup resp: " + isLast);
				
				/** Retrieve New select cmd from resp */
				String selectCMD = processResp.getNewSelectCMD();
				// A null or empty select command means no applet switch is needed before this
				// round's APDUs.
				if (selectCMD != null && !"".equals(selectCMD)) { /** do select by smartio */
					//logging
					System.out.println("[SDKClient] -- nw topup resp: going to execute select cmd: " + selectCMD);
					
					RFCIOResult result = this.smartio.selectApplet(ByteUtil.hexToByteArray(selectCMD));
					if (!RFCSMXIOHelper.processCardIOResult(result)) { /** failed to do select */
						byte[] rst = result.getResult();
						
						/** prepare error rsp */
						APDURespBean errorRsp = new APDURespBean();
						// A failed select aborts the top-up. The finish request gets response code
						// 8 and a one-element list holding this error bean, it is posted without
						// reading a reply, the session is destroyed, and false is returned.
						errorRsp.setErrorResp(true);
						errorRsp.setApduResp(rst);
						errorRsp.setOriginalApdu(ByteUtil.hexToByteArray(selectCMD));
						errorRsp.setExpectedRespCode(expectedRspCode);
						
						//logging
						System.err.println("[SDKClient] -- select apdu[" + selectCMD + "] resp[" 
								+ ByteUtil.byteArrayToHex(rst) + "] not expected[" + expectedRspCode + "]!");
						
						/** finish topup --> false */
						finishReq.setRespCode((short) 8);
						
						List<APDURespBean> errRsps = new ArrayList<APDURespBean>();
						errRsps.add(errorRsp);
						/** init err resp list */
						finishReq.setApduRspBeans(errRsps);
						
						String reqJson = gson.toJson(finishReq);
						//logging
						System.err.println("[SDKClient] -- failed as select err ...");
						
						/** execute http without resp */
						this.executeHttpNoResp(reqJson);
						/** destroy session */
						this.destroySession();
						
						return false;
					} 
				}
				
				/** retrieve apdu bean from response */
				List<APDUBean> apduBeans = processResp.getApduBeans();
				int beanSize = 0;
				if (apduBeans != null) {
					beanSize = apduBeans.size();
				}
				
				//logging
				System.out.println("[SDKClient] -- apduBeans size of nw topup resp: " + beanSize);
				
				// The list is replaced, not appended to, every round, so responses from earlier
				// rounds are never sent again.
				rspBeans = new ArrayList<APDURespBean>();
				if (apduBeans != null && apduBeans.size() > 0) { /** apdubean received */ 
					for (APDUBean apduBean : apduBeans) {
						boolean isNeedResp = apduBean.isNeedResp();
						
						byte[] apdu = apduBean.getApdu();
						String cardScope = apduBean.getApduScope();
						
						/** retrieve expected resp code */
						expectedRspCode = apduBean.getExpectedRespCode();
						
						/** execute apdu no exception with smartio */
						byte[] rapdu = APDUUtil.executeAPDUNoException(this.smartio, apdu);
						
						/** check apdu resp */
						boolean isErrorResp = false;
						// A response counts as an error when it does not match the bean's expected
						// code. The raw response is kept in the bean either way.
						if (!APDUUtil.isAPDURespValid(rapdu, expectedRspCode)) { /** resp invalid */
							isErrorResp = true;
						}
						
						// Only failing APDUs, or those the server flags with needResp, are
						// reported back. Successful APDUs without that flag leave no trace in the
						// next request.
						if (isErrorResp || isNeedResp) {
							/** prepare apdu resp bean */
							APDURespBean rspBean = new APDURespBean();
							rspBean.setErrorResp(isErrorResp);
							rspBean.setApduResp(rapdu);
							rspBean.setOriginalApdu(apdu);
							rspBean.setExpectedRespCode(expectedRspCode);
							
							/** add resp bean into list */
							rspBeans.add(rspBean);
							
							// The same abort path as a failed select: code 8, a single error bean,
							// a fire-and-forget finish request, then session teardown. Any APDUs
							// left in this round are not executed.
							if (isErrorResp) {
								//logging
								System.err.println("[SDKClient] -- APDU[" + ByteUtil.byteArrayToHex(apdu) 
										+ "] resp[" + ByteUtil.byteArrayToHex(rapdu) + "] not expected[" 
										+ expectedRspCode + "], scope[" + cardScope + "]!");
								
								/** finish topup --> false */
								finishReq.setRespCode((short) 8);
								List<APDURespBean> errRsps = new ArrayList<APDURespBean>();
								errRsps.add(rspBean);
								/** init err resp list */
								finishReq.setApduRspBeans(errRsps);
								
								String reqJson = gson.toJson(finishReq);
								//logging
								System.err.println("[SDKClient] -- failed as apdu err ...");
								
								/** execute http without resp */
								this.executeHttpNoResp(reqJson);
								/** destroy session */
								this.destroySession();
								
								return false;
							} else {
								//logging
								System.out.println("[SDKClient] -- APDU resp[" + ByteUtil.byteArrayToHex(rapdu) 
										+ "] prepared!");
							}
						}
					}
				}
			} /** end of loop */
			
			/** finish topup */
			finishReq.setApduRspBeans(rspBeans);
			// The finish request carries the responses from the final process round, the one whose
			// response had isLast set.
			String reqJson = gson.toJson(finishReq);
			/** execute http */
			String respJson = this.executeHttp(reqJson);
			//logging
			System.out.println("[SDKClient] -- nw topup final resp received: " + respJson);
			
			NWFinishResp finishResp = gson.fromJson(respJson, NWFinishResp.class);
			// Only verifyRs decides the result here; the response code of the finish response is
			// not checked. The session is destroyed on both outcomes.
			if (finishResp.isVerifyRs()) { /** verifyRs is true */
				//logging
				System.out.println("[SDKClient] -- succeed to req nw topup.");
				/** destroy session */
				this.destroySession();
				
				retBool = true;
			} else { /** veriferRs is false */
				//logging
				System.err.println("[SDKClient] -- failed to req nw topup.");
				/** destroy session */
				this.destroySession();
				
				retBool = false;
			}
		}

		return retBool;
	}

	@Override
	public boolean personalize(final OTARequest otaRequest, final Map<String, Object> persInfo
			, ProgressBarObserver progressBarObserver) throws Exception {
		//logging
		System.out.println("[SDKClient] -- req ota personalize ...");
		
		/** build session */
		boolean retBool = true;
		if (!this.buildSession(otaRequest, persInfo
				, progressBarObserver)) { 
			/** Failed to build session */
			//logging
			System.err.println("[SDKClient] -- Failed to build session!");
			
			retBool = false;
		} else { /** build session succeed */
			String instanceAID = otaRequest.getInstanceAID();
			byte[] cplc = otaRequest.getCplc();
			byte[] apkToken = otaRequest.getApkToken();
			
			Gson gson = new Gson();
			/** prepare dp final req */
			DPFinishtReq finishReq = new DPFinishtReq(cplc, apkToken); 
			
			/** prepare init req */
			DPInitReq initReq = new DPInitReq();
			initReq.setInstanceAID(instanceAID);
			/** transfer init req to string */
			String initReqJson = gson.toJson(initReq);
			
			//logging
			System.out.println("[SDKClient] -- init req prepared ...");
			/** execute http with init req */
			String initRespJson = this.executeHttp(initReqJson);
			//logging
			System.out.println("[SDKClient] -- init resp received: " + initRespJson);
			
			/** transfer init resp json to dpinit resp */
			DPInitResp initResp = gson.fromJson(initRespJson, DPInitResp.class);
			
			JsonParser parser = new JsonParser();
			/** read resp json to retrieve apdu beans */
			JsonArray arrays = parser.parse(initRespJson).getAsJsonObject().getAsJsonArray("apduBeans");
			// The init response is read a second time as a raw JSON tree so the "apduBeans" array
			// can be deserialized through TypeToken, which keeps the APDUBean element type of the
			// generic list.
			List<APDUBean> apduBeans = gson.fromJson(arrays.toString(), new TypeToken<List<APDUBean>>(){}.getType());
			
			/** retrieve is last resp marker */
			boolean isLast = initResp.isLastResp();
			//logging
			System.out.println("[SDKClient] --init resp.isLastResp: " + isLast);
			
			/** Retrieve New select cmd from resp */
			String selectCMD = initResp.getNewSelectCMD();
			if (selectCMD != null && !"".equals(selectCMD)) { /** do select by smartio */
				//logging
				System.out.println("[SDKClient] -- init req: going to do select by smartIO: " + selectCMD);
				
				RFCIOResult result = this.smartio.selectApplet(ByteUtil.hexToByteArray(selectCMD));
				if (!RFCSMXIOHelper.processCardIOResult(result)) { /** failed to do select */
					byte[] rst = result.getResult();
					
					/** prepare error rsp */
					APDURespBean errorRsp = new APDURespBean();
					errorRsp.setErrorResp(true);
					errorRsp.setApduResp(rst);
					errorRsp.setOriginalApdu(ByteUtil.hexToByteArray(selectCMD));
					// In the init round no APDU bean has run yet, so the select failure is always
					// reported against "9000".
					errorRsp.setExpectedRespCode("9000");
					
					//logging
					System.err.println("[SDKClient] -- Select APDU[" + selectCMD + "] resp[" 
							+ ByteUtil.byteArrayToHex(rst) + "] not expected[9000]!");
					
					/** finish dp --> false */
					finishReq.setRespCode((short) 8);
					finishReq.setRespBean(errorRsp);
					
					String reqJson = gson.toJson(finishReq);
					//logging
					System.err.println("[SDKClient] -- Failed as select err ...");
					
					/** execute http without resp */
					this.executeHttpNoResp(reqJson);
					/** destroy session */
					this.destroySession();
					
					return false;
				}
			}
			
			// This list collects the init round's responses and is sent by the first process
			// request.
			List<APDURespBean> rspBeans = new ArrayList<APDURespBean>();
			String expectedRspCode = "9000";
			if (apduBeans != null && apduBeans.size() > 0) { /** apdubean received */
				//loggin
				System.out.println("[SDKClient] -- APDUBean received ...");
				
				// The init round's APDUs run on the card before the process loop starts. Their
				// collected responses become the first DPProcessorReq payload.
				for (APDUBean apduBean : apduBeans) {
					boolean isNeedResp = apduBean.isNeedResp();
					
					byte[] apdu = apduBean.getApdu();
					String cardScope = apduBean.getApduScope();
					
					/** retrieve expected resp code */
					expectedRspCode = apduBean.getExpectedRespCode();
					
					/** execute apdu no exception with smartio */
					byte[] rapdu = APDUUtil.executeAPDUNoException(this.smartio, apdu);
					
					/** check apdu resp */
					boolean isErrorResp = false;
					if (!APDUUtil.isAPDURespValid(rapdu, expectedRspCode)) { /** resp invalid */
						isErrorResp = true;
					}
					
					if (isErrorResp || isNeedResp) { /** prepare resp bean */
						/** prepare apdu resp bean */
						APDURespBean rspBean = new APDURespBean();
						rspBean.setErrorResp(isErrorResp);
						rspBean.setApduResp(rapdu);
						rspBean.setOriginalApdu(apdu);
						rspBean.setExpectedRespCode(expectedRspCode);
						
						/** add resp bean into list */
						rspBeans.add(rspBean);
						
						// For personalization the error goes in as a single bean through
						// setRespBean, where top-up uses a list. A failure still means code 8, a
						// finish request without reading a reply, session teardown, and false.
						if (isErrorResp) { /** for error resp */
							//logging
							System.err.println("[SDKClient]-- APDU[" + ByteUtil.byteArrayToHex(apdu) 
									+ "] resp[" + ByteUtil.byteArrayToHex(rapdu) + "] not expected[" 
									+ expectedRspCode + "], scope[" + cardScope + "]!");
							
							/** finish dp --> false */
							finishReq.setRespCode((short) 8);
							finishReq.setRespBean(rspBean);
							
							String reqJson = gson.toJson(finishReq);
							//logging
							System.err.println("[SDKClient] -- Failed as apdu err ...");
							
							/** execute http without resp */
							this.executeHttpNoResp(reqJson);
							/** destroy session */
							this.destroySession();
							
							return false;
						} else { 
							//logging
							System.out.println("[SDKClient] -- APDU resp[" + ByteUtil.byteArrayToHex(rapdu) 
									+ "] prepared!");
						}
					}
				}
			}
			
			// The init round is handled before this loop, so when the init response already
			// reports isLastResp, no process request is sent and the loop body never runs.
			while (!isLast) { /** loop */
				/** Prepare Process req */
				DPProcessorReq processReq = new DPProcessorReq();
				processReq.setApduRspBeans(rspBeans);
				/** logging */
				if (rspBeans != null && rspBeans.size() > 0) {
					System.out.println("[SDKClient] -- APDU Resp Beans size: " + rspBeans.size());
					
					for (APDURespBean rspBean : rspBeans) {
						byte[] resp = rspBean.getApduResp();
						byte[] oriApdu = rspBean.getOriginalApdu();
						String expCode = rspBean.getExpectedRespCode();
						
						System.out.println("[SDKClient] -- Original-APDU[" + ByteUtil.byteArrayToHex(oriApdu) 
								+ "], Resp-APDU[" + ByteUtil.byteArrayToHex(resp) + "], Expected-Code[" 
								+ expCode + "].");
					}
				}
				
				/** transfer msg type to json */
				String processReqJson = gson.toJson(processReq);
				//logging
				System.out.println("[SDKClient] -- process req prepared ...");
				
				/** execute http */
				String processRespJson = this.executeHttp(processReqJson);
				DPProcessorResp processResp = gson.fromJson(processRespJson, DPProcessorResp.class);
				
				/** record is last */
				isLast = processResp.isLast();
				//logging
				System.out.println("[SDKClient] -- isLast received from process resp: " + isLast);
				
				/** Retrieve New select cmd from resp */
				selectCMD = processResp.getNewSelectCMD();
				// The same select handling as in the init round, but a failure here reports the
				// expected code of the last APDU executed, not "9000".
				if (selectCMD != null && !"".equals(selectCMD)) { /** do select by smartio */
					//logging
					System.out.println("[SDKClient] -- going to execute select cmd: " + selectCMD);
					
					RFCIOResult result = this.smartio.selectApplet(ByteUtil.hexToByteArray(selectCMD));
					if (!RFCSMXIOHelper.processCardIOResult(result)) { /** failed to do select */
						byte[] rst = result.getResult();
						
						/** prepare error rsp */
						APDURespBean errorRsp = new APDURespBean();
						errorRsp.setErrorResp(true);
						errorRsp.setApduResp(rst);
						errorRsp.setOriginalApdu(ByteUtil.hexToByteArray(selectCMD));
						errorRsp.setExpectedRespCode(expectedRspCode);
						
						//logging
						System.err.println("[SDKClient] -- select cmd[" + selectCMD + "] resp[" 
								+ ByteUtil.byteArrayToHex(rst) + "] not expected[" + expectedRspCode + "]!");
						
						/** finish dp --> false */
						finishReq.setRespCode((short) 8);
						finishReq.setRespBean(errorRsp);
						
						String reqJson = gson.toJson(finishReq);
						//logging
						System.err.println("[SDKClient] -- failed as select err ...");
						
						/** execute http without resp */
						this.executeHttpNoResp(reqJson);
						/** destroy session */
						this.destroySession();
						
						return false;
					} 
				}
				
				/** retrieve apdu bean from response */
				apduBeans = processResp.getApduBeans();
				int beanSize = 0;
				if (apduBeans != null) {
					beanSize = apduBeans.size();
				}
				
				// The list is rebuilt for each server response, so only this round's flagged
				// results reach the next process request.
				rspBeans = new ArrayList<APDURespBean>();
				if (apduBeans != null && apduBeans.size() > 0) { /** apdubean received */
					//logging
					System.out.println("[SDKClient] -- APDUBean[" + beanSize + "] received ...");
					
					for (APDUBean apduBean : apduBeans) {
						boolean isNeedResp = apduBean.isNeedResp();
						
						byte[] apdu = apduBean.getApdu();
						String cardScope = apduBean.getApduScope();
						
						/** retrieve expected resp code */
						expectedRspCode = apduBean.getExpectedRespCode();
						
						/** logging */
						System.out.println("[SDKClient] -- APDU Scope[" + cardScope + "], "
								+ "Expected Code[" + expectedRspCode + "], "
								+ "APDU[" + ByteUtil.byteArrayToHex(apdu) + "].");
						/** execute apdu no exception with smartio */
						byte[] rapdu = APDUUtil.executeAPDUNoException(this.smartio, apdu);
						
						/** check apdu resp */
						boolean isErrorResp = false;
						if (!APDUUtil.isAPDURespValid(rapdu, expectedRspCode)) { /** resp invalid */
							isErrorResp = true;
						}
						
						/** logging */
						System.out.println("[SDKClient] -- APDU Resp[" + ByteUtil.byteArrayToHex(rapdu) 
						+ "], isErrorResp[" + isErrorResp + "].");
						// As in the init round, only errors and beans flagged needResp produce a
						// response bean.
						if (isErrorResp || isNeedResp) { /** prepare apdu resp bean */
							APDURespBean rspBean = new APDURespBean();
							rspBean.setErrorResp(isErrorResp);
							rspBean.setApduResp(rapdu);
							rspBean.setOriginalApdu(apdu);
							rspBean.setExpectedRespCode(expectedRspCode);
							
							/** add resp bean into list */
							rspBeans.add(rspBean);
							
							if (isErrorResp) {
								//logging
								System.err.println("[SDKClient]-- APDU[" + ByteUtil.byteArrayToHex(apdu) 
										+ "] resp[" + ByteUtil.byteArrayToHex(rapdu) + "] not expected[" 
										+ expectedRspCode + "], scope[" + cardScope + "]!");
								
								/** finish dp --> false */
								finishReq.setRespCode((short) 8);
								finishReq.setRespBean(rspBean);
								
								String reqJson = gson.toJson(finishReq);
								//logging
								System.err.println("[SDKClient] -- Failed as apdu err ...");
								
								/** execute http without resp */
								this.executeHttpNoResp(reqJson);
								/** destroy session */
								this.destroySession();
								
								return false;
							} else {
								//logging
								System.out.println("[SDKClient] -- APDU resp[" + ByteUtil.byteArrayToHex(rapdu) 
										+ "] prepared!");
							}
						}
					}
				}
			} /** loop end */
			
			/** finish the dp */
			String reqJson = gson.toJson(finishReq);
			//logging
			System.out.println("[SDKClient] -- finish req prepared ...");
			
			/** execute http without resp */
			this.executeHttpNoResp(reqJson);
			
			//logging
			System.out.println("[SDKClient] -- succeed to req personalize, going to destroy session ...");
			/** destroy session */
			this.destroySession();
		}
		
		// Once the session is built this stays true. Every failure after that point returns false
		// directly from inside the branch.
		return retBool;
	}

	@Override
	public OTAParameter requestTSMService(final OTARequest otaRequest,
			ProgressBarObserver progressBarObserver,
			final ETSMServiceType serviceType) throws Exception {
		OTAParameter otaParameter = null;
		
		// A null service type returns null with no session and no network call.
		if (serviceType == null) {
			System.err.println("[SDKClient] -- None ServiceType defined in request.");
		} else {
			otaParameter = this.generalOTAReq(otaRequest, null 
					, progressBarObserver, serviceType.toString());
		}
		
		return otaParameter;
	}
	
	@Override
	public OTAParameter requestTSMService(OTARequest otaRequest,
			Map<String, Object> persInfo, ProgressBarObserver progressBarObserver,
			ETSMServiceType serviceType) throws Exception {
		OTAParameter otaParameter = null;
		
		// This overload differs only in passing persInfo on to the session request.
		if (serviceType == null) {
			System.err.println("[SDKClient] -- None ServiceType defined in request.");
		} else {
			otaParameter = this.generalOTAReq(otaRequest, persInfo, progressBarObserver,
					serviceType.toString());
		}
		
		return otaParameter;
	}

	@Override
	public String retrieveAppInfo(final DataRetrieveReq dataRetrieveReq,
			final ProgressBarObserver progressBarObserver) throws Exception {
		// No session is built here, so the request goes to serverURL as it stands, and that
		// includes any session id still left in it.
		String retInfo = null;
		/** retrieve instance aid */
		String instanceAID = dataRetrieveReq.getInstanceAID();
		/** retrieve key */
		String key = dataRetrieveReq.getKey();
		
		//logging
		System.out.println("[SDKClient] -- instance[" + instanceAID + "], RetrieveData key[" 
				+ key + "] ...");
		
		/** extract device info from request */
		byte[] cplc = dataRetrieveReq.getCplc();
		DeviceInfo deviceInfo = dataRetrieveReq.getDeviceInfo();
		
		/** init retrieve data req */
		RetrieveDataReq req = new RetrieveDataReq();
		
		Gson gson = new Gson();
		
		/** init data with datareq */
		req.setInstanceAID(instanceAID);
		req.setKey(key);
		req.setCplc(cplc);
		// A missing device info sends a null phone model instead of failing.
		req.setPhoneModel(deviceInfo != null ? deviceInfo.getPhoneMode() : null);
		
		/** transfer req to json */
		String reqJson = gson.toJson(req);
		//logging
		System.out.println("[SDKClient] -- retrieve req prepared ...");
		
		/** execute http to retrieve data resp */
		String respJson = this.executeHttp(reqJson);
		RetrieveDataResp dataResp = gson.fromJson(respJson, RetrieveDataResp.class);
		
		/** retrieve resp code from response bean*/
		short respCode = dataResp.getRespCode();
		
		// Null is returned on any non-zero response code, and the data info string is returned on
		// success.
		if (respCode != 0) { /** error response code */
			//logging
			System.err.println("[SDKClient] -- failed to req app information, response code: " + respCode);
		} else { /** retrieve info from response */
			retInfo = dataResp.getDataInfo();
			
			//logging
			System.out.println("[SDKClient] -- succeed to req app information: " + retInfo);
		}
		
		return retInfo;
	}
}
