/*
 * A single-method callback through which the track info tasks hand back their result.
 */
package com.obbetro.cak.nun;

/**
 * Receives the result of a FileInfoTask or RemoteTrackInfoTask on the main thread. The info is
 * null when the file could not be read.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackInfo);
}
