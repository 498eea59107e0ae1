/*
 * Contract for a URL-keyed cache index. Getters answer for any URL and do not store anything,
 * setters create the entry when it is missing, createFilePath only computes a path, and status
 * changes reach the StatusListener set with setListener.
 */
package com.obbetro.cak.nun;

import com.obbetro.cak.nun.CacheItem.CacheState;

/**
 * Cache entries keyed by URL. The setters create a missing entry.
 */
public interface AudioCacheStore {

	CacheItem getItem(String fromUri);

	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String createFilePath(String fromUri);

	String getCachePath();

	void setListener(StatusListener l);

	void setProgress(String fromUri, int progress);

	void updateItem(String fromUri, int progress, CacheState cacheState);

	void setStatus(String fromUri, CacheState status);

	void setFilePath(String fromUri, String path);

	void setCompleted(String fromUri, boolean completed);
}
