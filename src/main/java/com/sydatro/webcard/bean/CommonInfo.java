/*
 * Holds one string, the saved user info, which WebCardHelper.buildCommonInfo fills from
 * preferences.
 */
package com.sydatro.webcard.bean;

/**
 * 原生app与H5页面共用的公共数据
 */
public class CommonInfo {

    private String userInfo;    // 页面保存的用户信息

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
