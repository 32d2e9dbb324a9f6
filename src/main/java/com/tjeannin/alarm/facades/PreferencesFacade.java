package com.tjeannin.alarm.facades;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tjeannin.alarm.R;

/**
 * Reads and writes the settings in the default shared preferences; the defaults are those of
 * R.xml.preferences. List settings are stored as strings.
 */
public class PreferencesFacade {

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int getInt(Context context, int keyId, String defaultValue) {
        return Integer.parseInt(get(context).getString(context.getString(keyId), defaultValue));
    }

    private static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
        return get(context).getBoolean(context.getString(keyId), defaultValue);
    }

    /** Minutes. */
    public static int getSnoozeTime(Context context) {
        return getInt(context, R.string.key_snooze_time, "10");
    }

    /** Seconds; 0 when the volume does not rise. */
    public static int getAutoIncreaseVolumeTime(Context context) {
        return getInt(context, R.string.key_auto_increase_volume, "30");
    }

    /** Minutes; 0 when the alarm rings until stopped. */
    public static int getAutoSilenceTime(Context context) {
        return getInt(context, R.string.key_auto_silence, "10");
    }

    /** 0 by name, 1 by time, 2 by next ring. */
    public static int getSorting(Context context) {
        return getInt(context, R.string.key_sorting, "1");
    }

    /** 0 nothing, 1 snooze, 2 stop when the phone is turned face down. */
    public static int getReturnToAction(Context context) {
        return getInt(context, R.string.key_return_to_action, "0");
    }

    /** 0 none, 1 snooze, 2 stop, 3 both need a long click. */
    public static int getLongClickToAction(Context context) {
        return getInt(context, R.string.key_long_click_to_action, "0");
    }

    public static boolean isVibratorEnabled(Context context) {
        return getBoolean(context, R.string.key_vibrate, true);
    }

    public static boolean isVoiceEnabled(Context context) {
        return getBoolean(context, R.string.key_voice, false);
    }

    public static boolean isNotificationEnabled(Context context) {
        return getBoolean(context, R.string.key_notification, true);
    }

    public static String getRingtoneUri(Context context) {
        return get(context).getString(context.getString(R.string.key_ringtone_uri), null);
    }

    public static void setRingtoneUri(Context context, String ringtoneUri) {
        get(context).edit().putString(context.getString(R.string.key_ringtone_uri), ringtoneUri).apply();
    }

    public static String getRingtoneTitle(Context context) {
        return get(context).getString(context.getString(R.string.key_ringtone_title), null);
    }

    public static void setRingtoneTitle(Context context, String ringtoneTitle) {
        get(context).edit().putString(context.getString(R.string.key_ringtone_title), ringtoneTitle).apply();
    }

    public static int getLastVersionCode(Context context) {
        return get(context).getInt(context.getString(R.string.key_last_version_code), 0);
    }

    public static void setLastVersionCode(Context context, int versionCode) {
        get(context).edit().putInt(context.getString(R.string.key_last_version_code), versionCode).apply();
    }

    public static boolean isNoAdsOwned(Context context) {
        return getBoolean(context, R.string.key_no_ads_owned, false);
    }

    public static void setNoAdsOwned(Context context, boolean owned) {
        get(context).edit().putBoolean(context.getString(R.string.key_no_ads_owned), owned).apply();
    }
}
