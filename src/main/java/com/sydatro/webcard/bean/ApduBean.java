/*
 * Plain data holder for one APDU command sent to a card reader and its outcome: the command, the
 * returned data and status, a label, and whether a bad result may be ignored. It has only fields,
 * getters and setters, and a one-line toString; nothing is checked or derived.
 */
package com.sydatro.webcard.bean;

public class ApduBean {
    private int id;                     //id
    private String apdu;                //发送的Apdu
    private String recv;                //发送Apdu后读卡器返回的数据
    private String sw;                  //发送Apdu后读卡器返回的状态
    private String label;               //描述
    /**
     * With impo false, a caller may skip checking recv and sw for this command.
     */
    private boolean impo;               //是否为必要的指令：如果为否，则可以忽略发送apdu后的返回资结果
    private String apduType;     //检查返回的模式 检查sw
    private String devSw;
    private String apduIntact;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApdu() {
        return apdu;
    }

    public void setApdu(String apdu) {
        this.apdu = apdu;
    }

    public String getRecv() {
        return recv;
    }

    public void setRecv(String recv) {
        this.recv = recv;
    }

    public String getSw() {
        return sw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isImpo() {
        return impo;
    }

    public void setImpo(boolean impo) {
        this.impo = impo;
    }

    public String getApduType() {
        return apduType;
    }

    public void setApduType(String apduType) {
        this.apduType = apduType;
    }

    public String getDevSw() {
        return devSw;
    }

    public void setDevSw(String devSw) {
        this.devSw = devSw;
    }

    public String getApduIntact() {
        return apduIntact;
    }

    public void setApduIntact(String apduIntact) {
        this.apduIntact = apduIntact;
    }

    @Override
    public String toString() {
        // Joins every field into one line for logs; nothing is null-checked, so unset strings
        // print as null.
        return "" +
                id +
                "" + apdu +
                "', recv='" + recv +
                "" + sw +
                "', label='" + label +
                "', impo=" + impo +
                "" + apduType +
                "', devSw='" + devSw +
                "', apduIntact='" + apduIntact +
                "'}";
    }

}
