package device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtil {
    /** The device's maker, board and screen, for the app's system line. */
    public static String getSystemInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.BOARD + " " + dm.widthPixels + "x" + dm.heightPixels;
    }
}
