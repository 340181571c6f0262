/*
 * Status object with a string code and a success flag, filled only through setters.
 */
package com.sydatro.webcard.bean;

/**
 * 返回给H5页面的执行状态
 */
public class BaseSuccessStatusBean {

    private String code;
    private boolean success;

    public void setCode(String code) {
        this.code = code;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
