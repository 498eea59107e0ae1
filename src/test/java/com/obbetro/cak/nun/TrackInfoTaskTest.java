/*
 * Runs the track-info AsyncTasks under Robolectric and records what they report through one
 * callback object. Live-stream lookups fetch a status page from a local HTTP server, while the
 * file and remote lookups read tags that ShadowMediaMetadataRetriever was primed with for the same
 * data source. finish polls the main looper until a task is FINISHED, so its onPostExecute or
 * onCancelled has run before the counts are checked.
 */
package com.obbetro.cak.nun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	/**
	 * A latch at zero is already open, so serve answers at once unless a test passes its own gate.
	 */
	private final CountDownLatch release = new CountDownLatch(0);

	/** Records what a lookup reports. */
	static class Result implements LiveStreamInfoTask.ResultCallback, TrackInfoCallback {
		int calls;
		StreamInfo info;
		TrackInfo trackInfo;
		String errorUrl;
		int errorCode;

		@Override public void onResult(StreamInfo info) { calls++; this.info = info; }
		@Override public void onError(String url, int code) { calls++; errorUrl = url; errorCode = code; }
		@Override public void onTrackInfo(TrackInfo trackInfo) { calls++; this.trackInfo = trackInfo; }
	}

	/** Serves one page at /7.html only, after the latch opens; returns the stream url. */
	private String serve(final int status, final String page, final CountDownLatch gate) throws Exception {
		// Port 0 takes any free port; the server is stopped after each test.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The root url with ;stream.mp3 appended; since only /7.html is served, the task must ask
		// that path at the same host.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Waits until the task's end has run on the main thread (onPostExecute or onCancelled). */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, draining the main looper each time.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void statusPageAtStreamHostGivesStreamInfo() throws Exception {
		// The comma fields read in order: current 12, status 1, peak 40, max 100, unique 9,
		// bitrate 128, and the rest, commas included, as the song title.
		String url = serve(200,
			"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Artist - Song, live</body></html>", release);
		Result result = new Result();

		LiveStreamInfoTask task = new LiveStreamInfoTask(result);
		task.execute(new String[]{url});
		finish(task);

		assertEquals(1, result.calls);
		assertEquals("Artist - Song, live", result.info.getSongTitle());
		assertEquals(12, result.info.currentListeners);
		assertEquals(1, result.info.status);
		assertEquals(40, result.info.peakListeners);
		assertEquals(100, result.info.maxListeners);
		assertEquals(9, result.info.uniqueListeners);
		assertEquals(128, result.info.bitrate);
	}

	@Test
	public void pageThatIsNoStatusLineGivesErrorMinusOneWithStreamUrl() throws Exception {
		String url = serve(200, "<html><body>Welcome</body></html>", release);
		Result result = new Result();

		LiveStreamInfoTask task = new LiveStreamInfoTask(result);
		task.execute(url);
		finish(task);

		// the error, then a null result that ends the wait
		assertEquals(2, result.calls);
		assertNull(result.info);
		assertEquals(url, result.errorUrl);
		// -1 with the stream url for a page without the status fields.
		assertEquals(-1, result.errorCode);
	}

	@Test
	public void httpErrorGivesMinusThree() throws Exception {
		String url = serve(404, "not here", release);
		Result result = new Result();

		LiveStreamInfoTask task = new LiveStreamInfoTask(result);
		task.execute(url);
		finish(task);

		assertEquals(2, result.calls);
		assertNull(result.info);
		assertEquals(url, result.errorUrl);
		// -3 with the stream url for a 404 response.
		assertEquals(-3, result.errorCode);
	}

	@Test
	public void cancelledLookupReportsNothing() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		String url = serve(200, "<body>1,1,1,1,1,128,Song</body>", gate);
		Result result = new Result();

		TrackInfoTask<?, ?> task = new LiveStreamInfoTask(result);
		((LiveStreamInfoTask) task).execute(url);
		// Cancelled while the server holds the response; opening the gate lets the read end, and
		// no result or error may be reported.
		task.cancel(true);
		gate.countDown();
		finish(task);

		assertEquals(0, result.calls);
	}

	@Test
	public void assetTagsComeBackInTrackInfo() throws Exception {
		// as the screens open it: the playlist folder, then the item's url
		AssetFileDescriptor descriptor =
			RuntimeEnvironment.getApplication().getAssets().openFd("Audio284590/bell.mp3");
		// Tags are keyed on the descriptor, offset and length the task uses, or the shadow would
		// find nothing.
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
			descriptor.getStartOffset(), descriptor.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Result result = new Result();

		FileInfoTask task = new FileInfoTask(result);
		task.execute(new AssetFileDescriptor[]{descriptor});
		finish(task);

		assertEquals(1, result.calls);
		assertEquals("Band", result.trackInfo.artist);
		assertEquals("Record", result.trackInfo.album);
		assertEquals("1999", result.trackInfo.year);
	}

	@Test
	public void remoteTagsComeBackInTrackInfo() throws Exception {
		String url = "http://127.0.0.1:1/music/track.mp3";
		// Keyed on the url with an empty header map; album is left unset and must come back null.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Result result = new Result();

		RemoteTrackInfoTask task = new RemoteTrackInfoTask(result);
		task.execute(new String[]{url});
		finish(task);

		assertEquals("Singer", result.trackInfo.artist);
		assertNull(result.trackInfo.album);
		assertEquals("2020", result.trackInfo.year);
	}

	@Test
	public void unreadableFileGivesNullInfo() throws Exception {
		String url = "http://127.0.0.1:1/missing.mp3";
		// An exception primed for this url makes the read fail, and the task still reports once,
		// with null info.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
			new IllegalArgumentException("cannot open"));
		Result result = new Result();

		RemoteTrackInfoTask task = new RemoteTrackInfoTask(result);
		task.execute(url);
		finish(task);

		assertEquals(1, result.calls);
		assertNull(result.trackInfo);
	}
}
