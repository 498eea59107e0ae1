/*
 * Lists one playlist's tracks and plays them through a bound AudioService. Loading is
 * asynchronous: onCreate asks Audio284604_PlaylistManager for a saved copy, and
 * PlaylistManagerReceiver answers its broadcasts by expanding from resources or adopting the
 * result through setPlaylist, then saving it. onStop saves again and unbinds. For track info,
 * onContextItemSelected sets pendingItem and shows dialog 3, whose onPrepareDialog starts a lookup
 * task; the result fills the trackInfo fields and opens dialog 2. A partial wake lock is held from
 * the start of a lookup until dialog 2 closes, and the fields are mirrored to preferences so the
 * dialog survives a restart.
 */
package com.obbetro.cak.nun;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A list of tracks from the Audio284604 arrays, loaded, expanded and saved through
 * Audio284604_PlaylistManager. A tap plays the row through AudioService; a row's context menu
 * shows its track info (dialog 3 while it is looked up, dialog 2 with the result).
 */
public class Audio284604 extends AndromoActivity implements TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static and holds no state, so every instance shares it; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
	/**
	 * Null until a loaded or expanded list arrives through setPlaylist. The rows, playback and the
	 * context menu all read it.
	 */
	private Playlist playlist;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; playback and the pause,
	 * stop and restart actions do nothing while it is null.
	 */
	private AudioService audioService;
	/**
	 * serviceStarted is true from bindService until onStop, while serviceBound is true only once
	 * connected. onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True while dialog 2 should be on screen. It is saved in the bundle and cleared by that
	 * dialog's OK button and by cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for dialog 2, set by showTrackInfo and the lookup callbacks and read by
	 * onPrepareDialog; a null or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Compared with a live item's url before a lookup. volatile, so a write made on another thread
	 * is seen by the main thread.
	 */
	volatile String lastBadUrl;
	/**
	 * The item chosen from the context menu for dialog 3 to look up; cancelling that dialog clears
	 * it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so that cancelling dialog 3 or onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created in the field initializer while the activity is built on the main thread, so posted
	 * runnables run there too.
	 */
	private final Handler handler = new Handler();

	/**
	 * A service already holding this playlist keeps its instance, and the list switches to it so
	 * the rows show what the service plays.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the binder to be a ServiceBinder and its serviceRef to hold an
			// AudioService.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The playlist may have arrived before the connection. Running setPlaylist again swaps
			// in the service's own instance when both hold the same list.
			if (playlist != null) {
				setPlaylist(playlist);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// super.onCreate has already set the content view, so the findViewById below finds the
		// recycler.
		setToolbarTitle(R.string.Audio284604_activity_title);

   		recyclerView = (RecyclerView)findViewById(R.id.recycler);
   		recyclerView.setHasFixedSize(true);
   		layoutManager = new LinearLayoutManager(this);
   		recyclerView.setLayoutManager(layoutManager);

		// Only the flag is in the bundle. The fields of an info dialog that is open again after a
		// restart come back from the preferences that saveTrackInfoToPreferences wrote, and the
		// wake lock that onDestroy released is taken again while it shows.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			if (this.showingTrackInfo) {
				SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				this.trackInfoTitle = preferences.getString("TrackInfoTitle", null);
				this.trackInfoAlbum = preferences.getString("TrackInfoAlbum", null);
				this.trackInfoArtist = preferences.getString("TrackInfoArtist", null);
				this.trackInfoYear = preferences.getString("TrackInfoYear", null);
				this.trackInfoShoutcast = preferences.getString("TrackInfoShoutcast", null);
				this.trackInfoDescription = preferences.getString("TrackInfoDescription", null);
				acquireWakeLock();
			}
		}

		// A saved copy up to one day old is taken. Without one the manager says
		// PLAYLIST_NOT_LOADED and the list is expanded from the arrays.
		loadPlaylist(DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * A tap on a row plays it. Negative positions, such as a row with no adapter position, are
	 * ignored.
	 */
	@Override
    public final void onTrackSelected(int itemIndex) {
	  	if (itemIndex >= 0) {
        	playTrackAt(itemIndex);
     	}
    }

    /**
     * Nothing plays until the service is bound. The service is given this playlist, so the index
     * refers to it.
     */
    private void playTrackAt(int index) {
    	// A null item, or a service that is not yet bound, leaves playback untouched.
    	AudioItem item = (playlist != null) ? playlist.getItem(index):null;

    	if ((item != null) && (audioService != null)) {
    		// The current index is set on the playlist before the service receives it, so the
    		// service and the rows agree on which track is current.
    		playlist.setCurrentIndex(index);
    		audioService.setPlaylist(playlist);
    		// Start position 0 and no resume: the chosen track always starts from its beginning.
    		audioService.startPosition = 0;
			audioService.setResume(false);
        	// The intent targets the service's own class, so startService delivers the play action
        	// to the running instance this screen is bound to.
        	Intent intent = new Intent(audioService.getPlayAction(), null, Audio284604.this, audioService.getClass());
        	intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", index);
        	startService(intent);
    	}
    }

	/**
	 * Track info is offered for every row.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listItemPosition) {
		// isValidIndex guards the header lookup; an invalid row gets no entry from here.
		if ((playlist != null) && playlist.isValidIndex(listItemPosition)) {
			menu.setHeaderTitle(playlist.getItem(listItemPosition).title);
			// The entry's group is 6 and its item id is the row, which onContextItemSelected reads
			// back.
			menu.add(6, listItemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * The menu's item id is the row and its group the action: 6 track info, and of the entries
	 * TrackListAdapter adds, play, resume, pause, stop and restart.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int listItemPosition = menuItem.getItemId();

	    switch (menuItem.getGroupId()) {
	    	case 6:
	    		if (playlist != null) {
			    	// pendingItem must be set before showDialog, because onPrepareDialog reads it.
			    	pendingItem = playlist.getItem(listItemPosition);

			    	if (pendingItem != null) {
						// Showing dialog 3 starts the lookup for pendingItem in onPrepareDialog.
						showDialog(3);
			    	}
	    		}

	    		break;
	    	case TrackListAdapter.GROUP_PLAY:
	    	case TrackListAdapter.GROUP_RESUME:
	    		playTrackAt(listItemPosition);
	    		break;
	    	case TrackListAdapter.GROUP_PAUSE:
	    	case TrackListAdapter.GROUP_STOP:
	    		if (audioService != null) {
	    			// One case serves both groups; the group id picks the pause or stop action.
	    			String action = (menuItem.getGroupId() == TrackListAdapter.GROUP_PAUSE) ? audioService.getPauseAction():audioService.getStopAction();
	    			startService(new Intent(action, null, Audio284604.this, audioService.getClass()));
	    		}

	    		break;
	    	case TrackListAdapter.GROUP_RESTART:
	    		// Restart seeks only when the row is the track the service is playing; other rows
	    		// are ignored.
	    		if (audioService != null && playlist != null && playlist.isCurrentIndex(listItemPosition)) {
	    			audioService.seekTo(0);
	    		}

	    		break;
	    	default:
	    		// Groups not handled here go to the superclass, whose answer is returned.
	    		handled = super.onContextItemSelected(menuItem);
	    }

	    return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();

    	// serviceStarted marks a bind request in flight, so a second onStart before the connection
    	// arrives does not bind twice.
    	if (!serviceBound && !serviceStarted) {
    		serviceStarted = true;
    		Intent intent = new Intent("com.obbetro.cak.nun.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running; the binding keeps
			// it alive until onStop unbinds.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}

    	// Registered in onStart and removed in onStop, so manager broadcasts sent while the screen
    	// is stopped are not received.
    	if (this.playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.Audio284604.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.obbetro.cak.nun.Audio284604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.obbetro.cak.nun.Audio284604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.obbetro.cak.nun.broadcast.STATE_CHANGED");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.playlistReceiver = new PlaylistManagerReceiver();
   			registerReceiver(this.playlistReceiver, filter);
   	    }
	}

	/**
	 * The playlist is not saved while the manager is already saving or expanding, so two writes
	 * to the same file never overlap.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ((playlist != null) && !Audio284604_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// serviceStarted alone also counts, so a bind whose connection has not arrived yet is
		// still undone.
		if (this.serviceBound || this.serviceStarted) {
    		unbindService(playerConnection);
    		// Both flags are reset, so the next onStart binds again.
    		this.serviceBound = false;
    		this.serviceStarted = false;
		}

		if (this.playlistReceiver != null) {
	    	unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
   	    }
	}

	/**
	 * A lookup still running is cancelled, so its result never reaches a screen that is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// A dialog 2 still showing loses its lock here; onCreate takes it again after a restart.
		releaseWakeLock();
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	}

    /**
     * maxAge is in milliseconds. A saved copy older than this is not used.
     */
    private void loadPlaylist(long maxAge) {
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, not as a return value.
		Intent intent = new Intent("com.obbetro.cak.nun.Audio284604.PlaylistManager.action.LOAD", null, this, Audio284604_PlaylistManager.class);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284604_playlist.json");
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * The manager builds the list from the arrays, replacing the playlist entries by the tracks
	 * they list, and saves it. The key's folder part is where the asset tracks are.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obbetro.cak.nun.Audio284604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio284604_PlaylistManager.class);
		// The playlist built here carries only the key, the expansion mode and the owner class. It
		// reaches the manager through the static setCurrentPlaylist, which has to happen before
		// startService.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio284604/playlist_771086_633959_284604";
		builder.expandMode = Playlist.ExpansionType.AUTOMATIC;
		builder.ownerClassName = this.getClass().getName();
		Audio284604_PlaylistManager.setCurrentPlaylist(builder.build());
		// Only resource ids are passed; the manager reads the arrays itself.
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284604_track_files);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284604_track_titles);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284604_track_descriptions);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284604_track_types);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284604_playlist.json");
		// Saving after expanding writes the file that the next loadPlaylist finds, so the
		// PLAYLIST_EXPANDED branch does not save again.
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist, and the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obbetro.cak.nun.Audio284604.PlaylistManager.action.SAVE", null, Audio284604.this, Audio284604_PlaylistManager.class);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284604_playlist.json");
		// setCurrentPlaylist comes before startService, so the manager finds this playlist when
		// the SAVE intent arrives.
		Audio284604_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Shows a new playlist. While the service plays the same list, the service's instance is shown
	 * instead, so the rows mark its current track and state.
	 */
	private void setPlaylist(Playlist newPlaylist) {
		// With no service yet, the new list is used as it is; onServiceConnected repeats this
		// check once the service connects.
		if ((audioService != null) && newPlaylist.isSameAs(audioService.getPlaylist())) {
			newPlaylist = audioService.getPlaylist();
		}

		playlist = newPlaylist;
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

		// The adapter is created for the first playlist only; later lists go to the same adapter
		// through setPlaylist. This screen is both its selection and its context listener.
		if (adapter == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284590));
		}
		else {
			adapter.setPlaylist(playlist);
		}
	}

	/**
	 * The manager's broadcasts, and the player's state changes that the rows show.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED also saves the playlist again, so a list in use stays younger than a day.
			if ("com.obbetro.cak.nun.Audio284604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The manager's static current playlist carries the result; when it is null,
				// nothing is shown or saved.
				if (Audio284604_PlaylistManager.getCurrentPlaylist() != null) {
					setPlaylist(Audio284604_PlaylistManager.getCurrentPlaylist());
					savePlaylist();
				}
			}
			else if ("com.obbetro.cak.nun.Audio284604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the list is built from resources;
				// PLAYLIST_EXPANDED follows.
				expandPlaylist();
		    }
			else if ("com.obbetro.cak.nun.Audio284604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio284604_PlaylistManager.getCurrentPlaylist() != null) {
					setPlaylist(Audio284604_PlaylistManager.getCurrentPlaylist());
				}
			}
			else if ("com.obbetro.cak.nun.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					// Every row is redrawn, so the current track's mark and state follow the
					// service.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Fills the info fields from a live stream's status and shows them. A null or empty result
     * shows only the item's title and description. Otherwise the stream's song title is added
     * after two line separators, and the status lines go in the stream section. Posted, because
     * it may be called while dialog 3 is being prepared.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// The wait dialog is removed, not dismissed, so the next showDialog(3) builds and
				// prepares it again and starts a new lookup.
				removeDialog(3);
				// Released here and taken again below, so the lock is held while dialog 2 shows.
				releaseWakeLock();

		        // The result is compared by identity with the object StreamInfo.empty() returns.
		        if ((result == null) || (result == StreamInfo.empty())) {
		        	trackInfoTitle = item.title;
		        	trackInfoShoutcast = "";
		        }
		        else {
		        	String lineBreak = System.getProperty("line.separator");

		        	if (result.getSongTitle().length() > 0) {
		        		// Example: title "News" and song "Song A" give "News", two line
		        		// separators, then "Song A".
		        		trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
		        	}
		        	else {
		        		trackInfoTitle = item.title;
		        	}

		        	// A non-zero status counts as online.
		        	String status = (result.status != 0) ? getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline);
		        	// Five lines: status, current and unique listeners, peak, maximum and bitrate,
		        	// each formatted by its string resource.
		        	trackInfoShoutcast = status + lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
		        		lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners) +
		        		lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners) +
		        		lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
		        }

				// A stream gives no tags, so artist, album and year are blanked and their sections
				// hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
		        trackInfoDescription = item.description;
				// Saved before showDialog, so a restart while dialog 2 is open can rebuild it from
				// preferences.
				saveTrackInfoToPreferences();
				showingTrackInfo = true;
				acquireWakeLock();
				showDialog(2);
			}
		});
	}

	/**
	 * Keeps the device awake while a lookup runs and while its result is shown. The lock is not
	 * reference counted, so acquiring it again while it is held changes nothing.
	 */
	void acquireWakeLock() {
		// Created on first use; later calls reuse the same lock.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Audio284604:TrackInfo");
			wakeLock.setReferenceCounted(false);
		}

		wakeLock.acquire();
	}

	void releaseWakeLock() {
		// The isHeld check lets this run when the lock was never taken or is already released, as
		// onDestroy and every dialog close do.
		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Written at once with commit, before the activity may be killed. onCreate reads the fields
	 * back when the info dialog was open.
	 */
	void saveTrackInfoToPreferences() {
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putString("TrackInfoTitle", trackInfoTitle);
		editor.putString("TrackInfoAlbum", trackInfoAlbum);
		editor.putString("TrackInfoArtist", trackInfoArtist);
		editor.putString("TrackInfoYear", trackInfoYear);
		editor.putString("TrackInfoShoutcast", trackInfoShoutcast);
		editor.putString("TrackInfoDescription", trackInfoDescription);
		editor.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Kept in a field because onPrepareDialog and showSection fill it each time dialog
				// 2 shows, while onCreateDialog runs only once per id until removeDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Cleared on dismiss and cancel, so a restored activity does not reopen
						// the dialog.
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
							releaseWakeLock();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							releaseWakeLock();
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, because a lookup reports no progress amount.
				progressDialog.setIndeterminate(true);

				// Cancelling stops the lookup and removes the dialog, so the next show builds and
				// prepares it again.
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
						}

						// Cleared so that showing dialog 3 again without a new selection reaches
						// the error branch of onPrepareDialog.
						pendingItem = null;
						releaseWakeLock();
						removeDialog(3);
					}
				});

				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Dialog 2 is filled from the info fields each time it shows. Preparing dialog 3 starts the
	 * lookup for pendingItem: a live stream's status page, an asset's or a remote file's tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled unless showingTrackInfo is set, which showTrackInfo does before
			// showDialog(2).
			if (this.showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

			    // A null or empty title shows the no-title string instead.
			    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
			    	titleText.setText(this.trackInfoTitle);
			    }
			    else {
			    	titleText.setText(getString(R.string.track_has_no_title));
			    }

				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			}
		}
		else if (id == 3) {
			AudioItem item = pendingItem;

			if (item != null) {
				// Taken as the lookup starts; showTrackInfo or the cancel listener of dialog 3
				// releases it.
				acquireWakeLock();

				if (item.source.isLive()) {
					// A live stream whose url failed last time is not asked again; the dialog
					// opens with an empty result.
					if (!item.url.equals(lastBadUrl)) {
						// Kept in trackInfoTask, so cancelling dialog 3 or onDestroy can stop it.
						LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoLoadCallback(this, item));
						this.trackInfoTask = task;
						task.execute(item.url);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else if (item.isAsset()) {
					FileInfoTask assetTask = new FileInfoTask(new TrackInfoReadyCallback(this, item));
					// Stored before the asset is opened, then cleared again if opening fails.
					this.trackInfoTask = assetTask;

					try {
						// Asset paths are relative to the playlist folder.
						String path = item.url;
						String folder = playlist.folder;

						if ((folder != null) && !"".equals(folder)) {
							path = folder + "/" + path;
						}

						// openFd throws when the asset is missing or stored compressed, which
						// sends the lookup to the fallback.
						AssetFileDescriptor descriptor = getAssets().openFd(path);
						assetTask.execute(descriptor);
					}
					catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						// Posted, as this still runs inside dialog preparation.
						handler.post(new TrackInfoFallbackRunnable(this, item));
					}
				}
				else {
					// Any source that is neither live nor an asset is read as a remote file at its
					// url.
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoReadyCallback(this, item));
					this.trackInfoTask = remoteTask;
					remoteTask.execute(item.url);
				}
			}
			else {
				// Posted rather than run here, because this runs while the dialog is being
				// prepared.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * A field left empty hides its heading, line and text.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Example: null or "" gives GONE, and "1999" gives VISIBLE.
		int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE:View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		// The text is set even when the section is hidden, so a value from an earlier track never
		// lingers in the view.
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284604_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The style is fixed to "material", so the result depends only on whether the first parent
		// class resolves.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// One string array of parent class names from resources; its first entry is the target of
		// up.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		// audio_main has to contain the recycler view that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
