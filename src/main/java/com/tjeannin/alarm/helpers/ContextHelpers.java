/*
 * Answers questions about the running app: whether a service with a given class name is currently
 * running, and whether the installed version code is higher than the one last recorded in
 * preferences. A higher code is recorded as soon as it is seen. It also reports whether the screen
 * size class is large or bigger.
 */
package com.tjeannin.alarm.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.pm.PackageManager;

import com.tjeannin.alarm.facades.PreferencesFacade;

public class ContextHelpers {

    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            // Integer.MAX_VALUE requests every running service, and matching uses an exact
            // comparison against the fully qualified class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceName.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isNewVersion(Context context) {
        int lastVersionCode = PreferencesFacade.getLastVersionCode(context);
        // If the package lookup fails, the current code stays 0, so the method reports a new
        // version only when the stored code is negative.
        int currentVersionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Storing the new code right away means true is returned once per upgrade; the next call
        // sees equal codes and returns false.
        if (lastVersionCode < currentVersionCode) {
            PreferencesFacade.setLastVersionCode(context, currentVersionCode);
            return true;
        }
        return false;
    }

    /**
     * Large screens and up get the tablet screen.
     */
    public static boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout, so the long, round and
        // layout-direction flags do not affect the result.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
