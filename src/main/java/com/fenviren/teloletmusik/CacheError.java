/*
 * Has values for work under way, for how a load, expansion or save ended, and for failures and
 * cancellations.
 */
package com.fenviren.teloletmusik;

/**
 * The status of a playlist manager, kept under its name in the manager's preferences: what it is
 * doing, how its last load, expansion or save ended.
 */
public enum CacheError {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
