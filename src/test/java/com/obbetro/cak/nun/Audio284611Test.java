/*
 * Robolectric tests for Audio284611, with the real player and cache services bound and the
 * playlist manager's intents handled on the test thread. One local server serves a status page, a
 * small file and a slow file. Each test opens the screen, which expands its built-in tracks, and
 * may then hand over a list by setting the manager's cached playlist and sending the LOADED
 * broadcast. The tests cover playing and seeking, moving rows while the player holds another list,
 * track info that must survive rotation, the write-settings and storage steps before setting a
 * ringtone, and caching, cancelling, deleting and restarting.
 */
package com.obbetro.cak.nun;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.*;
import static com.obbetro.cak.nun.AppHost.await;
import static com.obbetro.cak.nun.AppHost.idle;
import static com.obbetro.cak.nun.AppHost.infoDialog;
import static com.obbetro.cak.nun.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio284611 as a user drives it, with the real player and cache services bound; the services
 * the screen starts are run from its intents, one instance per class as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284611Test {

	/**
	 * The playlist key given to every handed-over list.
	 */
	private static final String KEY = "Audio284611/playlist_771086_633959_284611";
	private AppHost host;
	private Application app;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio284611> controller;
	private Audio284611 screen;
	/**
	 * Base url of the local server, shared by /7.html, /song.mp3 and /slow.mp3.
	 */
	private String base;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The manager's cached playlist is static and is cleared so each test starts with no list.
		Audio284611_PlaylistManager.setCachedPlaylist(null);
		// Each source reports 200000 ms, which the screen shows as a total time of 3:20.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		host = new AppHost();
		app = host.app;
		cache = host.service(AudioCacheService.class);
		player = host.service(AudioService.class);
		host.handleInline(Audio284611_PlaylistManager.class, Audio284611_PlaylistManager::onHandleIntent);
		host.serve("/7.html", ex -> AppHost.reply(ex, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes()));
		host.serve("/song.mp3", ex -> AppHost.reply(ex, "ID3 pretend audio".getBytes()));
		// /slow.mp3 is for the cancel test, which must catch a download while it is still
		// DOWNLOADING.
		base = host.serve("/slow.mp3", AppHost.slow(null));
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio284611.class).setup();
		screen = controller.get();
		// the manager's LOAD finds no saved list and expands the arrays; the cache loads the
		// file the screen selects when it binds
		host.runStarted();
	}

	/** The manager hands the screen a loaded list of these tracks. */
	private void handOver(String[] files, String[] types) {
		Audio284611_PlaylistManager.setCachedPlaylist(new Playlist.PlaylistBuilder(KEY, "list")
				.addTracks(files, files, new String[files.length], types).build());
		host.broadcast("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_LOADED");
	}

	private RecyclerView list() {
		return AppHost.list(screen);
	}

	private void pick(int row, int label) {
		AppHost.pick(screen, row, label);
	}

	@Test
	public void opensWithItsTitleControlsAndTracks() {
		open();
		assertEquals(screen.getString(R.string.Audio284611_activity_title), screen.getTitle().toString());
		assertNotNull(screen.findViewById(R.id.seekbar));
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Live radio", text(list().getChildAt(2), R.id.row_title));
	}

	@Test
	public void tappedRowPlaysAndTheSeekBarSeeks() {
		open();
		list().getChildAt(1).performClick();
		host.run(AudioService.class);
		assertEquals("Chirp", player.getCurrentTitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 200000 ms shown as m:ss is 3:20.
		assertEquals("3:20", text(screen.getWindow().getDecorView(), R.id.time_total));

		SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would; 61000 ms moves the
		// player and shows as 1:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		idle();
		assertTrue(player.getPosition() >= 61000);
		assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void nextAndPreviousWhileThePlayerHasAnotherListMoveOnlyTheCurrentRow() {
		open();
		// The player now holds a different list, so next and previous must only move the screen's
		// current row and send the player nothing.
		player.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "other")
				.addTracks(new String[] { "x.mp3" }, new String[] { "X" }, new String[] { "" }, new String[] { "asset" }).build());
		shadowOf(app).clearStartedServices();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.prev).performClick();
		// The message is printed only if some service was started.
		assertNull("the player was told", shadowOf(app).getNextStartedService());

		// Play then sends the row the screen has landed on, which must be Chirp.
		screen.findViewById(R.id.play).performClick();
		host.run(AudioService.class);
		assertEquals("Chirp", player.getCurrentTitle());
	}

	@Test
	public void liveRowInfoComesFromTheStatusPageAndStaysOpenAcrossRotation() throws Exception {
		open();
		list().getChildAt(0).performClick();
		host.run(AudioService.class);
		// Row 0 of the built-in list, Beep, plays before the new list arrives, and after rotation
		// the track title must still show it.
		handOver(new String[] { "beep.mp3", base + "/;stream.mp3" }, new String[] { "asset", "live" });
		pick(1, R.string.audio_context_menu_track_info);
		String ls = System.getProperty("line.separator");
		// The stream url is the row's title, so the title shows it, a blank line and the song from
		// the page.
		String title = base + "/;stream.mp3" + ls + ls + "Artist - Song";
		assertEquals(title, text(infoDialog(), R.id.title_text));
		assertTrue(text(infoDialog(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// After recreate nothing re-shows the dialog here; the new screen must bring it back on
		// its own with the same fields.
		controller.recreate();
		screen = controller.get();
		idle();
		assertEquals(title, text(infoDialog(), R.id.title_text));
		assertEquals("Beep", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void remoteRowInfoShowsTheFileTags() throws Exception {
		open();
		String url = base + "/song.mp3";
		// A url source with empty headers must match the source the screen's retriever opens, or
		// these tags would not be found.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		handOver(new String[] { url }, new String[] { "remote" });
		pick(0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("Band", text(info, R.id.artist_text));
		assertEquals("Record", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsOnlyTitleAndDescription() throws Exception {
		open();
		handOver(new String[] { "gone.mp3" }, new String[] { "asset" });
		pick(0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("gone.mp3", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void notificationSoundIsSetAfterTheWriteSettingsScreenAndTheStorageGrant() {
		AppOpsManager ops = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS refused, the screen first shows a dialog whose positive button opens
		// the system settings screen for a result.
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		pick(0, R.string.audio_context_menu_notification_sound);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The op is allowed and storage granted before the result comes back, so returning from
		// settings goes straight to starting SetRingtoneService.
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app).clearStartedServices();
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("Audio284611", set.getStringExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER"));
	}

	/**
	 * Hands over a single remote row, picks Cache and runs the downloader; callers wait for the
	 * outcome themselves, because it finishes off the test thread.
	 */
	private String cacheRow(String path) throws Exception {
		String url = base + path;
		handOver(new String[] { url }, new String[] { "remote" });
		pick(0, R.string.audio_context_menu_cache);
		host.run(FileDownloader.class);
		return url;
	}

	@Test
	public void cacheMarksTheRowAndTheCacheSurvivesARestartOfTheScreen() throws Exception {
		open();
		String url = cacheRow("/song.mp3");
		await(() -> cache.isCached(url));
		assertEquals(screen.getString(R.string.track_cached), text(list().getChildAt(0), R.id.row_cache_state));

		controller.pause().stop().destroy();
		cache.onDestroy(); // the last client is gone, so the service stops and saves
		// The state is saved by AudioCacheSaver, which runs before the cache is restarted so the
		// new instance can load it.
		host.run(AudioCacheSaver.class);
		cache = host.restart(AudioCacheService.class);
		open();
		await(() -> cache.isCached(url));
		// The reopened screen shows its expanded list again, so the remote row is handed over once
		// more to see its mark.
		handOver(new String[] { url }, new String[] { "remote" });
		assertEquals(screen.getString(R.string.track_cached), text(list().getChildAt(0), R.id.row_cache_state));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		open();
		String url = cacheRow("/slow.mp3");
		// Cancelling only once the state is DOWNLOADING makes sure it stops a download that is
		// running.
		await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
		pick(0, R.string.audio_context_menu_cancel_download);
		// The cancel is another intent to the downloader, delivered by running it.
		host.run(FileDownloader.class);
		await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(url));
	}

	@Test
	public void deleteRemovesTheCachedFileAndTheMark() throws Exception {
		open();
		String url = cacheRow("/song.mp3");
		await(() -> cache.isCached(url));
		File file = new File(cache.getFilePath(url));
		pick(0, R.string.audio_context_menu_delete_cached_file);
		await(() -> !file.exists() && !cache.isCached(url));
		assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.row_cache_state).getVisibility());
	}

	@Test
	public void restartSetsThePlayingRowsStoredPositionBackToZero() throws Exception {
		open();
		String url = base + "/song.mp3";
		handOver(new String[] { url }, new String[] { "remote" });
		list().getChildAt(0).performClick();
		host.run(AudioService.class);
		// The row is playing, so restart must reset both the cache's stored progress and the
		// player's position.
		player.seekTo(30000);
		cache.setProgress(url, 30000);

		pick(0, R.string.audio_context_menu_restart);
		assertEquals(0, cache.getItem(url).progress);
		assertEquals(0, player.getPosition());
	}
}
