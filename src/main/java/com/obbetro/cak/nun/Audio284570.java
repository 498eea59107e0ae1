/*
 * Shows one playlist of audio tracks, with playback done by a bound AudioService and download
 * state kept by a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks Audio284570_PlaylistManager to load or expand it. In that second case
 * the finished playlist arrives by broadcast in PlaylistManagerReceiver, which installs it,
 * redraws the list and hands it to the player service. onStart binds both services and registers
 * four receivers, and onStop undoes all of that, so service calls work only between the two.
 * Playback commands go to the service as intents, and its state broadcasts drive the seek bar,
 * title, play/pause buttons and a blinking time view. Shuffle and repeat modes live in
 * SharedPreferences and are read back from there whenever they are needed.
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
 * The activity is its own click listener for the control buttons and its own selection and
 * context-menu listener for the track list, which is why refreshTrackList builds the adapter with
 * this passed three times.
 */
public class Audio284570 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextListener
{
    /**
     * Named preferences file that holds only the shuffle and repeat modes; list position and
     * player state go to getPreferences, the activity's own file, in savePlaybackState.
     */
    private static final String PREFS_NAME = "com.obbetro.cak.nun.AudioActivity";
    /**
     * Both keys store an enum constant's name(); the load methods read it back with valueOf, which
     * throws IllegalArgumentException if a stored name no longer matches a constant.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs: showDialog creates each one once in onCreateDialog and runs
     * onPrepareDialog on every show.
     */
    static final int
        TRACK_INFO_DIALOG = 2,
        WAIT_TRACK_INFO_DIALOG = 3;

    /**
     * Selected in the cache service as soon as that service connects, before syncCache reads any
     * entries.
     */
    private static final String CACHE_FILENAME = "Audio284570_cache.dat";

    /**
     * Each of these three codes is stored as pendingType, passed to requestPermissions as the
     * request code, and mapped back to a RingtoneManager type in both requestSetSound and
     * onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSION_RINGTONE = 1;
    private static final int REQ_PERMISSION_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to pick up a
     * pending set-sound request.
     */
    private static final int REQ_ACTION_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Menu group ids; every context item also carries the track index as its item id, which
     * onContextItemSelected reads back.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * -1 means the label resource has not been looked up yet; onCreate resolves it once through
     * ListenerIdentity, and it feeds the fallback share text.
     */
    int appLabelRes = -1;

    /**
     * Mirrors the title text even when the title view is missing, so onSaveInstanceState can keep
     * it and the receivers can compare it with the no_track string.
     */
    private String statusText;

    /**
     * When true, the first track starts as soon as both a playlist and the service are present;
     * onCreate clears it on every creation.
     */
    private boolean pendingAutoPlay;
    /**
     * Set before a permission or settings prompt so the chosen sound type and track survive until
     * the answer comes back; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * Comes from Playlist.isExpandable over the resource arrays; it decides whether the playlist
     * goes through the playlist manager and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast is reused, so a new message replaces the text of the visible one rather than
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * The refresh menu item, kept so its action view can be expanded as a progress sign; it is
     * null while no menu exists or when refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Default colour is white with alpha 0xDF; applyThemeColor replaces both. normalColor marks
     * controls that are on and accentColor marks indicators that are off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Holds the swatch colour last applied to the control bar background.
     */
    private int toolbarColor;
    /**
     * Set only by onServiceConnected; onStop clears it after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set before each bindService call so a second onStart does not bind again while the first
     * connection is still on its way.
     */
    private boolean bindRequested = false;
    /**
     * refreshPending remembers a progress request made before the menu existed; refreshNeeded says
     * whether the refresh item is kept in the menu at all.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    /**
     * These feature switches start true and gate both building and handling of the matching
     * context and options entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blink; each timer tick shows or hides the time view and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; worker callbacks use it to reach
     * the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Static fields are shared by every instance of this activity.
     */
    private static boolean enabled = true;
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Taken from the binder's serviceRef in onServiceConnected; onStop leaves it set and onDestroy
     * drops it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheLoader pendingLoader;
    /**
     * Only the most recent sync task is kept here, and onStop cancels that one.
     */
    private CacheSyncTask cacheTask;

