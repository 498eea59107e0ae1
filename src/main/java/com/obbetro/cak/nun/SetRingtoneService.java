/*
 * Each request runs on IntentService's worker thread. onHandleIntent reads the extras, and
 * saveSound opens the track and writes it into MediaStore. The result is then set as default and
 * read back to confirm it. Any IOException or RuntimeException from any step ends in the error
 * broadcast and toast, including an unknown type thrown by directory or kindColumn. directory,
 * kindColumn and doneMessage map the same three RingtoneManager types, and only doneMessage falls
 * back instead of throwing.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * 
 * Makes a track the default ringtone, notification sound or alarm sound.
 * Started with no action and the extras
 * "com.obbetro.cak.nun.SetRingtoneService.AUDIO_ITEM" (AudioItem),
 * "com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER" (the playlist's asset folder) and
 * "com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE" (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM).
 * The track (an asset under the folder, or a remote file) is copied into the shared folder for that
 * kind of sound, added to MediaStore as that kind with its title and set as the default.
 * Broadcasts "com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET", or
 * "com.obbetro.cak.nun.SetRingtoneService.ERROR" when any step fails, and tells the user in a toast.
 * 
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		// Names the worker thread that IntentService runs onHandleIntent on.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		AudioItem item = intent.getParcelableExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER");
		// A request without the type extra sets the ringtone.
		int type = intent.getIntExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);
		
		try {
			Uri sound = saveSound(item, folder, type);
			
			// Writes the system setting for that type. The check below reads it back because this
			// call gives no result.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			
			// setActualDefaultRingtoneUri only logs when it refuses a sound
			if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				throw new IOException("Not taken as default: " + sound);
			}
			
			broadcast("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET");
			// The done message is a format string that takes the track title.
			showToast(getString(doneMessage(type), item.title));
			
		} catch (IOException | RuntimeException e) {
			
			e.printStackTrace();
			broadcast("com.obbetro.cak.nun.SetRingtoneService.ERROR");
			showToast(getString(R.string.ringtone_service_error, item.title));
		}
	}
	
	/**
	 * Copies the track into the shared folder for the type and returns its MediaStore uri. The
	 * track is opened first, so a track that cannot be read leaves nothing behind.
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		
		String name = Uri.parse(item.url).getLastPathSegment();
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// "ep1.mp3" gives the extension "mp3" and so a type such as "audio/mpeg". An unknown
		// extension stores a null MIME type.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Marks the row as a ringtone, notification or alarm. An unknown type throws here, before
		// any stream is opened.
		values.put(kindColumn(type), true);
		
		InputStream in = openTrack(item, folder);
		Uri sound;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				
				// Since Android 10 a shared folder is written through MediaStore.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
				// The row is created before any bytes are written, and insert returns null when
				// MediaStore refuses it.
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				
				if (sound != null) {
					// copy closes this output stream. A null sound skips the copy and fails below.
					copy(in, getContentResolver().openOutputStream(sound));
				}
				
			} else {
				
				File dir = Environment.getExternalStoragePublicDirectory(directory(type));
				// The result of mkdirs is ignored. If the folder is missing, FileOutputStream
				// throws instead.
				dir.mkdirs();
				File file = new File(dir, name);
				// A file of the same name in that folder is overwritten.
				copy(in, new FileOutputStream(file));
				
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// Picks the internal or external audio table from where the path lies.
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				// A file set before keeps its row, which would refuse a second one for the same path.
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				sound = getContentResolver().insert(table, values);
			}
			
		} finally {
			// The input is closed here on every path, also when copy or insert throws. The output
			// is closed by copy.
			in.close();
		}
		
		// Covers a refused insert on both branches.
		if (sound == null) {
			throw new IOException("MediaStore did not take " + name);
		}
		
		return sound;
	}
	
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		
		if (item.isAsset()) {
			// the same asset path the screens open: "music" and "a.mp3" give "music/a.mp3"
			String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url;
			// AssetManager.open throws IOException for a missing asset, which ends in the error
			// broadcast.
			return getAssets().open(path);
		}
		
		// A malformed url throws MalformedURLException, an IOException. The whole body is streamed
		// from the network by copy.
		return new URL(item.url).openStream();
	}
	
	/**
	 * Closes only the output stream; the caller owns and closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		
		try {
			byte[] buffer = new byte[8192];
			int count;
			
			// read returns -1 at end of stream, and count may be less than the buffer, so only
			// count bytes are written each time.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			
		} finally {
			out.close();
		}
	}
	
	private static String directory(int type) {
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		}
		
		// IllegalArgumentException is a RuntimeException, so onHandleIntent reports it as a
		// failure.
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	private static String kindColumn(int type) {
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return MediaStore.Audio.AudioColumns.IS_RINGTONE;
		case RingtoneManager.TYPE_NOTIFICATION:
			return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		case RingtoneManager.TYPE_ALARM:
			return MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Unlike directory and kindColumn, an unknown type falls back to the ringtone message rather
	 * than throwing.
	 */
	private static int doneMessage(int type) {
		
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return R.string.ringtone_service_notification_set;
		case RingtoneManager.TYPE_ALARM:
			return R.string.ringtone_service_alarm_set;
		}
		
		return R.string.ringtone_service_ringtone_set;
	}
	
	private void broadcast(String action) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		// Every category on an intent must appear in a receiver's filter, so receivers have to
		// list CATEGORY_DEFAULT to get these broadcasts.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The worker thread ends with the service, so the toast is shown from the main thread.
	 */
	private void showToast(final String text) {
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because the service may already be destroyed
				// when this runs.
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
