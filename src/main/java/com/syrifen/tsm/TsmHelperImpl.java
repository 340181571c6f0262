/*
 * Wraps a TransitManager client in a singleton that takes a secure-element transit card through
 * init, applet install, personalization and server-driven activation, and records progress in an
 * integer state passed to StatusListener callbacks. init must run first because it creates the
 * client and stores the CPLC string that loadApplet and loadPersonalize send on. Install and
 * queryCplc results are split on "|" into cplc, seid and extraInfo. activateCard reads card data
 * once, then loops HTTP posts to the activation endpoint, runs each returned APDU batch on the
 * card and reports the results in the next request.
 */
package com.syrifen.tsm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syrifen.AppContext;
import com.syrifen.cloud.Card;
import com.application.client.ApiClient;
import com.velraria.http.CardAids;
import com.velraria.http.HexUtil;
import com.velraria.http.TransitManager;
import com.google.gson.Gson;

import java.util.StringTokenizer;

/**
 * TSM 辅助类
 *
 */
public class TsmHelperImpl extends TsmHelper2 {

    /**
     * Lives until reset sets it to null, after which getInstance builds a new helper.
     */
    private static TsmHelperImpl instance = null;

    /**
     * Set to 0 on init failure or reset and otherwise updated by each step's callbacks before the
     * listener is told.
     */
    private int state = 0;
    private String channel;
    private Context context;

    /**
     * Number of activation requests posted so far; activateCard treats exactly 3 as success.
     */
    private int reqSeq;
    private String cardNo;
    private String cityCode;

    TransitManager client = null;
    byte[] appKey = CardAids.aidSecondary;
    String cplc = null;
    String seid = null;
    String extraInfo = null;
    String aid = null;
    /**
     * Cleared on every successful init so the next getCardData reads the card again.
     */
    private String cachedCardData = null;
    
    /**
     * Values from the last activation response, echoed back in the next request.
     */
    private String sysSerial = "";
    private String orderNum = "";
    private String apduList = "";
    private Integer apduNum = 0;
    private String attach = "";

    /**
     * 获取 TSM 实例
     * 
     * @return TSM 实例
     */
    public static synchronized TsmHelper2 getInstance(Context context) {
        // Only the first caller's context is kept; later contexts are ignored once the instance
        // exists.
        if (null == instance)
            instance = new TsmHelperImpl(context);
        return instance;
    }

    TsmHelperImpl(Context context) {
    	this.context = context;
    }

    @Override
    public int getState() {
        return state;
    }
    
    @Override
    public void init(final boolean activate, String aid, final StatusListener listener) {
    	Log.i("TsmHelper", "init");
    	this.aid = aid;
    	client = TransitManager.getInstance();
        client.init(getContext(), appKey, new TransitManager.ResultListener() {

            @Override
            public void onSuccess(String result) {
                cplc = result;
                cachedCardData = null;
                // For example, installed but not personalized gives 4, installed and personalized
                // gives 6, anything else gives 1.
                if (activate) {
                	boolean isInstall = client.isInstalled();
                	if (isInstall && client.isPersonalized()) {
                		state = 6;
                		// The seid query is asynchronous, so the listener may be notified before
                		// seid is filled.
                		loadSeid();
                	} else if (isInstall) {
                		state = 4;
                	} else {
                		state = 1;
                	}
                } else {
                	state = 1;
                }
            	Log.i("TsmHelper", "init onSuccess " + state + " cplc = " + cplc);
                if (listener != null) {
                    listener.onSuccess(state);
                }
            }

            @Override
            public void onFailure(String erroCode) {
                state = 0;
                Log.i("TsmHelper", "init onFailed cplc = " + cplc);
                if (listener != null) {
                    listener.onFailure(state);
                }
            }
        });
    }
    
