package com.cyvalor.goodapps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens ask it for a content ad, and it loads none. The ad
 * slot stays empty and hidden.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** The ad service would refresh its ads when a screen comes back; there are none here. */
    public static void onActivityRestart() {
    }
}
