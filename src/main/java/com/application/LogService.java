/*
 * A started, unbindable service whose start command only logs one line; START_NOT_STICKY means the
 * system does not restart it after killing it.
 */
package com.application;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 日志服务：MainApplication 启动它；日志经 AppLog 写入 android.util.Log
 */
public class LogService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logInfo("LogService started");
        return START_NOT_STICKY;
    }
}
