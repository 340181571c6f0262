/*
 * Builds and caches one shared AndroidSmartIO in the static instance field. Each getter checks the
 * default NfcAdapter, reuses the cached object while its isCardConnected reports true, and
 * otherwise constructs a new one, which then connects asynchronously through its service callback.
 * Every getter writes the same field, so a connected object made by one getter is returned by the
 * others whatever kind, aid or cardMode they ask for.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

public class SmartCardIOFactory {

    private static String tag = "NXP310Factory";
    
    /**
     * Overwritten whenever a getter builds a new object. A new object reports no session until its
     * callback has run, so a call made before then builds yet another object.
     */
    protected static AndroidSmartIO instance = null;

    /**
     * Throws when there is no adapter, but unlike the card-mode and logical-channel getters it
     * does not check isEnabled.
     */
    protected static AndroidSmartIO getSmartIO(Context context,
    									RFCSMXIOListener l) throws Exception {

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            Log.e(tag, "Failed to initialize NFC,  myabe not enable NFC.");
            throw new Exception ("Failed to initialize NFC,  myabe not enable NFC .");
        } else {
            if (instance == null || !instance.isCardConnected()) {
                try {
                    Log.i(tag, "Getting NXP310 smart card SMXIO.");
                    instance = new Nxp310SmartCardIO(context,l);
                    Log.i(tag, "Got NXP310 smart card SMXIO.");

                } catch (Exception e) {
                    Log.e(tag, "Failed to get smart card SMXIO.");
                    e.printStackTrace();
                    instance = null;
                    throw e;
                }
            }
        }
        return instance;
    }
    
    protected static AndroidSmartIO getSmartIOWithCardMode(Context context,
			RFCSMXIOListener l, boolean cardMode) {

    	// This local shadows the static field, hence the qualified name below. When NFC is missing
    	// or disabled it stays null and null is returned, rather than an exception being thrown.
    	AndroidSmartIO instance = null;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            Log.e(tag, "Failed to initialize NFC,  myabe not enable NFC.");
        } else {
            if (SmartCardIOFactory.instance == null || !SmartCardIOFactory.instance.isCardConnected()) {
                try {
                    Log.i(tag, "Getting NXP310 smart card SMXIO.");
                    SmartCardIOFactory.instance = new Nxp310SmartCardIO(context,l,cardMode);
                    Log.i(tag, "Got NXP310 smart card SMXIO.");

                } catch (Exception e) {
                    Log.e(tag, "Failed to get NXP310 smart card SMXIO.");
                    e.printStackTrace();
                    SmartCardIOFactory.instance = null;
                    throw e;
                }
            }
            instance = SmartCardIOFactory.instance;
        }
        return instance;
    }

    /**
     * Works like getSmartIO but passes the aid to a newly built object; a reused object keeps its
     * own aid.
     */
    protected static AndroidSmartIO getSmartIOWithAid(Context context,byte[] aid,RFCSMXIOListener l) throws Exception{
    	
    	NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            Log.e(tag, "Failed to initialize NFC,  myabe not enable NFC.");
            throw new Exception ("Failed to initialize NFC,  myabe not enable NFC .");
        } else {
            if (instance == null || !instance.isCardConnected()) {
                try {
                    Log.i(tag, "Getting NXP310 smart card SMXIO.");
                    instance = new Nxp310SmartCardIO(context,aid,l);
                    Log.i(tag, "Got NXP310 smart card SMXIO.");

                } catch (Exception e) {
                    Log.e(tag, "Failed to get smart card SMXIO.");
                    e.printStackTrace();
                    instance = null;
                    throw e;
                }
            }
        }
    	return instance;
    }
    
    /**
     * Needs an adapter that is enabled, and throws otherwise. When nothing connected is cached it
     * builds a Nxp310LogicalChannel, which then replaces whatever the other getters stored.
     */
    public static AndroidSmartIO getLogicChannelSmartIO(Context context,
    										byte[] aid,
            								RFCSMXIOListener l) throws Exception{
    	
    	NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null || !adapter.isEnabled()) {
            Log.e(tag, "Failed to initialize NFC,  myabe not enable NFC .");
            throw new Exception ("Failed to initialize NFC,  myabe not enable NFC .");
        } else {
            if (instance == null || !instance.isCardConnected()) {
                try {
                    Log.i(tag, "Getting NXP310 smart card SMXIO by nxp logic channel.");
                    instance = new Nxp310LogicalChannel(context,aid,l);
                    Log.i(tag, "Got NXP310 smart card SMXIO by nxp logic channel");

                } catch (Exception e) {
                    Log.e(tag, "Failed to get NXP310 smart card SMXIO.");
                    e.printStackTrace();
                    instance = null;
                    throw e;
                }
            }
        }
        return instance;
    }
}
