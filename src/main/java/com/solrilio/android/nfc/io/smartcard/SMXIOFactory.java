package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * 
 * Description: Smart IO factory for client.
 */
public class SMXIOFactory{
	
	// package names
	private static String TAG_FACTORY = "SMXIOFactory";
	/**
	 * Package names are matched with indexOf. Any installed package whose name contains one of
	 * these strings counts, and the service name also contains the base name.
	 */
	private static String NXP_PACKAGE = "com.ralvelor.nfceeapi";
	private static String NXP_SERVICE_PACKAGE = "com.ralvelor.nfceeapi.service";
	private static String OMA_PACKAGE = "org.simalliance.openmobileapi";
	private static String OMA_SERVICE_PACKAGE = "org.simalliance.openmobileapi.service";
	/**
	 * Compared exactly, ignoring case, with the standard service versionName, which is not cut at
	 * an underscore.
	 */
	private static String STANDARD_VERSION = "2.3.2";
	// log tag
	private static String TAG_CHECKS = "SMXIOFactory";
	
	// NXP 2.4 serivce apk version
	private static String NXP_240_VERSION = "2.4.0";
	
	// NXP 3.1 serivce apk version
	private static String NXP_310_VERSION = "3.1.0";
	
	// NXP 4.1 serivce apk version
	private static String NXP_410_VERSION = "4.1.2";
	
	public static String SE_TYPE_ESE = "eSE";
	public static String SE_TYPE_SIM = "SIM";
	// reader name prefix the SIMalliance channel I/O opens by default
	public static String DEFAULT_READER_NAME = SE_TYPE_ESE;
	// ==================
	// Basic channel
	// ==================
	/**
	 * Retrieve smartIO connected to basic channel. 
	 * @param context	Context.
	 * @param listener	Callback.
	 * @return AndroidSmartIO   AndroidSmartIO object.
	 * @throws Exception when not support thr smart.
	 */
	public static AndroidSmartIO getBasicChannelIO(Context context, RFCSMXIOListener listener) throws Exception{
		// Each overload scans the whole installed-package list and reads the service versionName
		// on every call. Versions 4.1.2 and 3.1.0 get their own factories. Any other value,
		// including 2.4.0 or a missing service package, falls to SE24SmartIOFactory.
		if(isSmartIOV24(context)){
			Log.i(TAG_FACTORY, "V2.4 smart io.");
			String version = retrieveServiceAPKVer(context);
			if(NXP_410_VERSION.equalsIgnoreCase(version)){
				Log.i(TAG_FACTORY, "Create NXP 410 basic channel.");
				return NXP410SmartIOFactory.getSmartIO(context, listener);
			} else if (NXP_310_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 310 basic channel.");
				return SmartCardIOFactory.getSmartIO(context, listener);
			} else {
				Log.i(TAG_FACTORY, "Create NXP lib1.3 gp2.1 basic channel.");
				return SE24SmartIOFactory.getSmartIO(context, listener);
			}
			
		}else{
			// Reached only when no package name contains either service string. A device with both
			// kinds installed takes the branch above.
			Log.i(TAG_FACTORY, "V2.3 smart io.");
			return NfcSmartCardFactory.getSmartIO(context, listener);
		}
	}
	
	
	/**
	 * Retrieve smartIO connected to basic channel.
	 *
	 * @param context	   Context.
	 * @param listener	   Callback.
	 * @param powerDownMode flag passed on to the V2.4 channel factories.
	 * @return AndroidSmartIO   AndroidSmartIO object.
	 * @throws Exception when not support the smart.
	 */
	public static AndroidSmartIO getBasicChannelIO(Context context, RFCSMXIOListener listener, boolean powerDownMode) throws Exception{
		// powerDownMode reaches only the V2.4 factories; the V2.3 branch ignores it.
		if(isSmartIOV24(context)){
			Log.i(TAG_FACTORY, "V2.4 smart io.");
			String version = retrieveServiceAPKVer(context);
			if(NXP_410_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 410 basic channel.");
				return NXP410SmartIOFactory.getSmartIOIfEnabled(context, listener, powerDownMode);
			} else if (NXP_310_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 310 basic channel.");
				return SmartCardIOFactory.getSmartIOWithCardMode(context, listener, powerDownMode);
			} else {
				Log.i(TAG_FACTORY, "Create NXP lib1.3 gp2.1 basic channel.");
				return SE24SmartIOFactory.getSmartIOWithOption(context, listener, powerDownMode);
			}
			
		}else{
			Log.i(TAG_FACTORY, "V2.3 smart io.");
			return NfcSmartCardFactory.getSmartIO(context, listener);
		}
	}
	