    /**
     * A non-null receiver means it is registered; onStart registers it and onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True while the track info dialog is meant to be on screen; it is saved and restored so the
     * dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and used to fill and
     * scroll it.
     */
    private View infoDialogView;
    /**
     * Saved scroll offset of the info dialog; updateTrackInfo resets it to 0 for new info.
     */
    int infoScrollY;
    /**
     * Text shown in the info dialog; applyStreamInfo and the lookup callbacks fill these, and
     * onSaveInstanceState keeps them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched and the task doing it; both are null when no lookup is
     * running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile because a lookup may record a url here from another thread; onSaveInstanceState
     * keeps it under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Joins the activity's playlist with whatever the player service already holds once the
     * connection is up.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef is dereferenced to reach the running
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are compared, so the bar reflects the service's current
            // state right away.
            updateSeekBar();

            // A paused service restarts the time view blinking that onStop stopped.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                // A service playlist with tracks is kept. If it matches ours by isSameAs, the
                // activity adopts the service's instance so both share one current index and
                // player state; if it does not match, neither side changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Whichever branch runs, the service is told to start the next play from
                        // position 0 and not to resume.
                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        // The adapter is pointed at the adopted instance so row marks follow the
                        // service's state.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no playlist or an empty one receives the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }

                // An auto-play requested before the connection existed is carried out here and
                // then cleared.
                if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators come from the stored preferences, not from whichever playlist instance
            // was just adopted.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService still points at the old service and
            // bindRequested keeps its value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache file must be selected before syncCache, whose task reads the entries of
            // that file.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A loader waiting on the cache service is dropped along with the connection.
            pendingLoader = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick sets visibility from the current phase and then flips it, so the view
                // alternates between shown and hidden; stopBlinking makes it visible again.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only when isPlaying is
     * true, so it ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing is polled without a service reference.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service has no position; the time text then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next tick is queued on the seek bar, so it needs the bar that updateSeekBar
                // found.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Views below are looked up lazily and cached; onStop and playTrackAt clear titleView and
     * seekBar so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Builds the share text for one item. A title comes first, with any of artist, album and year
     * in brackets and joined by commas. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", while only an album "B" gives "Song (B)". The url is added
     * after a space when item.showsUrl() is true. An item without a title falls back to its url
     * alone, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                    artist != null && artist.length() > 0;
                boolean hasAlbum =
                    album != null && album.length() > 0;
                boolean hasYear =
                    year != null && year.length() > 0;
                // The brackets are added only when at least one of the three parts is non-empty; a
                // bare title stays unbracketed.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;
                            if (hasYear)
                                text += ", " + year;
                        }
                        else if (hasYear)
                            text += year;
                    }
                    text += ")";
                }
                // The url is appended only in the titled branch; an untitled item already uses the
                // url as its whole text.
                if (item.showsUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            }
            else
            if (item.url != null && item.url.length() > 0)
                text = item.url;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The first step of setting a ring tone, notification sound or alarm, after write-settings
     * access is confirmed. Without storage permission it shows a rationale dialog or asks for the
     * permission directly, and the answer arrives in onRequestPermissionsResult. With the
     * permission it calls setAudioAs at once and clears the pending request.
     */
    private void requestSetSound(int type, int track)
    {
        // Stored first because both the dialog buttons and the permission result read them later.
        pendingType = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog comes first and
            // OK then issues the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so which tells OK from Cancel;
                        // Cancel and any other button drop the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so the result switch
                                // can tell ring tone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio284570.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio284570.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                        }
                    }
                };
                // Dismissing the dialog without a button clears the pending request as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    clickListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            // Each REQ_PERMISSION code maps to its RingtoneManager type; any other code sets
            // nothing but still clears the pending request.
            switch (type)
            {
                case REQ_PERMISSION_RINGTONE:
                    setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_PERMISSION_NOTIFICATION:
                    setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_PERMISSION_ALARM:
                    setAudioAs(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks Audio284570_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second of these makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
            "com.obbetro.cak.nun.Audio284570.PlaylistManager.action.LOAD",
            null, this, Audio284570_PlaylistManager.class);
        intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284570_playlist.json");
        intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields from a stream lookup. With usable info the stream block is five lines:
     * online or offline status, current and unique listeners, peak listeners, the maximum and the
     * bitrate. Without it only the item title and description are shown.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info)
    {
        // info is compared by reference with StreamInfo.empty(), so any other instance is
        // formatted even if its fields are blank.
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the title becomes the item title, a blank line, then the song
            // title (two line separators apart).
            if (info.getSongTitle().length() > 0)
                infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                infoTitle = item.title;
            // A non-zero status reads as online and 0 as offline.
            infoShoutcast =
                (info.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                lineSeparator +
                getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) +
                lineSeparator +
                getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners) +
                lineSeparator +
                getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners) +
                lineSeparator +
                getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        }
        else
        {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        // Artist, album and year are cleared for every stream lookup, so their sections are hidden
        // and no values from an earlier track remain.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Entry point for a live-stream lookup result, which may be called from a worker thread. It
     * clears the pending task first, then posts the dialog work to the main thread, where the wait
     * dialog is removed and the info dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing the pending item here means onSaveInstanceState no longer stores it, so a
        // recreated activity does not start the lookup again.
        stopTrackInfoTask();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the cached wait dialog so the next lookup builds a new
                    // one.
                    removeDialog(WAIT_TRACK_INFO_DIALOG);
                    applyStreamInfo(item, info);
                    // Resets the scroll offset to 0 so new info opens at the top.
                    updateTrackInfo();
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Fills the info dialog's views from the info fields. Nothing happens until showingTrackInfo
     * is set or while the dialog's view does not exist yet.
     */
    void updateNoTrackInfoVisibility()
    {
        // Each section below, for artist, album, year, stream status and description, follows one
        // rule: heading, divider and text are shown together with the value when it is non-empty,
        // and all three are set to GONE otherwise. The title is the exception and always shows,
        // falling back to track_has_no_title.
        if (showingTrackInfo && infoDialogView != null)
        {
            TextView textView;
            View headingView;

            textView = (TextView)infoDialogView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (infoTitle != null && infoTitle.length() > 0)
                    textView.setText(infoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }
            headingView = infoDialogView.findViewById(R.id.artist_heading);
            View lineView = infoDialogView.findViewById(R.id.artist_line);
            textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = infoDialogView.findViewById(R.id.album_heading);
            lineView = infoDialogView.findViewById(R.id.album_line);
            textView = (TextView)infoDialogView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = infoDialogView.findViewById(R.id.year_heading);
            lineView = infoDialogView.findViewById(R.id.year_line);
            textView = (TextView)infoDialogView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
            lineView = infoDialogView.findViewById(R.id.shoutcast_line);
            textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = infoDialogView.findViewById(R.id.description_heading);
            lineView = infoDialogView.findViewById(R.id.description_line);
            textView = (TextView)infoDialogView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only when a description is present, and
                    // the scroll is posted so it runs after the dialog has been laid out.
                    final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The lookup is over: no task is kept and no item counts as pending.
     */
    void stopTrackInfoTask()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    void updateTrackInfo()
    {
        infoScrollY = 0;
    }

    /**
     * SEQUENTIAL, like any other mode, draws the plain shuffle icon in accentColor as off. SHUFFLE
     * keeps the current drawable and tints it normalColor as on.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, stores it,
     * and shows message as a toast when it is non-empty; the options menu passes null, so no toast
     * appears there.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled again when the activity has no playlist, or when
            // sharesTracks reports that it does not share tracks with the activity's playlist.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.sharesTracks(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the new mode is on disk before loadShuffleMode
                // is next called.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF, like any other mode, shows the repeat icon in accentColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    // setColorFilter replaces the filter set on the line before, so the tint that
                    // stays is normalColor.
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, stores it, and shows a
     * toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the which argument; a back
     * press or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(
        String text,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while isPlaying is true and the service
     * holds this activity's playlist, and play in every other case, including playback of another
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and the file at the cache
     * path for that url exists on disk.
     */
    private boolean isCachedFile(String url)
    {
        return cacheService != null && url != null && url.length() > 0 &&
            new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Returns true for any non-null url other than the one remembered in lastBadUrl.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used on API 23 and above when the app may not write system settings. It remembers the
     * request and asks for confirmation, and OK opens the system screen for this package. The
     * result comes back to onActivityResult, which goes on with requestSetSound.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data uri names this package so the settings screen opens on its own
                        // entry.
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obbetro.cak.nun"));
                        startActivityForResult(intent, REQ_ACTION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the player service while keeping the service's current
     * track. Nothing happens without a service or loaded playlist. If the service holds a
     * different list that is not isSameAs the loaded one, the method returns and the service keeps
     * its list.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service list already isEqualTo the activity's, no index search is
                // needed and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(loaded))
                        return;
                    // The service's own index is trusted only if the item at that index is the one
                    // the service reports as current. Otherwise the current item is looked up in
                    // the loaded list, first as an item and then by url; for example, a track that
                    // moved from index 3 to 5 is found at 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                        !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceIndex = loaded.indexOf(serviceItem);
                            if (serviceIndex == -1)
                                serviceIndex = loaded.indexOf(serviceItem.url);
                        }
                        else
                            serviceIndex = -1;
                    }
                    // An index that was not found (-1) or is out of range leaves the loaded list's
                    // current index unchanged.
                    if (loaded.isValidIndex(serviceIndex))
                        loaded.setCurrentIndex(serviceIndex);
                }
                // The loaded list takes the service's player state so the row marks show what is
                // really playing.
                loaded.playerState = audioService.getPlayerState();
            }
            // From here on the service holds the loaded instance, with its start position reset
            // to zero.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty text is ignored; otherwise the single cached toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Tints the control bar from a text colour. -1 means no swatch, so normalColor comes from the
     * toolbar theme and stays unchanged if that theme cannot be resolved; opaque white
     * (0xFFFFFFFF) is also -1 as an int and takes this path. accentColor starts equal to
     * normalColor and is replaced by resolveColorIn when the toolbar theme resolves.
     */
    private void applyThemeColor(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                normalColor = ThemeAttrs.baseColor(ThemeAttrs.themeFor(this, themeId));
        }
        else
            normalColor = swatchTextColor;

        accentColor = normalColor;
        int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeAttrs.resolveColorIn(ThemeAttrs.themeFor(this, themeId), normalColor);

        // Play, pause, previous, next, the title and both time texts use normalColor; the shuffle
        // and repeat indicators start in accentColor until their update methods retint them.
        ImageView itemView = (ImageView)findViewById(R.id.play);
        if (itemView != null)
            itemView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        itemView = (ImageView)findViewById(R.id.pause);
        if (itemView != null)
            itemView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);

        itemView = (ImageView)findViewById(R.id.prev);
        if (itemView != null)
            itemView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        itemView = (ImageView)findViewById(R.id.next);
        if (itemView != null)
            itemView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        itemView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (itemView != null)
            itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        itemView = (ImageView)findViewById(R.id.indicator_repeat);
        if (itemView != null)
            itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    /**
     * Starts SetRingtoneService for the track at index with a RingtoneManager type. Before that it
     * requires mounted external storage, a playlist, a valid index and a non-live item, and for
     * ring tones a device with a phone radio. Each failed check shows a long toast, and
     * getTypeName supplies the sound kind to the storage and live-stream messages.
     */
    private void setAudioAs(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ring tone needs telephony, while notification and alarm sounds are
                        // allowed on devices without it.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the type travel as extras; the service
                        // then works without this activity.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.obbetro.cak.nun.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; a layout without it is ignored.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index the current track and asks the service to play it. The item is taken from the
     * adapter, so the adapter must already be set, and the service must be known. Without an item
     * or a service only the playlist's current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // The service gets the activity's playlist and a fresh start at position 0 before the
            // play intent is sent, so the index is read against that playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title.
            titleView = null;
            // This bind runs only when a service reference exists but the connection has dropped;
            // the play intent doubles as the bind intent.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event": the literal "Audio" lowercased with a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and setAudioAs passes only the three types listed here.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest text.
     */
    private void setTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks Audio284570_PlaylistManager to build the playlist again from the resource arrays and
     * save it afterwards. An empty playlist carrying the key, the stored modes and this class name
     * is registered first as the manager's current playlist. The result comes back as
     * PLAYLIST_EXPANDED or as an ERROR broadcast, and the refresh progress stays up until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.obbetro.cak.nun.Audio284570.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio284570_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        // Uses the same key string as the playlist onCreate builds from resources.
        builder.key = "Audio284570/playlist_771086_633959_284570";
        builder.expandMode = Playlist.ExpansionType.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Registered before the intent is sent so the manager already holds the shell when the
        // EXPAND action arrives.
        Audio284570_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284570_track_files);
        intent.putExtra(
            "com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284570_track_titles);
        intent.putExtra(
            "com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284570_track_descriptions);
        intent.putExtra(
            "com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284570_track_types);
        intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284570_playlist.json");
        intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Expands the refresh action view now, or just marks it pending if the menu does not exist
        // yet.
        showRefreshButton();
    }

    /**
     * Shows the current playlist in the list and does the follow-up work. The adapter is created
     * on the first call and re-pointed on later ones. The saved scroll position is restored, a
     * pending auto-play is honoured, and a cache sync is started.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio284570));
        }
        else
        {
            TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if (trackListAdapter != null)
                trackListAdapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // listIndex is written by savePlaybackState on pause; 0 is used on a first run.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (pendingAutoPlay && playlist != null && audioService != null)
        {
            boolean isOwner = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on a different playlist; a service paused on this playlist is left paused.
            if (audioService.isStopped() ||
                audioService.isPaused() && !isOwner)
            {
                playTrackAt(0);
            }
            // The flag is cleared whether or not playback started, so an auto-play is tried once.
            pendingAutoPlay = false;
        }
        syncCache();
    }

    /**
     * Brings the cache entries in line with the player once both the playlist and the cache
     * service are there; the task redraws the list when anything changed.
     */
    private void syncCache()
    {
        // Called both when the cache service connects and when the playlist arrives, so whichever
        // comes second starts the task.
        if (playlist != null && cacheService != null)
        {
            ((TrackListAdapter)recyclerView.getAdapter()).setCacheStore(cacheService);
            // The task reads activity fields from a background thread, so activity must be set
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            String mode = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf either returns a constant or throws, so the fallback below runs only when
            // the preferences object is null.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL; the fallback chain below follows
     * the same rule as loadRepeatMode.
     */
    private Playlist.PlaylistMode loadShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            String mode = settings.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its player state and
     * current index; it runs on every pause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as 0 so the restore
            // scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while no service is known; otherwise this asks whether the service's playlist is this
     * one by isSameAs.
     */
    private boolean isPlayingPlaylist()
    {
        // make sure we're the ones playing the music...

        return audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Stopping also forces the time view visible, so it never stays hidden halfway through a
     * blink.
     */
    private void stopBlinking()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony service counts as supported; only PHONE_TYPE_NONE blocks the ring tone
     * choice.
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress sign; if the menu is not built yet,
     * onCreateOptionsMenu applies it later through refreshPending.
     */
    private void showRefreshButton()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * refreshPending is cleared even without a menu, so a later menu build does not show progress
     * for a finished job.
     */
    private void hideRefreshButton()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Puts the bar and the current time back to zero, looking up the bar if it is not cached yet.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the seek bar from the service. The bar is enabled only while the service plays this
     * activity's playlist; otherwise it is disabled and left as it is. With a track loaded, max
     * becomes the duration, the position and both times are shown (a -1 value shows as 0:00), and
     * polling starts when playback runs.
     */
    private void updateSeekBar()
    {
        // The view is looked up again on every call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, which happens after
                    // playTrackAt or onStop; this avoids overwriting newer now-playing text.
                    if (titleView == null)
                        setTitle(audioService.getCurrentTitle());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);

                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is the one playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                // Play and pause visibility is brought in line with the service in the same pass.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Saves the activity's playlist to the playlist file through the manager; the playlist is
     * registered as current before the SAVE intent goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.obbetro.cak.nun.Audio284570.PlaylistManager.action.SAVE",
            null, this, Audio284570_PlaylistManager.class);
        intent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", "Audio284570_playlist.json");
        Audio284570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Both indicators are drawn from the stored preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track, with the index as every item id. Track info is
     * offered only for an existing item, ring tone only on phones, and the other entries follow
     * the feature switches.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(
                GROUP_TRACK_INFO,
                index,
                0,
                R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && isPhoneSupported())
        {
            menu.add(
                GROUP_RINGTONE,
                index,
                0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(
                GROUP_NOTIFICATION,
                index,
                0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(
                GROUP_ALARM,
                index,
                0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(
                GROUP_SHARE,
                index,
                0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio284570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs when the system write-settings screen closes. If writing is now allowed and a request
     * is pending, the flow continues with the storage-permission step; if not, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_ACTION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set; a request cleared in the meantime does nothing.
                if (pendingType != -1 && pendingTrack != -1)
                    requestSetSound(pendingType, pendingTrack);
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop become intents to the service, and
     * prev and next do the same when the service plays this playlist. Otherwise prev and next only
     * move the local cursor and redraw the list. Shuffle toggles and repeat cycles the stored
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // Play needs a known service; it hands over this playlist and starts at its current
            // index, or 0 when no playlist exists.
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obbetro.cak.nun.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is sent with the play intent, as in onStart's bind intent.
                    intent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // The service steps through the list only when it plays this playlist, so another
                // list is never advanced from here.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the service playing this list, the local cursor moves and the list
                    // redraws so the row mark follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
            {
                // Any stored mode other than SEQUENTIAL counts as on, so a tap switches it to
                // SEQUENTIAL.
                if (loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            }
            default:
                break;
        }
    }

    /**
     * Handles context items by group, with the item id holding the track index; an id of -1 goes
     * to the superclass. Handled groups return true even when a check inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked first; with it the request moves on to the
                    // storage-permission step, and without it the system settings screen is
                    // offered.
                    if (canWriteSettings())
                        requestSetSound(REQ_PERMISSION_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQ_PERMISSION_RINGTONE, index);
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSetSound(REQ_PERMISSION_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQ_PERMISSION_NOTIFICATION, index);
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSetSound(REQ_PERMISSION_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQ_PERMISSION_ALARM, index);
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Share text comes from describeTrack, with the app name as the last
                            // fallback.
                            String shareText = describeTrack(item);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                    ListenerIdentity.resolveName(this, appLabelRes));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            case GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.source.isLive();
                        // Storing the item and showing the wait dialog is enough: onPrepareDialog
                        // starts the lookup for pendingItem.
                        pendingItem = item;
                        showDialog(WAIT_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Cacheable, non-live items are downloaded and then played. The bound service is
            // called directly; without it a DOWNLOAD intent carries the url with AUTOPLAY true,
            // which matches the last argument of download.
            case GROUP_CACHE_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(item.url, false, true);
                        else
                        {
                            Intent intent = new Intent(
                                "com.obbetro.cak.nun.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", item.url);
                            intent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            // Same as the group above but without playing afterwards, with AUTOPLAY false.
            case GROUP_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(item.url, false, false);
                        else
                        {
                            Intent intent = new Intent(
                                "com.obbetro.cak.nun.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", item.url);
                            intent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one the tap does nothing.
            case GROUP_CACHE_CANCEL:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.url);
                }
                break;

            // Play and resume both restart the track through playTrackAt from position 0.
            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart, when the service plays this row, seeks to 0 and clears the stored progress.
            // For any other row it clears only the stored progress, which needs the cache service.
            // The list is redrawn only if something changed.
            case GROUP_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else
                        changed = false;

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case GROUP_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item.url);
                        else
                        {
                            Intent intent = new Intent(
                                "com.obbetro.cak.nun.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores the dialog and refresh state from the bundle, and
     * then obtains the playlist. The playlist is requested from the manager, built directly from
     * resources, or left to an already running manager job. Theme colours are applied last with
     * -1, meaning no swatch yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio284570_activity_title);

        // The control bar is inflated from its stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in TrackListAdapter content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label is resolved once per instance and used in fallback share text.
        if (appLabelRes == -1)
            appLabelRes = ListenerIdentity.resolveAppLabel(this);

        boolean trackInfoNeeded;
        // A restored activity may have been showing track info or fetching it; either one means
        // the track info dialog will come back.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup interrupted by recreation is kept as its item, and the wait dialog restarts
            // it in onPrepareDialog.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoNeeded = true;
            else
                trackInfoNeeded = showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoNeeded = false;

        // Auto-play is off for every creation, so nothing plays until a track or button is chosen.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist.
        if (!Audio284570_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio284570_track_types, R.array.Audio284570_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The load gets a max age of one day normally, and 0 when track info is being
                // restored.
                loadPlaylist(!showingTrackInfo && !trackInfoNeeded ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that cannot expand is built in place from the four resource arrays
                // with the stored modes, then shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.key = "Audio284570/playlist_771086_633959_284570";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                    R.array.Audio284570_track_files, R.array.Audio284570_track_titles,
                    R.array.Audio284570_track_descriptions, R.array.Audio284570_track_types);

                resourceBuilder.expandMode = Playlist.ExpansionType.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start both flags take the result of isExpandable through the chained
            // assignment; a restored instance already read them from the bundle.
            if (savedInstanceState == null)
                refreshNeeded =
                    playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio284570_track_types, R.array.Audio284570_track_files);
            // A running expansion shows its progress in the refresh item.
            if (Audio284570_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs once each; later shows reuse them until removeDialog drops
     * them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case WAIT_TRACK_INFO_DIALOG:
                // An indeterminate spinner stays up until the lookup result replaces it.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and removes the dialog so the next
                        // lookup builds a fresh one; with no task running, the cancel changes
                        // nothing.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(WAIT_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar or removed by shareMenuEnabled. The
     * refresh item is kept only when refreshNeeded is true, and a progress request made before the
     * menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshButton();
        }
        else
        {
            // Without a refresh item, later show and hide calls only change refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference; unbinding
     * itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt so the later refresh
                // scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries are handled only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            // The share text comes first from the service's current title, unless it is the
            // no_track placeholder, plus the url if the item shows it. Without a service track it
            // comes from describeTrack for the playlist's current item, and otherwise from the app
            // name. For example, title "Song" with a shown url gives the listening_to text for
            // "Song", a space, then the url.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.showsUrl())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                        ListenerIdentity.resolveName(this, appLabelRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // The shuffle entries are applied but reported as unhandled, so the superclass
                // also receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is reported handled even when no service is known.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // A pause ends the window in which a configuration change was retaining state.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // The info views are refilled on every show, so restored or newly fetched fields
            // appear.
            updateNoTrackInfoVisibility();
        }
        else
        if (id == WAIT_TRACK_INFO_DIALOG)
        {
            // Each time the wait dialog is prepared, a lookup starts for pendingItem. Live
            // streams, assets and remote files each use their own task; live streams report back
            // through Audio284570_TrackInfoLoadCallback and showTrackInfo, the others through Audio284570_TrackInfoReadyCallback.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live stream whose url equals lastBadUrl is not fetched again; the dialog
                    // opens with empty stream info.
                    if (isNewUrl(item.url))
                    {
                        // The lookup stays recorded while it runs, so a recreation saves the item
                        // and restarts the lookup.
                        pendingItem = item;
                        Audio284570_TrackInfoLoadCallback listener = new Audio284570_TrackInfoLoadCallback(this, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                        showTrackInfo(item, StreamInfo.empty());
                }
                else
                {
                    pendingItem = item;
                    Audio284570_TrackInfoReadyCallback listener = new Audio284570_TrackInfoReadyCallback(this, item);
                    // Asset tracks are read from the APK through a file descriptor; any other
                    // non-live track is looked up by url on a remote task.
                    if (item.isAsset())
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String url = item.url;
                            // A dialog restored before the playlist has loaded has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3",
                            // while a null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When openFd fails, the lookup is abandoned. The wait dialog is then
                            // replaced on the main thread by the item's own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio284570_TrackInfoFallbackRunnable(this, item));
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item, the error runnable is posted to the main thread.
                handler.post(new Audio284570_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id =
                    loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer for a set-sound request. The request code tells which
     * sound type was asked for, and pendingTrack supplies the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQ_PERMISSION_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case REQ_PERMISSION_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case REQ_PERMISSION_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens on restart:
     * EXPANDED expands again and SAVED reloads with a one-day max age. Any other status changes
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            LoadStatus status = Audio284570_PlaylistManager.getStoredStatus(this);
            if (status == LoadStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == LoadStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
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
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && infoDialogView != null)
        {
            View detailsView = infoDialogView.findViewById(R.id.scrollview);
            if (detailsView != null)
            {
                infoScrollY = detailsView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and cache services once per start, and registers the
     * four receivers. It ends with a seek bar update.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting; the cache bind is
        // made in the same branch, so it follows the same guard.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                "com.obbetro.cak.nun.audio.action.START",
                null, this, AudioService.class);
            // The bind intent carries the START action and PLAYER_TYPE 0.
            intent.putExtra("com.obbetro.cak.nun.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not registered already; onStop
        // sets them back to null.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.obbetro.cak.nun.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obbetro.cak.nun.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obbetro.cak.nun.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obbetro.cak.nun.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obbetro.cak.nun.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.obbetro.cak.nun.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }
        // If the service is not connected yet, the bar is refreshed again from onServiceConnected.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters all receivers, and clears the
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Audio284570_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so onStart and playTrackAt will bind again. A bind still
        // waiting for its connection is unbound too.
        boolean cacheRequested = bindRequested;
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start finds the views again and updateSeekBar rewrites the title.
        titleView = null;
        seekBar = null;
        // The blinking stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();

        // Any refresh progress is collapsed and the pending request dropped.
        hideRefreshButton();
    }

    /**
     * A swatch colour of -1 leaves the control bar background alone; the text colour goes to
     * applyThemeColor either way, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obbetro.cak.nun.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.obbetro.cak.nun.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Installs playlists sent by the playlist manager. LOADED and EXPANDED put the new list in
     * place with the stored modes and sync it with the service. NOT_LOADED starts an expansion,
     * and an ERROR carrying the ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: the service receives the new list only
                // if it had none, or held one isSameAs the activity's previous list.
                boolean giveToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the loaded list is installed and override
                // whatever modes it carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                Playlist loaded = Audio284570_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After a load the seek bar is refreshed, and a paused service playing this
                    // list starts the blink again.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean giveToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                Playlist loaded = Audio284570_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            }
            else if (!"com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a LoadStatus constant, since valueOf throws on any
                // other name.
                String statusName = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every cache status change redraws the whole list so each row's cache mark matches the
     * service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, so its row mark is redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies player service broadcasts to the controls, but only while the service plays this
     * activity's playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.obbetro.cak.nun.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.obbetro.cak.nun.extra.STATE");

                    // The STATE extra must be present and name a PlayerState, since valueOf throws
                    // on null or on an unknown name.
                    switch (AudioService.PlayerState.valueOf(stateName))
                    {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTitle(audioService.getCurrentTitle());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar and shows play. The title is cleared unless it
                        // already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTitle("");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and starts the time view blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so the row marks follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.obbetro.cak.nun.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A broadcast without the position extra moves the bar to 0.
                        int newPosition = intent.getIntExtra("com.obbetro.cak.nun.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.obbetro.cak.nun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.obbetro.cak.nun.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0)
                    {
                        // Empty text becomes no_track. Real text is blanked while the service is
                        // stopped and the title shows something other than no_track.
                        if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    else
                        text = getString(R.string.no_track);
                    setTitle(text);
                }
                else if (!"com.obbetro.cak.nun.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.obbetro.cak.nun.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTitle(message);
                }
            }
        }
    }

    /**
     * Compares every cache entry for the playlist with the player's state on a background thread
     * and reports whether any entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio284570 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both policy flags are read once per run.
                boolean deleteUnused = CachePolicy.deleteUnused();
                boolean downloadQueued = CachePolicy.downloadQueued();
                if (activity.audioService != null)
                {
                    // currentItem is AudioItem.empty() when the service plays another list, so no
                    // row of this playlist is treated as current.
                    boolean playingMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // A cancel from onStop stops the loop between items.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean sameTrack = item.isSameTrack(currentItem);
                        if (activity.cacheService.contains(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An entry flagged cached is reset with setCompleted(url, false)
                            // unless deleteUnused is on and its file exists. With deleteUnused
                            // off, every cached entry is reset; with it on, only those whose file
                            // is gone.
                            if (cacheItem.cached && !(deleteUnused && activity.isCachedFile(url)))
                            {
                                activity.cacheService.setCompleted(url, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded when the policy allows and the item is
                            // cacheable and not live. Otherwise an entry marked playing or
                            // streaming that is not the service's current track is set to STOPPED.
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                    activity.cacheService.download(item.url, false, false);
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!playingMatch || !sameTrack))
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry takes STREAMING or PLAYING while the service
                        // plays, or PAUSED while it is paused; a stopped service leaves it as it
                        // was.
                        if (playingMatch && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else
                            if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached-flag check runs; play states are not
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (activity.cacheService.contains(url) &&
                            activity.cacheService.getItem(url).cached &&
                            !(deleteUnused && activity.isCachedFile(url)))
                        {
                            activity.cacheService.setCompleted(url, false);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