    @Override
    public void loadApplet(final StatusListener listener) {
    	try {
            Log.i("TsmHelper", "loadApplet");
            state = 3;
            // A null or malformed cplc makes hexToBytes throw, and the outer catch reports state
            // 255.
            client.install(aid, HexUtil.hexToBytes(cplc), new TransitManager.ResultListener() {
                
                @Override
                public void onSuccess(String result) {
                	try {
                	    // Expects "cplc|seid|extraInfo"; with fewer tokens nextToken throws, the
                	    // fields parsed so far keep their new values and state still becomes 4.
                	    StringTokenizer st = new StringTokenizer(result, "|");
    	                cplc = st.nextToken();
    	                seid = st.nextToken();
    	                extraInfo = st.nextToken();
                	} catch (Exception e2) {
                		Log.w("Exception", e2.getLocalizedMessage(), e2);
                	}
                    state = 4;
                    Log.i("TsmHelper", "loadApplet onSuccess cplc = " + cplc + "           seid = " + seid);
                    if (listener != null) {
                        listener.onSuccess(state);
                    }
                }
                
                @Override
                public void onFailure(String erroCode) {
                	Log.i("TsmHelper", "loadApplet onFailed" + erroCode);
                    state = 255;
                    if (listener != null) {
                        listener.onFailure(state);
                    }
                }
            });
        } catch (Exception e1) {
            Log.w("Exception", e1.getLocalizedMessage(), e1);
            state = 255;
            if (listener != null) {
                listener.onFailure(state);
            }
        }
    }
    
