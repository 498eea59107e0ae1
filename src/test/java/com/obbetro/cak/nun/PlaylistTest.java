/*
 * Checks Playlist, its builder and loader, and AudioItem without any service. Lists are built from
 * the screens' resource arrays or from plain string arrays, then stepped, shuffled, saved,
 * reloaded and passed through a Parcel. One test runs a local HTTP server that serves M3U text, so
 * remote expansion is checked against real network reads, and a latch holds one response so that
 * cancel lands while the builder is still reading. The tests share nothing but the Robolectric
 * application and the files it writes.
 */
package com.obbetro.cak.nun;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The files folder of this application is where the loader saves and reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Audio284590's list: bell, gong (an asset and a playlist of one), a remote file and a live stream. */
	private Playlist audio284590List() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audio284590/playlist_771086_633959_284590";
		return builder.withResources(app, R.array.Audio284590_track_files, R.array.Audio284590_track_titles,
				R.array.Audio284590_track_descriptions, R.array.Audio284590_track_types).build();
	}

	@Test
	public void screenArraysTellTrackKinds() {
		// isExpandable reads each screen's type and file arrays together, and both pairs must
		// report true.
		assertTrue(Playlist.isExpandable(app, R.array.Audio284570_track_types, R.array.Audio284570_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio284590_track_types, R.array.Audio284590_track_files));
		Playlist playlist = audio284590List();
		assertEquals("Audio284590", playlist.folder);
		AudioItem asset = playlist.getItem(0);
		AudioItem remote = playlist.getItem(2);
		// Asset rows are neither cacheable nor show their url; remote-file rows are both and not
		// live, and getUri returns the remote url unchanged.
		assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.showsUrl());
		assertTrue(remote.isCacheable() && remote.showsUrl() && !remote.source.isLive());
		assertTrue(playlist.getItem(3).source.isLive());
		assertEquals(remote.url, playlist.getUri(2));
	}

	@Test
	public void advanceFollowsRepeatMode() {
		Playlist p = audio284590List();
		// A new list has no current track, index -1; a MANUAL step goes to row 0, and previous
		// from row 0 wraps to the last row, 3.
		assertEquals(-1, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(3, p.getCurrentIndex());
		// The user's next wraps; a track that ended with repeat OFF leaves none current.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(3);
		// TRACK_ENDED on the last row under the default repeat mode leaves index -1 and no current
		// item.
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());

		p.setCurrentIndex(3);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 3 to 0; ONE_TRACK keeps row 0 when a track ends, but a MANUAL step
		// still moves to 1.
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertTrue(p.isCurrentIndex(0));
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertTrue(p.isCurrentIndex(1));
	}

	@Test
	public void shuffleDealsAPlayOrderFromTheCurrentTrack() {
		Playlist p = audio284590List();
		Playlist other = audio284590List();
		p.setCurrentIndex(1);
		p.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
		// Shuffling changes only the play order: rows stay in place, so row 1 is still Gong, and
		// the order begins at the current row.
		p.shuffle();
		assertEquals("Gong", p.getItem(1).title);
		Set<Integer> visited = new HashSet<Integer>();
		// Stepping size times visits every row once and returns to row 1, where the deal began.
		for (int i = 0; i < p.size(); i++) {
			visited.add(p.getCurrentIndex());
			p.advance(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(p.size(), visited.size());
		assertEquals(1, p.getCurrentIndex());
		// isSameAs holds against an unshuffled copy while isEqualTo tells the two apart.
		assertTrue(p.isSameAs(other));
		assertFalse(p.isEqualTo(other));
		// other deals from row 1, p from row 2: the same rows in another play order
		other.setCurrentIndex(1);
		other.shuffle();
		p.setCurrentIndex(2);
		p.shuffle();
		assertFalse(p.sharesTracks(other));
	}

	@Test
	public void listBuiltWithShuffleOnDoesNotPlayInRowOrder() {
		// Twenty asset rows, each using its file name as title and description as well.
		String[] files = new String[20];
		String[] types = new String[20];
		for (int i = 0; i < files.length; i++) {
			files[i] = "track" + i + ".mp3";
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio284590/list", "list")
				.addTracks(files, files, files, types);
		// Shuffle set on the builder applies at build time, before any step.
		builder.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
		Playlist p = builder.build();
		boolean inRowOrder = true;
		for (int i = 0; i < p.size(); i++) {
			p.advance(Playlist.AdvanceReason.MANUAL);
			// Records whether each MANUAL step lands on row i, the first going from -1 to row 0.
			inRowOrder &= p.getCurrentIndex() == i;
		}
		assertFalse(inRowOrder);
	}

	@Test
	public void remoteM3uExpandsAndCancelStopsIt() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		// Port 0 takes any free port; every path gets the same M3U body, but slow.m3u first waits
		// on answer.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/slow.m3u")) {
					asked.countDown();
					try {
						answer.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				// One entry with an EXTINF title and a relative path, a blank line, then an
				// absolute url with no EXTINF.
				byte[] body = "#EXTM3U\n#EXTINF:12,First\nmusic/one.mp3\n\nhttps://example.invalid/two.mp3\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
		try {
			// The row expands at build: the relative entry resolves against the M3U's folder, base
			// plus music/one.mp3, and takes its EXTINF title, while the bare url takes its file
			// name as title and the row's description.
			Playlist p = new Playlist.PlaylistBuilder("Audio284604/list", null)
					.addTracks(new String[] { base + "a.m3u" }, new String[] { "A" }, new String[] { "D" },
							new String[] { "playlist" }).build();
			assertEquals(2, p.size());
			assertEquals(base + "music/one.mp3", p.getItem(0).url);
			assertEquals("First", p.getItem(0).title);
			assertEquals("two.mp3", p.getItem(1).title);
			assertEquals(AudioSource.REMOTE_FILE, p.getItem(1).source);
			assertEquals("D", p.getItem(1).description);

			final Playlist.PlaylistBuilder slow = new Playlist.PlaylistBuilder("Audio284604/list", null)
					.addTracks(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u" },
							new String[] { "A" }, new String[] { "D" }, new String[] { "playlist" });
			// Starts as p, so null afterwards proves the cancelled build returned null.
			final Playlist[] built = { p };
			Thread worker = new Thread() {
				@Override
				public void run() {
					built[0] = slow.build();
				}
			};
			// The builder reports pending before build, running while blocked in the slow read,
			// and cancelled after cancel().
			assertTrue(slow.isPending());
			worker.start();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			assertTrue(slow.isRunning());
			// Cancel arrives while the response is held; answer then lets it through so the build
			// sees the cancel and returns.
			slow.cancel();
			answer.countDown();
			worker.join(10000);
			assertNull(built[0]);
			assertTrue(slow.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loaderKeepsPositionAndOrderAndFailsOnGarbage() throws Exception {
		Playlist p = audio284590List();
		p.setCurrentIndex(2);
		p.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
		p.shuffle();
		p.getItem(0).artist = "Sample Choir";
		new Playlist.PlaylistLoader(p).save(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		Playlist back = loader.toPlaylist(app);
		// The loader restores the current row, 2, the field set by hand and the shuffled order,
		// and stamps the save time within the last minute.
		assertEquals(2, back.getCurrentIndex());
		assertEquals("Sample Choir", back.getItem(0).artist);
		assertTrue(back.sharesTracks(p));
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);

		FileOutputStream out = app.openFileOutput("bad.json", 0);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		loader = new Playlist.PlaylistLoader();
		// Text that is not JSON leaves the loader failed; load itself does not throw.
		loader.load(app, "bad.json");
		assertTrue(loader.isFailed());
	}

	@Test
	public void audioItemTravelsInAParcel() {
		AudioItem item = audio284590List().getItem(2);
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		// Write, rewind to 0, then read back with AudioItem's own class loader.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(back.isSameTrack(item));
		assertEquals("2020", back.year);
		assertEquals(AudioSource.REMOTE_FILE, back.source);
		// sameTrack tells an item apart from AudioItem.empty().
		assertFalse(AudioItem.sameTrack(item, AudioItem.empty()));
	}
}
