/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through TrackListAdapter, and sends play, pause, stop, next and previous commands to
 * AudioService as intents, while also binding to that service for direct calls. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers, and onStop undoes
 * each of these, so service and view fields are usable only between the two. Expandable playlists
 * are loaded or expanded by Audio284590_PlaylistManager, which hands back its result through a
 * static current playlist plus a broadcast. Shuffle and repeat choices are kept in shared
 * preferences and copied onto both the local and the service playlist.
 */
package com.obbetro.cak.nun;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetro.cak.nun.Playlist.AdvanceReason;
import com.obbetro.cak.nun.Playlist.ExpansionType;
import com.obbetro.cak.nun.Playlist.PlaylistBuilder;
import com.obbetro.cak.nun.Playlist.PlaylistLoader;
import com.obbetro.cak.nun.Playlist.RepeatMode;
import com.obbetro.cak.nun.Playlist.PlaylistMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button, and it is also the selection
 * and context listener that setupAdapter passes to TrackListAdapter. Row taps and row context
 * menus therefore come back to onTrackSelected, onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Audio284590 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
	private static boolean initialized = true;
	/**
	 * Null until it is built from resources in onCreate or delivered by PlaylistManagerReceiver.
	 * onServiceConnected may swap it for the service's own instance when both hold the same
	 * tracks, so that both sides then share one current index.
	 */
	private Playlist playlist;

	/**
	 * Holds the last text passed to setTitleText. It is saved in the instance state and restored
	 * in onCreate. AudioServiceReceiver compares it with the no_track string to decide whether a
	 * stop or a stopped now-playing update should blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	private TextView titleView;
	/**
	 * Starts at -1, which means not yet resolved. onCreate resolves it once, and the share actions
	 * use it to name the app when there is no track text.
	 */
	int appLabelRes = -1;

	/**
	 * Action id waiting for a permission: 1 for a ringtone, 2 for a notification sound, 3 for an
	 * alarm. It is also used as the permission request code. The value -1 means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position that goes with pendingRequestCode. Every path that ends or cancels the
	 * permission flow resets both fields together.
	 */
	private int pendingIndex = ListView.INVALID_POSITION;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the text on screen instead
	 * of queueing behind the last one.
	 */
	private Toast toast = null;
	/**
	 * applyTheme overwrites this with a color derived from the toolbar theme or from the swatch.
	 * It tints the transport buttons, the times and the title, and it marks the active shuffle and
	 * repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Color for the shuffle and repeat indicators when their mode is off. It is computed in
	 * applyTheme from the toolbar theme and the accent color.
	 */
	private int tintColor = 0xDFFFFFFF;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Nearly every use checks it for null,
	 * because commands can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The most recent cache reconciliation task. onStop cancels it so that no background pass
	 * outlives the screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True only after playerConnection reports a connection. serviceStarted is set as soon as
	 * binding is requested, so between the request and the connection only serviceStarted is true.
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean cacheBound;

	/**
	 * True while the track info dialog (id 2) is open. It is saved across recreation, so the
	 * restored dialog can be refilled and no fresh playlist age limit is used.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info text. It is saved from the live view in
	 * onSaveInstanceState and reapplied by updateNoTrackInfoVisibility.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of the info dialog. showTrackInfo fills them, the
	 * instance state carries them across rotation, and any null or empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Location of a live stream whose info lookup failed. isNewUrl compares against it so that
	 * lookup is not repeated. Being volatile, a write from any thread is seen by the next read.
	 */
	volatile String lastBadUrl;
	/**
	 * Item whose info is being looked up. It is stored in the instance state, so after a rotation
	 * onPrepareDialog for the progress dialog can start the lookup again.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgress;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources can be expanded by Audio284590_PlaylistManager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready.
	 * onCreate sets it to false.
	 */
	private boolean pendingRefresh;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The refresh menu item, or null when the menu is not built or the item was removed. The
	 * spinner methods expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	private PlaylistLoader playlistLoader;

	/**
	 * Toggled on every blink tick, so the current time alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * These flags decide which context menu entries and which share action exist.
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;
	/**
	 * Created on the thread that constructs the activity, which is the main thread. Dialog work
	 * from the info lookup callbacks is posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * While paused, each tick flips the current time view between visible and invisible.
	 * stopBlinking ends the timer and leaves the time shown.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
	    @Override
	    public final void run() {
		    if (currentTimeView != null) {
			    if (blinkOn) {
				    currentTimeView.setVisibility(View.VISIBLE);
			    }
			    else {
				    currentTimeView.setVisibility(View.INVISIBLE);
			    }

			    blinkOn = !blinkOn;
		    }
	    }
	});

	/** Display rotation at creation time **/
	private int displayRotation = -1;

	/**
	 * Runs when AudioService connects and decides which playlist instance both sides use. A
	 * service with no tracks takes ours. A service holding the same tracks gives us its instance,
	 * so the list shows the service's current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, which lets the activity
			// call it directly instead of sending intents.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The seek bar, times and buttons can only be filled now that the service is known.
			updateSeekBar();

			// Brings back the paused display as soon as the connection is made.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is replaced by ours, with the start
				// position reset and resume turned off.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResume(false);

					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Consumed once: the first track starts and the flag is cleared.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators are repainted here because the playlist and the service may have changed
			// the modes shown.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService connects. It points the service at this screen's cache file and
	 * then starts a reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The cache file is chosen before the sync starts, so the sync reads and updates the
			// entries of this screen's cache.
			cacheService.selectCache("Audio284590_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader is dropped together with the cache connection.
			playlistLoader = null;
		}
	};

	/**
	 * Inflates the controls, wires the buttons, sets up the list, and restores the saved state. It
	 * then either waits for a manager that is already busy, starts a load of an expandable
	 * playlist, or builds a fixed playlist from resources. Services are not bound here; onStart
	 * does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio284590_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id given in its layout.
			stub.setInflatedId(View.NO_ID);

			// If inflating gives no view, the stub is hidden so it takes no space.
			View view = stub.inflate();
   		    if (view == null) {
	   	    	stub.setVisibility(View.GONE);
   		    }
		}

		// On a fresh instance these fields are null, so the buttons are always looked up here.
		// Each one is wired only if the layout contains it.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

   		if (playButton != null) {
			playButton.setOnClickListener(this);
   		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

   		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
   		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

   		if (prevButton != null) {
			prevButton.setOnClickListener(this);
   		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

   		if (nextButton != null) {
			nextButton.setOnClickListener(this);
   		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

   		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
   		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

   		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
   		}

   		// The layout must contain this list, since it is used here without a null check. With a
   		// fixed size, adapter changes do not re-measure the list's own bounds.
   		recyclerView = (RecyclerView)findViewById(R.id.recycler);
   		recyclerView.setHasFixedSize(true);
   		layoutManager = new LinearLayoutManager(this);
   		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the share paths reuse the result.
		if (appLabelRes == -1) {
			appLabelRes = ListenerIdentity.resolveAppLabel(this);
		}

		boolean gettingTrackInfo = false;

		// Only present on recreation. The keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key string must stay identical to the one used in onSaveInstanceState, or the
			// failed location is lost on rotation.
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open info dialog counts as track info activity. That
			// activity disables the fresh-playlist age limit below.
			gettingTrackInfo = (this.pendingItem != null) || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			// The restored title is shown at once, before any service update arrives.
			if (this.statusText != null) {
				setTitleText(this.statusText);
			}

			this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set to false on every creation, so no automatic first play happens here.
		this.pendingRefresh = false;
		// With no track info in progress, a saved playlist may be up to one day old. Otherwise the
		// age limit passed below is 0.
		boolean useFreshPlaylist = (!showingTrackInfo && !gettingTrackInfo);

		// A load or expansion already running will end in a broadcast to PlaylistManagerReceiver,
		// so no second request is sent.
		if (Audio284590_PlaylistManager.isLoadingOrExpanding(this)) {
			// On recreation the restored expandable and refresh flags are kept. Only a first start
			// asks the resources again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio284590.this, R.array.Audio284590_track_types, R.array.Audio284590_track_files);

				if (playlistExpandable) {
					needRefresh = true;
				}
			}

			// Expansion shows the refresh spinner, which hideRefreshIcon removes when
			// PLAYLIST_EXPANDED or an expanding error arrives.
			if (Audio284590_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(Audio284590.this, R.array.Audio284590_track_types, R.array.Audio284590_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Example: with no track info in progress the age passed is
				// DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms; otherwise it is 0. A
				// PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
				loadPlaylist(useFreshPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Non-expandable tracks are built straight from the resource arrays. The key is
				// the same one expandPlaylist uses.
				PlaylistBuilder builder = new PlaylistBuilder(Audio284590.this);
				builder.key = "Audio284590/playlist_771086_633959_284590";
				PlaylistBuilder resourceBuilder = builder.withResources(Audio284590.this, R.array.Audio284590_track_files, R.array.Audio284590_track_titles, R.array.Audio284590_track_descriptions, R.array.Audio284590_track_types);
				resourceBuilder.expandMode = ExpansionType.AUTOMATIC;
				// The saved shuffle and repeat choices are applied at build time, so the new
				// playlist matches the indicators.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = Audio284590.this.getClass().getName();
				playlist = resourceBuilder.build();
				// The fixed playlist is ready at once, so the list is filled here and not through
				// a broadcast.
				setupAdapter();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(Audio284590.this, adLayout);

		// Remember the initial display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// displayRotation stays -1 when no display is returned.
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyTheme derive the accent color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Looks the seek bar up again each time, because onStop clears it. The bar is disabled unless
	 * the service plays this playlist. A position or duration of -1 from the service is shown as
	 * 0:00. It also replaces the seek listener and syncs the play and pause buttons.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);

				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				}
				else {
					// The maximum is the service duration, in the same unit as getPosition, so
					// progress values map straight onto seek positions.
					seekBar.setMax(audioService.getDuration());

					// titleView is null after onStop or playTrackAt, which is how a changed track
					// gets its title refreshed here.
					if (titleView == null) {
						setTitleText(audioService.getCurrentTitle());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// Starts the one-second updater. The updater reschedules itself only while
					// playing, so it stops by itself after a pause or a stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// The listener is set again on each call and reacts only to user drags. Progress
				// set by code does not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// When another playlist is playing, dragging moves only the time label
							// and never seeks the other playlist.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// The buttons follow the service state, and updatePlayPauseButtons also takes into
				// account whether the service plays this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the service once a second while it plays. Each run posts the next run only if the
	 * service is still playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows exactly one of play and pause. A service that plays a different playlist counts as not
	 * playing here, so play stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called while paused; the timer's runnable flips the time view on each tick.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing while the time view has never been looked up. Otherwise it ends the timer and
	 * leaves the time shown, so a stop never freezes the time hidden.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the bar back to the start and the label to 0:00, looking the bar up if onStop cleared
	 * it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Code 50 is the request code requestWriteSettingsPermission uses for the system settings
	 * screen. If the permission is now granted and an action is pending, the flow continues to the
	 * storage permission step. Otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingIndex != ListView.INVALID_POSITION)) {
					requestStoragePermission(pendingRequestCode, pendingIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingIndex = ListView.INVALID_POSITION;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Inflates the menu and then trims it. The share item is pinned to the bar with its icon, or
	 * removed. The refresh item is kept only when a refresh is possible, and a spinner requested
	 * earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is stored so that showRefreshIcon and hideRefreshIcon can reach the item
		// later.
		if (this.needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			// A spinner asked for before this menu existed is shown now that the item can be
			// found.
			if (this.startProgress) {
				showRefreshIcon();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat items need a playlist, or they fall through to the superclass. The shuffle items set
	 * the mode and still report unhandled, so the superclass sees them too. Share builds a message
	 * from the best source available.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			case R.id.shuffle_mode_off:
				// Passing null as the text means no toast is shown for menu changes.
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.share:
				// Message sources in order: the service's current title plus the item location
				// when it should be shown; then the playlist's current item; then the app name.
				String message = "";

				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();

					// The no_track placeholder is not a real title, so it is not shared.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.showsUrl()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				// When no track text was found, the share names the app instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ListenerIdentity.resolveName(Audio284590.this, appLabelRes));
				}

		    	Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, message);
		    	startActivity(intent);
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, because setupAdapter scrolls back
				// to it when the new playlist arrives.
				savePlaylistState();
				expandPlaylist();
				Audio284590.getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop command goes to the service as an intent, through the action name
					// the service reports.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio284590.this, audioService.getClass());
					startService(serviceIntent);
				}

				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio284590.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
		}

		// The superclass is asked only when nothing here handled the item.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * In shuffle mode the current drawable gets the accent tint. In sequential mode the icon
	 * drawable is reset and tinted with tintColor.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE :
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL :
				default :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One-track mode uses its own icon with the accent tint. All-tracks mode uses the plain repeat
	 * icon with the accent tint. Off uses the plain icon with tintColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
				case ALL_TRACKS :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    	    		int primaryColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(primaryColor);
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF :
				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Group ids 1 to 4 and 6 carry the action, and the item id carries the list position.
	 * onContextItemSelected reads both back. Invalid positions get no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listItemPosition) {
		if ((playlist != null) && playlist.isValidIndex(listItemPosition)) {
			AudioItem item = playlist.getItem(listItemPosition);

			if (item != null) {
				menu.setHeaderTitle(item.title);
    	    	// The track info entry is offered only when the row has an item.
    	    	menu.add(6, listItemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, listItemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, listItemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, listItemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				menu.add(4, listItemPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds a "listening to" line. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)", with the location appended when the item shows it. An untitled item falls
	 * back to its location and skips the metadata. A null item passes an empty title to the
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		String title = "";
		String artist = "";
		String album = "";
		String year = "";

		if (item != null) {
        	title = item.title;

        	// Without a title, the location stands in and no metadata is added.
        	if ((title == null) || (title.length() == 0)) {
        		if ((item.url != null) && (item.url.length() > 0)) {
        			title = item.url;
        		}
        		else {
        			title = "";
        		}
        	}
        	else {
    			artist = item.artist;
    			album = item.album;
    			year = item.year;
    			boolean haveArtist = ((artist != null) && (artist.length() > 0));
    			boolean haveAlbum = ((album != null) && (album.length() > 0));
    			boolean haveYear = ((year != null) && (year.length() > 0));

    			// Only the parts that are present go inside the parentheses, joined by ", ", so
    			// there is never an empty pair.
    			if (haveArtist || haveAlbum || haveYear) {
               		message = title + " (";

	    			if (haveArtist) {
	    				message += artist;

	    				if (haveAlbum) {
	    					message += ", " + album;
	    				}

	    				if (haveYear) {
	    					message += ", " + year;
	    				}
	    			}
	    			else if (haveAlbum) {
	    				message += album;

	    				if (haveYear) {
	    					message += ", " + year;
	    				}
	    			}
	    			else if (haveYear) {
	    				message += year;
	    			}

	    			title = message + ")";
	    		}

		    	if (item.showsUrl()) {
	    			if (title.length() > 0) {
	    				title += " ";
	    			}

	    			title += item.url;
	    		}
    		}
       	}

		// The result is never empty, because the format string wraps even an empty title.
		message = getString(R.string.listening_to, title);
		return message;
	}

	/**
	 * Records the pending action, then either runs it at once when storage writing is already
	 * granted, or asks for the permission. When the system suggests a rationale, a confirm dialog
	 * comes first.
	 */
	private void requestStoragePermission(int actionId, int index) {
		this.pendingRequestCode = actionId;
		this.pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
						        // The pending action id doubles as the request code, so
						        // onRequestPermissionsResult can tell which sound type to set.
						        ActivityCompat.requestPermissions(Audio284590.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
								pendingRequestCode = -1;
								pendingIndex = ListView.INVALID_POSITION;
								break;
							default :
								pendingRequestCode = -1;
								pendingIndex = ListView.INVALID_POSITION;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = ListView.INVALID_POSITION;
					}
				});

			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
			}
		}
		else {
			// Ids 1, 2 and 3 map to the ringtone, notification and alarm types, which match the
			// context menu groups.
			switch (actionId) {
				case 1 :
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	                break;
				case 3 :
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
	                break;
			}

			// The granted path finishes here, so the pending state is cleared.
			pendingRequestCode = -1;
			pendingIndex = ListView.INVALID_POSITION;
		}
	}

	/**
	 * Explains the need, then opens the system page where the user can let this package write
	 * settings. The answer comes back to onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int actionId, int index) {
		this.pendingRequestCode = actionId;
		this.pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE :
						pendingRequestCode = -1;
						pendingIndex = ListView.INVALID_POSITION;
						break;
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package in this URI must be the app's own package, or the settings
						// page opens for a different app.
						intent.setData(Uri.parse("package:com.obbetro.cak.nun"));
						startActivityForResult(intent, 50);
						break;
					default :
						pendingRequestCode = -1;
						pendingIndex = ListView.INVALID_POSITION;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingIndex = ListView.INVALID_POSITION;
			}
		});
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermission. A denial or an empty result array does
	 * nothing. Other codes go to the superclass. The pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        		}

				break;
			case 2 :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

                break;
			case 3 :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        		}

                break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingIndex = ListView.INVALID_POSITION;
	}

	/**
	 * The item id is the list position from onCreateTrackContextMenu or the adapter, and the group
	 * id picks the action. A position of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = null;
		Intent intent = null;
		boolean handled = true;

	    int listItemPosition = menuItem.getItemId();

	    if (listItemPosition != -1) {
		    switch (menuItem.getGroupId()) {
		    	case 1:
		    		if (ringtoneEnabled) {
		    			// Setting a sound needs both permissions. The write-settings check comes
		    			// first, and onActivityResult continues to the storage step afterwards.
		    			if (canWriteSettings()) {
		    				requestStoragePermission(1, listItemPosition);
		    			}
		    			else {
		    				requestWriteSettingsPermission(1, listItemPosition);
		    			}
		    		}

		    		break;
		    	case 2:
		    		if (notificationEnabled) {
		    			if (canWriteSettings()) {
		    				requestStoragePermission(2, listItemPosition);
		    			}
		    			else {
		    				requestWriteSettingsPermission(2, listItemPosition);
		    			}
					}

		    		break;
		    	case 3:
		    		if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, listItemPosition);
		    			}
		    			else {
		    				requestWriteSettingsPermission(3, listItemPosition);
		    			}
		    		}

		    		break;
		    	case 4:
		    		if (contextShareEnabled) {
			    		if (playlist != null) {
			    			item = playlist.getItem(listItemPosition);

			    			if (item != null) {
			    				String message = buildNowPlayingText(item);

			    				// buildNowPlayingText never returns an empty string, so this
			    				// fallback is defensive only.
			    				if (message.length() == 0) {
			    					message = getString(R.string.listening_to, ListenerIdentity.resolveName(Audio284590.this, appLabelRes));
			    				}

			    		    	intent = new Intent(Intent.ACTION_SEND);
			    		    	intent.setType("text/plain");
			    		    	intent.putExtra(Intent.EXTRA_TEXT, message);
			    			}
			    			else {
			    				Toast.makeText(Audio284590.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    			}
			    		}
			    		else {
			    			Toast.makeText(Audio284590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}

		    			if (intent != null) {
		    				startActivity(intent);
		    			}
		    		}

		    		break;
		    	case 6:
		    		if (playlist != null) {
    			    	item = playlist.getItem(listItemPosition);

    			    	if (item != null) {
							AudioSource source = item.source;
							boolean isLive = source.isLive();

							// showDialog(3) leads to onPrepareDialog for the progress dialog,
							// which starts the lookup for pendingItem.
							pendingItem = item;
							showDialog(3); // start the search for info
    			    	}
        			}

    	    		break;
		    	case TrackListAdapter.GROUP_CACHE_AND_PLAY:
		    		if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(listItemPosition);

		    			// Live streams and non-cacheable items are never downloaded.
		    			if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
		    				if (cacheService != null) {
		    					// The third argument matches the AUTOPLAY extra used on the
		    					// unbound path: true here, false for plain caching.
		    					cacheService.download(selectedItem.url, false, true);
		    				}
		    				else {
		    					// Without a bound cache service, the same download is requested by
		    					// starting the service with an intent.
		    					Intent serviceIntent = new Intent("com.obbetro.cak.nun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    					serviceIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", selectedItem.url);
		    					serviceIntent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", true);
		    					startService(serviceIntent);
		    				}

		    				Audio284590.getEventName();
		    				getActivityTitleForAnalytics();
		    			}
		    		}

		       	   	break;
		    	case TrackListAdapter.GROUP_CACHE:
		    		if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(listItemPosition);

		    			if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
		    				if (cacheService != null) {
		    					cacheService.download(selectedItem.url, false, false);
		    				}
		    				else {
		    					Intent serviceIntent = new Intent("com.obbetro.cak.nun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    					serviceIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", selectedItem.url);
		    					serviceIntent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false);
		    					startService(serviceIntent);
		    				}
		    			}
		    		}

		       	   	break;
		       	case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
		       		// Cancelling needs the bound service; there is no intent path for it.
		       		if ((playlist != null) && (cacheService != null)) {
		           		AudioItem selectedItem = playlist.getItem(listItemPosition);

		           		if (selectedItem != null) {
		           			cacheService.cancelDownload(selectedItem.url);
		               	}
		       		}

		       	   	break;
		    	case TrackListAdapter.GROUP_PLAY:
		    		playTrackAt(listItemPosition);
		    		Audio284590.getEventName();
		    		getActivityTitleForAnalytics();
		    		break;
		       	case TrackListAdapter.GROUP_RESUME:
		       		playTrackAt(listItemPosition);
		       		Audio284590.getEventName();
		       		getActivityTitleForAnalytics();
			    	break;
		       	case TrackListAdapter.GROUP_PAUSE:
		           	if ((audioService != null) && (playlist != null)) {
		           		// Acts only when the service holds this playlist and the row is its
		           		// current track.
		           		boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition));

		           		if (isPlaying) {
		           			audioService.startPosition = 0;
		           			audioService.setResume(false);
		                	Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio284590.this, audioService.getClass());
		                	startService(serviceIntent);
		                }
		           	}

		           	break;
		       	case TrackListAdapter.GROUP_STOP:
	           		if ((audioService != null) && (playlist != null)) {
	               		boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition));

		           		if (isPlaying) {
		           			audioService.startPosition = 0;
		           			audioService.setResume(false);
	                		Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio284590.this, audioService.getClass());
	                		startService(serviceIntent);
	               		}
		           	}

		           	break;
		       	// Rewinds the row's track. If it is the one playing, the player seeks to 0. In
		       	// every case with a bound cache, the saved progress for that location is reset.
		       	// The rows are redrawn when anything changed.
		       	case TrackListAdapter.GROUP_RESTART:
		       		if ((audioService != null) && (playlist != null)) {
		                boolean changed;
		           		boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition));

		           		if (isPlaying) {
		           			audioService.startPosition = 0;
		           			audioService.setResume(false);
		           			audioService.seekTo(0);

		           			if (cacheService != null) {
			                	cacheService.setProgress(playlist.getUri(listItemPosition), 0);
		           			}

		           			changed = true;
		           		}
		           		else if (cacheService != null) {
		                	cacheService.setProgress(playlist.getUri(listItemPosition), 0);
		                	changed = true;
		           		}
		           		else {
		           			changed = false;
		           		}

			       		if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

				        	if (adapter != null) {
				        		adapter.notifyDataSetChanged();
				        	}
			       		}
		       		}

		       		break;
		       	// The cached file is deleted through the bound service when present, otherwise by
		       	// starting the cache service with a delete intent.
		       	case TrackListAdapter.GROUP_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(listItemPosition);

						if (selectedItem != null) {
							if (cacheService != null) {
			           			cacheService.deleteCachedFile(selectedItem.url);
							}
							else {
			           			Intent serviceIntent = new Intent("com.obbetro.cak.nun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	       		serviceIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", selectedItem.url);
			    	       		startService(serviceIntent);
							}
						}

					}

		       	   	break;
		    	default:
		    		handled = super.onContextItemSelected(menuItem);
		    }
	    }
	    else {
    		handled = super.onContextItemSelected(menuItem);
	    }

	    return handled;
	}

	/**
	 * Cancels a running info lookup and drops the item and service references held by this
	 * instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Only expandable playlists re-check the manager status here. An expanded status is expanded
	 * again; a saved status is reloaded with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			LoadStatus status = Audio284590_PlaylistManager.readStatus(this);

		    if (status == LoadStatus.EXPANDED) {
		    	expandPlaylist();
		    }
		    else if (status == LoadStatus.SAVED) {
		    	loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
	 * name and the current track. setupAdapter reads listIndex back to restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the screen
					// stops.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Binds both services once per start and registers any receiver not yet registered. onStop
	 * reverses each step and nulls the receivers, so a later start registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

    	if (!serviceBound && !serviceStarted) {
    		serviceStarted = true;
    		Intent intent = new Intent("com.obbetro.cak.nun.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
			// Binding with the start intent creates the player service if needed. The cache
			// service is bound with a plain intent.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}

	    if (this.audioReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.broadcast.STATE_CHANGED");
    		filter.addAction("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.obbetro.cak.nun.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.obbetro.cak.nun.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.obbetro.cak.nun.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.audioReceiver = new AudioServiceReceiver();

    		if (this.audioReceiver != null) {
    	    	registerReceiver(this.audioReceiver, filter);
			}
    	}

    	if (this.ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.obbetro.cak.nun.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.ringtoneReceiver = new SetRingtoneReceiver();

    		if (this.ringtoneReceiver != null) {
    			registerReceiver(this.ringtoneReceiver, filter);
    		}
   	    }

    	if (this.playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.playlistReceiver = new PlaylistManagerReceiver();

    		if (this.playlistReceiver != null) {
    			registerReceiver(this.playlistReceiver, filter);
    		}
   	    }

    	if (this.cacheReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.AudioCache.broadcast.STATUS_CHANGE");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.cacheReceiver = new AudioCacheServiceReceiver();
    		registerReceiver(this.cacheReceiver, filter);
   	    }

    	// Refreshes the controls from whatever service state is known so far; onServiceConnected
    	// refreshes them again once the binding completes.
    	updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters all receivers and clears the
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio284590_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together, because onStart binds them together.
		if (this.serviceBound || this.serviceStarted) {
    		unbindService(playerConnection);
    		unbindService(cacheConnection);
    		this.serviceBound = false;
    		this.serviceStarted = false;
		}

		if (this.audioReceiver != null) {
    	    unregisterReceiver(this.audioReceiver);
    		this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
	    	unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
   	    }

		if (this.playlistReceiver != null) {
	    	unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
   	    }

		if (this.cacheReceiver != null) {
	    	unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
   	    }

		// Clearing these views makes the next update look them up again.
		titleView = null;
	    seekBar = null;
	    // The blinking stops with the screen; onServiceConnected starts it again while paused.
	    stopBlinking();
	    // This also clears startProgress, so a spinner is not restored by a later menu build.
	    hideRefreshIcon();
	}

	/**
	 * The playlist reaches the manager through its static current slot, not through the intent.
	 * The slot is set before the service starts, so it is in place when the SAVE action runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obbetro.cak.nun.Audio284590.PlaylistManager.action.SAVE", null, Audio284590.this, Audio284590_PlaylistManager.class);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284590_playlist.json");
		Audio284590_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Writes every key that onCreate reads back. The scroll position is taken from the live info
	 * view only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Gives the user-facing name for one of the three RingtoneManager types. Any other type
	 * throws, and the callers pass only those three.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284590_activity_title);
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

	/**
	 * The static helper decides, given this activity, whether the parent can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The parent screen class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Overridden with an empty body, so leaving the screen triggers no extra action here.
	 */
	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Id 2 is the info dialog, which clears showingTrackInfo when closed by OK or cancel. Id 3 is
	 * the progress dialog shown during a lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// The inflated view is kept in a field, so updateNoTrackInfoVisibility and
				// onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						// Cancelling the progress dialog ends the lookup and removes the dialog,
						// so the next showDialog(3) creates and prepares a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. For id 2 it fills the fields. For id 3 it starts a lookup
	 * for pendingItem: a live stream query, an asset file read, or a remote file query. With no
	 * item, an error runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			updateNoTrackInfoVisibility();
		}
		else if (id == 3) {
			AudioItem item = pendingItem;

			if (item != null) {
				AudioSource source = item.source;
				boolean isLive = source.isLive();

				// Live streams are queried by location; everything else reads file metadata.
				if (isLive) {
					// A live stream whose location equals lastBadUrl failed before, so no new
					// fetch is made and the dialog opens with an empty result.
					if (isNewUrl(item.url)) {
						pendingItem = item;
						Audio284590_TrackInfoLoadCallback resultCallback = new Audio284590_TrackInfoLoadCallback(this, item);
						LiveStreamInfoTask task = new LiveStreamInfoTask(resultCallback);
						this.trackInfoTask = task;
						task.execute(item.url);
					}
					else {
						// The result counts as empty, so showTrackInfo shows only the title.
						showTrackInfoDialog(item, StreamInfo.empty());
					}
				}
				else {
					pendingItem = item;
					Audio284590_TrackInfoReadyCallback resultCallback = new Audio284590_TrackInfoReadyCallback(this, item);
		    	    boolean useAssetsFile = item.isAsset();

		    	    if (useAssetsFile) {
		    	    	FileInfoTask assetTask = new FileInfoTask(resultCallback);
						this.trackInfoTask = assetTask;

						try {
							String path = item.url;
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and location "a.mp3" open "audio/a.mp3". An empty or null
							// folder leaves the location unchanged.
							// A dialog restored before the playlist has loaded has no folder.
							String folder = (playlist != null) ? playlist.folder : null;

							// Example: folder "audio" and location "a.mp3" give "audio/a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							// openFd throws IOException for a missing asset and for one stored
							// compressed, and the catch below handles both.
							AssetFileDescriptor descriptor = getAssets().openFd(path);
							assetTask.execute(descriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								// On failure the lookup state is cleared and a fallback runnable
								// is posted to the main thread.
								handler.post(new Audio284590_TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else {
						// Items that are neither live nor assets are read from their location by a
						// remote task.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultCallback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(item.url);
					}
				}
			}
			else {
				if (handler != null) {
					// Posted instead of run directly, so it runs after the dialog has finished
					// preparing.
					handler.post(new Audio284590_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Fills the track info view from the fields and hides the heading, line and text of every
	 * field left empty. Does nothing until showingTrackInfo is set or while the view is missing.
	 */
	void updateNoTrackInfoVisibility() {
		   	if (this.showingTrackInfo && (trackInfoView != null)) {
		   		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

		   		if (titleText != null) {
				    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
				    	titleText.setText(this.trackInfoTitle);
				    }
				    else {
				    	// A missing title still shows the placeholder text, so the title line is
				    	// never blank.
				    	titleText.setText(getString(R.string.track_has_no_title));
				    }
		   		}

		   		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		   		View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

		   		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		   			if (artistHeading != null)
		   				artistHeading.setVisibility(View.VISIBLE);

		   			if (artistLine != null)
		   				artistLine.setVisibility(View.VISIBLE);

		   			if (artistText != null) {
		   				artistText.setText(trackInfoArtist);
		   				artistText.setVisibility(View.VISIBLE);
		   			}
		   		}
		   		else {
		   		    if (artistHeading != null)
		   				artistHeading.setVisibility(View.GONE);

		   			if (artistLine != null)
		   				artistLine.setVisibility(View.GONE);

		   			if (artistText != null)
		   				artistText.setVisibility(View.GONE);
		   		}

		   		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

		   		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		   			if (albumHeading != null)
		   				albumHeading.setVisibility(View.VISIBLE);

		   			if (albumLine != null)
		   				albumLine.setVisibility(View.VISIBLE);

		   			if (albumText != null) {
		   				albumText.setText(trackInfoAlbum);
		   				albumText.setVisibility(View.VISIBLE);
		   			}
		   		}
		   		else {
		   			if (albumHeading != null)
		   				albumHeading.setVisibility(View.GONE);

		   			if (albumLine != null)
		   				albumLine.setVisibility(View.GONE);

		   			if (albumText != null)
		   				albumText.setVisibility(View.GONE);
		   		}

		   		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

		   		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		   			if (yearHeading != null)
		   				yearHeading.setVisibility(View.VISIBLE);

		   			if (yearLine != null)
		   				yearLine.setVisibility(View.VISIBLE);

		   			if (yearText != null) {
		   				yearText.setText(trackInfoYear);
		   				yearText.setVisibility(View.VISIBLE);
		   			}
		   		}
		   		else {
		   			if (yearHeading != null)
		   				yearHeading.setVisibility(View.GONE);

		   			if (yearLine != null)
		   				yearLine.setVisibility(View.GONE);

		   			if (yearText != null)
		   				yearText.setVisibility(View.GONE);
		   		}

		   		View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

		   		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		   			if (shoutCastHeading != null)
		   				shoutCastHeading.setVisibility(View.VISIBLE);

		   			if (shoutCastLine != null)
		   				shoutCastLine.setVisibility(View.VISIBLE);

		   			if (shoutCastText != null) {
		   				shoutCastText.setText(trackInfoShoutcast);
		   				shoutCastText.setVisibility(View.VISIBLE);
		   			}
		   		}
		   		else {
		   			if (shoutCastHeading != null)
		   				shoutCastHeading.setVisibility(View.GONE);

		   			if (shoutCastLine != null)
		   				shoutCastLine.setVisibility(View.GONE);

		   			if (shoutCastText != null)
		   				shoutCastText.setVisibility(View.GONE);
		   		}

		   		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

	            // The description is the last section. Once it is filled, the saved scroll
	            // position is reapplied.
	            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.VISIBLE);

	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.VISIBLE);

	            	if (descriptionText != null) {
	            		descriptionText.setText(trackInfoDescription);
	            		descriptionText.setVisibility(View.VISIBLE);

	            		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

	            		if (scrollView != null) {
	            			// Posted so the scroll runs after layout, when the text height is
	            			// known; scrolling earlier would be clamped.
	            			scrollView.post(new Runnable() {
	            				@Override
	            		        public final void run() {
	            		        	scrollView.scrollTo(0, trackInfoScrollY);
	            		        }
	            		    });
	            		}
	            	}
	            }
	            else {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.GONE);

	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.GONE);

	            	if (descriptionText != null)
	            		descriptionText.setVisibility(View.GONE);
	            }
		    }
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved preferences each time the
	 * menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off:R.id.shuffle_mode_on;
		   		menuItem = subMenu.findItem(id);

		   		if (menuItem != null) {
		   			menuItem.setChecked(true);
		   		}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}

		   		menuItem = subMenu.findItem(id);

		   		if (menuItem != null) {
		   			menuItem.setChecked(true);
		   		}
			}
		}

 		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * -1 means no swatch color. The controls background then keeps its color, while applyTheme
	 * still uses the swatch text color, or derives one from the theme when that is -1 too.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(swatchTextColor);
	}

	/**
	 * Sets the accent color, derives the indicator tint from the toolbar theme and the accent, and
	 * applies them to every control that exists in the layout.
	 */
	private void applyTheme(int accentColor) {
		if (accentColor == -1) { // no accent color specified - derive it from the toolbar theme
			int theme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				this.accentColor = ThemeAttrs.baseColor(ThemeAttrs.themeFor(this, theme));
			}
		}
		else {
			this.accentColor = accentColor;
		}

		// Pick a contrasting icon tint color
		this.tintColor = this.accentColor;
		// When the toolbar theme resolves, the tint comes from that theme based on the accent.
		// Otherwise the tint equals the accent.
		int theme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			this.tintColor = ThemeAttrs.resolveColorIn(ThemeAttrs.themeFor(this, theme), this.accentColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null) {
			title.setTextColor(this.accentColor);
		}

		TextView timeNow = (TextView)findViewById(R.id.time_current);

		if (timeNow != null) {
			timeNow.setTextColor(this.accentColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}

    /**
     * Dispatches by view id. Play hands our playlist to the service first. Previous and next go to
     * the service only when it plays this playlist; otherwise they just move the local index. The
     * indicators cycle modes.
     */
    @Override
    public void onClick(View imageView) {
		if (imageView != null) {
        	int id = imageView.getId();

        	if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands our playlist to the service first. The index sent is the
					// playlist's current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio284590.this, audioService.getClass());
					int index = ((playlist != null) ? playlist.getCurrentIndex():0);
					intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", index);
					intent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
					startService(intent);
		            Audio284590.getEventName();
		            getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio284590.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio284590.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When another playlist is playing, only this list's current index moves and the
				// rows are redrawn; the player is left alone.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio284590.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
					}
					else {
	        			Toast.makeText(Audio284590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
				}
			}
        	else if (id == R.id.next) {
        		if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio284590.this, audioService.getClass());
					startService(intent);
				}
        		else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
					}
					else {
	        			Toast.makeText(Audio284590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
				}
        	}
         	else if (id == R.id.indicator_shuffle) {
         		int titleId;
         		PlaylistMode mode = getShuffleMode();

         		// Toggles between sequential and shuffle, with a toast naming the new state.
         		if (mode == PlaylistMode.SEQUENTIAL) {
         			mode = PlaylistMode.SHUFFLE;
         			titleId = R.string.audio_shuffle_is_on;
         		}
         		else {
         			mode = PlaylistMode.SEQUENTIAL;
         			titleId = R.string.audio_shuffle_is_off;
         		}

         		setShuffleMode(mode, getString(titleId));
         	}
         	else if (id == R.id.indicator_repeat) {
         		RepeatMode mode = getRepeatMode();

         		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
         		switch (mode) {
         			case OFF :
         				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
         				break;
         			case ONE_TRACK :
         				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
         				break;
         			case ALL_TRACKS :
         				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
         				break;
         			default :
         				break;
         		}
         	}
        }
    }

	/**
	 * Without a menu item yet, the request is deferred through startProgress.
	 */
	private void showRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else {
			startProgress = true; // we will do it later in onCreateOptionsMenu()
		}
	}

	private void hideRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgress = false; // prevent an attempt to do this later
	}

	/**
	 * Is our player service currently playing this playlist?
	 *
	 * @return true if the playlist is playing
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
	 * answers false.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Puts an empty playlist carrying the key and modes into the manager's static slot, then sends
	 * the resource ids to expand into it. SAVE_AFTER_EXPANDING asks the manager to save the
	 * result. The reply arrives as PLAYLIST_EXPANDED or as an error broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obbetro.cak.nun.Audio284590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio284590_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.key = "Audio284590/playlist_771086_633959_284590";
		builder.expandMode = ExpansionType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio284590_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284590_track_files);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284590_track_titles);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284590_track_descriptions);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284590_track_types);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284590_playlist.json");
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		showRefreshIcon();
	}

	/**
	 * Creates the adapter on the first call and otherwise points it at the current playlist. It
	 * then starts a cache sync and scrolls to the saved row. A pending refresh plays the first
	 * track only if the service is stopped, or paused on another playlist.
	 */
	private void setupAdapter() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

			if (adapter == null) {
				adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284590);
				this.recyclerView.setAdapter(adapter);
			}
			else {
				adapter = this.recyclerView.getAdapter();

				if (adapter != null) {
					((TrackListAdapter)adapter).setPlaylist(playlist);
				}
			}

			startCacheSync();

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A service that is playing, or paused on this same playlist, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}

				// The flag is cleared whether or not playback started.
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there, and again for
	 * each new playlist.
	 */
	private void startCacheSync() {
		// It does nothing until both the playlist and the cache service exist, so the last of the
		// two to arrive starts the first pass. The adapter receives the cache store so its rows
		// can show cache state.
		if ((playlist != null) && (cacheService != null)) {
			((TrackListAdapter)recyclerView.getAdapter()).setCacheStore(cacheService);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

    /**
     * The manager loads the saved JSON file if it is no older than maxAge. With maxAge 0 it can
     * only report PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.obbetro.cak.nun.Audio284590.PlaylistManager.action.LOAD", null, this, Audio284590_PlaylistManager.class);
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284590_playlist.json");
		intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts. Both branches are empty,
	 * so they have no effect here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	}
        	else if ("com.obbetro.cak.nun.SetRingtoneService.ERROR".equals(action)) {
	    	}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's replies. A loaded or expanded playlist replaces ours, keeps the
		 * saved modes, is matched to the service and shown. Not loaded starts an expansion, and an
		 * expanding error hides the spinner.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service takes the new playlist when it
				// has none or holds the same tracks as the old one.
				boolean giveToService = (audioService == null) ? false:((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio284590_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded file may carry other modes, so the current preferences are
					// applied over them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					alignPlaylistWithService(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved again right away.
					savePlaylist();

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

		       		if ((audioService != null) && isPlayingThisPlaylist()) {
		       			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
		       				startBlinking();
		       			}
		       		}
				}
			}
			else if ("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
		    }
			else if ("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean giveToService = (audioService == null) ? false:((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio284590_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					alignPlaylistWithService(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner goes away after an expansion even when no playlist came back.
				hideRefreshIcon();
			}
			else if ("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
		    }
			else if ("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// LoadStatus constant. Only ERROR_EXPANDING needs handling, because only
					// expanding shows the spinner.
					LoadStatus status = LoadStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING :
							hideRefreshIcon();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track over to a new playlist. Example: the service plays track
	 * X, which is at 5 in the new list, so the new index becomes 5. If X is not found, its
	 * location is searched instead. The service state and playlist are then handed over.
	 */
	private void alignPlaylistWithService(Playlist newPlaylist) {
       	if ((audioService != null) && (newPlaylist != null)) {
       		Playlist servicePlaylist = audioService.getPlaylist();

       		if (servicePlaylist != null) {
				Playlist.validate();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service is playing unrelated tracks, so it keeps its own playlist
						// and nothing is handed over.
						return;
					}

					int serviceIndex = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only while it still points at the item
					// being played; otherwise the item is searched for.
					if ((serviceIndex == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);

							if (serviceIndex == -1) { // not found - see if the same track is at a different location
								serviceIndex = newPlaylist.indexOf(serviceItem.url);
							}
						}
						else {
							serviceIndex = -1;
						}
					}

					// An index that was not found stays -1 and leaves the new playlist's index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				newPlaylist.playerState = audioService.getPlayerState();
			}

	        audioService.setPlaylist(newPlaylist);
	        audioService.startPosition = 0;
       }
  	}

	/**
	 * Returns "audio_event". The callers here discard the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Row taps with a negative index are ignored.
	 */
	@Override
    public final void onTrackSelected(int itemIndex) {
	  	if (itemIndex >= 0) {
        	playTrackAt(itemIndex);
        	Audio284590.getEventName();
        	getActivityTitleForAnalytics();
     	}
    }

    /**
     * Sets the playlist index, then starts the service on that track if the adapter has an item
     * there. A bound service gets the controls refreshed; otherwise binding is requested so
     * onServiceConnected refreshes them.
     */
    private void playTrackAt(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}

    	TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    	AudioItem item = (adapter != null) ? adapter.getItem(index):null;

    	if ((item != null) && (audioService != null)) {
    		audioService.setPlaylist(playlist);
    		audioService.startPosition = 0;
			audioService.setResume(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null, Audio284590.this, audioService.getClass());
        	intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", index);
        	startService(intent);
        	// Clearing titleView makes updateSeekBar take the new title from the service.
        	titleView = null;

    		if (!serviceBound) {
    	    	serviceStarted = true;
    	    	bindService(intent, playerConnection, BIND_AUTO_CREATE);
    		}
    		else {
    			updateSeekBar();
    		}
    	}
    }

	/**
	 * Rejects the request with a toast when storage is not mounted, there is no playlist or item,
	 * the item is a live stream, or a ringtone is asked for without a phone radio. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
		String mediaState = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(mediaState)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index):null;

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(Audio284590.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio284590.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
				    	Intent intent = new Intent(Audio284590.this, SetRingtoneService.class);
			    		intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
					}
				}
				else {
	    			Toast.makeText(Audio284590.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio284590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio284590.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTitleText(String title) {
    	this.statusText = title;

    	if (this.titleView == null) {
    		this.titleView = (TextView)findViewById(R.id.track_title);
    	}

    	if (this.titleView != null) {
    		this.titleView.setText(title);
    	}
    }

    private void setCurrentTime(String time) {
    	if (this.currentTimeView == null) {
    		this.currentTimeView = (TextView)findViewById(R.id.time_current);
    	}

    	if (this.currentTimeView != null) {
    		this.currentTimeView.setText(time);
    	}
    }

    private void setTotalTime(String time) {
    	if (this.totalTimeView == null) {
    		this.totalTimeView = (TextView)findViewById(R.id.time_total);
    	}

    	if (this.totalTimeView != null) {
    		this.totalTimeView.setText(time);
    	}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays this playlist. State changes update the
		 * title, buttons, progress and blinking, and then redraw the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.obbetro.cak.nun.broadcast.STATE_CHANGED".equals(action)) {
	        		String stateText = intent.getStringExtra("com.obbetro.cak.nun.extra.STATE");
					// A missing state extra or an unknown state name makes valueOf throw.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

					switch (state) {
						case Preparing :
							if (audioService != null) {
								Audio284590.this.setTitleText(audioService.getCurrentTitle());
							}

							Audio284590.this.updatePlayPauseButtons(true);
							stopBlinking(); // ensure not flashing

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							Audio284590.this.setCurrentTime("0:00");
							break;
						case Stopped :
							resetProgress();
							Audio284590.this.updatePlayPauseButtons(false);
							stopBlinking(); // ensure not flashing

			    			if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
			    				Audio284590.this.setTitleText("");
			    			}

							break;
						case Playing :
							updateSeekBar();
							Audio284590.this.updatePlayPauseButtons(true);
							stopBlinking(); // ensure not flashing
							break;
						case Paused :
							Audio284590.this.updatePlayPauseButtons(false);
							startBlinking(); // flash the current time while paused
							break;
						default :
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
	        	else if ("com.obbetro.cak.nun.broadcast.POSITION_CHANGED".equals(action)) {
	        		if (seekBar != null) {
			    		int position = intent.getIntExtra("com.obbetro.cak.nun.extra.SEEK_POSITION", 0);
	        			seekBar.setProgress(position);
				    	Audio284590.this.setCurrentTime(TimeFormatter.format(position));
	        		}
	        	}
	        	else if ("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        	String nowPlayingText = intent.getStringExtra("com.obbetro.cak.nun.extra.NOW_PLAYING_TEXT");

	    			// An empty text becomes the no_track placeholder. While stopped, other
	    			// non-placeholder text is blanked out instead of shown.
	    			if ((nowPlayingText == null) || nowPlayingText.length() == 0) {
	    				nowPlayingText = getString(R.string.no_track);
	    			}
		    		else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
		    			if ((Audio284590.this.statusText != null) && !Audio284590.this.statusText.equals(getString(R.string.no_track))) {
		    				nowPlayingText = "";
		    			}
		    		}

		    		Audio284590.this.setTitleText(nowPlayingText);
		    	}
	        	else if ("com.obbetro.cak.nun.broadcast.TRACK_CHANGED".equals(action)) {
	        	}
				else if ("com.obbetro.cak.nun.broadcast.ERROR".equals(action)) {
		        	String message = intent.getStringExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE");

	        		if (message != null) {
	        			Audio284590.this.setTitleText(message);
	        		}
				}
			}
		}
	}

    /**
     * A track's cache state changed, so the rows' cache marks are redrawn.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Redraws every row, since the broadcast is not used to find the one track that changed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Counts as present only with a bound cache service and a non-empty location whose cache file
     * exists on storage.
     */
    private boolean isCachedFilePresent(String location) {
    	return (cacheService != null) && (location != null) && (location.length() > 0) && new File(cacheService.getFilePath(location)).exists();
    }

    /**
     * A null location is never new; otherwise any location other than the last failed one is.
     */
    private boolean isNewUrl(String url) {
    	return ((url != null) && !url.equals(this.lastBadUrl));
    }

    /**
     * A null or empty result shows only the title. Otherwise the song title is added after two
     * line separators, e.g. "Song" + sep + sep + "Live set". A non-zero status counts as online.
     * Artist, album and year are always set empty here, so those sections are hidden.
     */
    private void showTrackInfo(AudioItem item, StreamInfo result) {
        // Artist, album and year start empty here and stay empty below.
        String artist = "";
        String album = "";
        String year = "";

        if ((result == null) || (result == StreamInfo.empty())) {
        	this.trackInfoTitle = item.title;
        	this.trackInfoShoutcast = "";
        }
        else {
        	String lineBreak = System.getProperty("line.separator");
        	boolean haveInfo = (result.getSongTitle().length() > 0);

        	if (haveInfo) {
        		this.trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
        	}
        	else {
        		this.trackInfoTitle = item.title;
        	}

        	// Example: a status of 1 reads as online and 0 as offline. The listener and bitrate
        	// lines follow, each on its own line.
        	String status = (result.status != 0) ? getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline);
        	this.trackInfoShoutcast = status + lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
        		lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners) +
        		lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners) +
        		lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
        }

		this.trackInfoArtist = artist;
		this.trackInfoAlbum = album;
		this.trackInfoYear = year;
        this.trackInfoDescription = item.description;
	}

    /**
     * Can be called from the lookup callbacks. The work is posted to the main thread, where it
     * closes the progress dialog, fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo result) {
		stopTrackInfoTask();
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					showTrackInfo(item, result);
					updateTrackInfo();
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
    }

    /**
     * The lookup is over: no task is kept and no item counts as pending, so a rotation does not
     * start it again.
     */
    void stopTrackInfoTask() {
		this.trackInfoTask = null;
		this.pendingItem = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    void updateTrackInfo() {
		trackInfoScrollY = 0;
    }

    /**
     * The stored preference wins, with OFF as its default. valueOf throws on a stored name that is
     * not a RepeatMode. The playlist and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.obbetro.cak.nun.AudioActivity", Context.MODE_PRIVATE);
		String mode;

		if (prefs != null) {
			mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}

    	return repeatMode;

    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE first, with SEQUENTIAL as its default,
     * then the playlist, then the service.
     */
    private Playlist.PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.obbetro.cak.nun.AudioActivity", Context.MODE_PRIVATE);
		String mode;

		if (prefs != null) {
			mode = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(mode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

    	return shuffleMode;

    }

    /**
     * Applies the mode to our playlist, shuffling it when turned on, and to the service playlist.
     * The service playlist is shuffled only when it shares no tracks with ours. The choice is then
     * stored, and a toast is shown when text is given.
     */
    private void setShuffleMode(PlaylistMode mode, String titleText) {
   		boolean same;

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

   		if (audioService != null) {
   			Playlist servicePlaylist = audioService.getPlaylist();

	   		if (servicePlaylist != null) {
	   			servicePlaylist.shuffleMode = mode;

				if (mode == PlaylistMode.SHUFFLE) {
					same = (playlist == null) ? false:servicePlaylist.sharesTracks(playlist);

		   			if (!same) {
		   				servicePlaylist.shuffle();
		   			}
				}
	   		}
		}

		updateShuffleIndicator(mode);
		SharedPreferences appPrefs = getSharedPreferences("com.obbetro.cak.nun.AudioActivity", Context.MODE_PRIVATE);

		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

   		if ((titleText != null) && titleText.length() > 0) {
        	showToast(titleText);
        }
     }

    /**
     * Applies the mode to the service and to our playlist, repaints the indicator and stores the
     * choice. The optional text is shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String titleText) {
   		if (audioService != null) {
   			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences appPrefs = getSharedPreferences("com.obbetro.cak.nun.AudioActivity", Context.MODE_PRIVATE);

		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((titleText != null) && titleText.length() > 0) {
        	showToast(titleText);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
        	if (this.toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}

        	if (this.toast != null) {
	    	    toast.setText(message);
	    	    toast.show();
        	}
        }
    }

	/**
	 * The same listener serves both buttons; it tells them apart by the button code it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Reconciles the cache state of each playlist item with the player service and the files on storage.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Returns whether any cache entry changed. onPostExecute redraws the list only then, and
		 * only if the task was not cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			if ((playlist != null) && (cacheService != null)) {
				// Both results come from CachePolicy. The first decides whether cached files can
				// count as present; the second decides whether queued downloads may start.
				boolean storageAvailable = CachePolicy.deleteUnused();
				boolean canDownload = CachePolicy.downloadQueued();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, the current-track test runs against
					// an empty item instead.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;

					// Each pass checks isCancelled, so onStop ends the loop early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String location = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (cacheService.contains(location)) {
								CacheItem cacheItem = cacheService.getItem(location);

								// An entry marked cached whose file is missing, or whose storage
								// is not available, is marked not completed.
								if (cacheItem.cached && !(storageAvailable && isCachedFilePresent(location))) {
									cacheService.setCompleted(location, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are downloaded only for cacheable, non-live
								// items.
								if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLive()) {
										cacheService.download(item.url, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent)) {
									cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets streaming, playing or paused according to the
							// service state.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(location, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(location, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the player service, only the stored-file check is made.
					int count = playlist.size();
					changed = false;

					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String location = item.url;

							if (cacheService.contains(location) && cacheService.getItem(location).cached && !(storageAvailable && isCachedFilePresent(location))) {
								cacheService.setCompleted(location, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * The Boolean from doInBackground is unboxed here.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
