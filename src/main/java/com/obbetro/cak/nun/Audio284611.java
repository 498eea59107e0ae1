/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * while a second bound AudioCacheService records which tracks have downloaded copies. The playlist
 * is either built at once from four resource arrays or loaded and expanded in the background by
 * Audio284611_PlaylistManager. That manager answers by broadcast and passes the Playlist object
 * through its static setCachedPlaylist/getCachedPlaylist slot. Receivers registered in onStart and
 * removed in onStop keep the play/pause buttons, seek bar, title and rows in step with the
 * services. Long-press menus set a track as ringtone, notification or alarm after write-settings
 * and storage permission checks, share it, fetch its info into a managed dialog, and manage its
 * cached copy. Shuffle and repeat modes live in a named SharedPreferences file and are copied into
 * both the view's and the service's playlist.
 */
package com.obbetro.cak.nun;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own selection and
 * context-menu listener for the track adapter, so a tap on a row, a row long-press and a control
 * button all land in methods of this class.
 */
public class Audio284611 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackSelectionListener,
        TrackListAdapter.TrackContextListener
{
    /**
     * One day, 86,400,000 ms, the max age passed when loading a saved playlist.
     */
    private static final long PLAYLIST_REFRESH_AFTER_ONE_DAY   = DateUtils.DAY_IN_MILLIS;
    /**
     * Each of these three request codes is passed to ActivityCompat.requestPermissions and also
     * kept in pendingRequestCode, so onRequestPermissionsResult switches on the same value to
     * choose the sound type to set.
     */
    private static final int REQUEST_UPDATE_RINGTONE           = 1;
    private static final int REQUEST_UPDATE_NOTIFICATION_TONE  = 2;
    private static final int REQUEST_UPDATE_ALARM_SOUND        = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It
     * differs from 1 to 3, so onActivityResult can tell this return apart from the permission
     * request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS            = 50;
    /**
     * Ids for the managed showDialog / onCreateDialog / onPrepareDialog cycle: 3 is the spinner
     * shown while a lookup runs, 2 is the finished info dialog shown afterwards.
     */
    static final int DIALOG_TRACK_INFO                 = 2;
    static final int DIALOG_GET_TRACK_INFO             = 3;

    // Context menu groups
    private static final int GROUP_SET_AUDIO_AS_RINGTONE       = 1;
    /**
     * Each context item carries the track's list position as its item id, and the group id picks
     * the action in onContextItemSelected. onCreateTrackContextMenu adds only groups 1, 2, 3, 4
     * and 6; the switch handles every group listed here.
     */
    private static final int GROUP_SET_AUDIO_AS_NOTIFICATION   = 2;
    private static final int GROUP_SET_AUDIO_AS_ALARM          = 3;
    private static final int GROUP_SHARE_SOUND_NAME            = 4;
    private static final int GROUP_VIEW_TRACK_INFO             = 6;
    private static final int GROUP_CACHE_THIS_TRACK            = 11;
    private static final int GROUP_PREFETCH_THIS_TRACK         = 12;
    private static final int GROUP_CANCEL_DOWNLOAD             = 13;
    private static final int GROUP_PLAY_THIS_TRACK             = 14;
    private static final int GROUP_PLAY_NOW                    = 15;
    private static final int GROUP_PAUSE_THIS_TRACK            = 16;
    private static final int GROUP_STOP_THIS_TRACK             = 17;
    private static final int GROUP_RESET_CURRENT_POSITION      = 18;
    private static final int GROUP_UNCACHE_THIS_TRACK          = 19;

    /**
     * Keys in the activity's own getPreferences store, all written by savePlaylistPosition. Only
     * KEY_LIST_INDEX is read back in this class, by setupAdapter, to scroll the list to where it
     * was left.
     */
    private static final String KEY_LIST_INDEX                 = "listIndex";
    private static final String KEY_PLAYER_STATE               = "playerState";
    private static final String KEY_CURRENT_TRACK              = "currentTrack";
    /**
     * The playlist file name goes to the playlist manager in every load, save and expand request;
     * the cache file name is passed to loadCache once the cache service connects.
     */
    private static final String AUDIO_PLAYLIST_FILENAME        = "Audio284611_playlist.json";
    private static final String AUDIO_CACHE_FILENAME           = "Audio284611_cache.dat";
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS    = "Audio";
    private static final String EVENT_PREFIX                   = "Audio";
    private static final String PACKAGE_NAME                   = "com.obbetro.cak.nun";

    /**
     * Named preferences file that holds the shuffle and repeat modes as enum names; getShuffleMode
     * and getRepeatMode read it on every call, so it is the source of truth for both modes.
     */
    private static final String SHARED_PREFS_NAME              = "com.obbetro.cak.nun.AudioActivity";
    private static final String PLAYLIST_MODE_KEY              = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY                = "REPEAT_MODE";

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * -1 means the app label has not been looked up; onCreate resolves it once, and the share
     * paths pass it to ListenerIdentity.resolveName.
     */
    int appLabelId = -1;

    /**
     * The set-as-sound request waiting on a permission answer: a REQUEST_UPDATE_* code and a track
     * position. -1 in both means nothing is pending. They are set before any dialog or permission
     * request and cleared on cancel, refusal, or after the sound is set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex  = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused by showToast, so quick taps on the mode buttons
     * replace the shown text instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Both start as the same near-white value; applyToolbarColors replaces them from the toolbar
     * theme or the swatch text colour before the indicators are tinted.
     */
    private int  activeColor   = 0xdfffffff;
    private int  inactiveColor = 0xdfffffff;
    private int  swatchColor;

    /**
     * The list the view shows. It stays null until built in onCreate or delivered by the playlist
     * manager, and onServiceConnected may swap it for the service's own instance when both hold
     * the same tracks.
     */
    private Playlist   playlist;

    /**
     * playlistExpandable is true when the tracks must be expanded by the playlist manager rather
     * than read straight from resources. needsRefresh, when true, makes onServiceConnected or
     * setupAdapter start track 0; onCreate sets it false.
     */
    private boolean          playlistExpandable;
    private boolean          needsRefresh;

    private SeekBar        seekBar;

    private ImageButton    playButton;
    private ImageButton    pauseButton;

    /**
     * audioService is set in onServiceConnected and only cleared in onDestroy, so it can outlive
     * the binding. serviceBound is true from connect until disconnect or onStop. bindRequested
     * stops onStart and playTrackAt from binding again while a bind is already under way.
     */
    private AudioService     audioService;
    private boolean          serviceBound           = false;
    private boolean          bindRequested          = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService follow the cache connection; cacheTask is the running
     * CacheSyncTask, which onStop cancels.
     */
    private boolean             cacheBound;
    private AudioCacheService   cacheService;
    private AudioCacheStore    cacheState;
    private CacheSyncTask      cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * refreshMenuItem exists only while the menu has a refresh entry. startProgressWhenReady
     * remembers a request to show refresh progress made before the menu existed, and
     * onCreateOptionsMenu replays it. retainingInstance is set when a non-configuration instance
     * is retained and cleared in onPause.
     */
    private MenuItem refreshMenuItem;
    private boolean  startProgressWhenReady;
    private boolean  needRefreshAction;
    private boolean  retainingInstance;

    /**
     * Switches for the context menu and the toolbar share action; all are on here. Each menu entry
     * is added only when its switch is on, and each handler checks the switch again.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = true;
    private boolean shareMenuEnabled    = true;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Each tick flips the current-time text between visible and invisible, which makes the time
     * blink while playback is paused; startBlinking and stopBlinking drive the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that come before the time view has been looked up by setCurrentTimeText change
            // nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else              currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean        blinkVisible = false;
    private TextView       currentTimeView;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; the track-info
     * code posts dialog work here from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position, moves the bar and the time text, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();
            // -1 means the service has no known position; the text then shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Posted on the seek bar's own queue, so the next tick runs on the UI thread.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Receives the AudioService binding. The service may already be playing a list from an earlier
     * visit, so the connection decides whose playlist object both sides will use.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be the project's ServiceBinder, which holds a reference to
            // the running service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Must follow the assignment above, because updateSeekBar reads audioService and
            // compares its playlist with this one.
            updateSeekBar();  // show or hide progress

            // A service that was paused while the activity was away starts the blinking time
            // again, since onStop stopped the blinker.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Three cases. If the service holds a non-empty list with the same tracks, the view
            // adopts that object, so the current index and progress carry on. If the service has
            // no list or an empty one, it takes this one. If it holds a different non-empty list,
            // nothing is handed over and the service keeps playing its own.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Same contents: adopt the service's playlist so its progress continues.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here on the view and the service share one Playlist object, so an
                        // index change made by either side shows in the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // No playlist currently being played by the service. Give the service ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }

                // A pending refresh starts track 0 only after a service is here to play it; the
                // flag is then cleared so a later reconnect does not start again.
                if (needsRefresh)
                {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Indicators read their state from preferences, so they are correct even when no
            // playlist has loaded yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, loads the cache file, and then reconciles cache
     * entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The cache file is loaded before the sync so the sync sees saved entries.
            // startCacheSync returns at once if the playlist is not there yet; setupAdapter calls
            // it again once it is.
            cacheService.loadCache(AUDIO_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and cacheState are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Cached title view. It is set to null after a new track is requested and in onStop, so
     * updateSeekBar looks it up again and refreshes the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Last text written by setTrackTitle; it is saved in the instance state so a recreated
     * activity shows the same line.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset and text sections of the info dialog; all are saved in onSaveInstanceState and
     * read back in onCreate, so an open dialog survives recreation with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackInfoItem is the item whose info is being fetched and is saved across recreation.
     * trackInfoTask is the running lookup, kept so cancelling the spinner or destroying the
     * activity can stop it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Compared by isNewUrl to skip a live-stream lookup. volatile makes a write from any thread
     * visible to that read on the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Looked up once by setTotalTimeText and reused afterwards.
     */
    private TextView       totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The row position is stored as each item's id, so
     * onContextItemSelected knows which track the choice is for.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position adds no entries, so no menu appears for that row.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            // The info entry is added only when the row has an item; otherwise a generic header is
            // shown without it.
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_VIEW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, so devices that hasTelephony reports as
        // phone-less never offer it.
        if (ringtoneEnabled && hasTelephony()) menu.add(GROUP_SET_AUDIO_AS_RINGTONE,     position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)               menu.add(GROUP_SET_AUDIO_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)                      menu.add(GROUP_SET_AUDIO_AS_ALARM,        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)                      menu.add(GROUP_SHARE_SOUND_NAME,          position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id and uses the item id as the track position. Groups not listed
     * here go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items from this class's track menu carry a position of 0 or more; -1 marks an item built
        // elsewhere, which the superclass handles.
        if (itemId == -1) return super.onContextItemSelected(item);
        boolean handled = true;

        switch (item.getGroupId())
        {
            case GROUP_SET_AUDIO_AS_RINGTONE:
            {
                if (!ringtoneEnabled) break;
                // The set-as-sound path needs two grants in order: system write settings first,
                // then storage. If settings are not writable yet, the dialog stores the request,
                // and onActivityResult resumes it at the storage step.
                if (canWriteSettings()) handleStoragePermission(REQUEST_UPDATE_RINGTONE, itemId);
                else                    showWriteSettingsDialog(REQUEST_UPDATE_RINGTONE, itemId);
                break;
            }
            case GROUP_SET_AUDIO_AS_NOTIFICATION:
            {
                if (!notificationEnabled) break;
                if (canWriteSettings()) handleStoragePermission(REQUEST_UPDATE_NOTIFICATION_TONE, itemId);
                else                    showWriteSettingsDialog(REQUEST_UPDATE_NOTIFICATION_TONE, itemId);
                break;
            }
            case GROUP_SET_AUDIO_AS_ALARM:
            {
                if (!alarmEnabled) break;
                if (canWriteSettings()) handleStoragePermission(REQUEST_UPDATE_ALARM_SOUND, itemId);
                else                    showWriteSettingsDialog(REQUEST_UPDATE_ALARM_SOUND, itemId);
                break;
            }
            case GROUP_SHARE_SOUND_NAME:
            {
                if (!shareEnabled) break;
                // sendIntent stays null when there is no playlist or no item, so only the error
                // toast appears and no chooser opens.
                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // describeItem returns the item as a "listening to" line; an empty result
                        // falls back to one built from the app's name.
                        String title = describeItem(audioItem);
                        if (title.length() == 0)
                        {
                            title = getString(R.string.listening_to,
                                ListenerIdentity.resolveName(Audio284611.this, appLabelId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else
                    {
                        Toast.makeText(Audio284611.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio284611.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) startActivity(sendIntent);
                break;
            }
            case GROUP_VIEW_TRACK_INFO:
            {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) break;

                audioItem.source.isLive();
                // The item is stored before showDialog, because onPrepareDialog for the spinner
                // reads it to start the matching lookup.
                pendingTrackInfoItem = audioItem;
                showDialog(DIALOG_GET_TRACK_INFO);

                break;
            }

            case GROUP_CACHE_THIS_TRACK:
            {
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) break;
                // Items that cannot be cached and live streams are skipped, so a download never
                // starts for a stream with no end.
                if (!audioItem.isCacheable()) break;
                if (audioItem.source.isLive()) break;

                // With the cache service bound, the download starts directly. Otherwise an intent
                // starts the service with the same request. The third download argument matches
                // the AUTOPLAY extra in the intent path: true here, false for prefetch.
                if (cacheService != null)
                {
                    cacheService.download(audioItem.url, false, true);
                }
                else
                {
                    // Request the download through the service.
                    Intent intentService = new Intent("com.obbetro.cak.nun.AudioCache.action.DOWNLOAD",
                        null, // data
                        getApplicationContext(),
                        AudioCacheService.class);
                    intentService.putExtra("com.obbetro.cak.nun.extra.FROM_URI", audioItem.url);
                    intentService.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", true);
                    startService(intentService);
                }
                // The values returned by these two calls are not used here.
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PREFETCH_THIS_TRACK:
            {
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) break;
                if (!audioItem.isCacheable()) break;
                if (audioItem.source.isLive()) break;

                if (cacheService != null)
                {
                    // Prefetch is the same request with autoplay off, so the track is only stored
                    // for later.
                    cacheService.download(audioItem.url, false, false);
                }
                else
                {
                    // Request the download through the service.
                    Intent intentService = new Intent("com.obbetro.cak.nun.AudioCache.action.DOWNLOAD",
                        null, // data
                        getApplicationContext(),
                        AudioCacheService.class);
                    intentService.putExtra("com.obbetro.cak.nun.extra.FROM_URI", audioItem.url);
                    intentService.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false);
                    startService(intentService);
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist == null) break;
                // Cancelling needs the bound service; without it there is no intent fallback, and
                // the choice does nothing.
                if (cacheService == null) break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) break;
                cacheService.cancelDownload(audioItem.url);
                break;
            }
            case GROUP_PLAY_THIS_TRACK:
            {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PLAY_NOW:
            {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PAUSE_THIS_TRACK:
            {
                // Acts only when the row is the service's current track in this same list; a pause
                // for any other row does nothing.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    // startPosition 0 and resume off are set before each command sent to the
                    // service in this class.
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                break;
            }
            case GROUP_STOP_THIS_TRACK:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
            }
            case GROUP_RESET_CURRENT_POSITION:
            {
                // Both services are involved: the player rewinds when the track is current, and
                // the cache service stores a zero resume position for the track.
                if (audioService != null && playlist != null)
                {
                    // rowsChanged marks that the rows need redrawing. A track that is not current
                    // and has no cache service to hold a resume position changes nothing.
                    boolean rowsChanged = false;

                    // Example: the row is the playing track, so the player seeks to 0 and the
                    // cache entry is zeroed. A row that is not current only has its cache entry
                    // zeroed, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rowsChanged = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            rowsChanged = true;
                        }
                    }

                    if (rowsChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case GROUP_UNCACHE_THIS_TRACK:
            {
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) break;

                // Bound service deletes directly; otherwise a DELETE intent starts the cache
                // service to do it.
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(audioItem.url);
                }
                else
                {
                    // Request the deletion through the service.
                    Intent intentService = new Intent("com.obbetro.cak.nun.AudioCache.action.DELETE",
                        null, // data
                        getApplicationContext(),
                        AudioCacheService.class);
                    intentService.putExtra("com.obbetro.cak.nun.extra.FROM_URI", audioItem.url);
                    startService(intentService);
                }
                break;
            }
            // Groups not handled here, such as those of a superclass menu.
            default:
            {
                // Pass it up for processing by the parent class.
                return super.onContextItemSelected(item);
            }
        }

        // handled stays true even when a case breaks early, so a skipped action is still reported
        // as consumed.
        return handled;
    }

    /**
     * Decides whether ringtone options apply.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Example: a Wi-Fi-only tablet
        // reports PHONE_TYPE_NONE and gets false, so the ringtone entry is hidden and a direct
        // ringtone request is refused with a toast.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Writing system sound settings needs a runtime grant from API 23 (M).
     */
    private boolean canWriteSettings()
    {
        // Below M this permission comes with installation, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Explains the write-settings grant and offers to open the system screen; the request and
     * position are kept so the choice can continue after the user returns.
     */
    private void showWriteSettingsDialog(final int req, final int pos)
    {
        // Save this info so we can redo the operation after the callback.
        pendingRequestCode = req;
        pendingTrackIndex = pos;

        // Back or outside touch counts as a refusal.
        DialogInterface.OnCancelListener listenCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // If the user cancels, forget what the request was.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: // Take them to settings.
                    {
                        // Opens the system write-settings screen for this package; the return
                        // arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: // Never mind.
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }

            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            listener, listenCancel);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show()
        ;
    }

    /**
     * The settings screen's result code does not say whether the grant was given, so
     * canWriteSettings is checked again before going on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values must be set; a request cleared by cancel is not resumed.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Forget what they wanted to do.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. Three paths: already granted applies the sound now and
     * clears the request; a rationale case shows an explanation and then asks; otherwise it asks
     * at once. The request code sent with the ask is the REQUEST_UPDATE_* value, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void handleStoragePermission(int requestCode, int position)
    {
        // Save this info so we can redo the operation after the callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // WRITE_EXTERNAL_STORAGE is checked every time, because the user can withdraw it between
        // uses.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again.
                DialogInterface.OnCancelListener listenCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If the user cancels, forget what the request was.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // OK
                            {
                                // pendingRequestCode is read when OK is tapped, so the request
                                // saved before the dialog is the one asked about.
                                ActivityCompat.requestPermissions(Audio284611.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // Never mind.
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    listener, listenCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else // permission granted previously.
        {
            // With storage already granted, the saved code picks which of the three sound types to
            // set for the track.
            switch (requestCode)
            {
                case REQUEST_UPDATE_RINGTONE: setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_UPDATE_NOTIFICATION_TONE: setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_UPDATE_ALARM_SOUND: setTrackAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: // do nothing
            }

            // Done, forget the request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio. Each failure shows its own toast and stops. Only when all
     * pass does SetRingtoneService receive the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        // The ringtone service needs mounted external storage, so nothing is started without it.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position gives null and the "could not get item" toast rather than a
        // lookup error.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file to use as a sound.
        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
            // The service does the work; its result comes back as a RINGTONE_SET or ERROR
            // broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            // Callers in this class pass only the three types above, so this branch is not reached
            // from here.
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Answer to the storage request from handleStoragePermission. The request code tells which
     * sound type to set, and the position comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_UPDATE_RINGTONE:
            {
                // An empty results array means the request was interrupted; that is handled as a
                // refusal.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_UPDATE_NOTIFICATION_TONE:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_UPDATE_ALARM_SOUND:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every answer, granted or not, and also after codes
        // handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Label for this screen type; the result does not depend on any track.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio284611_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The static parentChecker decides this with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called with the toolbar's swatch colour and its matching text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor)
    {
        // -1 means no swatch; the control bar keeps its layout background.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(swatchColor);
        }

        // The text colour given here replaces the theme colour that onCreate used.
        applyToolbarColors(swatchTextColor);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items follow the stored
     * preferences even after a change from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the repeat and shuffle menus
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.PlaylistMode mode = getShuffleMode();
                MenuItem submenuItem = shuffleMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                // Modes not listed fall back to the "off" item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case OFF:        id = R.id.repeat_mode_off    ; break;
                    case ONE_TRACK:  id = R.id.repeat_mode_single ; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all    ; break;
                    default:         id = R.id.repeat_mode_off    ; break;
                }
                MenuItem submenuItem = repeatMenu.findItem(id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Follows the player: state changes, position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The same receiver handles all five registered actions.
            String action = intent.getAction();

            // Only pay attention if this playlist's audio is active.
            if (!isPlayingThisPlaylist()) return;

            // Broadcasts for a list other than this one were already dropped by the check above.
            if ("com.obbetro.cak.nun.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.obbetro.cak.nun.extra.STATE");
                // The STATE extra must be the exact name of a PlayerState; valueOf throws for null
                // or an unknown name.
                switch (AudioService.PlayerState.valueOf(playerState))
                {
                    // A track is loading: the bar and time go back to zero, the pause button
                    // shows, and blinking stops.
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is cleared after a stop unless it already shows the no-track text,
                    // so that placeholder stays.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateSeekBar reads the new track's duration and starts the one-second
                    // progress loop.
                    case Playing:
                    {
                        updateSeekBar();  // show or hide progress
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // After any state change, update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.obbetro.cak.nun.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive in the same units the bar uses; a missing extra moves the bar
                // to 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.obbetro.cak.nun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.obbetro.cak.nun.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. Text that arrives while the
                // service is stopped is blanked, unless the title already shows that placeholder.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (!"com.obbetro.cak.nun.broadcast.TRACK_CHANGED".equals(action) &&
                "com.obbetro.cak.nun.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach this branch. The error message replaces the title
                // line; a missing message leaves the title as it was.
                String message = intent.getStringExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obbetro.cak.nun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, not the intent; the slot is filled
     * before the service is started. The intent carries only the file name.
     */
    private void savePlaylist()
    {
        // The manager answers with a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent("com.obbetro.cak.nun.Audio284611.PlaylistManager.action.SAVE", null,
            this, Audio284611_PlaylistManager.class);
        intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio284611_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxPlaylistAge milliseconds.
     * It answers PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, which PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent managerIntent = new Intent("com.obbetro.cak.nun.Audio284611.PlaylistManager.action.LOAD", null,
            this, Audio284611_PlaylistManager.class);
        managerIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        // onCreate passes 0 while restoring the info dialog and one day otherwise; onRestart
        // passes one day.
        managerIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(managerIntent);
    }

    /**
     * Handles every answer from the playlist manager and installs the delivered list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Whether the service should take the new list. It stays true only when the service is
            // bound and has no list or one with the same tracks as the current one.
            boolean giveToService = true;
            String action = intent.getAction();

            if ("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Example: the service plays a different list, so giveToService becomes false and
                // the new list is only shown, leaving that playback alone.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    giveToService = false;
                }
                // The modes are read from preferences before the swap and then applied to the new
                // object, so the user's current choices override whatever the loaded list carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                // The manager leaves its result in the same static slot savePlaylist fills.
                Playlist loaded = Audio284611_PlaylistManager.getCachedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist may itself give the list to the service and copy the
                    // service's current index and player state into it.
                    syncServicePlaylist(playlist);
                    // setupAdapter also starts the cache sync and restores the saved scroll
                    // position.
                    setupAdapter();
                    updateModeIndicators();
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // giveToService can only be true when audioService is set, because a null
                    // service set it false above.
                    if (giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A list loaded while the service is paused on it shows the blinking time
                    // again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            }
            else if ("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded list: the service takes the expanded list only if
                // bound and not playing different tracks.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    giveToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist expanded = Audio284611_PlaylistManager.getCachedPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends whether or not an expanded list came back.
                hideRefreshAction();
            }
            else if (!"com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status hides the refresh progress; other statuses leave
                // the screen as it is.
                String errorType = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS");
                if (errorType != null)
                {
                    // The STATUS extra must be an exact LoadStatus name; valueOf throws otherwise.
                    LoadStatus loadStatus = LoadStatus.valueOf(errorType);
                    switch (loadStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status change, such as a finished download, only redraws the rows; the adapter
     * reads the cache through the store set in startCacheSync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    // Brings the new playlist in line with what the service is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a list to install.
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list skips the checks and simply takes the new one below.
        if (servicePlaylist != null)
        {
            Playlist.validate();
            // Both callers pass the playlist field itself, so playlist and newPlaylist are the
            // same object here.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                // Different tracks in the service's list: the new list is not handed over, and the
                // service keeps playing its own.
                if (!servicePlaylist.isSameAs(newPlaylist)) return;

                // The current index is repaired when the service's index does not point at the
                // item it actually plays. Example: the service index is 3, but the playing item
                // sits at 5 in the new list; indexOf finds 5, falling back to a url match, and the
                // new list becomes current at 5.
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(position),
                    audioService.getCurrentItem()))
                {
                    // A service with no current item leaves the position at -1, so the index is
                    // not changed.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        position = newPlaylist.indexOf(item);
                        if (position == -1)
                            position = newPlaylist.indexOf(item.url);
                    }
                    else
                    {
                        position = -1;
                    }
                }
                // A position of -1 or one past the end leaves the new list's index as it was.
                if (newPlaylist.isValidIndex(position))
                    newPlaylist.setCurrentIndex(position);
            }
            // Keep the service's player state in the new list.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // Reached when the service had no list, when the lists matched, or after the index was
        // adjusted. The service then plays from this object, and startPosition is reset as on every
        // hand-over in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Keeps enough to rebuild the info dialogs and refresh progress after recreation. onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Set only while a lookup is pending, so onCreate knows to show the spinner again.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // The key string is used as it stands; onCreate reads the same key.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken only while the info dialog is open and has been inflated.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate and onCreateOptionsMenu restore the refresh entry and its
        // progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager to build the list from the four resource arrays, save it, and answer
     * PLAYLIST_EXPANDED or ERROR. Refresh progress is shown meanwhile.
     */
    private void expandPlaylist()
    {
        // Request the expansion through the service.
        Intent intentService = new Intent("com.obbetro.cak.nun.Audio284611.PlaylistManager.action.EXPAND",
            null, // data
            getApplicationContext(),
            Audio284611_PlaylistManager.class);
        // Shuffle and repeat come from preferences, so the expanded list starts with the user's
        // modes.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same key string is used by the builder in onCreate for playlists that cannot be
        // expanded.
        playlistBuilder.key = "Audio284611/playlist_771086_633959_284611";
        playlistBuilder.expandMode = Playlist.ExpansionType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The empty playlist goes through the same static slot as in savePlaylist. The manager
        // fills it from the four resource arrays passed below and then reports PLAYLIST_EXPANDED
        // or ERROR.
        Audio284611_PlaylistManager.setCachedPlaylist(playlistBuilder.build());
        // The arrays are passed as resource ids; the manager reads them itself.
        intentService.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio284611_track_files);
        intentService.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio284611_track_titles);
        intentService.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio284611_track_descriptions);
        intentService.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio284611_track_types);
        intentService.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        // Saving after expansion lets a later loadPlaylist within the age limit skip expanding.
        intentService.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentService);

        // If the menu is not built yet, this only records the request for onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Managed dialogs are built here once and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its inner views.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not restored
                // after recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate spinner shown while info is fetched. Cancelling it stops the
                // lookup and removes the dialog, so the next request builds a fresh one.
                ProgressDialog spinner = new ProgressDialog(this);
                dialog = spinner;
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cleaned up; with none, the spinner simply
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    private boolean isNewUrl(String url)
    {
        // False for a null url and for the url recorded in lastBadUrl. True for any other url.
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Forgets the lookup that has just reported, so a later cancel of the spinner finds no task.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Shows the result of any lookup. The task and pending item are cleared first, then the dialog
     * work is posted to the main-thread handler, so it is safe to call from a task callback.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        clearTrackInfo();
        // The handler is final and created with the activity, so this check always passes.
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The spinner is removed before the info dialog is shown.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // No data, or the empty marker, shows only the listing title with no stream
                    // section.
                    if ((info == null) || (info == StreamInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item "Radio One" and song "Tune" give "Radio One", a blank
                        // line, then "Tune". An empty song title leaves the item title alone.
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else                                  trackInfoTitle = item.title;
                        // Five lines: online when status is not 0 and offline otherwise, then
                        // current and unique listeners, peak, maximum, and bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast =
                            (info.status != 0 ? getString(R.string.metadata_status_online)
                                              : getString(R.string.metadata_status_offline))
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Now that we have the data, show it.
                    trackInfoArtist = "";
                    // This path sets no artist, album or year, so updateTrackInfoViews hides those
                    // sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the listing item, not from the lookup.
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which fills the views through
                    // updateTrackInfoViews.
                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Fills the open info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews()
    {
        // Does nothing unless the dialog is shown and inflated. Each section (artist, album, year,
        // stream stats, description) has a heading, a divider and a text view. All three are shown
        // when the text is non-empty and set GONE otherwise; missing views are skipped.
        if (showingTrackInfo && (trackInfoView != null))
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // A null or empty title shows the "no title" text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     titleText.setText(trackInfoTitle);
                else titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Same show-or-hide rule as the album, year, stream and description sections below.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable so it runs after
                    // layout has measured the new text. It is only applied when there is a
                    // description.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                }
            }
            else
            {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A newly shown item's info starts at the top of the dialog.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called every time a managed dialog is shown, including after recreation. For the spinner
     * this is where the lookup starts, so restoring a pending lookup restarts it.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        // The superclass prepares its own dialogs first.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                updateTrackInfoViews();
                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                // The item chosen in the context menu or restored from the instance state decides
                // which lookup starts.
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams query the stream server. Other items read tags from a packaged
                    // asset or a remote file.
                    if (item.source.isLive())
                    {
                        // A live stream whose url equals lastBadUrl is not fetched again. Only
                        // the listing data is shown.
                        if (isNewUrl(item.url))
                        {
                            pendingTrackInfoItem = item;
                            // The callback gets this activity and the item, so it can report back
                            // through showTrackInfo.
                            LiveStreamInfoTask.ResultCallback listener = new Audio284611_TrackInfoLoadCallback(this, item);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                        {
                            // Don't reload the same server page; show the listing data only.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // Non-live items report through a different callback type than live
                        // streams.
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new Audio284611_TrackInfoReadyCallback(this, item);

                        // Packaged tracks are opened from the app's assets under the playlist
                        // folder.
                        if (item.isAsset())
                        {
                            // Get track info from the packaged asset file
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                // For an asset item, url holds the file name inside the asset
                                // folder.
                                String trackFilename = item.url;
                                // A dialog restored before the playlist has loaded has no folder.
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3". A
                                // null or empty folder uses the file name alone.
                                String path = (playlistFolder != null) && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + trackFilename
                                    : trackFilename;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; that case is caught below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // The lookup is abandoned and a fallback runnable is posted, so
                                // the spinner does not stay open.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio284611_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Get track info from the remote source
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            // Kept so cancelling the spinner can stop the remote fetch.
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Nothing is pending, for example after a restore with no lookup underway, so
                    // the spinner closes on the next loop pass with a toast that no info came.
                    if (handler != null)
                    {
                        handler.post(new Audio284611_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Makes the row at position current and, with a service present, tells the service to play it
     * from this list. The index is set even when the adapter has no item there, and the method
     * then returns early.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter rather than the playlist, so a position the adapter
        // cannot resolve stops here.
        TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item == null) return;

        // Without a service only the index changes; nothing plays.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);

            // TRACK_INDEX tells the service which entry of the list it was just given to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, // data
                this, audioService.getClass());
            intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next updateSeekBar looks up the view again and shows the new track's
            // title.
            trackTitleView = null;

            // In case this is the first request, start a bind to the service. If not, update now.
            if (!serviceBound)
            {
                bindRequested = true;
                // Binds with the same play intent; onServiceConnected then finishes the setup.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the bar is refreshed now instead of in onServiceConnected.
                updateSeekBar();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls are inflated before the buttons are looked up, the RecyclerView
     * is ready before any adapter is set, and saved state is read before deciding how to get the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284611_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root declares instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached by updatePlayPauseButtons; the lookup runs only while they
        // are null.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip re-measuring on data
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); // single column, vertical list layout
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet looked up.
        if (appLabelId == -1) appLabelId = ListenerIdentity.resolveAppLabel(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A restore needs the info dialog back if it was showing or if a lookup was still
            // pending.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        needsRefresh = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Audio284611_PlaylistManager.isLoading(this))
        {
            // Decided from the track types and files; true means the list must come from the
            // manager.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio284611_track_types,
                R.array.Audio284611_track_files);

            if (playlistExpandable)
            {
                // Asynchronously load the list.
                needRefreshAction = true;
                // Max age 0 while an info dialog is being restored, one day (86,400,000 ms)
                // otherwise.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo)
                    ? PLAYLIST_REFRESH_AFTER_ONE_DAY
                    : 0L);
            }
            else
            {
                // Playlist is not expandable, set it up now.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so both paths name the list the same
                // way.
                playlistBuilder.key = "Audio284611/playlist_771086_633959_284611";
                // withResources reads all four arrays at once, so the list exists before the
                // service connects.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                    R.array.Audio284611_track_files,
                    R.array.Audio284611_track_titles,
                    R.array.Audio284611_track_descriptions,
                    R.array.Audio284611_track_types);
                resourceBuilder.expandMode = Playlist.ExpansionType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // setupAdapter follows at once, because this path gets no manager broadcast.
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else
        {
            // The flags are recomputed only on a fresh start; a restore already read them from the
            // bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio284611_track_types,
                    R.array.Audio284611_track_files);
            }

            // The refresh progress is shown only while the manager is expanding, not while it only
            // loads.
            if (Audio284611_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager places its content in the contentAdLayout view.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is recorded as the screen's starting orientation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks for the toolbar theme's colour until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Runs through the playlist on a background thread, matching cache entries against files on
     * disk and against what the service is playing. It returns a Boolean saying whether any row's
     * state changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; every step reads the activity's fields through it.
         */
        Audio284611 audio;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Loops stop early once the task is cancelled, for example by onStop.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean notifyListDataChanged = false;

            // Needs both a playlist and a bound cache service; otherwise false is returned and no
            // rows are redrawn.
            if ((audio.playlist != null) && (audio.cacheService != null))
            {
                // Policy flags are read once per run: cleanup controls the file check, prefetch
                // allows queued downloads to start.
                boolean cleanup = CachePolicy.deleteUnused();
                boolean prefetch = CachePolicy.downloadQueued();

                if (audio.audioService != null)
                {
                    // When the service plays another list, activeItem is the empty item, so no row
                    // counts as current.
                    boolean active = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem activeItem = active ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();

                    // The size is read once; items that turn out null are skipped.
                    for (int index = 0; ((index < size) && !isCancelled()); index++)
                    {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean current = item.isSameTrack(activeItem);

                        // Check for cached files that need their status updated.
                        if (audio.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = audio.cacheService.getItem(uri);
                            // A cached entry keeps its completed mark only when cleanup is on and
                            // its file still exists; otherwise it is marked not completed and the
                            // row redraws.
                            if (cacheItem.cached && !(cleanup && audio.isCachedFilePresent(uri)))
                            {
                                audio.cacheService.setCompleted(uri, false);
                                notifyListDataChanged = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries start a background download only if prefetch is
                            // allowed and the item is cacheable and not live.
                            if (prefetch && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                    audio.cacheService.download(item.url, false, false);
                            }
                            else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) &&
                                (!active || !current))
                            {
                                // A row still marked playing or streaming that is no longer the
                                // service's current track goes back to stopped.
                                audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                notifyListDataChanged = true;
                            }
                        }

                        // Update the current item based on the state of the audio service.
                        if (active && current)
                        {
                            // The current track's cache status mirrors the service: streaming or
                            // playing while it plays, paused while paused.
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    notifyListDataChanged = true;
                                }
                                else
                                {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    notifyListDataChanged = true;
                                }
                            }
                            else if (audio.audioService.isPaused())
                            {
                                audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                notifyListDataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the completed marks are checked; playback states are
                    // left untouched.
                    int size = audio.playlist.size();

                    for (int index = 0; ((index < size) && !isCancelled()); index++)
                    {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.url;

                        if (audio.cacheService.contains(uri) &&
                            audio.cacheService.getItem(uri).cached &&
                            !(cleanup && audio.isCachedFilePresent(uri)))
                        {
                            audio.cacheService.setCompleted(uri, false);
                            notifyListDataChanged = true;
                        }
                    }
                }
            }
            // Returned as a Boolean for onPostExecute.
            return notifyListDataChanged;
        }

        /**
         * Runs on the UI thread; rows are redrawn only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object param)
        {
            Boolean notifyListDataChanged = (Boolean)param;
            if (!isCancelled() && notifyListDataChanged && (audio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Once both the playlist and the cache service are there (whichever arrives last calls this),
     * the rows get the cache for their marks and entries, and the cache sync runs.
     */
    private void startCacheSync()
    {
        // Called from both setupAdapter and the cache connection; it returns until both the
        // playlist and the cache service exist, so the later of the two starts the sync.
        if ((playlist == null) || (cacheService == null)) return;
        ((TrackListAdapter)recyclerView.getAdapter()).setCacheStore(cacheService);
        // Each call starts a new task and replaces the cacheTask reference that onStop cancels.
        cacheTask = new CacheSyncTask();
        cacheTask.audio = this;
        cacheTask.execute();
    }

    /**
     * A file check on the cache service's path for uri.
     */
    private boolean isCachedFilePresent(String uri)
    {
        // A null or empty uri, or no bound cache service, counts as no file.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    private void applyToolbarColors(int textColor)
    {
        // -1 means no text colour was supplied, so the toolbar theme's primary text colour is used.
        // Without a toolbar theme the previous activeColor stays.
        if (textColor == -1)
        {
            int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeAttrs.baseColor(ThemeAttrs.themeFor(this, themeId));
            }
        }
        else activeColor = textColor;
        // inactiveColor starts as the active colour and is replaced by a colour the toolbar theme
        // derives from it, when there is a theme.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeAttrs.resolveColorIn(ThemeAttrs.themeFor(this, themeId), activeColor);
        }

        // Playback buttons, title and times get the active colour; the shuffle and repeat
        // indicators get the inactive one until updateModeIndicators tints them for their mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Cancels a running info lookup so its callback does not show a dialog for a destroyed
     * activity, and drops the service reference kept since the last connection.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clean up any pending track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even without a task, so nothing pending is carried forward.
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share entry shows on the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for lists that need expansion; without it refreshMenuItem
        // stays null and showRefreshAction only records a request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now.
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and the menu to add its own entries.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items that are not handled here, or are deliberately left unhandled, go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so setupAdapter can
                // scroll back to it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Shuffle items report unhandled after setting the mode, so the superclass also
                // sees them.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items are handled only when a list exists; otherwise the superclass gets
                // them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            // Builds the share text in three steps: the service's current title plus its url when
            // the item shows urls, else the view's current item through describeItem, else a line
            // with the app's name.
            case R.id.share:
            {
                String message = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0))
                    {
                        // The no-track placeholder is not shared as a title.
                        if (!title.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The url is appended after a space, or stands alone when no title was added.
                    if ((currentItem != null) && currentItem.showsUrl())
                    {
                        if (message.length() > 0) message += " ";
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when no service track exists but the list has a current index.
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                        ListenerIdentity.resolveName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            default: handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a "listening to" line. A titled item gets its non-empty artist, album and year joined
     * by commas in brackets, plus its url when the item shows urls. Example: title "Song", artist
     * "A", album "B" give "Song (A, B)". A null item gives the template with an empty title.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String tailTitle = "";
            title = item.title;
            // An untitled item uses its url with nothing added; an empty url leaves the title
            // empty.
            if ((title == null) || (title.length() == 0))
            {
                title = ((item.url == null) || (item.url.length() == 0)) ? "" : item.url;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The brackets are added only when at least one of the three fields has text.
                if (haveArtist || haveAlbum || haveYear)
                {
                    tailTitle = " (";
                    if (haveArtist) tailTitle += artist;
                    if (haveAlbum)
                    {
                        if (haveArtist) tailTitle += ", " + album;
                        else            tailTitle += album;
                    }
                    if (haveYear)
                    {
                        if (haveArtist || haveAlbum) tailTitle += ", " + year;
                        else                         tailTitle += year;
                    }
                    tailTitle += ")";
                }
                title += tailTitle;
                // The url follows the title after one space.
                if (item.showsUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Shows progress on the refresh item by expanding its action view. Without the item the
     * request is recorded, and onCreateOptionsMenu shows it once the menu exists.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Checked by onCreateOptionsMenu and saved in the instance state.
            startProgressWhenReady = true;
        }
    }

    /**
     * The recorded request is always cleared, even when the menu item is absent.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the list scroll position and, when a list exists, its player state name and current
     * index in the activity's preferences.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Use the first fully visible item, or item zero if none.
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and position 0 is stored instead.
            if (position == RecyclerView.NO_POSITION) position = 0;

            // Activity-scoped preferences, separate from the named file holding the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, position);

                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE,
                            playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes at once, before the activity can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Position is saved whenever the activity leaves the foreground, so setupAdapter can restore
     * it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();
        // Any retained instance from a configuration change is forgotten once the activity pauses.
        retainingInstance = false;
    }

    /**
     * Returning to a stopped activity refreshes an expandable list using the manager's last
     * status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            // EXPANDED starts a new expansion; SAVED reloads the file, accepting it if no older
            // than a day. Any other status does nothing.
            LoadStatus status = Audio284611_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_REFRESH_AFTER_ONE_DAY);
            }
        }
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dragging seeks only when the service plays this list; the time text follows the thumb in any
     * case.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Progress changes made by code, such as the progress loop, are ignored here.
            if (fromUser && (audioService != null))
            {
                if (isPlayingThisPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    /**
     * Shows the bar enabled with position, duration and title when the service plays this list,
     * otherwise disabled. The bar is looked up again on each call because onStop clears the
     * reference.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a track the bar just goes to 0, and no times are updated.
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, in the same units as the positions.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means an unknown position, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means an unknown duration, shown as 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop, which stops itself when playback stops.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                // The listener is attached only when the bar can seek this list's playback.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled when no service is bound or the service plays another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause while this list plays and play otherwise, so only one of the two buttons is
     * visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show "playing" controls only when this playlist is the one being played.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily, because this can run from a broadcast before onCreate
        // cached them.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing) playButton.setVisibility(View.GONE);
            else         playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else         pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the blink timer that toggles the time text while paused.
     */
    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * Stopping leaves the time text visible; it could otherwise end up hidden mid-blink. With no
     * time view yet, nothing is changed.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the time text back to zero after a stop.
     */
    private void resetProgress()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio and cache services once per start and registers the four receivers.
     * Receivers are created only when null, so each is registered at most once until onStop
     * unregisters it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind already requested by playTrackAt is not repeated.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent audioBindIntent = new Intent("com.obbetro.cak.nun.audio.action.START",
                null/*data*/,
                this,
                AudioService.class);
            audioBindIntent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
            bindService(audioBindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache binding is made alongside the audio binding, and onStop releases both
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.obbetro.cak.nun.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.obbetro.cak.nun.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.obbetro.cak.nun.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.obbetro.cak.nun.broadcast.ERROR");
            // The default category lets broadcasts that carry it match this filter.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.obbetro.cak.nun.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, broadcastFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.obbetro.cak.nun.Audio284611.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, broadcastFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.obbetro.cak.nun.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, broadcastFilter);
        }

        // Shows or hides progress at once; onServiceConnected refreshes it again when the bind
        // completes.
        updateSeekBar();  // show or hide progress
    }

    /**
     * Saves an expandable list, stops the cache sync, unbinds both services, unregisters all four
     * receivers and drops view references, so no broadcast reaches a hidden screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved before the activity leaves the screen, unless the manager is
        // saving it already.
        if (playlistExpandable && !Audio284611_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is saving already, so two saves of the same list do not
            // overlap.
            savePlaylist();
        }

        // Cancelling stops the playlist loop at its next check; a cancelled task does not redraw
        // rows.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or still binding; both flags are cleared so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared because the views may be rebuilt before the next start; the setters look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        // The blinking stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();

        // The refresh progress is hidden; a running expansion shows it again on return through
        // onCreate or its broadcast.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play)
        {
            // Play hands this list to the service and plays its current index, or 0 without a
            // list; without a service the tap does nothing.
            if (audioService != null)
            {
                // Start playing at the current track of this playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, // data
                    this, audioService.getClass());
                intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                // Same player-type value as the bind intent in onStart.
                intent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop send the matching action to the service, whichever list it is
            // playing.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next are sent to the service only when it plays this list. Otherwise
            // they move only the view's current index, and the rows redraw to show it.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    // Moves the list's current index back without playing anything.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL marks this as a user step rather than a step at the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song)); break;
                case ONE_TRACK:  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));    break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,        getString(R.string.repeat_is_off));          break;
                default: break;
            }
        }
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName()
    {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Picks the icon and tint for a repeat mode: OFF in the inactive colour, ONE_TRACK with the
     * repeat-one icon, ALL_TRACKS in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                // Inactive tint marks repeat as off.
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The distinct icon tells single-track repeat apart from repeating the whole list.
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the view's list, updates the indicator, and stores it in
     * the named preferences, which getRepeatMode reads on later calls.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // The stored name is what getRepeatMode and onPrepareOptionsMenu read back.
        SharedPreferences sharedPrefs_ = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs_ != null)
        {
            SharedPreferences.Editor sharedPrefsEditor_ = sharedPrefs_.edit();
            if (sharedPrefsEditor_ != null)
            {
                sharedPrefsEditor_.putString(REPEAT_MODE_KEY, repeatMode.name());
                sharedPrefsEditor_.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Reuses one Toast; an empty or null message shows nothing.
     */
    private void showToast(String toastMessage)
    {
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio284611.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the inactive colour; SHUFFLE only changes the tint to
     * the active colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Stores the mode on both lists and in the named preferences. Turning shuffle on reorders the
     * view's list at once.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;

            // Shuffle the list immediately if the mode was just turned on.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list may be a different object from the view's, so it gets the mode as
        // well.
        Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null)
        {
            // Save the shuffle mode with the service.
            servicePlaylist.shuffleMode = playlistMode;

            // Shuffle the service's list too unless it matches the view's list.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.sharesTracks(playlist) : true))
            {
                // When both lists share their tracks, the service's list is not shuffled a second
                // time.
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator.
        updateShuffleIndicator(playlistMode);

        // Save the new value in the preferences.
        SharedPreferences sharedPrefs_ = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs_ != null)
        {
            SharedPreferences.Editor sharedPrefsEditor_ = sharedPrefs_.edit();
            if (sharedPrefsEditor_ != null)
            {
                sharedPrefsEditor_.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                sharedPrefsEditor_.commit();
            }
        }

        // Show a Toast if there's a message to show.
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Preferences come first, with OFF when nothing is stored. The playlist and then the service
     * are used only if no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode modeValue = null;
        SharedPreferences sharedPrefs_ = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs_ != null)
        {
            // The stored value must be an exact RepeatMode name; valueOf throws otherwise.
            String mode = sharedPrefs_.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            modeValue = Playlist.RepeatMode.valueOf(mode);
        }
        if (modeValue == null)
        {
            if (playlist != null)
                modeValue = playlist.repeatMode;
            else if (audioService != null)
                modeValue = audioService.getRepeatMode();
            else
                modeValue = Playlist.RepeatMode.OFF;
        }
        return modeValue;
    }

    /**
     * Same order as getRepeatMode: preferences first with SEQUENTIAL as default, then the
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode modeValue = null;
        SharedPreferences sharedPrefs_ = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs_ != null)
        {
            // The stored value must be an exact PlaylistMode name; valueOf throws otherwise.
            String mode = sharedPrefs_.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name());
            modeValue = Playlist.PlaylistMode.valueOf(mode);
        }
        if (modeValue == null)
        {
            if (playlist != null)
                modeValue = playlist.shuffleMode;
            else if (audioService != null)
                modeValue = audioService.getShuffleMode();
            else
                modeValue = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return modeValue;
    }

    /**
     * True only when the service is known and its list holds the same tracks as the view's, not
     * merely when something is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then starts the cache sync,
     * scrolls to the saved position, and handles a pending refresh.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) return;
        // The adapter gets this activity as both its selection and its context-menu listener.
        if (recyclerView.getAdapter() == null)
        {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio284611);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Runs after the adapter exists, because startCacheSync hands the cache store to it.
        startCacheSync();

        // Restore the list position the user left.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Position 0 when nothing was saved.
            int position = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // A pending refresh is acted on only when the list and the service both exist, and it is
        // cleared after one check.
        if (needsRefresh && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Track 0 starts when the service is stopped, or when it is paused on a different
            // list; playback of this list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrackAt(0);
            }
            needsRefresh = false;
        }
    }

    /**
     * The text is stored first, so it is saved with the instance state even before the view
     * exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * The time view is looked up lazily and kept, which also lets the blinker find it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }
}
