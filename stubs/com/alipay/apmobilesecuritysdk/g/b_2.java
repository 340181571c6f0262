package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

/**
 * Stand-in for the Alipay security SDK's task queue owner (the SDK is not served): holds the queue
 * c that the worker c drains, and access$3200, which the worker calls when it is done.
 */
final class b_2 {

    final LinkedList<Runnable> c = new LinkedList<Runnable>();

    /** The stand-in keeps no worker state, so there is nothing to reset. */
    static void access$3200(b_2 owner) {
    }
}
