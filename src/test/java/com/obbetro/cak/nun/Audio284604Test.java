/*
 * Robolectric tests for Audio284604, with only the player service bound and the playlist manager's
 * intents handled on the test thread. Each test either lets the screen expand its built-in tracks
 * or first writes a saved list with an asset, a missing asset and a live stream, then starts the
 * screen. Rows are tapped to play through the service or long-pressed for track info. The tests
 * check the info dialog's fields, the wake lock it holds, the status page request count for live
 * streams, and how the dialog is rebuilt after recreate. tearDown closes the host and resets the
 * shadow data source state.
 */
package com.obbetro.cak.nun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obbetro.cak.nun.AppHost.await;
import static com.obbetro.cak.nun.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives Audio284604 as the app joins it: the playlist manager and the player service get the
 * intents the screen sends, the player is bound to it, and rows are tapped and long-pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284604Test {

	private AppHost host;
	private Application app;
	private AudioService service;
	private ActivityController<Audio284604> controller;
	private Audio284604 activity;
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() {
		// the screen binds only the player
		host = new AppHost(AudioService.class);
		app = host.app;
		service = host.service(AudioService.class);
		host.handleInline(Audio284604_PlaylistManager.class, Audio284604_PlaylistManager::onHandleIntent);
	}

	@After
	public void tearDown() {
		host.close();
		// DataSource.reset clears the file descriptor transform set in the asset test, so later
		// tests key descriptors the default way.
		DataSource.reset();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio284604.class).setup();
		activity = controller.get();
		host.runStarted();
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition yields a holder only for rows that have been laid out;
		// the tests use positions 0 to 4.
		return AppHost.list(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// Returns null for a hidden field, so assertNull checks that a field is not shown and
		// assertEquals checks its text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Long-presses the row and picks Track info from the menu the screen and adapter build. */
	private void trackInfo(int position) {
		AppHost.pick(activity, position, R.string.audio_context_menu_track_info);
	}

	/** Waits for the info dialog (dialog 2) while lookups finish on their threads. */
	private AlertDialog infoDialog() throws InterruptedException {
		// The lookup runs on other threads, so this polls until the latest dialog is a showing
		// AlertDialog and not the waiting progress dialog.
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A saved list (younger than a day), so the screen loads it instead of expanding its arrays. */
	private void saveList(String liveUrl) throws Exception {
		// Row 1 names an asset that is not packaged and row 2 is the given live url, so tests can
		// reach the missing-asset and live-stream paths by position.
		Playlist list = new Playlist.PlaylistBuilder("Audio284604/playlist_771086_633959_284604", null).addTracks(
			new String[] { "river.mp3", "gone.mp3", liveUrl },
			new String[] { "River", "Gone", "Radio" },
			new String[] { "A river.", "Not packaged.", "On air." },
			new String[] { "asset", "asset", "live" }).build();
		// The list is written to the app's private files before start, so the manager's load finds
		// it and does not expand the arrays.
		new Playlist.PlaylistLoader(list).save(app, "Audio284604_playlist.json");
	}

	/** Serves a status page at /7.html on 127.0.0.1; returns the stream url. */
	private String serve(final String page) throws Exception {
		// Each hit is counted in statusRequests before the page is returned as UTF-8 bytes.
		return host.serve("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			AppHost.reply(exchange, page.getBytes("UTF-8"));
		}) + "/;stream.mp3";
	}

	@Test
	public void startsUnderItsTitleWithItsTracksExpandedAndSaved() {
		start();

		assertEquals("Audio 284604", activity.getTitle().toString());
		// the playlist entry water.m3u gives way to the tracks it lists
		String[] titles = { "River", "Rain", "Sea", "Tide", "Live radio" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
		}
		assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(app.getFileStreamPath("Audio284604_playlist.json").exists());
	}

	@Test
	public void tappedRowPlaysThroughTheBoundService() {
		// Only the Tide source has a length of 10000 ms, so only that row is set up to be prepared
		// and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/remote/tide.mp3"),
			new ShadowMediaPlayer.MediaInfo(10000, 0));
		start();

		row(3).performClick();
		// The tap starts the player with an intent, and runStarted delivers it before the
		// service's state is checked.
		host.runStarted();

		assertTrue(service.isPlaying());
		assertEquals("Tide", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.row_play_state).getVisibility());
	}

	@Test
	public void assetRowShowsItsTagsWhileHoldingTheWakeLock() throws Exception {
		// An asset is opened by descriptor; its offset in the package names the exact source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor river = app.getAssets().openFd("Audio284604/river.mp3");
		DataSource source = DataSource.toDataSource(river.getFileDescriptor(), river.getStartOffset(), river.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The live row is never looked up in this test, so its url only has to fill the list.
		saveList("http://127.0.0.1:1/;stream.mp3");
		start();

		trackInfo(0);
		View info = infoDialog().getWindow().getDecorView();

		assertEquals("River", text(info, R.id.title_text));
		assertEquals("Band", text(info, R.id.artist_text));
		assertEquals("Record", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals("A river.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
		// The wake lock is held while the info dialog shows.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Pressing OK and idling releases the wake lock.
		infoDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void openInfoDialogGetsItsFieldsBackAfterARestart() throws Exception {
		saveList("http://127.0.0.1:1/;stream.mp3");
		start();
		trackInfo(1);
		AlertDialog shown = infoDialog();

		controller.recreate();
		activity = controller.get();
		// as the system restores a managed dialog that was showing (Robolectric does not)
		activity.showDialog(2);
		AlertDialog restored = infoDialog();

		// A different instance shows that the new screen built its own dialog rather than reusing
		// the old one, and refilled it from the restored item.
		assertTrue(restored != shown);
		assertEquals("Gone", text(restored.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Not packaged.", text(restored.getWindow().getDecorView(), R.id.description_text));
		// the old screen released the wake lock; the new one holds it while the dialog shows
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void liveRowShowsTheStreamStatus() throws Exception {
		saveList(serve("<html><body>12,1,40,100,9,128,Artist - Song</body></html>"));
		start();

		trackInfo(2);
		View info = infoDialog().getWindow().getDecorView();

		String lineBreak = System.getProperty("line.separator");
		// The live title joins the row title, a blank line and the song from the page.
		assertEquals("Radio" + lineBreak + lineBreak + "Artist - Song", text(info, R.id.title_text));
		String status = text(info, R.id.shoutcast_text);
		// The status text is passed as the message, so a failure prints what was shown.
		assertTrue(status, status.startsWith("The stream is online."));
		assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
		assertTrue(status, status.endsWith("Bitrate: 128 kbit/s"));
		assertNull(text(info, R.id.artist_text));
		assertEquals("On air.", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamWhosePageFailedIsNotAskedAgain() throws Exception {
		// This page lacks the comma-separated status line, so the lookup fails and the screen
		// records the url as bad.
		String url = serve("<html><body>Welcome</body></html>");
		saveList(url);
		start();

		trackInfo(2);
		// the failure ends in the item's own info
		View info = infoDialog().getWindow().getDecorView();
		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals(url, activity.lastBadUrl);
		infoDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		trackInfo(2);
		info = infoDialog().getWindow().getDecorView();
		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		// The second lookup reused the recorded bad url, so only one page request was made.
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
		saveList("http://127.0.0.1:1/;stream.mp3");
		start();

		trackInfo(1);
		View info = infoDialog().getWindow().getDecorView();

		assertEquals("Gone", text(info, R.id.title_text));
		assertEquals("Not packaged.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
	}

	@Test
	public void lookupWithNoItemShowsTheErrorToast() {
		start();

		// Dialog 3 is the waiting dialog. Showing it with no row picked leaves the lookup with no
		// item, so it ends in the error toast.
		activity.showDialog(3);
		idle();

		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
		// no info dialog was made; the last one is the waiting dialog
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
