/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * cached playlist with tracks from string-array resources, and saving it. Each step records a
 * status in a field and in a private SharedPreferences store, so other components can query
 * progress through the static readStatus helpers without binding to the service. Results go out as
 * broadcasts with the default category, and a loaded or expanded playlist replaces the static
 * cached playlist that a later save writes out. A CANCEL intent is acted on in onStartCommand on
 * the main thread, flagging the service and cancelling the current loader and builder, which the
 * worker checks after its step.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//////////////////////////////////////////////////////////////////////////////
public class Audio284611_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Holds the last status written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report this value.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent on the main thread; the worker reads it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty;
	 * LOAD and EXPAND replace it and SAVE writes it out.
	 */
	private static Playlist cachedPlaylist;

	static Playlist getCachedPlaylist () {
		return cachedPlaylist;
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio284611_PlaylistManager ()
	{
		super("Audio284611_PlaylistManager");
	}

//////////////////////////////////////////////////////////////////////////////
	private Playlist loadFromFile (final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL arriving mid-load can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the file's age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled loader returns null with the status unchanged, a failed one with
				// ERROR_LOADING. maxAge <= 0 turns the age check off, and a file time in the future
				// counts as stale. With the default 86,400,000 ms, a file written 25 hours ago is
				// STALE and not read.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(LoadStatus.ERROR_LOADING); }

				else if (maxAge > 0L && ((now - loader.timestamp) < 0L || (now - loader.timestamp) > maxAge))
					setStatus(LoadStatus.STALE);
				else {
					// Only this branch yields a non-null playlist; every other path returns null
					// with the status set, or left as it was on cancel.
					playlist = loader.toPlaylist(this);
					setStatus(LoadStatus.FRESH); } }

			catch (final FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; in the other order
				// NOT_FOUND could never be set.
				setStatus(LoadStatus.NOT_FOUND); }
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING); }}

		return playlist;
	}

//////////////////////////////////////////////////////////////////////////////
	static boolean isExpanding (final ContextWrapper context)
	{
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

//////////////////////////////////////////////////////////////////////////////
	static boolean isLoading (final ContextWrapper context)
	{
		final LoadStatus status = readStatus(context);

		// EXPANDING counts as both loading here and saving below, so a caller waiting on either
		// one treats an expand as busy.
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

//////////////////////////////////////////////////////////////////////////////
	static boolean isSaving (final ContextWrapper context)
	{
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

//////////////////////////////////////////////////////////////////////////////
	static LoadStatus readStatus (final ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		// The preferences name and the STATUS key must match those used in setStatus.
		final SharedPreferences prefs = context.getSharedPreferences("com.obbetro.cak.nun.Audio284611.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored text
		// is not a LoadStatus name.
		if (prefs != null && prefs.contains("STATUS"))
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));

		return status;
	}

//////////////////////////////////////////////////////////////////////////////
	static void setCachedPlaylist (final Playlist playlist) {
		cachedPlaylist = playlist;
	}

//////////////////////////////////////////////////////////////////////////////
	private void savePlaylist (Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(LoadStatus.SAVING);

			// Replaces the loader field, so a cancel during the save targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);

				setStatus(LoadStatus.SAVED);

				final Intent localIntent = new Intent();
				localIntent.setAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(localIntent);
				// Returning here keeps the success path away from the error tail below, which only
				// failures reach.
				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

//////////////////////////////////////////////////////////////////////////////
	private void setStatus (final LoadStatus status)
	{
			this.status = status;

			final SharedPreferences prefs =
					getSharedPreferences("com.obbetro.cak.nun.Audio284611.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("STATUS", status.name());
					editor.commit(); }}
	}

//////////////////////////////////////////////////////////////////////////////
	private void broadcastError (final String filename, final String id)
	{
		final Intent intent = new Intent();
		intent.setAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, which each caller sets just before calling.
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(intent);
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDestroy ()
	{
		// While a save is in progress the loader is left alone so the write can finish; the
		// builder is still cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel(); }

		super.onDestroy();
	}

//////////////////////////////////////////////////////////////////////////////
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if (intent != null) {
			// Senders must use these exact action strings; the CANCEL string is matched again in
			// onStartCommand.
			final String EXPAND = "com.obbetro.cak.nun.Audio284611.PlaylistManager.action.EXPAND";
			final String SAVE = "com.obbetro.cak.nun.Audio284611.PlaylistManager.action.SAVE";
			final String LOAD = "com.obbetro.cak.nun.Audio284611.PlaylistManager.action.LOAD";
			final String CANCEL = "com.obbetro.cak.nun.Audio284611.PlaylistManager.action.CANCEL";

			final String action = intent.getAction();

			if (LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME");
				// Defaults to one day; a value of zero or less passed on to loadFromFile turns the
				// age check off.
				final long maxAge = intent.getLongExtra("com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadFromFile(filename, maxAge);

					// Cancellation is tested first, so a playlist that finished loading before the
					// cancel was noticed is dropped rather than cached.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null); }

					else if (playlist != null) {
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast, so receivers that call
							// getCachedPlaylist see the new playlist.
							cachedPlaylist = playlist;
							localIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
						}
					}
					else {
						final Intent localIntent = new Intent();
						localIntent.setAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Whatever loadFromFile left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(localIntent); }}

				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null); }}

			else if (EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				final Playlist current = getCachedPlaylist();
				// Without a cached playlist, for example when nothing has been loaded yet, the
				// expand fails with ERROR_EXPANDING and no playlist id.
				if (current != null) {
					Playlist playlist = null;

					final String playlistId = current.id;

					// The caller must supply all four ids; getStringArray throws
					// Resources.NotFoundException for an id that names no string array, such as
					// the default 0.
					final int filesResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME");
					// Saving after the expand needs both the flag and a filename that is not
					// empty; savePlaylist also turns away a null filename.
					final boolean saveAfterBuild = (!"".equals(filename) && intent.getBooleanExtra("com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return; }

					else if (current != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new builder takes the current id and name, and the four source
							// fields are copied so the expanded playlist keeps its origin.
							builder = new Playlist.PlaylistBuilder(current.id, current.name);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.sourceId = current.sourceId;
								builder.sourceType = current.sourceType;
								builder.sourceName = current.sourceName;
								builder.sourceUrl = current.sourceUrl;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build(); }}}

					// A cancel that arrives during addTracks or build shows up here as a cancelled
					// builder.
					if (builder != null && builder.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); }

					else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);

						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = playlist;
							localIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(localIntent);
						}

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterBuild) {
							savePlaylist(playlist, filename); }}

					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); }}

				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null); }}

			else if (SAVE.equals(action)) {
				// Saves whatever playlist is cached when this request runs; an empty cache ends in
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME");
				savePlaylist(cachedPlaylist, filename); }

			else if (CANCEL.equals(action)) {
				//	cancellation is handled in onStartCommand()
			}
		}
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread even while the worker is busy, so a cancel takes effect at
		// once instead of waiting in the request queue.
		if (intent != null && "com.obbetro.cak.nun.Audio284611.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

			if (builder != null) {
				builder.cancel(); }

			// Stops the service, so onDestroy runs its own cancel checks; the intent is still
			// queued by the super call below, and onHandleIntent does nothing with it.
			stopSelf(); }

		return super.onStartCommand(intent, flags, startId);
	}

}		//	public class Audio284611_PlaylistManager extends IntentService
