/*
 * Top-level shape of the data received from the page: an ApduSetBean for the card step and a
 * CommonInfo under the key comm; both are null until set.
 */
package com.sydatro.webcard.bean;

/**
 * 类描述：原生app与H5交互方法时，从H5端获取到的数据，例：{"apduSetBean" : {} , "comm" : {}}
 */

public class H5InteractionBean {

    private ApduSetBean apduSetBean;
    private CommonInfo comm;

    public ApduSetBean getApduSetBean() {
        return apduSetBean;
    }

    public void setApduSetBean(ApduSetBean apduSetBean) {
        this.apduSetBean = apduSetBean;
    }

    public CommonInfo getComm() {
        return comm;
    }

    public void setComm(CommonInfo comm) {
        this.comm = comm;
    }
}
