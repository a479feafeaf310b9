/*
 * Sets application-wide defaults by writing static fields on Config: the host, account, device,
 * token, path and key strings come from StringDecoder.decode, the rest are fixed flags and a
 * quality constant. Because this is shared static state, running it after other code changes
 * Config overwrites those changes.
 */
package org.welbenix.android;

import strings.StringDecoder;

/**
 * Keeps no state of its own; its one static method needs no instance.
 */
public class AppConfigInitializer {

    /**
     * 初始化 Config 的默认值
     */
    public static void initDefaults() {
        // 服务器地址
        Config.serverHost = StringDecoder.decode("");
        // 用户账号
        Config.accountId = StringDecoder.decode("");
        // 设备标识
        Config.deviceId = StringDecoder.decode("");
        // 用户令牌
        Config.userToken = StringDecoder.decode("");

        // 启用缓存
        Config.cacheEnabled = true;
        // 启用广告
        Config.enableAds = true;
        // 启用更新
        Config.enableUpdate = true;
        // 调试开关
        Config.debugFlag = Boolean.FALSE;
        // 服务器路径
        Config.serverPath = StringDecoder.decode("");
        // 默认清晰度
        Config.defaultQuality = Constants.Quality.DEFAULT;
        // 应用密钥
        Config.appKey = StringDecoder.decode("");
        // 不使用代理
        Config.useProxy = false;
        // 显示欢迎页
        Config.showWelcome = true;
        // 启用字幕
        Config.showSubtitles = true;
        // 不使用 HTTPS
        Config.useHttps = false;
        // 非测试环境
        Config.isTest = false;
    }

}
