/*
 * Drives the per-screen playlist manager services under Robolectric with hand-built intents, then
 * checks the broadcasts they send, the static playlist they keep and the status they store. Each
 * test builds an action from the screen name and a verb, puts extras under one shared prefix, runs
 * the intent with buildIntentService or calls onStartCommand and onHandleIntent directly, and
 * reads the newest broadcast from the shadow application. The managers hold their list in static
 * fields, so setUp clears them before every test. In the cancel tests the order matters: CANCEL
 * must reach onStartCommand before, or in the middle of, the EXPAND that onHandleIntent handles.
 */
package com.obbetro.cak.nun;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra name is this prefix plus a suffix such as FILENAME, STATUS or PLAYLIST_ID,
	 * whatever the screen; only the action carries the screen name.
	 */
	private static final String EXTRA = "com.obbetro.cak.nun.PlaylistManager.extra.";
	/**
	 * The key given to Audio284570's list; the PLAYLIST_ID extras on expand and error broadcasts
	 * are checked against it.
	 */
	private static final String KEY_570 = "Audio284570/playlist_771086_633959_284570";
	private Application app;

	@Before
	public void setUp() {
		// The shadow of this application records every broadcast sent, which broadcasts() and
		// last() read.
		app = RuntimeEnvironment.getApplication();
		// The playlists are held in static state, so without this reset a list from an earlier
		// test could satisfy a later LOAD or cancel check.
		Audio284570_PlaylistManager.setCurrentPlaylist(null);
		Audio284604_PlaylistManager.setCurrentPlaylist(null);
		Audio284611_PlaylistManager.setCachedPlaylist(null);
	}

	/**
	 * The action is the package, the screen, .PlaylistManager.action. and the verb, e.g.
	 * Audio284570 with LOAD gives com.obbetro.cak.nun.Audio284570.PlaylistManager.action.LOAD; a
	 * null filename still puts the extra, as the CANCEL intents do.
	 */
	private static Intent intent(String screen, String action, String filename) {
		Intent intent = new Intent("com.obbetro.cak.nun." + screen + ".PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/** The intent Audio284570.expandPlaylist sends, after it set the manager's empty playlist. */
	private Intent expand570(Context screen) {
		// The builder gets only a key, so the manager starts from an empty list with that key, and
		// the broadcasts echo it back.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		builder.key = KEY_570;
		// This must be set before the intent is handled, because the tests read the expanded rows
		// back from the manager's current playlist rather than from the intent.
		Audio284570_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = intent("Audio284570", "EXPAND", "Audio284570_playlist.json");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio284570_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio284570_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio284570_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio284570_track_types);
		// With this flag the handler also writes the expanded list to FILENAME, so PLAYLIST_SAVED
		// is sent after PLAYLIST_EXPANDED; the first test relies on that order.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent load570(String filename) {
		Intent intent = intent("Audio284570", "LOAD", filename);
		// 86400000 ms is 24 hours, the oldest a saved file may be; the stale test writes a
		// timestamp 25 hours back to fall outside it.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		return intent;
	}

	private List<Intent> broadcasts() {
		// The list is in send order, so its last element is the newest broadcast.
		return shadowOf(app).getBroadcastIntents();
	}

	/**
	 * Fails unless something was sent and the newest action ends with .broadcast. plus the suffix,
	 * then returns that intent so its extras can be checked.
	 */
	private Intent last(String suffix) {
		List<Intent> sent = broadcasts();
		assertFalse("no broadcast", sent.isEmpty());
		Intent intent = sent.get(sent.size() - 1);
		assertTrue(intent.getAction(), intent.getAction().endsWith(".broadcast." + suffix));
		return intent;
	}

	/**
	 * Joins titles in row order with a bar after each, e.g. rows Intro and Dawn give Intro|Dawn|,
	 * so one string compare checks both order and count.
	 */
	private static String titles(Playlist playlist) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			text.append(playlist.getItem(i).title).append('|');
		}
		return text.toString();
	}

	@Test
	public void expandSavesThenLoadReadsItBack() {
		// handleIntent runs onHandleIntent on this thread, so everything below sees the finished
		// expand and save.
		Robolectric.buildIntentService(Audio284570_PlaylistManager.class, expand570(app)).create().handleIntent();

		// The save follows the expand, so PLAYLIST_EXPANDED is second to last and PLAYLIST_SAVED
		// last.
		Intent expanded = broadcasts().get(broadcasts().size() - 2);
		assertTrue(expanded.getAction().endsWith(".broadcast.PLAYLIST_EXPANDED"));
		assertEquals(KEY_570, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio284570_PlaylistManager.getCurrentPlaylist();
		// The M3U entry gave way to the two tracks it lists, beside it in the folder.
		assertEquals("Intro|Dawn|Noon|Live radio|Daybreak|", titles(playlist));
		assertEquals("Audio284570", playlist.folder);
		assertEquals("dawn.mp3", playlist.getItem(1).url);
		assertTrue(playlist.getItem(1).isAsset());
		assertTrue(playlist.getItem(3).source.isLive());
		last("PLAYLIST_SAVED");
		assertTrue(new File(app.getFilesDir(), "Audio284570_playlist.json").exists());
		assertEquals(LoadStatus.SAVED, Audio284570_PlaylistManager.getStoredStatus(app));

		// Clearing the static list makes the LOAD below prove that the rows were rebuilt from the
		// file.
		Audio284570_PlaylistManager.setCurrentPlaylist(null);
		Robolectric.buildIntentService(Audio284570_PlaylistManager.class, load570("Audio284570_playlist.json"))
				.create().handleIntent();
		last("PLAYLIST_LOADED");
		Playlist loaded = Audio284570_PlaylistManager.getCurrentPlaylist();
		assertEquals("Intro|Dawn|Noon|Live radio|Daybreak|", titles(loaded));
		assertTrue(loaded.isSameAs(playlist));
		// A load within the 24-hour limit stores FRESH and leaves the manager neither loading nor
		// expanding.
		assertEquals(LoadStatus.FRESH, Audio284570_PlaylistManager.getStoredStatus(app));
		assertFalse(Audio284570_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception {
		// A name with no file behind it ends with PLAYLIST_NOT_LOADED and STATUS NOT_FOUND.
		Robolectric.buildIntentService(Audio284570_PlaylistManager.class, load570("none.json")).create().handleIntent();
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = KEY_570;
		// Writes a valid file straight through the loader, without the service, so that its
		// timestamp can then be aged.
		new Playlist.PlaylistLoader(builder.withResources(app, R.array.Audio284570_track_files,
				R.array.Audio284570_track_titles, R.array.Audio284570_track_descriptions,
				R.array.Audio284570_track_types).build()).save(app, "old.json");
		File file = new File(app.getFilesDir(), "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Now minus 90000000 ms is 25 hours back, one hour past load570's limit, so the load must
		// report STALE.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		out.close();

		Robolectric.buildIntentService(Audio284570_PlaylistManager.class, load570("old.json")).create().handleIntent();
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// setUp left the list null, and a stale file must not set one.
		assertNull(Audio284570_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelDuringExpansionEndsIt() throws Exception {
		// reading opens when the worker reaches the asset read; release holds it there until
		// CANCEL has been delivered.
		final CountDownLatch reading = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The screen's context; expansion opens the M3U asset through it and waits there.
		Context screen = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				// Returning itself means a call through getApplicationContext() still reaches the
				// blocking getAssets below.
				return this;
			}

			@Override
			public AssetManager getAssets() {
				// Tells the test the read has begun, then blocks up to 10 seconds, holding the
				// expansion mid-read while CANCEL is sent.
				reading.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return super.getAssets();
			}
		};
		final Intent expand = expand570(screen);
		// Kept so the test can check that a cancelled expansion leaves this same object in place.
		Playlist empty = Audio284570_PlaylistManager.getCurrentPlaylist();
		// get() returns the created service without handling the intent, so the EXPAND can run on
		// its own thread while CANCEL comes from this one.
		final Audio284570_PlaylistManager service =
				Robolectric.buildIntentService(Audio284570_PlaylistManager.class, expand).create().get();
		Thread worker = new Thread() {
			@Override
			public void run() {
				service.onHandleIntent(expand);
			}
		};
		worker.start();
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		assertTrue(Audio284570_PlaylistManager.isExpanding(app));
		// The manager must act on CANCEL inside onStartCommand, since its worker is still busy
		// with the EXPAND; start id 2 follows the EXPAND's.
		service.onStartCommand(intent("Audio284570", "CANCEL", null), 0, 2);
		// The read is let go only after the cancel, so the expansion resumes already cancelled.
		release.countDown();
		// The bounded join makes a hung worker fail the asserts below instead of blocking the run.
		worker.join(10000);

		Intent error = last("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(KEY_570, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The expansion ended with an ERROR carrying the key, without replacing the playlist, and
		// stored CANCELLED_EXPANDING.
		assertSame(empty, Audio284570_PlaylistManager.getCurrentPlaylist());
		assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio284570_PlaylistManager.getStoredStatus(app));
	}

	/** A CANCEL taken before an EXPAND is handled ends it as cancelled, with a single error. */
	@Test
	public void cancelBeforeExpansionEndsItWithOneError() {
		Intent expand570 = expand570(app);
		Audio284570_PlaylistManager m570 =
				Robolectric.buildIntentService(Audio284570_PlaylistManager.class, expand570).create().get();
		// CANCEL comes before onHandleIntent starts; the count taken next lets the test check that
		// the EXPAND then adds exactly one broadcast.
		m570.onStartCommand(intent("Audio284570", "CANCEL", null), 0, 1);
		int sent = broadcasts().size();
		m570.onHandleIntent(expand570);
		assertEquals(sent + 1, broadcasts().size());
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio284570_PlaylistManager.getStoredStatus(app));

		// The same rule for Audio284604, whose EXPAND carries only a filename and whose status is
		// read with readStatus.
		Audio284604_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio284604/list", "list").build());
		Intent expand604 = intent("Audio284604", "EXPAND", "Audio284604_playlist.json");
		Audio284604_PlaylistManager m604 =
				Robolectric.buildIntentService(Audio284604_PlaylistManager.class, expand604).create().get();
		m604.onStartCommand(intent("Audio284604", "CANCEL", null), 0, 1);
		sent = broadcasts().size();
		m604.onHandleIntent(expand604);
		assertEquals(sent + 1, broadcasts().size());
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio284604_PlaylistManager.readStatus(app));
	}

	/** A file that is not a saved playlist fails the load: the status says so and no load is left running. */
	@Test
	public void unreadableFileEndsTheLoadAsAnError() throws Exception {
		// openFileOutput puts the text in the files folder the managers read from.
		FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		out.close();

		Robolectric.buildIntentService(Audio284570_PlaylistManager.class, load570("bad.json")).create().handleIntent();
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio284570_PlaylistManager.isLoadingOrExpanding(app));

		// Audio284590 and Audio284604 get a LOAD with no max-age extra and must fail the same way
		// and leave no load running.
		Robolectric.buildIntentService(Audio284590_PlaylistManager.class, intent("Audio284590", "LOAD", "bad.json"))
				.create().handleIntent();
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio284590_PlaylistManager.isLoadingOrExpanding(app));

		Robolectric.buildIntentService(Audio284604_PlaylistManager.class, intent("Audio284604", "LOAD", "bad.json"))
				.create().handleIntent();
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio284604_PlaylistManager.isLoadingOrExpanding(app));
	}

	/** 611 reads the loader under its own names and keeps its list in getCachedPlaylist. */
	@Test
	public void manager611SavesAndLoads() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audio284611/playlist_771086_633959_284611";
		Playlist playlist = builder.withResources(app, R.array.Audio284611_track_files,
				R.array.Audio284611_track_titles, R.array.Audio284611_track_descriptions,
				R.array.Audio284611_track_types).build();
		// SAVE writes whatever list is cached, so it must be set before the intent is handled.
		Audio284611_PlaylistManager.setCachedPlaylist(playlist);
		Robolectric.buildIntentService(Audio284611_PlaylistManager.class,
				intent("Audio284611", "SAVE", "Audio284611_playlist.json")).create().handleIntent();
		last("PLAYLIST_SAVED");
		assertEquals(LoadStatus.SAVED, Audio284611_PlaylistManager.readStatus(app));

		// Cleared so the titles below can only come from the file.
		Audio284611_PlaylistManager.setCachedPlaylist(null);
		Robolectric.buildIntentService(Audio284611_PlaylistManager.class,
				intent("Audio284611", "LOAD", "Audio284611_playlist.json")).create().handleIntent();
		last("PLAYLIST_LOADED");
		// Four rows come back in their saved order, and the manager no longer reports loading.
		assertEquals("Beep|Chirp|Live radio|Whistle|", titles(Audio284611_PlaylistManager.getCachedPlaylist()));
		assertFalse(Audio284611_PlaylistManager.isLoading(app));
	}
}
