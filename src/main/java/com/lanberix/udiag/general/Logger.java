/*
 * Thin wrappers around android.util.Log at each level, all tagged with Statics.TAG; every method
 * prints only while Utility.isDebugMode is true, and otherwise drops the message.
 */
package com.lanberix.udiag.general;

import android.util.Log;

public class Logger {
    public static void i(String s) {
        if (Utility.isDebugMode)
            Log.i(Statics.TAG, s);
    }

    public static void d(String s) {
        if (Utility.isDebugMode)
            Log.d(Statics.TAG, s);
    }

    public static void w(String s) {
        if (Utility.isDebugMode)
            Log.w(Statics.TAG, s);
    }

    public static void wtf(String s) {
        if (Utility.isDebugMode)
            Log.wtf(Statics.TAG, s);
    }

    public static void v(String s) {
        if (Utility.isDebugMode)
            Log.v(Statics.TAG, s);
    }

    public static void e(String s) {
        if (Utility.isDebugMode)
            Log.e(Statics.TAG, s);
    }
}
