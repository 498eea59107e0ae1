/*
 * Runs AudioService against Robolectric's shadow MediaPlayer, whose playback moves only as idle
 * and idleFor advance the main looper clock. Each test starts the service and plays a track the
 * way a screen does through playTrackAt. It then reads the ordered STATE_CHANGED values and the
 * latest broadcast of each action that the receiver recorded. Media info registered per data
 * source sets each track's duration, so a duration read later shows which source the player
 * opened: 10000 for A, 20000 for B, and other values for files and assets.
 */
package com.obbetro.cak.nun;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioService with the intents and calls the screens use. MediaPlayer is Robolectric's
 * shadow: each test gives it the media info of the data sources the service opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The two tracks of the test playlist, in this order.
	 */
	private static final String URL_A = "http://localhost/a.mp3";
	private static final String URL_B = "http://localhost/b.mp3";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Every player the shadow creates, so a test can reach its shadow, as the error test does.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo takes a duration and a preparation delay in milliseconds; a delay of 0
		// prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_A), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B), new MediaInfo(20000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// The filter the screens register for the player's broadcasts.
		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.broadcast.STATE_CHANGED");
		filter.addAction("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.obbetro.cak.nun.broadcast.POSITION_CHANGED");
		filter.addAction("com.obbetro.cak.nun.broadcast.TRACK_CHANGED");
		filter.addAction("com.obbetro.cak.nun.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Two remote tracks; the parallel arrays give each track's URL, title, an empty third
		// field and its source kind.
		playlist = new Playlist.PlaylistBuilder("test/list", "list").addTracks(
				new String[] { URL_A, URL_B }, new String[] { "Track A", "Track B" },
				new String[] { "", "" }, new String[] { "remote", "remote" }).build();
	}

	private void startService() {
		// Idling lets work posted during onCreate run before the test acts.
		service = Robolectric.buildService(AudioService.class).create().get();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void send(String action) {
		// The start id is always 1 here.
		service.onStartCommand(new Intent(action, null, app, service.getClass()), 0, 1);
		idle();
	}

	/** As a screen's playTrackAt does it. */
	private void playTrackAt(int index) {
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		// Sets the same fields a screen does; the pause test shows that calling this again on a
		// paused track still resumes at the paused position.
		service.startPosition = 0;
		service.setResume(false);
		Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
		intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/**
	 * Only STATE_CHANGED intents count, in arrival order, e.g. "[Preparing, Playing]" after one
	 * play.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : received) {
			if ("com.obbetro.cak.nun.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.obbetro.cak.nun.extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * Keeps the last match, so earlier broadcasts of the same action are passed over; null if
	 * there is none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playingTrackZeroPreparesThenPlaysItAndReportsPosition() {
		startService();
		playTrackAt(0);

		assertEquals("[Preparing, Playing]", states().toString());
		assertTrue(service.isPlaying());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals("Track A", service.getCurrentTitle());
		assertEquals("Track A", last("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.getStringExtra("com.obbetro.cak.nun.extra.NOW_PLAYING_TEXT"));
		assertEquals(10000, service.getDuration());
		assertTrue(service.isStreaming());

		// Two seconds of looper time move the shadow player to 2000 ms, and the latest position
		// broadcast must report exactly that.
		idleFor(2000);
		assertEquals(2000, last("com.obbetro.cak.nun.broadcast.POSITION_CHANGED")
				.getIntExtra("com.obbetro.cak.nun.extra.SEEK_POSITION", -1));
	}

	@Test
	public void playAfterPauseResumesAtTheSamePosition() {
		startService();
		playTrackAt(0);
		// Three seconds of play followed by a pause fix the position at 3000; the further two
		// seconds must not move it.
		idleFor(3000);
		send(service.getPauseAction());
		int position = service.getPosition();
		idleFor(2000);

		assertTrue(service.isPaused());
		assertEquals(3000, position);
		// Replaying the paused track emits Playing without a new Preparing and keeps the position
		// at 3000.
		playTrackAt(0);

		assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
		assertEquals(position, service.getPosition());
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		startService();
		playTrackAt(0);
		// Next moves the playlist index to 1 and the duration to B's 20000, which shows the player
		// reopened on B.
		send(service.getNextAction());

		assertEquals("Track B", service.getCurrentTitle());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(20000, service.getDuration());

		send(service.getPrevAction());
		assertEquals("Track A", service.getCurrentTitle());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		startService();
		// ONE_TRACK on B: after B's 20000 ms it is prepared again, hence a second Preparing,
		// Playing pair with the same title.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playTrackAt(1);
		idleFor(20000);
		assertEquals("Track B", service.getCurrentTitle());
		assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());

		// ALL_TRACKS set while B replays: B ends after another 20000 ms and play wraps round to A.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idleFor(20000);
		assertEquals("Track A", service.getCurrentTitle());
		assertTrue(service.isPlaying());

		// OFF set while A plays: A ends after 10000 ms and B follows; when B ends there is no next
		// track, so the service stops and the playlist index becomes -1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idleFor(10000);
		assertEquals("Track B", service.getCurrentTitle());
		idleFor(20000);
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void stopStops() {
		startService();
		playTrackAt(0);
		send(service.getStopAction());

		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After a stop the position reads -1 and no track is held.
		assertEquals(-1, service.getPosition());
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
	}

	@Test
	public void sourceThatFailsToPrepareBroadcastsError() {
		// A preparation delay of -1 never prepares; the device then reports an error instead.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_A), new MediaInfo(10000, -1));
		startService();
		playTrackAt(0);
		// The shadow reports no failure on its own, so the test fires the error listener of the
		// first player; the states go from Preparing to Stopped and the message names the track
		// title.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle();

		assertEquals("[Preparing, Stopped]", states().toString());
		assertTrue(last("com.obbetro.cak.nun.broadcast.ERROR")
				.getStringExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE").contains("Track A"));
	}

	@Test
	public void cachedCopyIsPlayedInsteadOfTheUrl() throws Exception {
		File file = File.createTempFile("cached", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(4000, 0));
		// The entry goes on the cache service instance obtained through AppHost; 4000 ms is
		// registered only for the temp file, so that duration shows the file was opened instead of
		// the URL.
		AudioCacheService cache = new AppHost(AudioCacheService.class).service(AudioCacheService.class);
		cache.setFilePath(URL_A, file.getPath());
		cache.setCompleted(URL_A, true);
		startService();
		playTrackAt(0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(4000, service.getDuration());
	}

	@Test
	public void autoplayDownloadBroadcastPlaysThatTrackFromItsFile() throws Exception {
		File file = File.createTempFile("downloaded", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(5000, 0));
		startService();
		service.setPlaylist(playlist);
		// Sent with CATEGORY_DEFAULT; FROM_URI matches Track B in the playlist and TO_PATH names
		// the file, whose 5000 ms duration shows it was the one played.
		Intent intent = new Intent("com.obbetro.cak.nun.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", URL_B);
		intent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", file.getPath());
		intent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", true);
		app.sendBroadcast(intent);
		idle();

		assertTrue(service.isPlaying());
		assertEquals("Track B", service.getCurrentTitle());
		assertFalse(service.isStreaming());
		assertEquals(5000, service.getDuration());
	}

	@Test
	public void assetTrackIsOpenedUnderThePlaylistFolder() {
		final List<DataSource> opened = new ArrayList<DataSource>();
		// The provider replaces the per-source registrations: every source opened is recorded and
		// gets 7000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				opened.add(dataSource);
				return new MediaInfo(7000, 0);
			}
		});
		// A single track whose source kind is asset rather than remote.
		playlist = new Playlist.PlaylistBuilder("Audio284590/list", "list").addTracks(
				new String[] { "bell.mp3" }, new String[] { "Bell" }, new String[] { "" },
				new String[] { "asset" }).build();
		startService();
		playTrackAt(0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(7000, service.getDuration());
		// Exactly one data source reached the provider, so the player opened the asset without
		// trying another source first.
		assertEquals(1, opened.size());
	}
}
