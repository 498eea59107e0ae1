package com.obbetro.cak.nun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives Audio284604 as the app joins it: the playlist manager and the player service get the
 * intents the screen sends, the player is bound to it, and rows are tapped and long-pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284604Test {

	private Application app;
	private AudioService service;
	private Audio284604_PlaylistManager manager;
	private ActivityController<Audio284604> controller;
	private Audio284604 activity;
	private HttpServer server;
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent("com.obbetro.cak.nun.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(app, AudioService.class), service.onBind(bind));
		manager = Robolectric.buildService(Audio284604_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
		DataSource.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio284604.class).setup();
		activity = controller.get();
		runServices();
	}

	/** Hands each started service intent to the manager or the player, as the system would. */
	private void runServices() {
		idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				manager.onHandleIntent(intent);
			}
			idle();
		}
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Long-presses the row and picks Track info from the menu the screen and adapter build. */
	private void trackInfo(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) entry = menu.getItem(i);
		}
		activity.onContextItemSelected(entry);
	}

	/** Waits for the info dialog (dialog 2) while lookups finish on their threads. */
	private AlertDialog infoDialog() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** A saved list (younger than a day), so the screen loads it instead of expanding its arrays. */
	private void saveList(String liveUrl) throws Exception {
		Playlist list = new Playlist.PlaylistBuilder("Audio284604/playlist_771086_633959_284604", null).addTracks(
			new String[] { "river.mp3", "gone.mp3", liveUrl },
			new String[] { "River", "Gone", "Radio" },
			new String[] { "A river.", "Not packaged.", "On air." },
			new String[] { "asset", "asset", "live" }).build();
		new Playlist.PlaylistLoader(list).save(app, "Audio284604_playlist.json");
	}

	/** Serves a status page at /7.html on 127.0.0.1; returns the stream url. */
	private String serve(final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void startsUnderItsTitleWithItsTracksExpandedAndSaved() {
		start();

		assertEquals("Audio 284604", activity.getTitle().toString());
		// the playlist entry water.m3u gives way to the tracks it lists
		String[] titles = { "River", "Rain", "Sea", "Tide" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
		}
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(app.getFileStreamPath("Audio284604_playlist.json").exists());
	}

	@Test
	public void tappedRowPlaysThroughTheBoundService() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/remote/tide.mp3"),
			new ShadowMediaPlayer.MediaInfo(10000, 0));
		start();

		row(3).performClick();
		runServices();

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
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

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

		assertTrue(restored != shown);
		assertEquals("Gone", text(restored.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Not packaged.", text(restored.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void liveRowShowsTheStreamStatus() throws Exception {
		saveList(serve("<html><body>12,1,40,100,9,128,Artist - Song</body></html>"));
		start();

		trackInfo(2);
		View info = infoDialog().getWindow().getDecorView();

		String lineBreak = System.getProperty("line.separator");
		assertEquals("Radio" + lineBreak + lineBreak + "Artist - Song", text(info, R.id.title_text));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("The stream is online."));
		assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
		assertTrue(status, status.endsWith("Bitrate: 128 kbit/s"));
		assertNull(text(info, R.id.artist_text));
		assertEquals("On air.", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamWhosePageFailedIsNotAskedAgain() throws Exception {
		saveList(serve("<html><body>Welcome</body></html>"));
		start();

		trackInfo(2);
		for (int i = 0; i < 500 && activity.lastBadHtml == null; i++) {
			Thread.sleep(10);
			idle();
		}
		ShadowDialog.getLatestDialog().cancel();
		idle();
		trackInfo(2);
		View info = infoDialog().getWindow().getDecorView();

		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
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

		activity.showDialog(3);
		idle();

		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
		// no info dialog was made; the last one is the waiting dialog
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