	/**
	 * Retrieve smartIO connected to basic channel. 
	 * @param context	Context.
	 * @param listener	Callback.
	 * @param seType    Which security element we want to get connected. 
	 * @return AndroidSmartIO   AndroidSmartIO object.
	 * @throws Exception when not support the smart sie.o
	 */
	public static AndroidSmartIO getBasicChannelIO(Context context, String seType, RFCSMXIOListener listener) throws Exception{
		// seType is used only on the V2.3 branch; the V2.4 factories are called without it.
		if(isSmartIOV24(context)){
			Log.i(TAG_FACTORY, "V2.4 smart io.");
			String version = retrieveServiceAPKVer(context);	
			if(NXP_410_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 410 basic channel.");
				return NXP410SmartIOFactory.getSmartIO(context, listener);
			} else if (NXP_310_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 310 basic channel.");
				return SmartCardIOFactory.getSmartIO(context, listener);
			} else {
				Log.i(TAG_FACTORY, "Create NXP lib1.3 gp2.1 basic channel.");
				return SE24SmartIOFactory.getSmartIO(context, listener);
			}
		}else{
			Log.i(TAG_FACTORY, "V2.3 smart io.");
			return NfcSmartCardFactory.getSmartIOByName(context, seType, listener);
		}
	}

	/**
	 * Same dispatch as above, but the byte-array seType is passed to the by-AID factory on every
	 * branch.
	 */
	public static AndroidSmartIO getBasicChannelIO(Context context, byte[] seType, RFCSMXIOListener listener) throws Exception{
		if(isSmartIOV24(context)){
			Log.i(TAG_FACTORY, "V2.4 smart io.");
			String version = retrieveServiceAPKVer(context);	
			if(NXP_410_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 410 basic channel.");
				return NXP410SmartIOFactory.getSmartIOByAid(context, seType, listener);
			} else if (NXP_310_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 310 basic channel.");
				return SmartCardIOFactory.getSmartIOWithAid(context, seType, listener);
			} else {
				Log.i(TAG_FACTORY, "Create NXP lib1.3 gp2.1 basic channel.");
				return SE24SmartIOFactory.getSmartIOByAid(context, seType, listener);
			}
		}else{
			Log.i(TAG_FACTORY, "V2.3 smart io.");
			return NfcSmartCardFactory.getSmartIOByAid(context, seType, listener);
		}
	}
	
	// ==================
	// Logical channel
	// ==================
	public static AndroidSmartIO getLogicalChannelIO(Context context, byte[] aid, RFCSMXIOListener listener) throws Exception{
		if(isSmartIOV24(context)){
			Log.i(TAG_FACTORY, "V2.4 smart io.");
			String version = retrieveServiceAPKVer(context);
			if(NXP_410_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 410 logical channel.");
				return NXP410SmartIOFactory.getLogicChannelSmartIO(context, aid, listener);
			} else if(NXP_310_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 310 logical channel.");
				return SmartCardIOFactory.getLogicChannelSmartIO(context, aid, listener);
			} else {
				Log.i(TAG_FACTORY, "Create NXP lib1.3 gp2.1 logical channel.");
				return NxpLogicChannelFactory.getSmartIO(context, aid, listener);
			}
			
		}else{
			Log.i(TAG_FACTORY, "V2.3 smart io.");
			return OpenLogicChannelFactory.getSmartIO(context, aid, listener);
		}
	}

