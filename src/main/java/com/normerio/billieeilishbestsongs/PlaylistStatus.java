/*
 * The load, save and expand stages a playlist manager passes through, each with its success and
 * error outcomes, plus a cancelled outcome for load and expand.
 */
package com.normerio.billieeilishbestsongs;

/**
 * The step a playlist manager is at. The managers persist it with name() and read it back with
 * valueOf, so the constant names must stay.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
