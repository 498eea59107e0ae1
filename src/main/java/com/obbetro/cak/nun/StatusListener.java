/*
 * A callback for state changes of one cache entry, which is identified by its source url.
 */
package com.obbetro.cak.nun;

import com.obbetro.cak.nun.CacheItem.CacheState;

/**
 * Told when the state of a cache entry changes. It may be called on a worker thread.
 */
public interface StatusListener {

	void onStatusChanged(String fromUrl, CacheState state);
}
