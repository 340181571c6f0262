/*
 * Hands the Context to ContextHolder. Call it before any Bluetooth library code needs a context.
 */
package com.sydatro.webcard;

import android.content.Context;

import com.sollanex.tkb.btjar.util.ContextHolder;

/**
 * 在Application中初始化：保存蓝牙库使用的全局Context
 */
public class AppInitContent {

    public static void init(Context context) {
        ContextHolder.setContext(context);
    }
}
