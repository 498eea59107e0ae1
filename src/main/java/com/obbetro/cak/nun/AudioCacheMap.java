/*
 * In-memory cache index that maps each source URL to a CacheItem, with all access guarded by the
 * instance lock. Readers never create entries and answer with CacheItem.empty() for unknown URLs.
 * Every setter goes through entry, which creates a missing entry. writeTo/readFrom (for files) and
 * writeToParcel/CREATOR (for intents) each write and read the same fields in the same order. A
 * status change is reported to the listener after the lock is released.
 */
package com.obbetro.cak.nun;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.obbetro.cak.nun.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by URL. Screens change it from worker threads, so
 * every access is synchronized. The listener is told only when the state of an entry changes,
 * and it is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * Shared instance that stands for "no map"; AudioCacheService replaces it with its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The downloaded copies go to this app's folder on external storage, which needs no Context.
	 */
	private static final String CACHE_FOLDER = "Android/data/com.obbetro.cak.nun/cache/audio";

	/**
	 * Guarded by this. Keys are URLs exactly as passed, with no normalisation, so two spellings of
	 * one URL become two entries.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * volatile because setListener is not synchronized and setStatus reads it outside the lock.
	 */
	private volatile StatusListener listener;

	public AudioCacheMap() {
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Nothing is stored for an unknown URL, so contains stays false after a lookup. isCached,
		// getStatus and getFilePath all answer through this fallback.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getTempPath(String fromUri) {
		// An empty stored path gives an empty temp path. The only lock taken here is the one
		// inside getFilePath.
		String path = getFilePath(fromUri);
		return path.length() > 0 ? FileDownloader.tempPath(path) : "";
	}

	/**
	 * The same URL always gets the same file name.
	 */
	@Override
	public String createFilePath(String fromUri) {
		// nameUUIDFromBytes makes a name-based UUID from the URL's UTF-8 bytes, so the name is
		// stable across runs and does not depend on the map; no entry is created or changed.
		return new File(getCachePath(), UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8"))).toString()).getPath();
	}

	@Override
	public String getCachePath() {
		// Recomputed on every call from the current external storage directory.
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	}

	@Override
	public void setListener(StatusListener l) {
		listener = l;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void updateItem(String fromUri, int progress, CacheState cacheState) {
		// Progress and state are set in two separate lock sections, so another thread may see the
		// new progress before the new state.
		setProgress(fromUri, progress);
		setStatus(fromUri, cacheState);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			// Compared and assigned under one lock, so two threads that set the same state cannot
			// both see a change.
			changed = item.state != status;
			item.state = status;
		}
		// The listener is read once into a local and called after the lock is released. A listener
		// that calls back into the map or blocks therefore holds up no other thread on this lock.
		StatusListener l = listener;
		if (changed && l != null) {
			l.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String fromUri, String path) {
		entry(fromUri).filePath = path;
	}

	@Override
	public synchronized void setCompleted(String fromUri, boolean completed) {
		entry(fromUri).cached = completed;
	}

	/**
	 * The caller must hold the lock, or own a map that no other thread can see yet, as readFrom
	 * and createFromParcel do.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * Writes the entries in the form readFrom reads (used by AudioCacheSaver).
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// The layout is an int count, then for each entry the URL, file path, progress, state name
		// and cached flag. writeUTF cannot write null, so each entry needs a non-null filePath and
		// state here.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
			// State is stored by name, not by ordinal, so reordering CacheState keeps files
			// readable. Renaming a constant makes readFrom throw IllegalArgumentException.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count gives an empty map. A URL that appears twice in the stream
		// lands on the same entry, and the later values win.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			item.state = CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The field order is the same as in writeTo, with the boolean written as an int 1 or 0.
		// createFromParcel must read in exactly this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
			dest.writeString(item.state.name());
			dest.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
