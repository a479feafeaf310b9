package util;

import android.content.Context;

/** Keeps the application's context for the parts that have none of their own. */
public class ContextHolder {
    public static Context context;

    public ContextHolder(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }
}