  	/**
  	 * Retrieve the Logical Channel SmartIO Object.
  	 *
  	 * @param context Context.
  	 * @param aid	  The target AID.
  	 * @param seType  the target security element you want to retrieve.
  	 * @param listener	Callback.
  	 * @return AndroidSmartIO android smartIO object.
  	 */
	public static AndroidSmartIO getLogicalChannelIO(Context context, byte[] aid, String seType, RFCSMXIOListener listener) throws Exception{
		// seType reaches only the V2.3 factory; the V2.4 branches drop it.
		if(isSmartIOV24(context)){
			Log.i(TAG_FACTORY, "V2.4 smart io.");
			String version = retrieveServiceAPKVer(context);
			if(NXP_410_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 410 logical channel.");
				return NXP410SmartIOFactory.getLogicChannelSmartIO(context, aid, listener);
			} else if(NXP_310_VERSION.equalsIgnoreCase(version)) {
				Log.i(TAG_FACTORY, "Create NXP 310 logical channel.");
				return SmartCardIOFactory.getLogicChannelSmartIO(context, aid, listener);
			} else {
				Log.i(TAG_FACTORY, "Create NXP lib1.3 gp2.1 logical channel.");
				return NxpLogicChannelFactory.getSmartIO(context, aid, listener);
			}
		}else{
			Log.i(TAG_FACTORY, "V2.3 smart io.");
			return OpenLogicChannelFactory.getSmartIOByName(context, aid, seType, listener);
		}
	}

	// ==================
	// OMA
	// ==================
	
	/**
	 * Retrieve smart io in accordance with OMA for basic channel. 
	 * @param context	Context.
	 * @param listener	Callback.
	 * @return AndroidSmartIO   AndroidSmartIO object.
	 * @throws Exception when not support smart io.
	 */
	public static AndroidSmartIO getOMABasicChannelIO(Context context, RFCSMXIOListener listener) throws Exception{
		// Skips package detection and always uses the V2.3 factory, whatever is installed.
		Log.i(TAG_FACTORY, "Retrieving to OMA basic channel...");
		return NfcSmartCardFactory.getSmartIO(context, listener);
	}
	
	/**
	 * Retrieve smart io in accordance with OMA for logical channel. 
	 * @param context	Context.
	 * @param listener	Callback.
	 * @return AndroidSmartIO   AndroidSmartIO object.
	 * @throws Exception when not support smart io.
	 */
	public static AndroidSmartIO getOMALogicalChannelIO(Context context, byte[] appId, RFCSMXIOListener listener) throws Exception{
		Log.i(TAG_FACTORY, "Retrieving to OMA logical channel...");
		return OpenLogicChannelFactory.getSmartIO(context, appId, listener);
	}
	
	// ==================
	// NXP
	// ==================
	/**
	 * Retrieve whether logical channel supported or not.
	 * @param context	Context.
	 * @return boolean   True if supported.
	 */
	public static boolean isLogicalChannelSupported(Context context){
		
		// Logical channels count as supported unless the service version is 2.4.0 or the standard
		// service version is 2.3.2. A missing package matches neither version, so with nothing
		// installed the result is true.
		boolean isNXPBaseic = isNXPBaseicChannel(context);
		boolean isStandardBasic = isStandardBasicChannel(context);
		
		Log.i(TAG_FACTORY, "Retrieve isNXPBaseic: " + isNXPBaseic + " isStandardBasic: " + isStandardBasic);
		
		boolean isSupport = !isNXPBaseic && !isStandardBasic;
		
		Log.i(TAG_FACTORY, "Retrieved logical channel is support state: " + isSupport);

		return isSupport;
	}
	
	/**
	 * Retrieve whether support secure element.
	 * @param context	Context.
	 * @return boolean   True if supported.
	 */
	public static boolean isSESupported(Context context){
		
		// True if any installed package name contains the base, service or standard package
		// string. Unlike isSmartIOV24, the standard package counts here.
		boolean isSupport = false;
		// Retrieve whether support secure element.
		PackageManager pManager = context.getPackageManager();
		
		// Package visibility rules on recent Android releases can limit this list to packages
		// visible to this app, so detection depends on the queries the manifest declares.
		List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
		
		for(int i=0;i<packageInfos.size();i++){
			PackageInfo item = packageInfos.get(i);
			if( item.packageName.indexOf(NXP_PACKAGE) != -1 ||
					item.packageName.indexOf(NXP_SERVICE_PACKAGE) != -1	||
					item.packageName.indexOf(OMA_PACKAGE) != -1){
				Log.i(TAG_FACTORY, "Retrieve v2.4 smart io.");
				isSupport = true;
				break;
			}
		}
		
		return isSupport;
	}
	
