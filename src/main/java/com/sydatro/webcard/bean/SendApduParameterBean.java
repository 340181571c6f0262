/*
 * Holds one command for a send: the APDU text, a wait time and a flag for unvarnished sending;
 * until set they are null, 0 and false.
 */
package com.sydatro.webcard.bean;

/**
 * 作用描述：透传发送时存储发送指令数据的对象
 */
public class SendApduParameterBean {

    private String apdu;
    /**
     * No unit is stored with waitTime; 0 stays its value until set.
     */
    private int waitTime;
    private boolean isUnvarnishedSend;

    public String getApdu() {
        return apdu;
    }

    public void setApdu(String apdu) {
        this.apdu = apdu;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public boolean isUnvarnishedSend() {
        return isUnvarnishedSend;
    }

    public void setUnvarnishedSend(boolean unvarnishedSend) {
        isUnvarnishedSend = unvarnishedSend;
    }
}
