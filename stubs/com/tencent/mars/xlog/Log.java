// Stand-in for Tencent Mars xlog's com.tencent.mars.xlog.Log, which is not served to this build: hands each line on to android.util.Log.
package com.tencent.mars.xlog;

public class Log {
    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
}
