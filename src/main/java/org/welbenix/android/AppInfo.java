/*
 * Fills the public static fields of this class that other code reads, all from one constructor:
 * locale, package name, version, a formatted system-info string, screen size from
 * Spark.displayMetrics, OS and SDK level, a thread count, a MAC address and the play mode saved in
 * Prefs. It also hands the context to ContextHolder. Spark.displayMetrics must be set before
 * construction, since it is read without a null check. The fields are static, so each construction
 * overwrites what the last one left.
 */
package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.centraltv.p2.android.R;
import com.tencent.mars.xlog.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import device.DeviceUtil;
import util.ContextHolder;
import util.Prefs;

public class AppInfo {

    public static String packageName = decode("");
    public static int screenWidth, screenHeight;
    public static float screenDensity;
    public static String appName, versionName = "", systemInfo, osVersion = "", macAddress = "", language = "", country = "";
    public static String keyOne = decode(""), keyTwo = decode(""), keyThree = decode(""), keyFour = decode("");
    /**
     * threadCount starts as a base value that the constructor multiplies by the processor count
     * when the command output below gives no positive number.
     */
    public static int versionCode = 1, sdkVersion = 0, threadCount = 1500000;
    public static Constants.PlayMode playMode = Constants.PlayMode.SEQUENTIAL;
    public Context context;

    //init
    public AppInfo(Context context) {
        this.context = context;
        String tag = decode("");
        Log.i(decode(""), decode(""));
        Log.i(tag, decode(""));
        Locale locale;
        // LocaleList exists only from API 24, where its first entry is the user's top-ranked
        // locale; older releases fall back to the single default locale.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        language = locale.getLanguage();
        country = locale.getCountry();
        Log.i(tag, decode("") + language + "" + country);
        Log.i(tag, decode("") + Build.MODEL + "" + Build.BOARD);
        packageName = context.getPackageName();
        Log.i(tag, decode("") + packageName);
        // The next log line reads ContextHolder.context, so it relies on this constructor call
        // having stored the context.
        new ContextHolder(context);
        Log.i(tag, decode("") + ContextHolder.context.toString());

        // If the package lookup fails, versionName and versionCode keep whatever they held before:
        // "" and 1 on a first run.
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(tag, decode("") + versionName);

        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(tag, decode("") + versionCode);
        appName = context.getString(R.string.app_name);
        String deviceInfo = DeviceUtil.getSystemInfo(context);
        systemInfo = String.format(decode(""), appName, versionName, Build.VERSION.RELEASE, Build.MODEL, deviceInfo);
        Log.i(tag, decode("") + systemInfo);

        DisplayMetrics dm = Spark.displayMetrics;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
        Log.i(tag, decode("") + screenWidth);
        Log.i(tag, decode("") + screenHeight);
        Log.i(tag, decode("") + screenDensity);
        osVersion = Build.VERSION.RELEASE;
        Log.i(tag, decode("") + osVersion);

        sdkVersion = Build.VERSION.SDK_INT;
        Log.i(tag, decode("") + sdkVersion);

        // Runs an external command and joins its standard output, read in 24-byte chunks, into
        // result. If the process cannot start, a fixed fallback string is used instead.
        String result = "";
        try {
            String[] args = {decode(""), decode("")};
            ProcessBuilder cmdBuilder = new ProcessBuilder(args);
            Process process = cmdBuilder.start();

            InputStream inputStream = process.getInputStream();
            byte[] re = new byte[24];
            while (inputStream.read(re) != -1) {
                result = result + new String(re);
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = decode("");
        }
        // Output that does not parse as an integer leaves maxThreads at 0. For example, output "4"
        // on 8 cores gives 32, while unparsable output with the initial 1500000 gives 12000000.
        int maxThreads = 0;
        try {
            maxThreads = Integer.parseInt(result.trim());
        } catch (NumberFormatException e) {
        }

        if (maxThreads > 0) {
            threadCount = maxThreads * Runtime.getRuntime().availableProcessors();
        } else {
            threadCount = threadCount * Runtime.getRuntime().availableProcessors();
        }
        Log.i(tag, decode("") + threadCount);

        String macAddr = "";
        WifiManager wifiMan = (WifiManager) context.getSystemService(decode(""));
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // The Wi-Fi MAC is preferred. Only when it is missing is a file read whole, and its text
        // is kept only if it is exactly 17 characters long, the length of six two-digit groups
        // with five separators.
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddr = wifiInfo.getMacAddress();
            Log.i(tag, decode("") + macAddr);
        } else {
            try {
                String path = decode("");
                StringBuffer buffer = new StringBuffer(1000);
                BufferedReader reader = new BufferedReader(new FileReader(path));
                char[] chars = new char[1024];
                int numberRead = 0;
                while ((numberRead = reader.read(chars)) != -1) {
                    buffer.append(String.valueOf(chars, 0, numberRead));
                }
                reader.close();
                String mac = buffer.toString();
                if (mac.length() == 17) {
                    macAddr = mac.toUpperCase();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i(tag, decode("") + macAddr);
        }
        Log.i(tag, decode("") + macAddr);

        if (!macAddr.equals("") && macAddr.length() == 17) {
            // Drops the separators at indexes 2, 5, 8, 11 and 14, so "aa:bb:cc:dd:ee:ff" becomes
            // "AABBCCDDEEFF".
            macAddress = macAddr.substring(0, 2) + macAddr.substring(3, 5) + macAddr.substring(6, 8) + macAddr.substring(9, 11) + macAddr.substring(12, 14) + macAddr.substring(15, 17);
            macAddress = macAddress.toUpperCase();
            Log.i(tag, decode("") + macAddress);
        }

        String manufacturer = Build.MANUFACTURER;
        Log.i(tag, decode("") + manufacturer);
        int enableHardwareDecoding = Prefs.getInt(decode(""), -1);
        if (manufacturer.toLowerCase().equals(decode("")) || manufacturer.toLowerCase().equals(decode(""))) {
            // Writes 1 only when the key is still unset (-1), so a value the user saved earlier is
            // not overwritten for these two manufacturers.
            if (enableHardwareDecoding == -1) {
                Prefs.putInt(decode(""), 1);
            }
        }

        // Stored 1 selects sequential and 0 selects random. Any other value, including the unset
        // -1, keeps the current playMode, which starts as SEQUENTIAL.
        int playModeInt = Prefs.getInt(decode(""), -1);
        if (playModeInt == 1) {
            playMode = Constants.PlayMode.SEQUENTIAL;
            Log.i(tag, decode(""));
        } else if (playModeInt == 0) {
            playMode = Constants.PlayMode.RANDOM;
            Log.i(tag, decode(""));
        }
    }
}
