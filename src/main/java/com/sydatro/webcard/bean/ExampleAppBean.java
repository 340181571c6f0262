/*
 * Holds identity details of the phone, the app and a merchant: MAC address, device and SDK
 * versions, IMEI, phone model and number, package name, merchant id and key, a type, and a
 * development-tools flag. Every field is a String with a plain getter and setter; nothing is
 * checked, converted or derived.
 */
package com.sydatro.webcard.bean;

public class ExampleAppBean {
    private String macAdd;//MAC地址
    private String devVer;//设备版本
    private String imei;//imei
    private String phoneModel;//手机型号
    private String tkbSDKVer;//TKB智能手机SDK
    private String sdkVer;//SDK版本
    private String appUniqueId;//唯一状态码
    private String phoneNum;//手机号
    /**
     * Both version values are Strings, so a numeric version code must be converted by whoever
     * reads it.
     */
    private String versionName;
    private String versionCode;
    private String pName;//包名
    private String merchKey;
    /**
     * Free-form String with no allowed values enforced here.
     */
    private String type;
    /**
     * Package-private, unlike the other fields, so classes in this package can read and write it
     * directly without the accessors.
     */
    String merchId;//商户号
    /**
     * Stored as a String rather than a boolean; its values are whatever the caller sets.
     */
    private String useTools;//是否使用开发工具

    public String getMerchId() {
        return merchId;
    }

    public void setMerchId(String merchId) {
        this.merchId = merchId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMerchKey() {
        return merchKey;
    }

    public void setMerchKey(String merchKey) {
        this.merchKey = merchKey;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    /**
     * The accessor pair getpName and setpName keeps the lowercase p of the field name.
     */
    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getMacAdd() {
        return macAdd;
    }

    public void setMacAdd(String macAdd) {
        this.macAdd = macAdd;
    }

    public String getDevVer() {
        return devVer;
    }

    public void setDevVer(String devVer) {
        this.devVer = devVer;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Stores the value as given, including null or empty.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public String getTkbSDKVer() {
        return tkbSDKVer;
    }

    public void setTkbSDKVer(String tkbSDKVer) {
        this.tkbSDKVer = tkbSDKVer;
    }

    public String getUseTools() {
        return useTools;
    }

    public void setUseTools(String useTools) {
        this.useTools = useTools;
    }

    public String getAppUniqueId() {
        return appUniqueId;
    }

    public void setAppUniqueId(String appUniqueId) {
        this.appUniqueId = appUniqueId;
    }
}
