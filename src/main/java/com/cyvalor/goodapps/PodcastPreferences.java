/*
 * Reads the player type from the default shared preferences under the key PLAYER_TYPE, falling
 * back to STREAM when the key is absent.
 */
package com.cyvalor.goodapps;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's player settings, kept in the app's default shared preferences. */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    /** The chosen player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // Enum.valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
