/*
 * Groups a manager's progress into three phases, loading, expanding and saving, each with an
 * in-progress state and its outcomes; UNKNOWN stands before any phase.
 */
package com.obbetro.cak.nun;

/**
 * Status of a playlist manager, stored under its name in the manager's shared preferences and
 * sent in the STATUS extra of its broadcasts. Renaming a constant makes stored values unreadable.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
