package com.garvovex.mydolphin.util;

import android.util.Log;

/**
 * Logs under one tag; a null message (such as a null getMessage()) is logged as "null".
 */
public class LogUtil {

    private static final String TAG = "MyDolphin";

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
