/*
 * Runs tasks polled from the front of the owner's deque c at default thread priority until it is
 * empty; a thrown exception ends the loop, and finally always calls back into b_2.
 */
package com.alipay.apmobilesecuritysdk.g;

/**
 * 依次执行队列中的任务
 */
final class c implements Runnable {
    final b_2 a;

    c(final b_2 owner) {
        a = owner;
    }

    @Override
    public final void run() {
        try {
            android.os.Process.setThreadPriority(0);
            while (!a.c.isEmpty()) {
                final Runnable runnable = a.c.pollFirst();
                if (runnable != null)
                    runnable.run();
            }
        } catch (Exception e) {
            return;
        } finally {
            b_2.access$3200(a);
        }
    }
}
