/*
 * Keeps a track list in row order beside a separate play order, so shuffle and repeat modes change
 * navigation without moving rows. PlaylistBuilder turns a screen's resource arrays into a
 * Playlist, expanding M3U entries from assets or the network and dealing the play order;
 * PlaylistLoader writes a list to JSON in app-private storage and reads it back with its order and
 * current index. Both nested classes run a small state machine whose CANCELLED state, once set
 * from another thread, makes every later transition fail, so a cancelled run returns early without
 * publishing a result.
 */
package com.obbetro.cak.nun;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its repeat and shuffle modes.
 *
 * The tracks keep the order of the screen's arrays; getItem(i) is row i of the list. Shuffling
 * does not move rows: it deals a play order that advance() and previous() follow while
 * shuffleMode is SHUFFLE. In SEQUENTIAL mode they follow the rows. A built list comes with a
 * dealt play order; a loaded list keeps the order it was saved with.
 *
 * A list is identified by its id (the screens' key, "folder/name"); the folder part is where its
 * asset tracks live under the app's assets.
 */
public class Playlist {

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC: build() replaces each playlist entry (an M3U file) by the tracks it lists.
	 * NONE: build() keeps such an entry as one item.
	 */
	public enum ExpansionType { AUTOMATIC, NONE }

	/** MANUAL is the user's next; TRACK_ENDED is the player moving on when a track has ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	public String title;
	public String description;
	public String source;
	public String version;
	public String artworkUrl;
	public String author;
	public String genre;
	public String sourceId;
	public String sourceType;
	public String sourceName;
	public String sourceUrl;
	/** Asset tracks are opened as folder + "/" + url, or as url when the folder is empty. */
	public String folder = "";
	public String ownerClassName;

	/**
	 * Like repeatMode and shuffleMode, not written by PlaylistLoader, so a loaded list starts with
	 * the defaults.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Row indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no current track; setCurrentIndex turns any index that is not a row into -1, so
	 * getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	/**
	 * Shared by every list and builder, for both the order dealt in build() and shuffle().
	 */
	private static final Random random = new Random();

	/**
	 * The manager-side builder has no Context of its own; expanding an asset entry opens it
	 * through the application context that the last screen-side builder was made with.
	 */
	private static Context appContext;

	private Playlist() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null when the index is not a row of this list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** An index that is not a row leaves no track current. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even on a list whose currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	/** The url of a row, which is also its key in the download cache; null for no row. */
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.sameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url matches no row, so the result is -1.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Steps forward in play order. A manual step after the last track wraps to the first. When a
	 * track has ended, ONE_TRACK keeps it current, ALL_TRACKS wraps after the last, and OFF leaves
	 * no track current after the last (the player stops).
	 */
	public void advance(AdvanceReason reason) {
		// On an empty list the index stays as it is.
		if (items.isEmpty()) {
			return;
		}
		// ONE_TRACK holds only a track that exists; with no current track it steps like the other
		// modes.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		// With no current track positionOf(-1) is -1 in both modes, so the step lands on position
		// 0. E.g. SHUFFLE with order [2,0,1] and current row 0: position 1 + 1 = 2, so row 1 is
		// next.
		int position = positionOf(currentIndex) + 1;
		if (position < items.size()) {
			currentIndex = indexAt(position);
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(0);
		} else {
			// E.g. three rows, SEQUENTIAL, current row 2, TRACK_ENDED with OFF: position 3 is past
			// the end, so currentIndex becomes -1.
			currentIndex = -1;
		}
	}

	/** Steps back in play order; before the first track it wraps to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// From no current track the position is -2, which also wraps to the last; e.g. SEQUENTIAL
		// from row 0 goes to row size-1.
		int position = positionOf(currentIndex) - 1;
		currentIndex = indexAt(position >= 0 ? position : items.size() - 1);
	}

	/**
	 * Deals a new play order. The current track, if any, comes first, so playback goes on from it
	 * through all the others.
	 */
	public void shuffle() {
		Collections.shuffle(order, random);
		if (currentIndex != -1) {
			// remove(Integer) removes that value, not the element at that position; e.g. dealt
			// [0,2,1] with current 1 becomes [0,2] and then [1,0,2].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private int positionOf(int index) {
		// In SEQUENTIAL mode a position and a row are the same number; in SHUFFLE a position
		// indexes into order.
		return shuffleMode == PlaylistMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return shuffleMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
	}

	/** The same list (same id), whatever its tracks, order or current index. Null gives false. */
	public boolean isSameAs(Playlist other) {
		// A list without an id is never the same as any list, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks in the same rows and the same play order. */
	public boolean sharesTracks(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		// Same rows are not enough: two lists with the same tracks but differently dealt orders
		// differ here.
		return order.equals(other.order);
	}

	/**
	 * Called before a screen compares its list with the player's. Playlist keeps no state between
	 * instances that such a comparison could find out of date, so there is nothing to do.
	 */
	public static void validate() {
	}

	/**
	 * Whether a screen's arrays hold an entry of type "playlist" with a file, which the manager's
	 * EXPAND replaces by the tracks it lists.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only as far as the shorter array reaches; an entry with an empty file string does not
		// count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioSource.forType(types[i]) == AudioSource.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	private static String assetPath(String folder, String url) {
		// E.g. folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder leaves
		// the url as it is.
		return folder != null && !"".equals(folder) ? folder + "/" + url : url;
	}

	private static boolean isHttpUrl(String s) {
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * Builds a Playlist from a screen's four parallel arrays. A screen makes it with its Context
	 * and sets key and the modes; a playlist manager makes it with the current list's id and name
	 * and calls build() on its worker thread, where cancel() from another thread stops it.
	 */
	public static class PlaylistBuilder {

		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		/** The list's id, "folder/name". */
		public String key;
		public String name;
		public String title;
		public String description;
		public String source;
		public String version;
		public String artworkUrl;
		public String author;
		public String genre;
		public String sourceId;
		public String sourceType;
		public String sourceName;
		public String sourceUrl;
		public ExpansionType expandMode = ExpansionType.AUTOMATIC;
		public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		/** Each entry is {file, title, description, type}. */
		private final List<String[]> entries = new ArrayList<String[]>();
		/**
		 * Written by cancel() from another thread and read by build() between entries, hence
		 * volatile.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
			// Only records the application context in the shared static; key and the modes are set
			// on the fields afterwards.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.key = id;
			this.name = name;
		}

		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** The four arrays are parallel: entry i is files[i], titles[i], descriptions[i], types[i]. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The count comes from files, so the other three arrays must be at least as long.
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
			return this;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Moves to the next state unless cancel() came first. */
		private synchronized boolean moveTo(State next) {
			// Once cancelled, the state never leaves CANCELLED, so every later transition reports
			// false.
			if (state == State.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/**
		 * Returns null when cancelled, or when a playlist entry cannot be read (the error is
		 * printed). Expanding a url entry reads the network, so call it off the main thread then.
		 */
		public Playlist build() {
			// A builder cancelled before build() returns null without reading any entry.
			if (!moveTo(State.RUNNING)) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.source = source;
			playlist.version = version;
			playlist.artworkUrl = artworkUrl;
			playlist.author = author;
			playlist.genre = genre;
			playlist.sourceId = sourceId;
			playlist.sourceType = sourceType;
			playlist.sourceName = sourceName;
			playlist.sourceUrl = sourceUrl;
			// E.g. key "music/jazz" gives folder "music" and "a/b/c" gives "a/b"; a key without
			// '/' or a null key gives "".
			playlist.folder = key != null && key.lastIndexOf('/') >= 0 ? key.substring(0, key.lastIndexOf('/')) : "";
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			try {
				for (String[] entry : entries) {
					// Checked before each entry, so a cancel during a long expand takes effect at
					// the next entry at the latest.
					if (isCancelled()) {
						return null;
					}
					AudioSource entrySource = AudioSource.forType(entry[3]);
					// With NONE, a playlist entry stays one item whose source is PLAYLIST.
					if (entrySource == AudioSource.PLAYLIST && expandMode == ExpansionType.AUTOMATIC) {
						expand(playlist, entry);
					} else {
						// An unknown type string gives an item with a null source.
						playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], entrySource));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Marks the run finished unless it was cancelled; either way the partial list is
				// dropped.
				moveTo(State.FINISHED);
				return null;
			}
			// A cancel that came during the last entry is caught here, so no list is returned once
			// cancel() has been seen.
			if (!moveTo(State.FINISHED)) {
				return null;
			}
			// Dealt even in SEQUENTIAL mode, so switching to SHUFFLE later finds a ready order
			// holding each row exactly once.
			for (int i = 0; i < playlist.items.size(); i++) {
				playlist.order.add(i);
			}
			Collections.shuffle(playlist.order, random);
			return playlist;
		}

		/**
		 * Adds the tracks an M3U file lists, with their #EXTINF titles (else the file name) and the
		 * entry's description. Entries given as http(s) urls, or relative to an M3U read from a url,
		 * become remote files; entries relative to an asset M3U become assets beside it.
		 */
		private void expand(Playlist playlist, String[] entry) throws IOException {
			String file = entry[0];
			// Whether the M3U itself is remote decides below how its relative lines resolve.
			boolean remote = isHttpUrl(file);
			HttpURLConnection connection = null;
			InputStream in;
			if (remote) {
				connection = (HttpURLConnection) new URL(file).openConnection();
				in = connection.getInputStream();
			} else {
				if (appContext == null) {
					throw new IOException("No context to open asset " + file);
				}
				in = appContext.getAssets().open(assetPath(playlist.folder, file));
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String extinfTitle = null;
				String line;
				// A cancel stops reading at the next line; tracks already added stay, but build()
				// then discards the whole list.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// E.g. "#EXTINF:215,Artist - Song" gives "Artist - Song"; without a comma
						// the pending title is cleared.
						extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Blank lines and any other line starting with '#' are skipped.
						String url;
						AudioSource trackSource = AudioSource.REMOTE_FILE;
						if (isHttpUrl(line)) {
							url = line;
						} else if (remote) {
							url = new URL(new URL(file), line).toString();
						} else {
							// Kept relative to the M3U's directory and without the list's folder,
							// e.g. "t.mp3" in "lists/x.m3u" gives "lists/t.mp3"; the folder is
							// added only when the asset is opened.
							url = file.substring(0, file.lastIndexOf('/') + 1) + line;
							trackSource = AudioSource.ASSET;
						}
						String trackTitle = extinfTitle != null && extinfTitle.length() > 0
								? extinfTitle : line.substring(line.lastIndexOf('/') + 1);
						playlist.items.add(new AudioItem(url, trackTitle, entry[2], trackSource));
						// A title applies only to the next track line, so a track without its own
						// #EXTINF falls back to its file name, e.g. "dir/song.mp3" gives
						// "song.mp3".
						extinfTitle = null;
					}
				}
			} finally {
				// Closing the reader closes the asset or network stream under it.
				reader.close();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files directory, with the time it was written, and
	 * loads it back. A manager may set state to CANCELLED from another thread; a load or save then
	 * ends without changing it.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile so a manager can set CANCELLED directly from another thread.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded or saved file was written, in System.currentTimeMillis() time. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Same rule as the builder's: CANCELLED is final, and every later transition reports
		 * false.
		 */
		private synchronized boolean moveTo(LoaderState next) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and other IOExceptions when it
		 * cannot be read. A file that is not a saved playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!moveTo(LoaderState.LOADING)) {
				return;
			}
			String text;
			try {
				// Reads from the app-private files directory; a missing file throws
				// FileNotFoundException.
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// The failure is recorded before rethrowing, unless a cancel came first.
				moveTo(LoaderState.FAILED);
				throw e;
			}
			// A cancel during the read ends here with the previous playlist and timestamp
			// unchanged.
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				// Read after fromJson, so a missing timestamp also fails the load; the playlist
				// field is replaced only once everything has parsed.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				moveTo(LoaderState.LOADED);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				moveTo(LoaderState.FAILED);
			}
		}

		/** The playlist that load() read (or that this loader was made with). */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			if (!moveTo(LoaderState.SAVING)) {
				return;
			}
			// One clock reading is both written into the file and kept in timestamp, so the two
			// always match.
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				// The JSON is built before the file is opened, so a JSON failure leaves any
				// earlier file untouched.
				JSONObject json = toJson(playlist);
				json.put("timestamp", now);
				bytes = json.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			// Set only after the write and close succeed.
			timestamp = now;
			moveTo(LoaderState.SAVED);
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json's put with a null value removes the key, so null fields are absent from the
			// file; text() reads an absent key back as null.
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("title", p.title);
			json.put("description", p.description);
			json.put("source", p.source);
			json.put("version", p.version);
			json.put("artworkUrl", p.artworkUrl);
			json.put("author", p.author);
			json.put("genre", p.genre);
			json.put("sourceId", p.sourceId);
			json.put("sourceType", p.sourceType);
			json.put("sourceName", p.sourceName);
			json.put("sourceUrl", p.sourceUrl);
			json.put("folder", p.folder);
			json.put("ownerClassName", p.ownerClassName);
			json.put("currentIndex", p.currentIndex);
			// Saved as it is, so a loaded list keeps the exact shuffled order.
			json.put("order", new JSONArray(p.order));
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject track = new JSONObject();
				track.put("url", item.url);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				// Stored by constant name, so renaming an AudioSource constant makes saved lists
				// fail to load.
				track.put("source", item.source != null ? item.source.name() : null);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true for a missing key as well as for a JSON null.
			return json.isNull(key) ? null : json.getString(key);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = text(json, "id");
			p.name = text(json, "name");
			p.title = text(json, "title");
			p.description = text(json, "description");
			p.source = text(json, "source");
			p.version = text(json, "version");
			p.artworkUrl = text(json, "artworkUrl");
			p.author = text(json, "author");
			p.genre = text(json, "genre");
			p.sourceId = text(json, "sourceId");
			p.sourceType = text(json, "sourceType");
			p.sourceName = text(json, "sourceName");
			p.sourceUrl = text(json, "sourceUrl");
			// Null after loading a list saved with a null folder; assetPath treats null like
			// empty.
			p.folder = text(json, "folder");
			p.ownerClassName = text(json, "ownerClassName");
			// tracks, order and currentIndex are required; any of them missing throws
			// JSONException and fails the load.
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				String source = text(track, "source");
				AudioItem item = new AudioItem(text(track, "url"), text(track, "title"),
						text(track, "description"), source != null ? AudioSource.valueOf(source) : null);
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				p.items.add(item);
			}
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++) {
				p.order.add(order.getInt(i));
			}
			// Goes through setCurrentIndex, so a saved index that is not a loaded row becomes -1.
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}
	}
}
