/*
 * Exercises the cache service end to end against a local HTTP server that serves a small track, an
 * HTML page and a slow stream. Each test issues an action through send, which builds a prefixed
 * action intent and runs onStartCommand on the cache service. runNextWorker then takes the next
 * service the app asked to start and runs it, and await polls the recorded broadcasts until the
 * expected one arrives. The receiver list, the worker controllers and the startId counter are
 * per-test state, released in tearDown. A worker can only be run after an action has queued it, so
 * tests keep that order.
 */
package com.obbetro.cak.nun;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.obbetro.cak.nun.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService as the screens do: action intents through onStartCommand and calls on
 * the instance bound through ServiceBinder. The services it starts (FileDownloader, loader, saver)
 * are started here from the recorded intents, after a parcel round trip as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by every action, broadcast and extra name, e.g. X + "extra.FROM_URI".
	 */
	private static final String X = "com.obbetro.cak.nun.";
	private static final byte[] TRACK = "ID3 pretend audio data".getBytes();

	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * One controller per worker class, so repeated starts of the same class reach a single
	 * instance, as on a device.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private Application app;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cacheService;
	/**
	 * One counter for every startCommand here, on the cache service and the workers alike, so each
	 * start gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted so storage-state checks in the code under test see
		// usable storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so the slow handler does not hold up
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", ex -> AppHost.reply(ex, 200, "audio/mpeg", TRACK));
		server.createContext("/page.html", ex -> AppHost.reply(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", AppHost.slow("audio/mpeg"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String a : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE")) {
			filter.addAction(X + "AudioCache.broadcast." + a);
		}
		// An IntentFilter rejects any intent category it lacks, so without this, broadcasts
		// carrying CATEGORY_DEFAULT would not arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Goes through onBind and the binder's serviceRef, the same path a screen takes, so
		// cacheService is the instance the controller created.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		cacheService = (AudioCacheService) binder.serviceRef.get();
	}

	@After
	public void tearDown() {
		// Workers are destroyed first, while the cache service they report to still exists.
		for (ServiceController<? extends Service> worker : workers.values()) {
			worker.destroy();
		}
		controller.destroy();
		server.stop(0);
	}

	private void send(String action, String extra, String value, boolean autoplay) {
		Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(X + "extra." + extra, value);
		intent.putExtra(X + "extra.AUTOPLAY", autoplay);
		// Both the named extra and AUTOPLAY are always set; the DOWNLOADED test checks that
		// AUTOPLAY comes back in the broadcast.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Starts the next service the app started, reusing a running instance of the same class. */
	private void runNextWorker() throws Exception {
		// Null means the last action started nothing, which fails the test here rather than later
		// as a timeout in await.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service was started", started);
		Intent copy = AppHost.delivered(started);
		// The class comes from the delivered copy's component, so any service the app starts can
		// be run without listing it here.
		Class<? extends Service> type = Class.forName(copy.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> worker = workers.get(type);
		if (worker == null) {
			worker = Robolectric.buildService(type, copy).create();
			workers.put(type, worker);
		}
		// On a reused controller this is a further onStartCommand on the running instance, so a
		// follow-up start of the same class, such as the one after cancelDownload, reaches the
		// worker still serving /slow.mp3.
		worker.withIntent(copy).startCommand(0, ++startId);
	}

	/** Waits for an AudioCache broadcast (with that STATUS, if given) and takes it from the list. */
	private Intent await(String action, CacheState status) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds, because downloads run on other threads;
		// each round idles the main looper so broadcasts posted to it reach the receiver.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(X + "AudioCache.broadcast." + action)
						&& (status == null || status.name().equals(intent.getStringExtra(X + "extra.STATUS")))) {
					// Removing the match means a later await for the same action needs a new
					// broadcast; returning at once keeps the loop from going on over the changed
					// list.
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(20);
		}
		// fail throws, so the null return is only there for the method's return type.
		fail("no " + action + " " + status + " broadcast");
		return null;
	}

	private String download(String path) throws Exception {
		String url = base + path;
		// AUTOPLAY is true here; the worker the action queued is run straight after.
		send("DOWNLOAD", "FROM_URI", url, true);
		runNextWorker();
		return url;
	}

	@Test
	public void downloadLeavesTheFileInTheCache() throws Exception {
		String url = download("/track.mp3");

		Intent done = await("DOWNLOADED", null);
		assertEquals(url, done.getStringExtra(X + "extra.FROM_URI"));
		assertTrue(done.getBooleanExtra(X + "extra.AUTOPLAY", false));
		// Both paths are looked up by URL, so the test can check that the final file holds the
		// served bytes and that the temp file is gone.
		File file = new File(cacheService.getFilePath(url));
		assertEquals(file.getPath(), done.getStringExtra(X + "extra.TO_PATH"));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertFalse(new File(cacheService.getTempPath(url)).exists());
		assertTrue(cacheService.isCached(url));
		assertTrue(cacheService.getItem(url).cached);
		assertEquals(CacheState.DOWNLOADED, cacheService.getItem(url).state);
	}

	@Test
	public void secondDownloadAnswersAlreadyInCache() throws Exception {
		String url = download("/track.mp3");
		await("DOWNLOADED", null);

		send("DOWNLOAD", "FROM_URI", url, false);

		Intent answer = await("ALREADY_IN_CACHE", null);
		assertEquals(cacheService.getFilePath(url), answer.getStringExtra(X + "extra.TO_PATH"));
		// Nothing queued shows the answer came from the cache and not a new download; afterwards
		// the status reads READY, not DOWNLOADED.
		assertNull("downloaded again", shadowOf(app).getNextStartedService());
		assertEquals(CacheState.READY, cacheService.getStatus(url));
	}

	@Test
	public void htmlReplyEndsInError() throws Exception {
		String url = download("/page.html");

		Intent error = await("ERROR", null);
		// The FILE extra carries the rejected content type and doubles as the assertion message,
		// so a failure shows what arrived.
		assertTrue(error.getStringExtra(X + "extra.FILE"), error.getStringExtra(X + "extra.FILE").contains("text/html"));
		assertEquals(CacheState.ERROR, cacheService.getStatus(url));
		assertFalse(cacheService.isCached(url));
		assertFalse(new File(cacheService.getFilePath(url)).exists());
		assertFalse(new File(cacheService.getTempPath(url)).exists());
	}

	@Test
	public void cancelDuringDownloadEndsInCancelled() throws Exception {
		String url = download("/slow.mp3");
		// Waits until the slow transfer has begun, so the cancel lands mid-download.
		await("DOWNLOADING", null);

		// The cancel starts a service, which is run next; the end is a STATUS_CHANGE with
		// CANCELLED, with no file or temp file left.
		cacheService.cancelDownload(url);
		runNextWorker();

		await("STATUS_CHANGE", CacheState.CANCELLED);
		assertFalse(cacheService.isCached(url));
		assertFalse(new File(cacheService.getFilePath(url)).exists());
		assertFalse(new File(cacheService.getTempPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = download("/track.mp3");
		await("DOWNLOADED", null);
		File file = new File(cacheService.getFilePath(url));

		send("DELETE", "FROM_URI", url, false);

		assertEquals(url, await("DELETED", null).getStringExtra(X + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cacheService.isCached(url));
		// After a delete the status is READY, the same as after an answer from the cache.
		assertEquals(CacheState.READY, cacheService.getStatus(url));
	}

	@Test
	public void savedEntriesComeBackOnLoadAndWhenTheirFileIsSelectedAgain() throws Exception {
		String url = base + "/kept.mp3";
		// a.dat is loaded first; the entry is then set straight on the service and saved under
		// that name.
		send("LOAD_CACHE", "FILENAME", "a.dat", false);
		runNextWorker();
		await("LOADED", null);
		cacheService.setFilePath(url, "/kept");
		cacheService.setCompleted(url, true);
		cacheService.setStatus(url, CacheState.DOWNLOADED);

		send("SAVE_CACHE", "FILENAME", "a.dat", false);
		runNextWorker();
		await("SAVED", null);
		// Clearing completed in memory shows that the next LOAD_CACHE brings it back from the
		// saved file.
		cacheService.setCompleted(url, false);
		send("LOAD_CACHE", "FILENAME", "a.dat", false);
		runNextWorker();
		await("LOADED", null);
		assertTrue(cacheService.isCached(url));
		assertEquals(CacheState.DOWNLOADED, cacheService.getStatus(url));

		// The first service started is the saver; its SAVED broadcast is awaited before the
		// second, the loader, is run. b.dat never held the URL, so the entry is gone afterwards.
		cacheService.selectCache("b.dat");
		runNextWorker();
		await("SAVED", null);
		runNextWorker();
		assertEquals("b.dat", await("LOADED", null).getStringExtra(X + "extra.FILENAME"));
		assertFalse(cacheService.contains(url));

		// Switching back reloads a.dat, and the entry returns with the path it had before the
		// first save.
		cacheService.selectCache("a.dat");
		runNextWorker();
		await("SAVED", null);
		runNextWorker();
		assertEquals("a.dat", await("LOADED", null).getStringExtra(X + "extra.FILENAME"));
		assertTrue(cacheService.isCached(url));
		assertEquals("/kept", cacheService.getFilePath(url));
	}

	@Test
	public void unreadableCacheFileGivesErrorAndKeepsTheEntries() throws Exception {
		String url = base + "/kept.mp3";
		cacheService.setCompleted(url, true);
		// Bytes the loader fails to read as a cache file; the entry set just before must outlive
		// the failed load.
		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[] {0, 0, 0, 5, 1});
		}

		send("LOAD_CACHE", "FILENAME", "bad.dat", false);
		runNextWorker();

		assertEquals("", await("ERROR", null).getStringExtra(X + "extra.FILE"));
		assertTrue(cacheService.isCached(url));
	}
}
