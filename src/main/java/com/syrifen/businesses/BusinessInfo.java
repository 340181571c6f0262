/*
 * Holds one business listing, filled from a string map by parseFrom and read back through getters.
 * Each text field is copied as found and stays null when its key is absent. recharge is stored as
 * an integer, and isRecharge is true only when it equals 1.
 */
package com.syrifen.businesses;

import java.util.Map;

public class BusinessInfo {
	
	/** 名称 */
	private String name;
	
	/** 地址 */
	private String address;
	
	/** 业务信息 */
	private String info;
	
	/** 电话 */
	private String tel;

	private String iconUrl;
	
	private int recharge;

	private String area;

	public String getArea() {
		return area;
	}

	public void parseFrom(Map<String, String> map){
		name = map.get("name");
		address = map.get("address");
		info = map.get("info");
		tel = map.get("tel");
		iconUrl = map.get("iconUrl");
		area = map.get("area");
		String str_recharge = map.get("recharge");
		// A missing key gives 0. A value that is present but not an integer makes Integer.parseInt
		// throw NumberFormatException out of parseFrom.
		recharge = (null == str_recharge) ? 0 : Integer.parseInt(str_recharge);
	}
	
	public String getName() {
		return name;
	}
	public String getAddress() {
		return address;
	}

	public String getInfo() {
		return info;
	}

	public String getTel() {
		return tel;
	}

	public String getIconUrl() {
		return iconUrl;
	}
	public boolean isRecharge(){
		return recharge == 1;
	}
}
