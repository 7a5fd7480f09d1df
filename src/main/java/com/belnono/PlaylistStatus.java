package com.belnono;

/**
 * Status of a playlist manager. The names are stored in preferences and broadcast as extras, then
 * parsed back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Removing or renaming a constant makes valueOf throw on values already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
