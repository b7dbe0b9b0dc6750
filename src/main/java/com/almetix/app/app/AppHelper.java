/*
 * Checks Firebase Remote Config for a forced update and, when one applies, hands the store URL to
 * a StringCallback. AppContextHolder builds an AppHelper with its activity as the callback, so
 * activity must be set before holder.check(), or nothing is reported.
 */
package com.almetix.app.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.almetix.app.MainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AppHelper
{

    public Context context;
    public StringCallback callback;

    public AppHelper(Context context, StringCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private static final String TAG = "a";

    public static AppHelper.AppContextHolder createHolder(Context context) {
        return new AppHelper.AppContextHolder(context);
    }


    /**
     * Asks for an update when remote config requires one and this build's version is not the
     * current one: the callback gets the store URL.
     */
    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (remoteConfig.getBoolean("force_update_required")) {
            String currentVersion = remoteConfig.getString("force_update_current_version");
            // Any mismatch, older or newer, triggers the callback; a failed version lookup gives
            // an empty string, which mismatches unless the remote value is also empty.
            if (!currentVersion.equals(getAppVersionName(context)) && callback != null) {
                callback.onResult(remoteConfig.getString("force_update_store_url"));
            }
        }
    }

    public static String getAppVersionName(Context context2) {
        String returnVal = "";

        try {

            PackageInfo pi = context2.getPackageManager().getPackageInfo(context2.getPackageName(), 0);
            // Strips letters and hyphens before the comparison; for example 1.4.1-beta becomes
            // 1.4.1.
            returnVal = pi.versionName.replaceAll("[a-zA-Z]|-", "");

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return returnVal;
    }

    public static final class AppContextHolder {
        public Context context;
        public MainActivity activity;

        public AppContextHolder(Context context) {
            this.context = context;
        }

        public AppHelper check() {
            AppHelper appHelper = new AppHelper(context, activity);
            appHelper.check();
            return appHelper;
        }
    }

    public interface StringCallback {
        void onResult(String result);
    }
}
