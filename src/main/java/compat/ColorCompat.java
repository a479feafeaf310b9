/*
 * Reads a color resource through the given context's getColor.
 */
package compat;

import android.content.Context;

public class ColorCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
