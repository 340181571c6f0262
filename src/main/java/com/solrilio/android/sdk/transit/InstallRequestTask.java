/*
 * Runs on a worker thread. It reads the CPLC from the RTSM service, builds an OTA request from the
 * caller's parameters and the owner's shared tokens, URL, SD AID and smart IO, asks the server for
 * the TSM service, and hands the reply to the owner's rtsmService. Every path shuts down and
 * clears rtsmService before reporting, so one service instance serves one request. The owner's
 * handler gets message 11 on success, 12 with an exception when the commands fail, or the shared
 * message carrying any thrown exception.
 */
package com.solrilio.android.sdk.transit;

import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.sdk.tsm.RHGRTSMService;
import com.solrilio.android.tsm2.service.RHGData;
import com.solrilio.otaserver2.client.IOTAClient;
import com.solrilio.otaserver2.client.impl.OTAClientFactory;
import com.solrilio.otaserver2.common.DeviceInfo;
import com.solrilio.otaserver2.common.ETSMServiceType;
import com.solrilio.otaserver2.common.OTAParameter;
import com.solrilio.otaserver2.common.OTARequest;

/**
 * Requests a load/install TSM service for a wearable device and runs the
 * returned OTA commands.
 */
class InstallRequestTask implements Runnable {
	final TsmServiceListener wrapper;
	
	private final ETSMServiceType serviceType;
	private final OTAPara para;
	private final byte[] instanceAid;
	private final RHGTransitInstall listener;
	private final RHGRTSMService service;

	InstallRequestTask(TsmServiceListener wrapper,RHGTransitInstall listener,
			RHGRTSMService service, OTAPara para, byte[] instanceAid,
			ETSMServiceType serviceType) {
		this.wrapper = wrapper;
		this.listener = listener;
		this.service = service;
		this.para = para;
		this.instanceAid = instanceAid;
		this.serviceType = serviceType;
	}

	@Override
	public void run() {
		try {
			Log.d("RHGTSMUnifiedImplement", "Begin to requestTSMService ....");
			// This is the only check on the listener; results go through the handler, not to this
			// listener directly.
			if (listener == null)
				throw new Exception("RHGTransitInstall listener is null!");

			// Stored on the owner, so the request below and the log use the same CPLC.
			wrapper.owner.cplcData = service.retrieveCPLC();
			Log.d("RHGTSMUnifiedImplement", "retrieve CPLC.....");

			new SPTSMResp();
			DeviceInfo deviceInfo = new DeviceInfo();
			if (para == null) {
				Log.e("RHGTSMUnifiedImplement", "TransitInfo is null.....");
				throw new Exception("TransitInfo is null");
			} else {
				Log.d("RHGTSMUnifiedImplement", "TransitInfo is not null.....");
				deviceInfo.setImei(para.getImei());
				deviceInfo.setIp(para.getIp());
				deviceInfo.setManufacturer(para.getManufacturer());
				deviceInfo.setPhoneNumber(para.getPhoneMode());
				deviceInfo.setReleaseTime(para.getReleaseTime());
				deviceInfo.setPhoneMode(para.getPhoneMode());
			}

			OTARequest otaRequest = new OTARequest();
			Log.d("RHGTSMUnifiedImplement", "cplc....." + wrapper.owner.cplcData);
			otaRequest.setCplc(wrapper.owner.cplcData);
			// Sent as hex text with two digits per byte, e.g. {0x10, 0x20} becomes "1020".
			otaRequest.setInstanceAID(ByteUtil.byteArrayToHex(instanceAid));
			otaRequest
					.setReqType(ETSMServiceType.loadInstall.toString());
			otaRequest.setServiceID("10040");
			otaRequest.setApkToken(wrapper.owner.apkToken);
			otaRequest.setDeviceInfo(deviceInfo);
			otaRequest.setAcessToken(wrapper.owner.accessToken);
			otaRequest.setSignature(para.getAuthHash());
			otaRequest.setSignMode(para.getRsaMode());
			otaRequest.setSpID(para.getSpid());
			otaRequest.setSdAID(wrapper.owner.extraditeParamHex);

			Log.d("RHGTSMUnifiedImplement", "ServerURL---" + wrapper.owner.serverUrl);
			IOTAClient client = OTAClientFactory.createOTAClient(
					wrapper.owner.serverUrl, wrapper.owner.smxIO);
			Log.d("RHGTSMUnifiedImplement", "client....." + client);
			// Adds the wearable's name and MAC address to the parameter map before the request; a
			// null wearableDevice throws here and is reported by the catch block.
			para.addMapData("", wrapper.owner.wearableDevice.getName());
			para.addMapData("", wrapper.owner.wearableDevice.getMacAddress());
			
			OTAParameter ota = client.requestTSMService(otaRequest,
					para.getPersInfo(), null, serviceType);
			RHGData data = new RHGData();
			data.setFunctionCallerID(ota.getFunctCallerID());
			data.setServiceID(ota.getServiceID());
			// Only the function caller ID and service ID from the reply reach executeOTACmd, and
			// its boolean chooses between message 11 and 12.
			boolean resp = wrapper.owner.rtsmService.executeOTACmd(data);
			
			Log.d("RHGTSMUnifiedImplement", "resp....." + resp);

			// Shut down before the handler is signalled, so the listener never sees a live service
			// from this request.
			if(wrapper.owner.rtsmService !=null)
			{
				wrapper.owner.rtsmService.shutdown();
				wrapper.owner.rtsmService = null;
			}
			
			if (resp) 				
				wrapper.owner.handler.sendEmptyMessage(11);				
			else {
				wrapper.owner.message.obj = new Exception("spService is failure!");
				// The exception is also stored in the shared message's obj, but the handler gets a
				// newly obtained message with what 12.
				wrapper.owner.handler.sendMessage(wrapper.owner.handler.obtainMessage(12, wrapper.owner.message.obj));
			}
									
		} catch (Exception e) {
			Log.e("Exception", String.valueOf(e.getMessage()));
			if(wrapper.owner.rtsmService !=null)
			{
				wrapper.owner.rtsmService.shutdown();
				wrapper.owner.rtsmService = null;
			}
			wrapper.owner.message.obj = e;
			// Thrown exceptions reuse the owner's shared message object, so its what code is
			// whatever the owner set on it.
			wrapper.owner.handler.sendMessage(wrapper.owner.message);
		}
		
	}
}
