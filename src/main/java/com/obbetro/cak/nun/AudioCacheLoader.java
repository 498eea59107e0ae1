/*
 * IntentService worker that loads a cache file from the app's private storage into an
 * AudioCacheMap and reports the result by broadcast. Each intent is handled on the service's
 * worker thread: the file named by FILENAME is opened and parsed by AudioCacheMap.readFrom. The
 * result goes out as LOADED or ERROR, and both carry FILENAME so a receiver can tell which file it
 * was.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app storage and broadcasts LOADED with the map in
 * AUDIO_CACHE. A file that does not exist yet loads as an empty map; a file that cannot be read
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
		AudioCacheMap map;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try {
				map = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.obbetro.cak.nun.AudioCacheLoader.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILENAME", fileName);
			sendBroadcast(broadcastIntent);
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.AudioCacheLoader.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILENAME", fileName);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcastIntent);
	}
}
