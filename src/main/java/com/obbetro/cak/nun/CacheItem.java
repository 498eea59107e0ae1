/*
 * Holds one mutable cache record as public fields that callers read and write directly; a new
 * record starts with an empty path, progress 0, state NONE and cached false.
 */
package com.obbetro.cak.nun;

/**
 * One entry of the download cache: where the copy of a URL lives, how far it has been played,
 * its state and whether the copy is complete.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String filePath = "";
	public int progress;
	public CacheState state = CacheState.NONE;
	public boolean cached;

	/**
	 * A fresh entry that is in no cache.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
