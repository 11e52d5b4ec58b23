package com.ObmeDex;

/**
 * The status of the {@link PlaylistManager}, persisted by name in its shared preferences.
 */
enum PlaylistStatus {
    /**
     * Persisted by name, so renaming a constant stops a saved status from matching it.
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