	/**
	 * Only the two service-package strings count here. isSmartIOV23 checks the standard package
	 * alone, so both can be true on one device.
	 */
	public static boolean isSmartIOV24(Context context){
		
		boolean isV24 = false;
		PackageManager pManager = context.getPackageManager();
		
		List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
		
		for(int i=0;i<packageInfos.size();i++){
			PackageInfo item = packageInfos.get(i);
			if( item.packageName.indexOf(NXP_PACKAGE) != -1 ||
					item.packageName.indexOf(NXP_SERVICE_PACKAGE) != -1){
				Log.i(TAG_FACTORY, "Retrieve v2.4 smart io.");
				isV24 = true;
				break;
			}
		}
		
		return isV24;
	}
	
	public static boolean isSmartIOV23(Context context){
		boolean isV23 = false;
		PackageManager pManager = context.getPackageManager();
		
		List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
		
		for(int i=0;i<packageInfos.size();i++){
			PackageInfo item = packageInfos.get(i);
			if(item.packageName.indexOf(OMA_PACKAGE) != -1){
				Log.i(TAG_FACTORY, "Retrieve v2.3 smart io.");
				isV23 = true;
				break;
			}
		}
		
		return isV23;
	}
	
	/**
	 * Retrieve whether current platform is NXP basic channel or not.
	 * @param context	Context.
	 * @return boolean   True if it is.
	 */
	private static boolean isNXPBaseicChannel(Context context){
		
		boolean isNXPBaseic = false;
		
		String version = retrieveServiceAPKVer(context);
		
		// Only an exact 2.4.0 counts, compared after the underscore suffix is cut.
		isNXPBaseic = NXP_240_VERSION.equalsIgnoreCase(version);

		Log.d(TAG_CHECKS, "Retrieve isNXPBaseic: " + isNXPBaseic);
		
		return isNXPBaseic;
	}
	
	private static boolean isStandardBasicChannel(Context context){
		boolean isStandardBasic = false;
		String version = retrieveServiceAPKVerFormStandard(context);
		isStandardBasic = STANDARD_VERSION.equalsIgnoreCase(version);

		Log.d(TAG_CHECKS, "Retrieve isStandardBasic: " + isStandardBasic);
		
		return isStandardBasic;
	}
	
	/**
	 * Returns the service versionName cut at the first underscore, or an empty string when the
	 * service package is not installed. For example, 3.1.0_b7 becomes 3.1.0 and selects the 3.1.0
	 * branch.
	 */
	private static String retrieveServiceAPKVer(Context context){
		String serviceAPKVer = "";
		
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(NXP_SERVICE_PACKAGE, PackageManager.GET_META_DATA);
			serviceAPKVer = packageInfo.versionName;
			
			// keep only the part before the first underscore
			if(serviceAPKVer.indexOf("_")!=-1){
				Log.i(TAG_FACTORY, "This service apk version name include underline. ");
				// split takes a regex, but an underscore has no special meaning there, so only the
				// text before the first underscore is kept.
				serviceAPKVer = serviceAPKVer.split("_")[0];
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG_FACTORY, "Failed to get serivce apk version,Error msg: " + e.getMessage());
		}
		
		Log.i(TAG_FACTORY, "Retrieved serivce apk version: " + serviceAPKVer);
		
		return serviceAPKVer;
	}
	
	/**
	 * Unlike retrieveServiceAPKVer, the name is returned unchanged, so 2.3.2_b7 does not equal
	 * STANDARD_VERSION.
	 */
	private static String retrieveServiceAPKVerFormStandard(Context context){
		String serviceAPKVer = "";
		
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(OMA_SERVICE_PACKAGE, PackageManager.GET_META_DATA);
			serviceAPKVer = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG_CHECKS, "Failed to get standard serivce apk version,Error msg: " + e.getMessage());
		}
		
		Log.w(TAG_CHECKS, "Retrieved standard serivce apk version: " + serviceAPKVer);
		
		return serviceAPKVer;
	}
}
