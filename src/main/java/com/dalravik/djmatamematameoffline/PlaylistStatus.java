/*
 * Lists the phases of playlist loading, expanding and saving, with their in-progress, success,
 * failure and cancel outcomes.
 */
package com.dalravik.djmatamematameoffline;

/**
 * The state of a playlist service's last operation.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