    /**
     * Fire-and-forget refresh of cplc, seid and extraInfo; a failure leaves them unchanged and
     * nothing is reported.
     */
    private void loadSeid() {
    	try {
			client.queryCplc(new TransitManager.ResultListener() {
			    
			    @Override
			    public void onSuccess(String result) {
			    	try {
			    	    StringTokenizer st = new StringTokenizer(result, "|");
			            cplc = st.nextToken();
			            seid = st.nextToken();
			            extraInfo = st.nextToken();
			            Log.i("TsmHelper", "getSeid onSuccess seid=" + seid);
		        	} catch (Exception e2) {
		        		Log.w("Exception", e2.getLocalizedMessage(), e2);
		        	}
			    }
			    
			    @Override
			    public void onFailure(String erroCode) {
			    }
			});
		} catch (Exception e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
    }
    
    @Override
    public void loadPersonalize(final StatusListener listener) {
    	try {
            Log.i("TsmHelper", "loadPersonalize");
            state = 5;
            client.personalize(new TransitManager.ResultListener() {
                
                @Override
                public void onSuccess(String result) {
                    state = 6;
                    Log.i("TsmHelper", "loadPersonalize onSuccess" + result);
                    // Its outcome is only logged, so a failed activateTransit does not change
                    // state or the callback.
                    setDefaultApplet();
                    // Skipped when loadApplet or setSeid already supplied a seid.
                    if (seid == null)
                    	loadSeid();
                    if (listener != null) {
                        listener.onSuccess(state);
                    }
                }
                
                @Override
                public void onFailure(String erroCode) {
                	state = 255;
                	Log.i("TsmHelper", "loadPersonalize onFailed" + erroCode);
                    if (listener != null) {
                        listener.onFailure(state);
                    }
                }
            }, cplc, aid);
        } catch (Exception e1) {
            Log.w("Exception", e1.getLocalizedMessage(), e1);
            state = 255;
            if (listener != null) {
                listener.onFailure(state);
            }
        }
    }
    
    private void setDefaultApplet() {
    	boolean ret = client.activateTransit(appKey);
        if (ret) {
	          Log.i("TsmHelper", "setDefault success");
	    } else {
	          Log.i("TsmHelper", "setDefault failed");
	    }
    }

    @Override
    public void setChannel(String channel) {
    	this.channel = channel;
    }
    
    @Override
    public String getAppletVersion() {
    	return "";
    }

    @Override
    public boolean activateCard(String orderNum) {
        // A null or empty order number is sent as "0".
        if (TextUtils.isEmpty(orderNum))
        	orderNum = "0";
        this.orderNum = orderNum;
        
        // Clears the per-activation exchange so the first request goes out with sequence 0 and no
        // APDU results.
        reqSeq = 0;
        apduNum = 0;
        apduList = "";
        cardNo = extractCardNo();
        cityCode = extractCityCode();
        
        // repeat the exchange while the server keeps sending APDUs to run
        while (sendActivation());
        
        // Trace: rounds 0 and 1 return APDUs and loop, round 2 leaves reqSeq at 3 and stops,
        // giving true; a non-zero res_code in round 1 stops at 2, giving false.
        return reqSeq == 3;
    }
    
    private boolean sendActivation() {
    	ApiClient session = AppContext.getInstance().getSession();

        Card.ActiveCardPostJson json = new Card.ActiveCardPostJson();
        json.setOrder_num(orderNum);
        json.setSeid(seid);
        json.setImei(session.getImei());
        json.setUsername(session.getUsername());
        json.setCard_no(cardNo);
        json.setCity_code(cityCode);
        json.setCity_id("220200");
        json.setCosver("");
        json.setMobile(session.getMobile());
        // Posts the current sequence, then increments it, so reqSeq counts requests already sent.
        json.setReq_seq(reqSeq++);
        json.setLstapdu_num(apduNum);
        json.setLstapdu_list(apduList);
        json.setAttach(attach);
        json.setMobile_type("");
        json.setSystem_ver("");
        json.setSys_serial(sysSerial);

        Gson gson = new Gson();
        try {
        	String text = session.post("https://mapp.transit-service.example/app/card/active", gson.toJson(json), true);
        	Card.ActiveCardRespondJson result = gson.fromJson(text, Card.ActiveCardRespondJson.class);
        	// A null or non-numeric res_code throws here and is handled by the catch below.
        	if (Integer.valueOf(result.getRes_code()) == 0) {
        		String numStr = result.getApdu_num();
        		apduNum = numStr != null ? Integer.valueOf(numStr) : 0;
        		attach = result.getAttach();
        		sysSerial = result.getSys_serial();
        		if (apduNum > 0) {
        			String list = result.getApdu_list();
        			// Runs the batch on the card; its result string becomes lstapdu_list in the
        			// next request.
        			apduList = client.transitMulti(apduNum, list);
        			// Caps the exchange at three requests even if the server keeps sending APDUs.
        			return reqSeq < 3;
        		}
        	}
		} catch (Exception e) {
			Log.e("TsmHelper", "Exception", e);
			// Zeroing the counter makes activateCard return false after any exception.
			reqSeq = 0;
		}
        return false;
    }
    
    @Override
    public void setSeid(String seid) {
    	this.seid = seid;
    }
    
    private String extractCityCode() {
    	String rspStr = null;
    	try {
			// Null card data or data shorter than 8 characters throws and yields an empty city
			// code.
			rspStr = getCardData().substring(0, 8);
		} catch (Exception e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
    	if (rspStr == null) {
    		rspStr = "";
    	}
		return rspStr;
    }
    
    private String extractCardNo() {
    	String rspStr = null;
    	try {
			// Needs at least 40 characters of card data; otherwise the card number is empty.
			rspStr = getCardData().substring(20, 40);
		} catch (Exception e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
    	if (rspStr == null) {
    		rspStr = "";
    	}
		return rspStr;
    }

    @Override
    public void release() {
        // Errors from close are logged and swallowed so reset always continues.
        try {
			if (client != null)
			    client.close();
		} catch (Exception e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
    }

    @Override
    public void reset() {
    	release();
    	state = 0;
    	// Only this helper is dropped; the next getInstance needs init again to get a client.
    	instance = null;
    }

    @Override
    public void setAid(String aid) {
    	this.aid = aid;
    }

    @Override
    public String getCplc() {
    	// Returns the client's getBalance value rather than the cplc field, or "0" before init.
    	return client == null ? "0" : client.getBalance();
    }

    @Override
    public String getSeid() {
    	return seid;
    }
    
    @Override
    public String getCardData() {
    	// Reads the card only while the cache is null or empty, so an empty read is retried on the
    	// next call.
    	if (client != null && TextUtils.isEmpty(cachedCardData)) {
			cachedCardData = client.readCardRecord();
    		return cachedCardData;
    	}
    	return cachedCardData;
    }

    private Context getContext() {
        return context;
    }
    
    @Override
    public boolean isSupported() {
    	boolean support = false;
    	try {
			if (client == null) {
				Log.i("TsmHelper", "ts = null");
			} else {
				// Sends two fixed commands, then a read whose response must hold at least nine
				// bytes.
				client.transit("00A40000023F000000A40000023F0000");
				client.transit("00A40000028F0100");
				byte[] rsp = client.transit("00B095001E");
				// Support means byte 8 of the read response equals 1; a short or null response
				// throws and leaves false.
				support = rsp[8] == 1;
			}
		} catch (Exception e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
    	return support;
    }
}
