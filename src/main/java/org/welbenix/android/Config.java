/*
 * Holds app-wide settings as public static mutable fields. There is no logic here: other classes
 * read and assign them directly, and these values are only the starting defaults.
 */
package org.welbenix.android;

import static strings.StringDecoder.decode;

public class Config {

    public static Boolean debugFlag = false;
    public static String accountId = "", deviceId = "", userToken = "";
    public static String serverHost = decode("");
    /**
     * pollIntervalMs 1800000 is 30 minutes and cacheExpiryMs 1209600000 is 14 days. The buffer and
     * timeout values are in seconds, as their names state.
     */
    public static int retryCount = -1, pollIntervalMs = 1800000, cacheExpiryMs = 1209600000, minBufferSeconds = 2, maxBufferSeconds = 2, connectTimeoutSeconds = 6, readTimeoutSeconds = 5;
    public static boolean cacheEnabled = true, keepScreenOn = true, autoRetry = true, offlineMode = false, secureMode = false, reportErrors = true, hardwareDecode = true, preloadEnabled = true, analyticsEnabled = true, verboseLogging = false, autoPlay = true,
            showChannelLogo = true, showSubtitles = true, showProgress = true, showControls = true, showBuffering = true;
    public static String lastError = "", tokenKey = decode("");
    public static Constants.Quality defaultQuality = Constants.Quality.DEFAULT;
    public static int maxConnections = 8, maxRetries = 5, maxRedirects = 3, logLevel = 1;

    public static String proxyHost = "";

    public static boolean enableAds, enableUpdate, useProxy, showWelcome, useHttps, isTest;
    public static String serverPath = "", appKey = "";
    /** 3: the engine signs in itself, at the service's auth address with the saved username and password. */
    public static int loginType = 0;
    public static boolean accountMode = true, playerMode = false, startWithVod = false, hideThirdTab = false, showServicePeriod = true;
}
