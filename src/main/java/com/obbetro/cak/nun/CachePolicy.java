/*
 * Bases every cache decision on one check, whether external storage is mounted, so both policy
 * methods always return the same answer.
 */
package com.obbetro.cak.nun;

import android.os.Environment;

/**
 * When the download cache may be used. The cache lives on external storage, so it is available
 * while that storage is mounted.
 */
public class CachePolicy {

	public static boolean isCacheAvailable() {
		// MEDIA_MOUNTED means present with read and write access; a read-only mount reports a
		// different state, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether complete entries whose file exists keep their mark when the screens tidy the cache.
	 * Without storage the files cannot be reached, so every mark is dropped.
	 */
	public static boolean deleteUnused() {
		return isCacheAvailable();
	}

	/**
	 * Whether the screens start queued downloads again.
	 */
	public static boolean downloadQueued() {
		return isCacheAvailable();
	}
}
