/*
 * Robolectric tests for the Audio284590 screen. Its own list comes from its playlist manager, and
 * the test hands it other lists by setting the manager's playlist and sending the LOADED
 * broadcast. The tests cover playback and pause through the player service, the blinking time
 * after a stop, track info for live streams, missing assets and status pages, ringtone requests
 * behind permission grants, and caching and deleting a served file. Services the screen starts are
 * run from their recorded intents. A local server serves a file and a status page, and the test
 * counts its hits.
 */
package com.obbetro.cak.nun;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static com.obbetro.cak.nun.AppHost.await;
import static com.obbetro.cak.nun.AppHost.idle;
import static com.obbetro.cak.nun.AppHost.infoDialog;
import static com.obbetro.cak.nun.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio284590 as a user drives it: the real player and cache services are bound, and the services
 * the screen starts are run from its intents. Its own list is expanded by its playlist manager;
 * lists with a served stream or file or a missing asset come from the manager's LOADED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284590Test {

	private AppHost host;
	private Application app;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio284590> controller;
	private Audio284590 screen;
	/**
	 * Counts requests for the status page, so a test can show that a failed stream is asked only
	 * once.
	 */
	private final AtomicInteger statusPageHits = new AtomicInteger();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The manager's playlist is static and is cleared so each test begins with no saved list.
		Audio284590_PlaylistManager.setCurrentPlaylist(null);
		// Every media source reports a 60000 ms length, so every row can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		host = new AppHost();
		app = host.app;
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		host.handleInline(Audio284590_PlaylistManager.class, Audio284590_PlaylistManager::onHandleIntent);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio284590.class).setup();
		screen = controller.get();
		host.runStarted(); // LOAD finds no saved list, so the manager expands the arrays
	}

	/** The manager hands over a list, as after loading a saved one. */
	private void handOver(String[] files, String[] types) {
		// The titles read "Track 0", "Track 1" and so on, and the same array is passed as
		// descriptions, so info dialogs show "Track 0" both as title and as description.
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++)
			titles[i] = "Track " + i;
		Audio284590_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio284590/list", "list")
				.addTracks(files, titles, titles, types).build());
		// Only after this broadcast does the screen replace its list with the one just set, so
		// open must come first.
		host.broadcast("com.obbetro.cak.nun.Audio284590.PlaylistManager.broadcast.PLAYLIST_LOADED");
	}

	/** Serves a file at /song.mp3 and a status page at /7.html; returns the server's base url. */
	private String serve(final int pageStatus) throws Exception {
		// Both paths are registered on one local server; the base url returned for the status page
		// also serves /song.mp3.
		host.serve("/song.mp3", ex -> AppHost.reply(ex, "ID3 pretend audio".getBytes()));
		return host.serve("/7.html", ex -> {
			statusPageHits.incrementAndGet();
			// The body is the same whatever the status, so a test can make the page fail just by
			// passing 404. The tests expect listeners 12, unique listeners 9 and the song "Band -
			// Song" to come out of this line.
			AppHost.reply(ex, pageStatus, null, "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes());
		});
	}

	private RecyclerView list() {
		return AppHost.list(screen);
	}

	private void pick(int row, int label) {
		AppHost.pick(screen, row, label);
	}

	@Test
	public void opensItsExpandedListWithRefreshAndSavesIt() {
		open();
		assertEquals(screen.getString(R.string.Audio284590_activity_title), screen.getTitle().toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Gong", text(list().getChildAt(1), R.id.row_title));
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.refresh));

		// Clearing first limits the scan to services started by pause and stop. Several may start,
		// so every one is searched for SAVE rather than only the first.
		shadowOf(app).clearStartedServices();
		controller.pause().stop();
		boolean saved = false;
		for (Intent started : shadowOf(app).getAllStartedServices())
			saved |= "com.obbetro.cak.nun.Audio284590.PlaylistManager.action.SAVE".equals(started.getAction());
		assertTrue(saved);
	}

	@Test
	public void rowMenuPausesAndRestartsTheTappedTrack() {
		open();
		shadowOf(app).clearStartedServices(); // the binds
		list().getChildAt(1).performClick();
		host.run(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("Gong", text(screen.getWindow().getDecorView(), R.id.track_title));

		// The row menu's pause is also an intent to the player and takes effect only after
		// AudioService runs.
		pick(1, R.string.audio_context_menu_pause);
		host.run(AudioService.class);
		assertTrue(player.isPaused());

		// The progress is set to 1234 beforehand, so reading 0 right after the pick shows that
		// restart reset it in the cache without running any service.
		cache.setProgress("gong.mp3", 1234);
		pick(1, R.string.audio_context_menu_restart);
		assertEquals(0, cache.getItem("gong.mp3").progress);
	}

	/** The time blinks while paused, and stops blinking once the screen is stopped. */
	@Test
	public void pausedTimeStopsBlinkingWhenTheScreenStops() {
		open();
		list().getChildAt(1).performClick();
		host.run(AudioService.class);
		screen.findViewById(R.id.pause).performClick();
		host.run(AudioService.class);
		assertTrue(player.isPaused());
		View time = screen.findViewById(R.id.time_current);

		controller.pause().stop();
		// The main looper is advanced twice by 500 ms, and the time must be visible after each
		// step, so nothing toggles it once the screen has stopped.
		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	@Test
	public void liveRowTrackInfoComesFromTheStatusPage() throws Exception {
		String base = serve(200);
		open();
		handOver(new String[] { base + "/;stream.mp3" }, new String[] { "live" });

		pick(0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		// The live title is the row title, a blank line, then the song from the status page,
		// joined with the platform line separator.
		String sep = System.getProperty("line.separator");
		assertEquals("Track 0" + sep + sep + "Band - Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		// For a live stream the artist field is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aStreamWhosePageFailedIsNotAskedAgain() throws Exception {
		String base = serve(404);
		open();
		handOver(new String[] { base + "/;stream.mp3" }, new String[] { "live" });
		pick(0, R.string.audio_context_menu_track_info);
		View info = infoDialog(); // the failure ends in the item's own info
		assertEquals("Track 0", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// The failing stream url is kept in lastBadUrl. The second lookup below finds it there and
		// does not ask again, so statusPageHits stays at 1.
		assertEquals(base + "/;stream.mp3", screen.lastBadUrl);
		// Dismissing and idling first means the next infoDialog wait finds the new dialog, not the
		// old one.
		ShadowDialog.getLatestDialog().dismiss();
		idle();

		pick(0, R.string.audio_context_menu_track_info);
		info = infoDialog();
		assertEquals("Track 0", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, statusPageHits.get());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
		open();
		// missing.mp3 is not in the assets, so the info lookup cannot open it.
		handOver(new String[] { "missing.mp3" }, new String[] { "asset" });

		pick(0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("Track 0", text(info, R.id.title_text));
		assertEquals("Track 0", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
	}

	@Test
	public void notificationSoundIsSetOnceStorageIsGranted() {
		open();
		// WRITE_SETTINGS is granted up front, so the screen only asks for storage access, with
		// request code 2.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		pick(0, R.string.audio_context_menu_notification_sound);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		shadowOf(app).clearStartedServices();
		// The grant is delivered by calling the result callback directly with the same code 2.
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// The default of -1 makes a missing ringtone type fail the comparison.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("Audio284590", set.getStringExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void aLiveStreamIsNotOfferedAsAlarm() throws Exception {
		open();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app).clearStartedServices();
		pick(3, R.string.audio_context_menu_alarm_sound); // the shipped live row

		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// No started service at all may be SetRingtoneService; a toast is the only outcome.
		for (Intent started : shadowOf(app).getAllStartedServices())
			assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void cachingARemoteRowMarksItAndDeleteRemovesTheFile() throws Exception {
		String url = serve(200) + "/song.mp3";
		open();
		handOver(new String[] { url }, new String[] { "remote" });

		pick(0, R.string.audio_context_menu_cache);
		host.run(FileDownloader.class);
		await(() -> cache.isCached(url));
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		assertEquals(screen.getString(R.string.track_cached), text(list().getChildAt(0), R.id.row_cache_state));

		pick(0, R.string.audio_context_menu_delete_cached_file);
		// Deletion happens off the test thread, so the test waits for the file to disappear.
		await(() -> !file.exists());
	}

	@Test
	public void aCachedMarkWhoseFileIsGoneIsDroppedWhenTheCacheIsBoundAgain() throws Exception {
		String url = serve(200) + "/song.mp3";
		open();
		handOver(new String[] { url }, new String[] { "remote" });
		pick(0, R.string.audio_context_menu_cache);
		host.run(FileDownloader.class);
		await(() -> cache.isCached(url));

		controller.pause().stop();
		// The file is removed while the screen is stopped, so the cache still marks the url as
		// cached.
		assertTrue(new File(cache.getFilePath(url)).delete());
		// Starting the screen again binds the cache again, and the mark with no file behind it is
		// dropped; the row's cache label is then hidden.
		controller.start();
		await(() -> !cache.isCached(url));
		assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.row_cache_state).getVisibility());
	}
}
