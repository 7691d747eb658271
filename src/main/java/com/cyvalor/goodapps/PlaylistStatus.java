/*
 * Groups the job states by job: UNKNOWN first, then the LOAD, SAVE and EXPAND outcomes, each led
 * by its in-progress state.
 */
package com.cyvalor.goodapps;

/** Where a playlist manager's last LOAD, SAVE or EXPAND job stands; kept by name in preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
