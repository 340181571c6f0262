/*
 * QR scan outcome: the decoded text and a success flag spelled succss, both set through setters
 * only.
 */
package com.sydatro.webcard.bean;

/**
 * 扫描二维码的结果
 */
public class ScanQRCodeBean {

    private String result;
    private boolean succss;

    public void setResult(String result) {
        this.result = result;
    }

    public void setSuccss(boolean succss) {
        this.succss = succss;
    }
}
