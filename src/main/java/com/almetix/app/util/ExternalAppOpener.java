package com.almetix.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.almetix.app.R;

/**
 * Opens the app named by R.string.external_app_package, or its store page when it is not installed.
 */
public final class ExternalAppOpener {

    public static void open(Resources resources, PackageManager packageManager, Context context) {
        String packageName = resources.getString(R.string.external_app_package);
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        context.startActivity(intent);
    }
}
