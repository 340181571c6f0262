/*
 * Runs on its own thread once the RTSM service connects. It reads the CPLC from the connected
 * service, builds an OTA request from the parameters and the owner's shared state, asks the server
 * for the given service type, and runs the reply through the owner's rtsmService. That service is
 * shut down and cleared on every path before the owner's handler is signalled. The handler gets
 * what 11 on success, 12 with an exception when the commands fail, or the shared message carrying
 * any thrown exception.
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
 * Requests the given TSM service type and runs the returned OTA commands.
 */
class TsmServiceRequestTask implements Runnable {
	final TsmServiceConnectionListener listener;
	
	private final ETSMServiceType serviceType;
	private final OTAPara para;
	private final byte[] instanceAid;
	private final RHGRTSMService service;

	TsmServiceRequestTask(TsmServiceConnectionListener listener, RHGRTSMService service, OTAPara para, byte[] instanceAid,
			ETSMServiceType serviceType) {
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

			// The CPLC comes from the service passed in, while the commands later run on the
			// owner's rtsmService field.
			listener.implement.cplcData = service.retrieveCPLC();
			Log.d("RHGTSMUnifiedImplement", "retrieve CPLC.....");

			new SPTSMResp();
			DeviceInfo deviceInfo = new DeviceInfo();
			Log.d("RHGTSMUnifiedImplement", "TransitInfo is not null.....");
			// There is no null check on para here, so a null para throws and is reported by the
			// catch block.
			deviceInfo.setImei(para.getImei());
			deviceInfo.setIp(para.getIp());
			deviceInfo.setManufacturer(para.getManufacturer());
			deviceInfo.setPhoneNumber(para.getPhoneMode());
			deviceInfo.setReleaseTime(para.getReleaseTime());
			deviceInfo.setPhoneMode(para.getPhoneMode());
			
			OTARequest otaRequest = new OTARequest();
			Log.d("RHGTSMUnifiedImplement", "cplc....." + listener.implement.cplcData);
			otaRequest.setCplc(listener.implement.cplcData);
			// The request type is always loadInstall; the actual serviceType is passed as a
			// separate argument to requestTSMService.
			otaRequest
					.setReqType(ETSMServiceType.loadInstall.toString());
			otaRequest.setServiceID("10040");
			otaRequest.setApkToken(listener.implement.apkToken);
			otaRequest.setDeviceInfo(deviceInfo);
			otaRequest.setAcessToken(listener.implement.accessToken);
			otaRequest.setSignature(para.getAuthHash());
			otaRequest.setSignMode(para.getRsaMode());
			otaRequest.setSpID(para.getSpid());
			otaRequest.setSdAID(listener.implement.extraditeParamHex);

			Log.d("RHGTSMUnifiedImplement", "ServerURL---" + listener.implement.serverUrl);
			IOTAClient client = OTAClientFactory.createOTAClient(
					listener.implement.serverUrl, listener.implement.smxIO);
			Log.d("RHGTSMUnifiedImplement", "client....." + client);
		
			RHGData data = new RHGData();
			// Hex text with two digits per byte, e.g. {0x10, 0x20} gives "1020".
			otaRequest.setInstanceAID(ByteUtil.byteArrayToHex(instanceAid));
			OTAParameter ota = client.requestTSMService(otaRequest,
					para.getPersInfo(), null, serviceType);
			
			data.setFunctionCallerID(ota.getFunctCallerID());
			data.setServiceID(ota.getServiceID());				
			// Only the caller ID and service ID from the reply reach executeOTACmd, and its
			// boolean picks message 11 or 12; a null rtsmService throws here and goes to the catch
			// block.
			boolean resp = listener.implement.rtsmService.executeOTACmd(data);
			
			Log.d("RHGTSMUnifiedImplement", "resp....." + resp);

			if(listener.implement.rtsmService !=null)
			{
				listener.implement.rtsmService.shutdown();
				listener.implement.rtsmService = null;
			}
			
			
			if (resp) {
				listener.implement.handler.sendEmptyMessage(11);
			} else {
				// The failure text names the service type, e.g. "loadInstall is failure!"; the
				// handler gets a new message with what 12, and the shared message only keeps the
				// exception in obj.
				listener.implement.message.obj = new Exception(serviceType.toString() + " is failure!");
				listener.implement.handler.sendMessage(listener.implement.handler.obtainMessage(12, listener.implement.message.obj));
			}
									
		} catch (Exception e) {
			Log.e("Exception", String.valueOf(e.getMessage()));
			if(listener.implement.rtsmService !=null)
			{
				listener.implement.rtsmService.shutdown();
				listener.implement.rtsmService = null;
			}
			listener.implement.message.obj = e;
			// Thrown exceptions go out in the owner's shared message, so its what code is whatever
			// the owner set.
			listener.implement.handler.sendMessage(listener.implement.message);
		}
	}

}
