package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent XG push SDK (not served): result of a push operation such as
 * registration.
 */
public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
