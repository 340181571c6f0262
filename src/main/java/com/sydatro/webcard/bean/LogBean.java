/*
 * Read-only log request with a show flag, a key, a message and an integer level. Its boolean
 * getter uses get, not is.
 */
package com.sydatro.webcard.bean;

/**
 * H5页面请求打印的日志
 */
public class LogBean {

    private boolean showLog;
    private String logKey;
    private String logMsg;
    private int logLevel;

    public boolean getShowLog() {
        return showLog;
    }

    public String getLogKey() {
        return logKey;
    }

    public String getLogMsg() {
        return logMsg;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
