/*
 * Extracts an asset's metadata on the AsyncTask background thread and hands the result to the
 * callback on the main thread, using the tag reading and retriever release it inherits from
 * TrackInfoTask.
 */
package com.obbetro.cak.nun;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
 * 
 * Reads the tags of a packaged asset. Run with the asset's AssetFileDescriptor, which the task
 * closes when done. The callback gets null when the file cannot be read.
 * 
 */
public class FileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	
	private final TrackInfoCallback callback;
	
	public FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		
		AssetFileDescriptor descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			// An asset can share one file descriptor with the rest of the package, so the offset
			// and length select just this asset's bytes.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
				descriptor.getLength());
			return readTags(retriever);
			
		} catch (RuntimeException e) {
			
			// setDataSource throws for a file it cannot open
			e.printStackTrace();
			return null;
			
		} finally {
			
			// The finally runs on both the success and the failure return, so the retriever and
			// the descriptor are released either way.
			release(retriever);
			
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute(TrackInfo result) {
		// Runs on the main thread, so the callback can touch views.
		callback.onTrackInfo(result);
	}
}
