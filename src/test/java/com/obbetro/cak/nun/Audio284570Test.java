package com.obbetro.cak.nun;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio284570 as a user drives it: the real player and cache services are bound, and the
 * services the screen starts (playlist manager, player, downloader) are run from its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284570Test {

	private Application app;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio284570> controller;
	private Audio284570 screen;
	private HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio284570_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// the intents the screen binds with
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.obbetro.cak.nun.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the next service the app started of that class, as the system would hand it over. */
	private Service run(Class<? extends Service> type) {
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
			assertNotNull("no " + type.getSimpleName() + " started", started);
		} while (!type.getName().equals(started.getComponent().getClassName()));
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(getClass().getClassLoader());
		Service service = type == AudioService.class ? player : Robolectric.buildService(type, copy).create().get();
		if (service instanceof Audio284570_PlaylistManager)
			((Audio284570_PlaylistManager)service).onHandleIntent(copy);
		else
			service.onStartCommand(copy, 0, 1);
		idle();
		return service;
	}

	/** Opens the screen; its list is loaded or, the first time, expanded by its manager. */
	private void open() {
		controller = Robolectric.buildActivity(Audio284570.class).setup();
		screen = controller.get();
		idle();
		run(Audio284570_PlaylistManager.class); // LOAD: no saved list yet
		run(Audio284570_PlaylistManager.class); // EXPAND
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		View window = screen.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 720, 1280);
		return list;
	}

	/** Long-presses a row and picks the context menu entry with that label. */
	private void pick(int row, int label) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (screen.getString(label).equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				idle();
				return;
			}
		}
		fail("no entry " + screen.getString(label) + " on row " + row);
	}

	private String text(View root, int id) {
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTitleControlsAndExpandedTracksAndSavesOnStop() {
		open();
		assertEquals(screen.getString(R.string.Audio284570_activity_title), screen.getTitle().toString());
		assertNotNull(screen.findViewById(R.id.seekbar));
		RecyclerView list = list();
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Dawn", text(list.getChildAt(1), R.id.row_title));

		controller.pause().stop();
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals("com.obbetro.cak.nun.Audio284570.PlaylistManager.action.SAVE", save.getAction());
	}

	@Test
	public void tappedRowPlaysThroughThePlayer() {
		open();
		list().getChildAt(1).performClick();
		run(AudioService.class);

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
		controller.pause().stop().destroy();

		Audio284570 again = Robolectric.buildActivity(Audio284570.class).setup().get();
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
		Dialog info = null;
		for (int i = 0; i < 200 && info == null; i++) {
			Thread.sleep(10);
			idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null)
				info = latest;
		}
		assertNotNull("no track info dialog", info);
		assertEquals("Intro", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short opening track.", text(info.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void cachingARemoteRowDownloadsItAndMarksTheRow() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			byte[] body = "ID3 pretend audio".getBytes();
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		open();
		// The manager hands over a list with a remote track, as after a refresh.
		Audio284570_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio284570/list", "list")
				.addTracks(new String[] { url }, new String[] { "Song" }, new String[] { "" },
						new String[] { "remote" }).build());
		Intent expanded = new Intent("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		expanded.addCategory(Intent.CATEGORY_DEFAULT);
		app.sendBroadcast(expanded);
		idle();

		pick(0, R.string.audio_context_menu_cache);
		run(FileDownloader.class);
		for (int i = 0; i < 300 && !cache.isCached(url); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(cache.isCached(url));
		assertTrue(new File(cache.getFilePath(url)).exists());
		assertEquals(screen.getString(R.string.track_cached), text(list().getChildAt(0), R.id.row_cache_state));
	}
}
