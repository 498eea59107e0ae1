/*
 * Binds Playlist items to recycled rows. getItemCount and getItem read the current playlist.
 * onBindViewHolder draws the play mark from playerState on the current index and the cache mark
 * from the optional AudioCacheStore. Both setters redraw every row because either can change any
 * mark. TrackViewHolder forwards taps and long presses with getAdapterPosition. The screen adds
 * its menu entries first, then addRowEntries appends the rest. The rows and the menu use the same
 * isDownloading and isCached checks, so they always agree.
 */
package com.obbetro.cak.nun;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetro.cak.nun.CacheItem.CacheState;

/**
 * One row per track of a playlist, from the row layout it is given: title, description, a mark
 * on the current row while it plays or is paused, and a mark on a track that is cached or
 * downloading. A tap selects the track; a long press opens the row's context menu, which the
 * screen fills and this adapter ends with the row's cache and player entries.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface TrackSelectionListener {
		void onTrackSelected(int position);
	}

	public interface TrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Context menu groups of the entries added here: the actions that the screens'
	 * onContextItemSelected carry out. The item id of each entry is the row's position.
	 */
	static final int GROUP_CACHE_AND_PLAY = 11;
	/**
	 * Each group value is distinct, so the screens tell the actions apart by getGroupId and find
	 * the row from getItemId.
	 */
	static final int GROUP_CACHE = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESTART = 18;
	static final int GROUP_DELETE_CACHED_FILE = 19;

	private final Context context;
	private final TrackSelectionListener selectionListener;
	private final TrackContextListener contextListener;
	/**
	 * Must contain row_title, row_description, row_play_state and row_cache_state. The holder
	 * looks them up and binding uses them without null checks.
	 */
	private final int rowLayout;
	/**
	 * May be null, which gives an empty list.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	public TrackListAdapter(Context context, TrackSelectionListener selectionListener,
			TrackContextListener contextListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A new playlist can change every row, so all rows are rebound.
		notifyDataSetChanged();
	}

	/**
	 * The download cache that the rows' cache marks and entries come from; null while the screen
	 * has none bound, when every track counts as not cached.
	 */
	public void setCacheStore(AudioCacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	/**
	 * The track at an adapter position; null when the position is not a row.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
		// layout params.
		return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// position is below getItemCount here, so the item is not null.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		switch (getPlayerState(position)) {
		// Preparing shows the same mark as Playing.
		case Preparing:
		case Playing:
			holder.playState.setImageResource(R.drawable.ic_play);
			holder.playState.setContentDescription(context.getString(R.string.track_playing));
			holder.playState.setVisibility(View.VISIBLE);
			break;
		case Paused:
			holder.playState.setImageResource(R.drawable.ic_pause);
			holder.playState.setContentDescription(context.getString(R.string.track_paused));
			holder.playState.setVisibility(View.VISIBLE);
			break;
		default:
			// INVISIBLE keeps the mark's space so the text does not shift, while the cache mark
			// below uses GONE and collapses.
			holder.playState.setVisibility(View.INVISIBLE);
			break;
		}

		if (cacheStore == null) {
			// A screen that does not join the download cache gets no cache entries.
		} else if (isDownloading(item)) {
			holder.cacheState.setText(R.string.track_downloading);
			holder.cacheState.setTextColor(context.getResources().getColor(R.color.state_downloading));
			holder.cacheState.setVisibility(View.VISIBLE);
		} else if (isCached(item)) {
			holder.cacheState.setText(R.string.track_cached);
			holder.cacheState.setTextColor(context.getResources().getColor(R.color.state_cached));
			holder.cacheState.setVisibility(View.VISIBLE);
		} else {
			holder.cacheState.setVisibility(View.GONE);
		}
	}

	/**
	 * The player's state for a row: the playlist's state on its current row, Stopped on others.
	 */
	private AudioService.PlayerState getPlayerState(int position) {
		// For example, with row 2 current and Paused, row 2 gets Paused and every other row gets
		// Stopped.
		return playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
	}

	private boolean isDownloading(AudioItem item) {
		// Any state other than DOWNLOADING, including a store with no entry, counts as not
		// downloading.
		return cacheStore != null && cacheStore.getStatus(item.url) == CacheState.DOWNLOADING;
	}

	private boolean isCached(AudioItem item) {
		return cacheStore != null && cacheStore.isCached(item.url);
	}

	/**
	 * The row's cache entries, then its player entries. Only a running download can be
	 * cancelled; a cached copy can be deleted; a cacheable track with neither can be cached.
	 */
	private void addRowEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		// getAdapterPosition gives NO_POSITION (-1) while the row is being removed, and then the
		// row adds nothing.
		if (item == null) {
			return;
		}

		if (cacheStore == null) {
			// A screen that does not join the download cache gets no cache entries.
		} else if (isDownloading(item)) {
			menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
		} else if (isCached(item)) {
			menu.add(GROUP_DELETE_CACHED_FILE, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
		} else if (item.isCacheable()) {
			menu.add(GROUP_CACHE_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_cache_and_play);
			menu.add(GROUP_CACHE, position, Menu.NONE, R.string.audio_context_menu_cache);
		}

		// Player entries are always added. With row 3 current and Paused, row 3 gets Resume, Stop
		// and Restart, and row 4 gets Play.
		switch (getPlayerState(position)) {
		case Preparing:
		case Playing:
			menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(GROUP_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
			break;
		case Paused:
			menu.add(GROUP_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
			menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(GROUP_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
			break;
		default:
			menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
			break;
		}
	}

	/**
	 * An inner class, so it reads the adapter's listeners and its addRowEntries.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final ImageView playState;
		final TextView cacheState;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			playState = (ImageView) row.findViewById(R.id.row_play_state);
			cacheState = (TextView) row.findViewById(R.id.row_cache_state);
			// The whole row is the target for taps and long presses.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is passed on as it is, including NO_POSITION during an update.
			selectionListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen adds its entries first, so the cache and player entries always end the
			// menu.
			contextListener.onCreateTrackContextMenu(menu, position);
			addRowEntries(menu, position);
		}
	}
}
