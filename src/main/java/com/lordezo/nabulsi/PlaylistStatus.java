/*
 * Loading, expanding and saving each have an in-progress value followed by their outcome values.
 */
package com.lordezo.nabulsi;

/**
 * What a playlist manager last did with its list; stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
