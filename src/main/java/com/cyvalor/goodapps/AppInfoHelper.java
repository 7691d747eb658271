/*
 * Gets the app's display name in two steps: first the label's string resource id from the
 * application info, then the string for that id.
 */
package com.cyvalor.goodapps;

import android.content.Context;

/** Reads the app's own name from its manifest label. */
public class AppInfoHelper {

    /** The string resource id of the app's label. */
    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the label id got from getAppLabelId. */
    public static String getAppName(Context context, int labelId) {
        return context.getString(labelId);
    }
}
