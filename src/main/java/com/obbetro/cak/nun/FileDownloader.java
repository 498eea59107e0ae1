/*
 * Runs queued downloads one by one on the IntentService worker thread while cancels arrive on the
 * main thread. onHandleIntent publishes the running Download in current, fetch streams the reply
 * into the .part file, and a DOWNLOADING broadcast is followed by exactly one of CANCELLED, ERROR
 * or DOWNLOADED. The cancel path and the end of onHandleIntent lock the same service object, so a
 * cancel either reaches the Download before current is cleared or finds nothing.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file at a time over HTTP(S). An intent without an action downloads FROM_URI to
 * TO_PATH; "FileDownloader.action.CANCEL" is handled in onStartCommand, so it stops the running
 * download. The data goes to a temporary file that replaces TO_PATH only when it is complete.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.obbetro.cak.nun.FileDownloader.action.CANCEL";

	/**
	 * The running download. The cancel flag and the connection are written on the main thread.
	 */
	private static class Download {
		final String url;
		volatile boolean cancelled;
		volatile HttpURLConnection connection;

		Download(String url) {
			this.url = url;
		}
	}

	/**
	 * Non-null only while onHandleIntent works on a download, so a CANCEL that comes between
	 * downloads finds nothing to stop.
	 */
	private volatile Download current;

	public FileDownloader() {
		super("FileDownloader");
	}

	static String tempPath(String toPath) {
		// E.g. "/cache/a.mp3" downloads into "/cache/a.mp3.part", so an unfinished download leaves
		// only the .part file and never a short file at the final path.
		return toPath + ".part";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Same lock as the block that clears current, so the flag is set on a download that is
			// still running or not at all.
			synchronized (this) {
				Download download = current;
				// A cancel names the url it means; a cancel for any other url leaves the running
				// download alone.
				if (download != null && download.url.equals(intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI"))) {
					download.cancelled = true;
					// Closing the connection ends a read that is waiting for data.
					HttpURLConnection connection = download.connection;
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}
		// The CANCEL intent is still queued, so the service stops once all work is done;
		// onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents reach this queue too after onStartCommand has handled them; any intent
		// with an action ends here.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.obbetro.cak.nun.extra.TO_PATH");
		Download download = new Download(fromUrl);
		// Published before any network work, so a cancel during connect already sets the flag and
		// fetch stops at its first loop check.
		current = download;

		broadcast("com.obbetro.cak.nun.FileDownloader.broadcast.DOWNLOADING", fromUrl, toPath);

		File temp = new File(tempPath(toPath));
		HttpURLConnection connection = null;
		String error;
		try {
			connection = (HttpURLConnection) new URL(fromUrl).openConnection();
			error = fetch(download, connection, intent, temp);
		} catch (IOException e) {
			// Also reached when the cancel's disconnect makes a read fail; the cancelled check
			// below then wins over this message.
			error = getString(R.string.download_failed, e.getMessage() != null ? e.getMessage() : e.toString());
		}

		// From here on a CANCEL no longer applies, so a complete file is never reported cancelled.
		boolean cancelled;
		synchronized (this) {
			current = null;
			cancelled = download.cancelled;
		}
		if (connection != null) {
			connection.disconnect();
		}
		// The rename runs only for a clean finish; if it fails, the .part file is deleted below
		// and the ERROR message names its path.
		if (!cancelled && error == null && !temp.renameTo(new File(toPath))) {
			error = getString(R.string.download_failed, temp.getPath());
		}

		if (cancelled) {
			temp.delete();
			broadcast("com.obbetro.cak.nun.FileDownloader.broadcast.CANCELLED", fromUrl, toPath);
		} else if (error != null) {
			temp.delete();
			Intent broadcastIntent = newBroadcast("com.obbetro.cak.nun.FileDownloader.broadcast.ERROR", fromUrl, toPath);
			broadcastIntent.putExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE", error);
			sendBroadcast(broadcastIntent);
		} else {
			Intent broadcastIntent = newBroadcast("com.obbetro.cak.nun.FileDownloader.broadcast.DOWNLOADED", fromUrl, toPath);
			// AUTOPLAY is passed through from the request so the receiver learns whether to play
			// the finished file.
			broadcastIntent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", intent.getBooleanExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false));
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Copies the reply into temp. Returns null when the whole reply is there, else the error
	 * message (which onHandleIntent drops when the download was cancelled).
	 */
	private String fetch(Download download, HttpURLConnection connection, Intent intent, File temp) throws IOException {
		String accept = intent.getStringExtra("com.obbetro.cak.nun.extra.ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}

		// getResponseCode sends the request, so the Accept header has to be set before this call.
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			return getString(R.string.download_failed, code + " " + connection.getResponseMessage());
		}

		String type = connection.getContentType();
		// E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing Content-Type becomes "",
		// which is refused only if the list holds "".
		String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obbetro.cak.nun.extra.UNACCEPTABLE_MIME_TYPES");
		if (unacceptable != null && unacceptable.contains(mimeType)) {
			return getString(R.string.unacceptable_content_type, mimeType);
		}

		// -1 when the server sends no Content-Length, which skips the length check below.
		long expected = connection.getContentLength();
		long total = 0;
		InputStream in = connection.getInputStream();
		// Only now may a CANCEL close the connection; before, it only sets the flag.
		download.connection = connection;
		// Opening the output truncates any .part file left from an earlier attempt at the same
		// path.
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// The flag is checked before each read, so a cancel stops the copy within one
			// 8192-byte buffer even when disconnect does not end the read.
			while (!download.cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
			}
		} finally {
			out.close();
			in.close();
		}
		// E.g. a reply announcing 1000 bytes that ends after 600 gives "600/1000"; a cancelled
		// copy also ends short, but onHandleIntent then drops the message.
		if (expected >= 0 && total != expected) {
			return getString(R.string.download_failed, total + "/" + expected);
		}
		return null;
	}

	private Intent newBroadcast(String action, String fromUrl, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		// Every category of a broadcast must appear in a receiver's filter, so receivers of these
		// broadcasts have to list CATEGORY_DEFAULT.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUrl);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", toPath);
		return broadcastIntent;
	}

	private void broadcast(String action, String fromUrl, String toPath) {
		sendBroadcast(newBroadcast(action, fromUrl, toPath));
	}
}
