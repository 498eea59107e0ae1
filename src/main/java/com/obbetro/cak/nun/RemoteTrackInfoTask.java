/*
 * Looks up a remote track's artist, album and year on AsyncTask's worker thread and hands the
 * result to the callback on the main thread. readTags and release come from TrackInfoTask. The
 * retriever is released whether the read succeeds or fails.
 */
package com.obbetro.cak.nun;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/*
 * 
 * Reads the tags of a remote track. Run with the track's url. The callback gets null when the
 * file cannot be read.
 * 
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	
	private final TrackInfoCallback callback;
	
	public RemoteTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			// The variant with headers is the one that reads http urls.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			// Only params[0] is read, so any further urls are ignored.
			return readTags(retriever);
			
		} catch (RuntimeException e) {
			
			// setDataSource throws for a url it cannot open
			e.printStackTrace();
			return null;
			
		} finally {
			
			release(retriever);
		}
	}
	
	@Override
	protected void onPostExecute(TrackInfo result) {
		// Not called after cancel(true), so a cancelled lookup never reaches the callback.
		callback.onTrackInfo(result);
	}
}
