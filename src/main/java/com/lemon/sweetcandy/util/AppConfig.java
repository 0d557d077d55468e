package com.lemon.sweetcandy.util;

/**
 * 锁屏模块配置
 */
public class AppConfig {

    /**
     * Whitelist of the messaging apps whose notifications are taken over. NotificationTakeOver
     * sorts it in place for its binary search.
     */
    public static String[] notificationPackages = {
            "com.whatsapp",
            "com.facebook.orca",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "jp.naver.line.android",
            "org.telegram.messenger",
            "com.viber.voip",
            "com.kakao.talk",
            "com.skype.raider",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.google.android.gm",
    };
}
