package com.welrador.zinny;

import android.util.Log;

/**
 * 로그 출력.
 */
public final class NZLog {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private NZLog() {}

    /**
     * 디버그 로그 출력.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * 경고 로그 출력.
     */
    public static void w(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    /**
     * 에러 로그 출력.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
