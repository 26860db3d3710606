/*
 * Playlist states for loading, expanding and saving, each with cancelled and error forms, plus
 * freshness.
 */
package com.mivorio.dev288282.app335976;

public enum PlaylistStatus {

    LOADING,

    FRESH,

    STALE,

    NOT_FOUND,

    EXPANDING,

    EXPANDED,

    SAVING,

    SAVED,

    CANCELLED_LOADING,

    CANCELLED_EXPANDING,

    CANCELLED_SAVING,

    ERROR_LOADING,

    ERROR_EXPANDING,

    ERROR_SAVING,

    UNKNOWN,

}
