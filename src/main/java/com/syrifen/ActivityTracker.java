/*
 * Tracks every activity of the process through lifecycle callbacks, keeping a static stack of
 * created activities, the most recently started one, and a counter raised on start and resume and
 * lowered on pause and stop. When the last activity is destroyed it posts ProcessKiller, which
 * kills the process 10 seconds later unless onActivityCreated cancels it first. It also finishes
 * the payment welcome screen, matched by class name, 5 seconds after it resumes from a pause, and
 * installs a default uncaught-exception handler that logs before delegating or exiting.
 */
package com.syrifen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.Stack;

/**
 * 跟踪所有的activity，无activity时延迟结束进程
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityTracker instance;
    private static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * One fully visible activity counts 2 (start plus resume); reset to 0 on the first push and
     * whenever the stack empties.
     */
    private int visibleCount = 0;
    private int mainPid = 0;
    private Activity topActivity = null;

    /**
     * Static, so ProcessKiller and every callback share one stack; activities join in
     * onActivityCreated and leave in onActivityDestroyed.
     */
    private static Stack<Activity> activityStack = new Stack<>();
    private Handler handler;
    private Context appContext;
    /**
     * Kill task posted by popActivity when the stack empties; onActivityCreated removes it from
     * the handler and nulls it.
     */
    private Runnable idleKillTask;
    // Activity恢复时延迟执行的任务
    private List<Runnable> pendingTasks;
    /**
     * True from the welcome activity's pause until its next create or destroy; read by the delayed
     * finish posted in onActivityResumed.
     */
    private boolean welcomePaused;

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * all delayed work here runs on that thread.
     */
    private ActivityTracker(Application app) {
        appContext = app;
        handler = new Handler();
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The replacement handler logs the crash, then passes it to the handler installed before,
        // or exits the process when there was none.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                Log.e(TAG, thread.toString(), exception);

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, exception);
                } else {
                    int id = android.os.Process.myPid();
                    Log.e(TAG, "exit!!!");
                    System.exit(0);
                    android.os.Process.killProcess(id);
                }
            }

        });
    }

    /**
     * Synchronized lazy singleton; only the first call's app is used, later arguments are ignored.
     */
    public synchronized static ActivityTracker getInstance(Application app) {
        if (instance == null) {
            instance = new ActivityTracker(app);
        }
        return instance;
    }

    /**
     * 添加到容器中
     * @param activity
     */
    private void pushActivity(Activity activity) {
        // An empty stack means a fresh start, so the counter is reset and the current pid recorded
        // before the first activity is added.
        if (activityStack.size() == 0) {
            visibleCount = 0;
            mainPid = android.os.Process.myPid();
        }
        activityStack.add(activity);
    }

    /**
     * 获取当前Activity（堆栈中最后一个压入的）
     */
    public Activity getTopActivity() {
        Activity activity = null;
        int cnt = activityStack.size();
        if (cnt > 0) {
            // 获取最后一个activity
            activity = activityStack.lastElement();
        }

        return activity;
    }

    /**
     * 移除指定的Activity
     */
    private void popActivity(Activity activity) {
        // Null is ignored; otherwise the activity leaves the stack and is finished unless it
        // already is.
        if (activity != null) {
            // 在堆栈中移除Activity
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
            // If the destroyed activity was the top one, the newest remaining stack entry replaces
            // it.
            if (activity.equals(topActivity)) {
                topActivity = getTopActivity();
            }
            if (activityStack.size() == 0) {
                topActivity = null;
                visibleCount = 0;
                // With no activity left, a new ProcessKiller is posted 10000 ms out; an
                // onActivityCreated inside that window cancels it.
                idleKillTask = new ProcessKiller();
                runDelayed(idleKillTask, 10000);
            }
        }
    }

    /**
     * Linear scan of running processes for the pid; returns null when none matches.
     */
    public static String getProcessName(Context context, int pid) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated " + activity);
        pushActivity(activity);
        // A new activity cancels a pending idle kill, so the process survives the gap between
        // screens.
        if (handler != null && idleKillTask != null) {
            handler.removeCallbacks(idleKillTask);
            idleKillTask = null;
        }
        if ("com.baidu.paysdk.ui.WelcomeActivity".equals(activity.getClass().getName())) {
            welcomePaused = false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(TAG, "onActivityStarted " + activity);
        topActivity = activity;
        visibleCount++;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        Log.i(TAG, "onActivityResumed " + activity);
        visibleCount++;
        // pendingTasks is not cleared here, so every resume posts each task again, 3000 ms later.
        if (pendingTasks != null && pendingTasks.size() > 0) {
            if (handler != null) {
                for (Runnable runnable : pendingTasks) {
                    handler.postDelayed(runnable, 3000);
                }
            }
        }
        if ("com.baidu.paysdk.ui.WelcomeActivity".equals(activity.getClass().getName())) {
            // Still true at resume means the welcome screen came back after a pause; 5000 ms later
            // it is finished if the flag holds and it is neither finishing nor destroyed, with
            // isDestroyed skipped on API levels up to JELLY_BEAN_MR1.
            if (welcomePaused) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (welcomePaused && !activity.isFinishing() &&
                                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                            activity.finish();
                        }
                    }
                }, 5000);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "onActivityPaused " + activity);
        visibleCount--;
        if ("com.baidu.paysdk.ui.WelcomeActivity".equals(activity.getClass().getName())) {
            welcomePaused = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped " + activity);
        visibleCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.v(TAG, "onActivitySaveInstanceState " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.v(TAG, "onActivityDestroyed " + activity);
        popActivity(activity);
        if ("com.baidu.paysdk.ui.WelcomeActivity".equals(activity.getClass().getName())) {
            welcomePaused = false;
        }
    }

    public void runDelayed(Runnable runnable, int delay) {
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, delay);
        }
    }

    private class ProcessKiller implements Runnable {

        @Override
        public void run() {
            // Rechecks the stack at run time, so the process is spared if an activity exists.
            if (activityStack.size() == 0) {
                Log.i(TAG, "killProcess " + android.os.Process.myPid());
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
}
