package android.support.v4.media;

import com.tencent.mars.xlog.Log;

/** Outlined helper: logs a message built from a prefix and a value. */
public class a {
    public static void C(StringBuilder sb, String value, String tag) {
        sb.append(value);
        Log.i(tag, sb.toString());
    }
}
