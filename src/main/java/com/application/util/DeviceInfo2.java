/*
 * Gathers device and app details for request parameters. getImei reads the device ID once and
 * caches it in a static field, and setClientVersion stores a version string. fillParams copies
 * both, plus model, OS version and date, into a map, then gives the remaining fields of a bean
 * class default values. getImei and setClientVersion must run before fillParams, or those entries
 * are null.
 */
package com.application.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.application.AppLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class DeviceInfo2 {
	
	/**
	 * Shared with fillParams, which reads it directly without calling getImei.
	 */
	private static String imei = null;
	public static String getImei(Context paramContext){
		  
		  String mImei = "864601020044657";
		  
		  if (!TextUtils.isEmpty(imei))
	        {
	            return imei;
	        }

	        try
	        {
	            // An empty device ID is replaced by the fallback and cached. If the call throws,
	            // the fallback is returned but not cached, so a later call tries again.
	            imei = ((TelephonyManager)paramContext.getSystemService("phone")).getDeviceId();
	            if (TextUtils.isEmpty(imei))
	            {
	            	imei = mImei;
	            }

	            return imei;
	        }
	        catch (Exception localException)
	        {
	            AppLog.e("Exception", localException.getLocalizedMessage(), localException, new Object[0]);
	        }
	      
	        return mImei;
	}

	public static String getSystemVersion(){
		return "Android " + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
	}
	
	public static String getTimestamp() {
        long timstamp = System.currentTimeMillis();
        
        Calendar localCalendar = Calendar.getInstance();

        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");

        Date date = new Date(timstamp);

        return timeStampFormat.format(date);
    }

	public static String getDateStamp() {
	        long timstamp = System.currentTimeMillis();
	        
	        Calendar localCalendar = Calendar.getInstance();

	        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
	                "yyyyMMdd");

	        Date date = new Date(timstamp);

	        return timeStampFormat.format(date);
	    }
	
	 /**
     * 获取手机型号
     */
    public static String getMobileModel() {
    	return Build.MODEL;
    }
	
    public static String bytesToHex(byte[] b) {
        StringBuilder hex = new StringBuilder("");
        if((b == null) || (b.length <= 0))
        	return hex.toString();
        
        char hexChars[] = new char[2];
        for( int i =0; i < b.length; i++ )
        {
        	// Applying >>> to the sign-extended int still leaves the high nibble after the 0xf
        	// mask. forDigit returns lowercase, hence the final toUpperCase, so {0x0A, (byte)0xFF}
        	// gives "0AFF".
        	hexChars[0] = Character.forDigit( (b[i] >>> 4) & 0xf, 16 ) ;
        	hexChars[1] = Character.forDigit( b[i] & 0xf, 16 ) ;
        	hex.append(hexChars) ;
        }        
        return hex.toString().toUpperCase();
    }
    
    public static byte[] hexToBytes(String data) {
    	if (data == null || data.equals("")) {
			return null;
		}
		data = data.toUpperCase();
		// A trailing odd character is ignored, and lowercase input is accepted because of the
		// upper-casing: "0aff" gives {0x0A, (byte)0xFF}.
		int length = data.length() / 2;
		char[] hexChars = data.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (hexDigitToNibble(hexChars[pos]) << 4 | hexDigitToNibble(hexChars[pos + 1]));
		}
		return d;
    }
    
    private static byte hexDigitToNibble(char ch) {
		final String hexDigit = "0123456789ABCDEF";
		return (byte) hexDigit.indexOf(ch);
	}
    
    public static String bytesToDecimalString(byte[] s){
    	 String trandString = "";
    	 if((s == null) || (s.length == 0))
     		return "";
    	 StringBuilder tran = new StringBuilder(s.length);
         for (int i = 0; i < s.length; i++) {
             // Each nibble is appended as a decimal number, so 0x12 gives "12" but 0x1A gives
             // "110".
             tran.append((s[i] & 0xf0) >> 4);
             tran.append((s[i] & 0xf));
         }
         trandString = tran.toString();
         return trandString;
    }
    
    /**
     * 根据bean类的域和默认值填充base中与其对应的域
     * 
     * @param base
     * @param defValMap
     * @param beanClass
     */
	public static void fillParams(Map<String, String> base,
			Map<String, String> defValMap, Class beanClass) {
		
		// Each device entry is added only when its key is absent, so values the caller already put
		// in base win.
		if(!base.containsKey("mobile_type")){
			base.put("mobile_type", getMobileModel());
		}
		
		if(!base.containsKey("system_ver")){
			base.put("system_ver", getSystemVersion());
		}
		
		if(!base.containsKey("imei")){
			base.put("imei", imei);
		}
		
		if(!base.containsKey("timestamp")){
			// The timestamp entry holds only the date, yyyyMMdd, from getDateStamp.
			base.put("timestamp", getDateStamp());
		}
		
		if(!base.containsKey("client_version")){
			base.put("client_version", getClientVersion());
		}
		
		// Only fields declared by beanClass itself are visited, not inherited ones.
		Field[] fields = beanClass.getDeclaredFields();
		
		for (Field field : fields) {
			String v;
			Class<?> type = field.getType();
			String key = field.getName();
			
			// A key mapped to null counts as missing and is filled like an absent one.
			if(base.containsKey(key)){
    			v = base.get(key);
    			if(v != null)
    				continue;
    		}
				
			v = defValMap == null ? null : defValMap.get(key); //默认值，元素：(name,具体的值)
			
			// Without a default, a String field gets "" and a field declared exactly as Number
			// gets "0"; fields of any other type, such as int or Integer, are left as they are.
			if(TextUtils.isEmpty(v)){
				if (type.equals(String.class)) {
					base.put(key, "");
				} else if (type.equals(Number.class)) {
					base.put(key, "0");
				}
			}else{
				base.put(key, v);
			}
		}
	}
	private static String clientVersion;
	public static String getClientVersion(){
		return clientVersion;
	}
	public static void setClientVersion(String version){
		clientVersion = version;
	}
	private static PackageInfo getPackageInfo(Context paramContext)
	  {
	    PackageInfo localPackageInfo = null;
	    try
	    {
	      localPackageInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 16448);
	    }
	    catch (Exception localException)
	    {
	      localException.printStackTrace();
	    }
	    return localPackageInfo;
	  }

	public static String getAppVersionName(Context mCtx)
	  {
	    String str = "";
	    
	    try {    
	    	mCtx.getPackageName();
	    	// Any failure, including a null PackageInfo from getPackageInfo, leaves the empty
	    	// string as the result.
	    	str = getPackageInfo(mCtx).versionName;
	    }
	    catch (Exception localException)
	    {
	    }
	    return str;
	  }
}
