/*
 * The shared MediaMetadataRetriever steps for the lookups: readTags after setDataSource, then
 * release in a finally. Both are static and package-private, so subclasses call them without an
 * instance.
 */
package com.obbetro.cak.nun;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/*
 * 
 * Common base of the track info lookups (LiveStreamInfoTask, FileInfoTask, RemoteTrackInfoTask).
 * The screens keep the running lookup in a field of this type and stop it with cancel(true).
 * Results are delivered in onPostExecute on the main thread; AsyncTask does not call it for a
 * cancelled task, so a cancelled lookup reports nothing.
 * 
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads artist, album and year from a retriever whose data source is set. A missing tag
	 * stays null.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a key the file lacks, which is what leaves a field
		// null.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
	
	static void release(MediaMetadataRetriever retriever) {
		
		// Catching here stops a failing release from replacing the task's result or its exception.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
