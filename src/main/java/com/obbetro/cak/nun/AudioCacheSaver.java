/*
 * Counterpart to AudioCacheLoader: it takes the parcelled AudioCacheMap from the intent and writes
 * it with writeTo into the private file FILENAME, replacing the file's contents. The outcome is
 * broadcast with FILENAME attached. SAVED is the default, and only an IOException switches it to
 * ERROR.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map in AUDIO_CACHE to the file FILENAME in app storage and broadcasts SAVED, or
 * ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.obbetro.cak.nun.extra.AUDIO_CACHE");
		String result = "com.obbetro.cak.nun.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE truncates the existing file, so a write that fails partway can leave a
			// partial file, which the loader then reports as ERROR.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
			try {
				map.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "com.obbetro.cak.nun.AudioCacheSaver.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
