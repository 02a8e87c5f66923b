/*
 * Holds the preference keys and the preferences-file name that StorageService and its callers
 * share.
 */
package com.torviria.pulseandroid;

public class StorageKeys {
    public final static String APP_IDENTIFIER = "pulse.appId";
    public final static String DEVICE_IDENTIFIER = "pulse.deviceId";

    public final static String LAST_PAUSE_TIME = "pulse.lastPauseServerTimeTs";
    public final static String SESSION_COUNT = "pulse.sessionCount";

    /**
     * This is the name of the preferences file, not a key inside it.
     */
    public static final String LOCAL_STORAGE = "pulse.localStoragePrefs"; // android.content.SharedPreferences
    public static final String IS_ATTESTED = "pulse.isAttested";
    public static final String USER_EXIST_BEFORE_SDK = "pulse.userExistBeforeSdk";
}
