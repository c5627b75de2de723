/*
 * Holds application-wide settings as static fields: constant storage directories and file
 * extensions, key strings for saved preferences, and mutable session values such as credentials,
 * server address and port that other code reads and assigns directly.
 */
package com.jalmeto.config;

import com.jalmeto.play.PlayNode;

public class CommonData {
    public static final String DOWNLOAD_DIR = "/sdcard/AEeye_3.0/Video/";

    /**
     * Same path as DOWNLOAD_DIR, so downloads and recorded videos share one directory.
     */
    public static final String VIDEO_DIR = "/sdcard/AEeye_3.0/Video/";
    public static final String VIDEO_EX = "mp4";
    public static final String IMAGE_DIR = "/sdcard/AEeye_3.0/Snap/";
    /**
     * Extensions carry no leading dot, while the directory constants end with a slash, so a full
     * file name needs a dot between name and extension.
     */
    public static final String IAMGE_EX = "jpeg";

    public static final String THUMB_DIR = "/sdcard/AEeye_3.0/thumb/";
    public static final String UPDATE_APK_PATH = "/sdcard/AEeye_3.0/UpdateAPK/";
    public static final String FAVORITE_SEPERATOR = "@";
    public static final String ROUTE_SEPERATOR = "###";
    // 设置项保存路径
    public static final String SETTING_PATH = "/sdcard/AEeye_3.0/setting.dat";

    /**
     * The fields from here on are static and not final, so any class may reassign them and the
     * values are shared across the whole process.
     */
    public static String CustomName = "";

    public static String FLUENT = "FLUENT";

    public static int FileTime;

    public static boolean IsRemember = false;

    public static String UserName = "";

    public static String Password = "";

    /**
     * Default server address and port, which can be replaced at runtime.
     */
    public static String WebAddress = "api.camera-cloud.example";

    public static int Port = 8300;

    public static String Devicetype = "";

    public static String UserVideoDir = "";

    public static String UserImageDir = "";

    public static String ThumbDir = "";

    public static String ConfigXmlname = "AppConfigInfo";

    public static String alarmCameraId;

    public static boolean isService = false;

    public static String imsi = "";

    /**
     * Each of these keys holds text equal to its own field name.
     */
    public static String CAMERA_DEV_SORTING = "CAMERA_DEV_SORTING";

    public static String SCREEN_SCALE = "SCREEN_SCALE";

    public static String PLAY_DATA_COUNT_ALL = "PLAY_DATA_COUNT_ALL";

    public static String PTZ_LENGTH = "PTZ_LENGTH";

    public static String ALARM_AUDIO = "ALARM_AUDIO";

    public static String DISTURB_MODE = "DISTURB_MODE";

    public static String CAMERA_DEV_SHOW_TYPE = "CAMERA_DEV_SHOW_TYPE";

    public static String DownloadDir = "";

    private final static String APPNAME = "AEeye_3.0";

    public static boolean isFromNotify=false;

    /**
     * Shared PlayNode slot that starts as null, so readers must handle the case where nothing was
     * assigned.
     */
    public static PlayNode modifiNode = null;

    public static final String UPDATE_URL = "http://wap.update-server.example/liveupdate.aspx?p=YOUR_PRODUCT_ID";

    public static final String UPDATE_APK_NAME = "update.apk";
}
