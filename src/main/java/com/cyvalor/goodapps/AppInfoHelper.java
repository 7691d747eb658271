package com.cyvalor.goodapps;

import android.content.Context;

/** Reads the app's own name from its manifest label. */
public class AppInfoHelper {

    /** The string resource id of the app's label; 0 when the label is not a resource. */
    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the label id got from getAppLabelId, or the label itself when that id is 0 or -1. */
    public static String getAppName(Context context, int labelId) {
        if (labelId != 0 && labelId != -1) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
