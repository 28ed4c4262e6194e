package com.ixlerel.dev422322.app734758;

/**
 * The last thing a playlist manager did with its playlist, and how it ended.
 */
public enum PlaylistStatus {
    /**
     * UNKNOWN until anything is done; the other values group into loading, expanding and saving.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
