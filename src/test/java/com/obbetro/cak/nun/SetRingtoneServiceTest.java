/*
 * Runs SetRingtoneService against a fake media provider registered under the media authority. Each
 * test checks which broadcast the service sends, which default sound RingtoneManager then points
 * at, and what row and bytes the provider received. setSound starts the service with the item,
 * folder and type extras and polls the main looper until both the broadcast and a toast have
 * appeared. Asset sound comes from the app's assets under the given folder, remote sound from a
 * local HTTP server.
 */
package com.obbetro.cak.nun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Takes the place of the system's MediaStore: each inserted row's file lives in a temp folder. */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Each insert appends a row and returns the given uri plus its 1-based position, e.g. the
		 * third insert returns .../3; row and file use that last segment to look it up.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		/**
		 * Created in onCreate as a fresh temporary folder.
		 */
		File dir;

		@Override public boolean onCreate() {
			try {
				dir = Files.createTempDirectory("media").toFile();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			return true;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}
		ContentValues row(Uri uri) { return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1); }
		File file(Uri uri) { return new File(dir, uri.getLastPathSegment()); }
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens dir/<last segment> with the caller's mode string turned into flags, so bytes
			// the service writes there can be read back through file().
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Query, update and delete do nothing: query returns null and the others report zero rows.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private Application context;
	private FakeMediaStore media;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The authority is media, so content uris the service builds from MediaStore resolve to
		// this fake.
		media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		// Records the action of every RINGTONE_SET or ERROR broadcast; the filter also carries the
		// DEFAULT category.
		IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.obbetro.cak.nun.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction()); }
		}, filter);
	}

	/** Starts the service as the screens do and waits for its broadcast. */
	private String setSound(AudioItem item, String folder, int type) throws Exception {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE", type);
		// Counts taken before the start, so the wait below looks only for what this call adds.
		int before = broadcasts.size();
		int toasts = ShadowToast.shownToastCount();
		// startCommand runs onStartCommand, but the outcome arrives later, so the loop below polls
		// for it.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The toast is posted after the broadcast, so both are waited for.
		for (int i = 0; i < 500 && (broadcasts.size() == before || ShadowToast.shownToastCount() == toasts); i++) {
			// Up to 500 rounds of 10 ms, about 5 seconds, each draining the main looper so posted
			// work can run.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast this call added; if none came the index is out of range and the test
		// fails.
		return broadcasts.get(before);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void assetTrackBecomesDefaultRingtoneNotificationAndAlarmInTurn() throws Exception {
		AudioItem item = new AudioItem("bell.mp3", "Bell", "", AudioSource.ASSET);
		// The expected bytes come from the folder plus file name, the same pair the service gets
		// through AUDIO_FOLDER and the item's url.
		byte[] sound = read(context.getAssets().open("Audio284590/bell.mp3"));
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM};

		// Each type must add one row in its standard folder, with the title and the matching kind
		// flag set, hold the asset bytes, and become that type's default; three passes leave three
		// rows.
		for (int i = 0; i < types.length; i++) {
			assertEquals("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET", setSound(item, "Audio284590", types[i]));

			Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			ContentValues row = media.row(set);
			assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(row.getAsBoolean(kinds[i]));
			assertArrayEquals(sound, read(new FileInputStream(media.file(set))));
			// The toast names the track's title.
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Bell"));
		}
		assertEquals(3, media.rows.size());
	}

	@Test
	public void remoteTrackIsCopiedFromItsUrl() throws Exception {
		final byte[] sound = "ID3 remote sound".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sounds/chime.mp3", exchange -> {
			exchange.sendResponseHeaders(200, sound.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(sound);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/chime.mp3";
			AudioItem item = new AudioItem(url, "Chime", "", AudioSource.REMOTE_FILE);

			assertEquals("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET",
				setSound(item, "Audio284590", RingtoneManager.TYPE_ALARM));

			Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
			// The display name is the url's last path segment, chime.mp3.
			assertEquals("chime.mp3", media.row(set).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertArrayEquals(sound, read(new FileInputStream(media.file(set))));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreadableTrackBroadcastsErrorAndSetsNothing() throws Exception {
		AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioSource.ASSET);

		assertEquals("com.obbetro.cak.nun.SetRingtoneService.ERROR",
			setSound(item, "Audio284590", RingtoneManager.TYPE_RINGTONE));

		// A missing asset leaves no default and no row, while the toast still names the track.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals(0, media.rows.size());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Missing"));
	}
}
