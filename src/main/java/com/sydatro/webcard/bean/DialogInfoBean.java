/*
 * Dialog description with a title, a message and a type string. All are set through setters, and
 * none is read back here.
 */
package com.sydatro.webcard.bean;

/**
 * 请H5页面显示的对话框
 */
public class DialogInfoBean {

    private String title;
    private String msg;
    private String dialogType;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }
}
