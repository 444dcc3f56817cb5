/*
 * The stages of a playlist manager's load, expand and save jobs, each with its in-progress, done,
 * error and cancelled outcomes.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Where a playlist manager is in its load, expand and save jobs, as kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
