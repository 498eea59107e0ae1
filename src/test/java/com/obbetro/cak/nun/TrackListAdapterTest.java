/*
 * Robolectric tests that drive TrackListAdapter through a real RecyclerView in a set-up Activity,
 * and also check TimeFormatter and BlinkTimer. The test class itself is both the adapter's
 * selection listener and its context-menu listener, and it records each position it receives.
 * setUp builds a three-track playlist, with two remote URLs and one asset, next to a live
 * AudioCacheService. Each test changes the cache state or the playlist's current index and player
 * state, then reads rows through row(), which makes the adapter rebind so the change shows.
 */
package com.obbetro.cak.nun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obbetro.cak.nun.CacheItem.CacheState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest implements TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextListener {

	/**
	 * A and B are both the remote tracks' URLs and the keys the tests pass to the cache; the third
	 * track, "c.mp3", is the asset.
	 */
	private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";

	/**
	 * Positions passed to onTrackSelected, in call order.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();
	/**
	 * Positions passed to onCreateTrackContextMenu, in call order.
	 */
	private final List<Integer> menusFor = new ArrayList<Integer>();
	private Activity activity;
	private Playlist playlist;
	private AudioCacheService cache;
	private RecyclerView list;

	@Override
	public void onTrackSelected(int position) {
		selected.add(position);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		menusFor.add(position);
		// Group 6 marks the screen's own entry, which menuGroups expects first; its item id is the
		// row position, as every entry's must be.
		menu.add(6, position, 0, "Track info");
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		playlist = new Playlist.PlaylistBuilder("test", "test").addTracks(
				new String[] { A, B, "c.mp3" }, new String[] { "Song A", "Song B", "Song C" },
				new String[] { "first", "second", "third" }, new String[] { "remote", "remote", "asset" }).build();
		cache = Robolectric.setupService(AudioCacheService.class);
		list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// The test instance serves as both the selection listener and the context-menu listener.
		TrackListAdapter adapter = new TrackListAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio284570);
		adapter.setCacheStore(cache);
		list.setAdapter(adapter);
		activity.setContentView(list);
	}

	private View row(int position) {
		// State set after setUp only reaches a row on rebind, so the data is invalidated and the
		// list measured and laid out again before the holder is looked up.
		list.getAdapter().notifyDataSetChanged();
		// 720x1280 is tall enough to lay out all three rows, so findViewHolderForAdapterPosition
		// does not return null for positions 0 to 2.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// A hidden view reads as "", so the assertions treat a hidden label and an empty one
		// alike.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static String mark(View row) {
		View view = row.findViewById(R.id.row_play_state);
		return view.getVisibility() == View.VISIBLE ? view.getContentDescription().toString() : "";
	}

	/** The groups of the entries in a row's context menu, in order. */
	private int[] menuGroups(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		int[] groups = new int[menu.size()];
		for (int i = 0; i < menu.size(); i++) {
			// Every entry, including the adapter's own, must carry the row position as its item
			// id.
			assertEquals(position, menu.getItem(i).getItemId());
			groups[i] = menu.getItem(i).getGroupId();
		}
		return groups;
	}

	@Test
	public void rowsShowTracksWithTheirPlayAndCacheMarksAndATapSelects() {
		// Row 0 should read "Cached" and row 1 "Downloading"; with index 1 current and paused,
		// only row 1 shows a play mark.
		cache.setCompleted(A, true);
		cache.setStatus(B, CacheState.DOWNLOADING);
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;

		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Song A", text(row(0), R.id.row_title));
		assertEquals("first", text(row(0), R.id.row_description));
		assertEquals("Cached", text(row(0), R.id.row_cache_state));
		assertEquals("", mark(row(0)));
		assertEquals("Downloading", text(row(1), R.id.row_cache_state));
		assertEquals("Paused", mark(row(1)));
		assertEquals("", text(row(2), R.id.row_cache_state));

		// Only the player state changes; row() rebinds, so row 1's mark follows it.
		playlist.playerState = AudioService.PlayerState.Playing;
		assertEquals("Playing", mark(row(1)));

		row(2).performClick();
		// The click reaches onTrackSelected with the row's adapter position.
		assertEquals(2, (int) selected.get(0));
	}

	@Test
	public void contextMenuHoldsTheScreensEntriesThenTheRowsCacheAndPlayerEntries() {
		// not current, remote, not cached: cache and play, cache, play
		assertArrayEquals(new int[] { 6, 11, 12, 14 }, menuGroups(0));
		assertEquals(0, (int) menusFor.get(0));
		// an asset cannot be cached
		assertArrayEquals(new int[] { 6, 14 }, menuGroups(2));

		cache.setCompleted(A, true);
		playlist.setCurrentIndex(0);
		playlist.playerState = AudioService.PlayerState.Playing;
		// cached: delete; playing: pause, stop, restart
		assertArrayEquals(new int[] { 6, 19, 16, 17, 18 }, menuGroups(0));

		cache.setStatus(B, CacheState.DOWNLOADING);
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;
		// downloading: cancel; paused: resume, stop, restart
		assertArrayEquals(new int[] { 6, 13, 15, 17, 18 }, menuGroups(1));
		// the row that is no longer current only plays
		assertArrayEquals(new int[] { 6, 19, 14 }, menuGroups(0));
	}

	@Test
	public void withoutACacheServiceNoRowShowsOrOffersCaching() {
		cache.setCompleted(A, true);
		((TrackListAdapter) list.getAdapter()).setCacheStore(null);
		assertEquals("", text(row(0), R.id.row_cache_state));
		assertArrayEquals(new int[] { 6, 14 }, menuGroups(0));
	}

	@Test
	public void timesShowAsMinutesAndTwoDigitSeconds() {
		// 999 ms rounds down to 0:00; 65000 ms gives 1:05; 3661000 ms gives 61:01, so minutes are
		// not folded into hours.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("61:01", TimeFormatter.format(3661000));
	}

	@Test
	public void blinkTimerTicksOncePerHalfSecondOnTheMainThreadUntilStopped() {
		final List<Thread> ticks = new ArrayList<Thread>();
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks.add(Thread.currentThread());
			}
		});
		timer.start();
		// A second start must not add a second tick chain: 1000 ms at one tick per 500 ms gives
		// exactly 2 ticks.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertEquals(2, ticks.size());
		assertEquals(Looper.getMainLooper().getThread(), ticks.get(0));
		// After stop, a further 1000 ms of idling must add no ticks.
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertEquals(2, ticks.size());
	}
}
