/*
 * Started and bound service that owns a single MediaPlayer and drives it from command intents,
 * cache broadcasts and player callbacks. Every path that plays a track ends in openTrack, which
 * releases the old player, moves the shared Playlist's current index and picks a data source;
 * onPrepared then starts playback. setState is the only place the state changes. It mirrors the
 * state into the playlist, broadcasts STATE_CHANGED, and starts or stops the position broadcasts.
 * Commands, receiver calls, handler posts and player callbacks all arrive on the main thread.
 */
package com.obbetro.cak.nun;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/*
 * 
 * Player service bound by the audio screens.
 * A screen hands it its Playlist with setPlaylist (the service plays from that very instance)
 * and commands it with intents whose actions come from getPlayAction(), getPauseAction(),
 * getStopAction(), getPrevAction() and getNextAction().
 * A track is played through one MediaPlayer: the copy AudioCacheService holds for its url, an
 * asset under the playlist's folder, or the url itself (streaming).
 * 
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Mirrored into playlist.playerState and broadcast by name in STATE_CHANGED, so renaming a
	 * constant changes what receivers get.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	public static final String ACTION_START = "com.obbetro.cak.nun.audio.action.START";
	public static final String ACTION_PLAY = "com.obbetro.cak.nun.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.obbetro.cak.nun.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.obbetro.cak.nun.audio.action.STOP";
	public static final String ACTION_PREV = "com.obbetro.cak.nun.audio.action.PREV";
	public static final String ACTION_NEXT = "com.obbetro.cak.nun.audio.action.NEXT";

	/**
	 * While playing, the position is broadcast this often (milliseconds).
	 */
	private static final long POSITION_INTERVAL = 1000L;

	/**
	 * Position in milliseconds at which the next track that is opened starts, when resume is set.
	 * The screens set 0 and clear resume, so their tracks start at the beginning.
	 */
	public int startPosition;
	/**
	 * Used only once: onPrepared clears it after seeking, so only the first track opened after
	 * setResume(true) starts at startPosition.
	 */
	private boolean resume;

	private Playlist playlist;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * Sent out only as an ordinal in STATE_CHANGED. onCreate loads it from PodcastPreferences, and
	 * PLAY may replace it.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private MediaPlayer player;
	// The track opened in the player. The playlist's current index may already point elsewhere,
	// because a screen moves it before sending PLAY.
	private AudioItem currentItem;
	/**
	 * True only between onPrepared and the next releasePlayer. getPosition, getDuration and seekTo
	 * check it so they never query a player that is unprepared or released.
	 */
	private boolean prepared;
	private boolean streaming;
	private AudioCacheService cacheService;
	private AudioCacheReceiver cacheReceiver;

	private final Handler handler = new Handler();

	/**
	 * Reposts itself while the state is Playing. setState and releasePlayer remove pending posts,
	 * so at most one update chain runs.
	 */
	private final Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {

			if (playerState == PlayerState.Playing) {

				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	/**
	 * The cache service tells which urls have a downloaded copy.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Only a binder that holds an AudioCacheService is taken.
			Object service = binder instanceof ServiceBinder ? ((ServiceBinder) binder).serviceRef.get() : null;
			cacheService = service instanceof AudioCacheService ? (AudioCacheService) service : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheService = null;
		}
	};

	/**
	 * "Cache and play": a DOWNLOADED or ALREADY_IN_CACHE broadcast with AUTOPLAY set plays the
	 * playlist's track of that url from the downloaded file.
	 */
	public class AudioCacheReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts without AUTOPLAY, or arriving before a playlist is set, are ignored. The
			// url is looked up with playlist.indexOf, and a url that is not in the playlist plays
			// nothing.
			if (intent.getBooleanExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false) && playlist != null) {

				String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
				int index = playlist.indexOf(fromUrl);

				if (playlist.isValidIndex(index)) {

					// TO_PATH is used as given, without the file existence check that
					// cachedFilePath makes; a null TO_PATH makes openTrack fall back to the asset
					// or url.
					openTrack(index, intent.getStringExtra("com.obbetro.cak.nun.extra.TO_PATH"));
				}
			}
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service plays from this instance from now on; the screens keep changing it.
	 */
	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;

		if (playlist != null) {

			// Copies the current state into the new playlist at once, so screens reading it agree
			// with the service before the next setState.
			playlist.playerState = playerState;
		}
	}

	/**
	 * With resume set, the next track that is opened starts at startPosition.
	 */
	public void setResume(boolean resume) {
		this.resume = resume;
	}

	/**
	 * Playback position in milliseconds, -1 without a prepared track.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Track length in milliseconds, -1 without a prepared track or when the player does not know it.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {

		if (prepared) {

			player.seekTo(position);
		}
	}

	public boolean hasTrack() {
		return prepared;
	}

	/**
	 * The title of the opened track, or the no_track text when no track was opened.
	 */
	public String getCurrentTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * True when the opened track is played from its url rather than from a cached copy or an asset.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {

		if (playlist != null) {

			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * PLAY of the paused track resumes it; PLAY of any other track opens that one. PLAY of the
	 * track that is already playing or preparing changes nothing.
	 */
	private void play(int index) {

		if (playlist != null && playlist.isValidIndex(index)) {

			// Compares url, title and source, so a different AudioItem object that holds the same
			// track still counts as the same.
			boolean sameTrack = AudioItem.sameTrack(playlist.getItem(index), currentItem);

			// player is non-null here: Paused is reached only through pause, which needs Playing,
			// and every releasePlayer is followed by Preparing or Stopped.
			if (sameTrack && playerState == PlayerState.Paused) {

				playlist.setCurrentIndex(index);
				player.start();
				setState(PlayerState.Playing);

			} else if (!sameTrack || playerState == PlayerState.Stopped) {

				// Stopped counts as not open even for the same track, because stop released the
				// player. A cached copy, when present, is preferred over the url.
				openTrack(index, cachedFilePath(playlist.getItem(index).url));
			}
		}
	}

	/**
	 * The path of the copy AudioCacheService holds for the url, or null when there is none or its
	 * file is gone.
	 */
	private String cachedFilePath(String url) {

		if (cacheService != null && url != null && cacheService.isCached(url)) {

			String filePath = cacheService.getFilePath(url);

			// The index may say cached after the file was deleted. Checking that the file exists
			// lets playback fall back to the asset or url instead of failing.
			if (new File(filePath).exists()) {

				return filePath;
			}
		}

		return null;
	}

	/**
	 * Opens track index of the playlist from filePath, or when that is null from its asset or url,
	 * and prepares it; onPrepared starts it.
	 */
	private void openTrack(int index, String filePath) {

		// Releasing first keeps at most one MediaPlayer alive and stops the position updates of
		// the old track.
		releasePlayer();

		// Index and currentItem are set before the broadcasts, so TRACK_CHANGED and
		// NOW_PLAYING_TEXT receivers already see the new track.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		// Preparing is set before any setDataSource, so a source that fails goes from Preparing to
		// Stopped through fail.
		setState(PlayerState.Preparing);
		broadcastTrackChanged();
		broadcastNowPlayingText();

		try {

			if (filePath != null) {

				player.setDataSource(filePath);
				streaming = false;

			} else if (currentItem.isAsset()) {

				// Assets live under the playlist folder when one is set, as the screens open them.
				String folder = playlist.folder;
				// Example: folder "pod" and url "ep1.mp3" open the asset "pod/ep1.mp3"; with a
				// null or empty folder, the url itself is the asset path.
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				streaming = false;

			} else {

				player.setDataSource(currentItem.url);
				streaming = true;
			}

			// prepareAsync returns at once; onPrepared or onError follows later on this thread's
			// looper.
			player.prepareAsync();

		} catch (IOException e) {

			// Only IOException is caught here. A null message is turned into an empty string by
			// fail.
			fail(e.getMessage());
		}
	}

	private void pause() {

		// Pause in any other state, including Preparing, is ignored, so a track that is still
		// preparing starts anyway once onPrepared runs.
		if (playerState == PlayerState.Playing) {

			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {

		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void previous() {

		if (playlist != null) {

			// The playlist index moves first. If the new index is invalid, playCurrent opens
			// nothing and the old track keeps playing.
			playlist.previous();
			playCurrent();
		}
	}

	private void next() {

		if (playlist != null) {

			// MANUAL, rather than the TRACK_ENDED used in onCompletion, lets Playlist tell a user
			// skip from a track that ended.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		}
	}

	private void playCurrent() {

		int index = playlist.getCurrentIndex();

		if (playlist.isValidIndex(index)) {

			openTrack(index, cachedFilePath(playlist.getItem(index).url));
		}
	}

	private void releasePlayer() {

		handler.removeCallbacks(positionUpdater);
		// Cleared together with dropping the player, so getPosition and getDuration return -1 from
		// here on.
		prepared = false;

		if (player != null) {

			player.release();
			player = null;
		}
	}

	/**
	 * The track could not be played: the player is dropped and ERROR tells why.
	 */
	private void fail(String message) {

		// currentItem is kept, so the message built below still names the track that failed.
		releasePlayer();
		setState(PlayerState.Stopped);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, getCurrentTitle(), message != null ? message : ""));
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		prepared = true;

		if (resume) {

			resume = false;
			// The seek comes before start, so resumed playback begins at startPosition instead of
			// jumping after it has started.
			mp.seekTo(startPosition);
		}

		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * The playlist advances for the ended track as its repeat and shuffle modes say: ONE_TRACK
	 * keeps the track, ALL_TRACKS wraps around after the last, OFF leaves no track current after
	 * the last, and then playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		if (playlist != null) {

			playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		}

		// Checked after the advance: a null playlist or an invalid current index ends in stop(),
		// which releases the player and sets Stopped.
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {

			playCurrent();

		} else {

			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		fail("(" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlayerState state) {

		playerState = state;

		if (playlist != null) {

			playlist.playerState = state;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.broadcast.STATE_CHANGED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.STATE", state.name());
		// Receivers get an ordinal, so reordering PlayerType changes what they decode.
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", playerType.ordinal());
		sendBroadcast(broadcastIntent);

		// Any pending position post is removed before a new one is posted, so repeated Playing
		// states never run two update chains.
		handler.removeCallbacks(positionUpdater);

		if (state == PlayerState.Playing) {

			handler.post(positionUpdater);
		}
	}

	final void broadcastPosition() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.broadcast.POSITION_CHANGED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.SEEK_POSITION", getPosition());
		sendBroadcast(broadcastIntent);
	}

	final void broadcastTrackChanged() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.broadcast.TRACK_CHANGED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastNowPlayingText() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.NOW_PLAYING_TEXT", getCurrentTitle());
		sendBroadcast(broadcastIntent);
	}

	/**
	 * START (sent when binding) only makes sure the service runs. PLAY takes TRACK_INDEX and the
	 * PLAYER_TYPE ordinal.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (ACTION_PLAY.equals(action)) {

			// The ordinal defaults to the current type and is stored before play, so STATE_CHANGED
			// broadcasts caused by this play already carry it.
			playerType = PlayerType.values()[intent.getIntExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", playerType.ordinal())];
			// A missing TRACK_INDEX plays index 0, and play ignores an index the playlist does not
			// hold.
			play(intent.getIntExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", 0));

		} else if (ACTION_PAUSE.equals(action)) {

			pause();

		} else if (ACTION_STOP.equals(action)) {

			stop();

		} else if (ACTION_PREV.equals(action)) {

			previous();

		} else if (ACTION_NEXT.equals(action)) {

			next();
		}

		// With START_NOT_STICKY, the system does not restart the service with a null intent after
		// killing the process.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Screens may bind with their play intent, so the action is not looked at.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service; clients take the instance out
		// of it, as cacheConnection does for AudioCacheService.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {

		playerType = PodcastPreferences.getPlayerType(this);

		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.obbetro.cak.nun.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new AudioCacheReceiver();

		// The exported flag exists from TIRAMISU on; NOT_EXPORTED limits these cache broadcasts to
		// senders within this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}

		// BIND_AUTO_CREATE creates the cache service if needed. Until onServiceConnected runs,
		// cacheService is null and tracks stream or play from assets.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {

		// The player is released without setState, so no final STATE_CHANGED is broadcast. The
		// receiver and binding set up in onCreate are then undone.
		releasePlayer();

		unregisterReceiver(cacheReceiver);
		cacheReceiver = null;

		unbindService(cacheConnection);
		cacheService = null;
	}
}
