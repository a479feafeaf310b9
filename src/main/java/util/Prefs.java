package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's saved settings, and how it writes speeds and times. */
public class Prefs {
    public static boolean backPressed = false;
    public static boolean logEnabled = false;
    /** Server time less this device's time, in ms. */
    public static long serverOffsetMs = 0;

    static SharedPreferences prefs() {
        return ContextHolder.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Integer getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** A download rate in bytes per second, as "12.3 KB/s". */
    public static String formatSpeed(int bytesPerSecond) {
        if (bytesPerSecond >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1048576f);
        }
        return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024f);
    }

    /** A length of play in seconds, as "m:ss" or "h:mm:ss". */
    public static String formatTime(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A moment (ms since the epoch, as the EPG gives it), as the clock's "HH:mm". */
    public static String formatTime(Long epochMs) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(epochMs));
    }
}
