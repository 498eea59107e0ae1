/*
 * Robolectric tests that open the Audio284570 screen, let its playlist manager load and expand the
 * track list, and then use it the way a user would. They tap rows, toggle shuffle and repeat, and
 * pick row menu entries for sharing, track info and caching a served file. setUp mounts storage,
 * clears the manager's static playlist, gives every media source a fixed length and binds the real
 * player and cache services; tearDown closes the host. Each test checks the screen's views, the
 * state of the bound services or the intents the app started.
 */
package com.obbetro.cak.nun;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.*;
import static com.obbetro.cak.nun.AppHost.await;
import static com.obbetro.cak.nun.AppHost.idle;
import static com.obbetro.cak.nun.AppHost.infoDialog;
import static com.obbetro.cak.nun.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio284570 as a user drives it: the real player and cache services are bound, and the
 * services the screen starts (playlist manager, player, downloader) are run from its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284570Test {

	private AppHost host;
	private Application app;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio284570> controller;
	private Audio284570 screen;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The current playlist is static, so it would carry over from one test into the next;
		// clearing it makes every screen start with no list and go through LOAD and EXPAND.
		Audio284570_PlaylistManager.setCurrentPlaylist(null);
		// Every source the shadow player opens reports a 60000 ms length and no preparation delay,
		// so any row can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		host = new AppHost();
		app = host.app;
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// The manager's intents are handed to its onHandleIntent on the test thread, so host.run
		// on the manager class processes the queued LOAD or EXPAND in step with the test.
		host.handleInline(Audio284570_PlaylistManager.class, Audio284570_PlaylistManager::onHandleIntent);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Opens the screen; its list is loaded or, the first time, expanded by its manager. */
	private void open() {
		controller = Robolectric.buildActivity(Audio284570.class).setup();
		screen = controller.get();
		idle();
		host.run(Audio284570_PlaylistManager.class); // LOAD: no saved list yet
		host.run(Audio284570_PlaylistManager.class); // EXPAND
	}

	private RecyclerView list() {
		return AppHost.list(screen);
	}

	private void pick(int row, int label) {
		AppHost.pick(screen, row, label);
	}

	@Test
	public void opensWithTitleControlsAndExpandedTracksAndSavesOnStop() {
		open();
		assertEquals(screen.getString(R.string.Audio284570_activity_title), screen.getTitle().toString());
		assertNotNull(screen.findViewById(R.id.seekbar));
		RecyclerView list = list();
		// The expanded list holds five rows, and row 1 is "Dawn".
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Dawn", text(list.getChildAt(1), R.id.row_title));

		// Pausing and stopping makes the screen start its manager with a SAVE intent, which must
		// be the next started service recorded.
		controller.pause().stop();
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals("com.obbetro.cak.nun.Audio284570.PlaylistManager.action.SAVE", save.getAction());
	}

	@Test
	public void tappedRowPlaysThroughThePlayer() {
		open();
		list().getChildAt(1).performClick();
		// A tap only sends the player an intent; running AudioService delivers it, and only then
		// do the play and pause buttons and the title change.
		host.run(AudioService.class);

		assertTrue(player.isPlaying());
		assertEquals("Dawn", player.getCurrentTitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Dawn", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatTogglesAreKeptAcrossARestart() {
		open();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		// The first screen is destroyed, so the second must read both modes from what was stored,
		// not from the old instance.
		controller.pause().stop().destroy();

		Audio284570 again = Robolectric.buildActivity(Audio284570.class).setup().get();
		// The options menu is built by hand in a framework MenuBuilder, because the test needs the
		// checked state of the submenu items and there is no action bar to read it from.
		Menu menu = new MenuBuilder(again);
		again.onCreateOptionsMenu(menu);
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void sharesTheRowAsListeningTo() {
		open();
		pick(0, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Intro", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetRowShowsItsTitleAndDescription() throws Exception {
		open();
		pick(0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("A short opening track.", text(info, R.id.description_text));
	}

	/** Turned while an asset row's info is read: the reopened screen waits for its list again. */
	@Test
	public void turningWhileAssetInfoIsReadShowsTheRowsOwnInfo() throws Exception {
		open();
		// With an executor that drops every task, the info lookup never finishes, so the rotation
		// comes while the first read is still pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the first read is still running
		pick(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		// Android prepares the restored wait dialog (3) again; Robolectric keeps no managed dialogs.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		assertEquals("Intro", text(infoDialog(), R.id.title_text));
	}

	@Test
	public void cachingARemoteRowDownloadsItAndMarksTheRow() throws Exception {
		// The url points at the local server, so the download needs no network.
		String url = host.serve("/song.mp3", ex -> AppHost.reply(ex, "ID3 pretend audio".getBytes())) + "/song.mp3";
		open();
		// The manager hands over a list with a remote track, as after a refresh.
		Audio284570_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio284570/list", "list")
				.addTracks(new String[] { url }, new String[] { "Song" }, new String[] { "" },
						new String[] { "remote" }).build());
		// The screen takes up the list just set only when this broadcast arrives, as it would
		// after a refresh.
		host.broadcast("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

		pick(0, R.string.audio_context_menu_cache);
		// Running FileDownloader starts the download, but it finishes on another thread, so the
		// test polls the cache until the url is marked as cached.
		host.run(FileDownloader.class);
		await(() -> cache.isCached(url));
		assertTrue(new File(cache.getFilePath(url)).exists());
		// Row 0's cache label shows the cached text only after the cache reports the url as
		// cached.
		assertEquals(screen.getString(R.string.track_cached), text(list().getChildAt(0), R.id.row_cache_state));
	}
}
