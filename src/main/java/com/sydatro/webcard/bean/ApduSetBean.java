/*
 * Carries the state of one card-script step as received from the page inside H5InteractionBean:
 * card and order identity, balances before and after, the current group of APDU commands, device
 * info, and values returned by earlier steps such as the random key. It has only fields, getters
 * and setters, and a toString for logs; nothing is validated or derived, so callers own every
 * value.
 */
package com.sydatro.webcard.bean;

import java.util.List;

public class ApduSetBean {
    private String cityCode;
    private String cardMasType;
    private String cardChildType;
    private String cardOtherType;
    private String orderNum;
    /**
     * A long, unlike the int ids here, so order ids beyond the int range still fit.
     */
    private long orderId;
    private int stepId;                 //步骤Id
    private String cardNo;              //卡号
    private String uid;                 //UID
    private int busiFlowId;             //业务流水Id
    /**
     * Both balances are plain ints with no unit recorded; afterBlance is stored as given, never
     * computed from befBlance.
     */
    private int befBlance;              //余额
    private int afterBlance;            //返回余额
    private String apduListBusiType;   //当前apdu 组 类型
    /**
     * Null until set; the getter returns this same list reference, not a copy, so changes made
     * through it show up here.
     */
    private List<ApduBean> currentApdus;  //apdu分组
    private DevInfo devInfo;            //存储设备信息
    private String uuid;                //每次发送操作的随机数
    private String scriptName;           //脚本编号
    private int scriptCode;
    private int cosType;
    private String sysTime;
    private int reqBusiLab;
    /**
     * progress, devId, msnFlow, onlinePwd and random are public and also have accessors, so code
     * can change them without going through the setters.
     */
    public int progress;
    public int devId;
    /**
     * Filled from an earlier step's reply and read by later commands, so it must be set before
     * those commands are built.
     */
    public String msnFlow;//获取随机数返回的key，后面的指令需要使用到
    public String onlinePwd;//密码
    public String random;//随机数


    public long getOrderId() {
        return orderId;
    }

    /**
     * Stores the value as given; no range or sign check is applied.
     */
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getStepId() {
        return stepId;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getBusiFlowId() {
        return busiFlowId;
    }

    public void setBusiFlowId(int busiFlowId) {
        this.busiFlowId = busiFlowId;
    }

    /**
     * Returns the stored balance as is; zero is also the value before any set.
     */
    public int getBefBlance() {
        return befBlance;
    }

    public void setBefBlance(int befBlance) {
        this.befBlance = befBlance;
    }

    public int getAfterBlance() {
        return afterBlance;
    }

    public void setAfterBlance(int afterBlance) {
        this.afterBlance = afterBlance;
    }

    public String getApduListBusiType() {
        return apduListBusiType;
    }

    public void setApduListBusiType(String apduListBusiType) {
        this.apduListBusiType = apduListBusiType;
    }

    public List<ApduBean> getCurrentApdus() {
        return currentApdus;
    }

    /**
     * Keeps the caller's list reference, so the caller and this bean share one list.
     */
    public void setCurrentApdus(List<ApduBean> currentApdus) {
        this.currentApdus = currentApdus;
    }

    public DevInfo getDevInfo() {
        return devInfo;
    }

    /**
     * Stores the device info as given; it may be null.
     */
    public void setDevInfo(DevInfo devInfo) {
        this.devInfo = devInfo;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public int getScriptCode() {
        return scriptCode;
    }

    public void setScriptCode(int scriptCode) {
        this.scriptCode = scriptCode;
    }

    public int getCosType() {
        return cosType;
    }

    public void setCosType(int cosType) {
        this.cosType = cosType;
    }

    public String getSysTime() {
        return sysTime;
    }

    public void setSysTime(String sysTime) {
        this.sysTime = sysTime;
    }

    public int getReqBusiLab() {
        return reqBusiLab;
    }

    public void setReqBusiLab(int reqBusiLab) {
        this.reqBusiLab = reqBusiLab;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getMsnFlow() {
        return msnFlow;
    }

    public void setMsnFlow(String msnFlow) {
        this.msnFlow = msnFlow;
    }

    public String getOnlinePwd() {
        return onlinePwd;
    }

    public void setOnlinePwd(String onlinePwd) {
        this.onlinePwd = onlinePwd;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCardMasType() {
        return cardMasType;
    }

    public void setCardMasType(String cardMasType) {
        this.cardMasType = cardMasType;
    }

    public String getCardChildType() {
        return cardChildType;
    }

    public void setCardChildType(String cardChildType) {
        this.cardChildType = cardChildType;
    }

    public String getCardOtherType() {
        return cardOtherType;
    }

    public void setCardOtherType(String cardOtherType) {
        this.cardOtherType = cardOtherType;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    /**
     * Prints every field on one line; currentApdus is printed through each ApduBean's toString and
     * devInfo through its own, and null fields print as null.
     */
    @Override
    public String toString() {
        return "ApduSetBean{" +
                "cityCode='" + cityCode + '\'' +
                ", cardMasType='" + cardMasType + '\'' +
                ", cardChildType='" + cardChildType + '\'' +
                ", cardOtherType='" + cardOtherType + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", orderId=" + orderId +
                ", stepId=" + stepId +
                ", cardNo='" + cardNo + '\'' +
                ", uid='" + uid + '\'' +
                ", busiFlowId=" + busiFlowId +
                ", befBlance=" + befBlance +
                ", afterBlance=" + afterBlance +
                ", apduListBusiType='" + apduListBusiType + '\'' +
                ", currentApdus=" + currentApdus +
                ", devInfo=" + devInfo +
                ", uuid='" + uuid + '\'' +
                ", scriptName='" + scriptName + '\'' +
                ", scriptCode=" + scriptCode +
                ", cosType=" + cosType +
                "" + sysTime + '\'' +
                ", reqBusiLab=" + reqBusiLab +
                ", progress=" + progress +
                ", devId=" + devId +
                "" + msnFlow + '\'' +
                ", onlinePwd='" + onlinePwd + '\'' +
                ", random='" + random + '\'' +
                '}';
    }
}
