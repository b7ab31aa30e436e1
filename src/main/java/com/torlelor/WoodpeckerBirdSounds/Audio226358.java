/*
 * Runs a playlist screen for an audio player: a RecyclerView of tracks, a transport bar with seek
 * bar, play/pause, previous/next and shuffle/repeat indicators, and per-track long-press actions
 * for track info, sound settings, sharing and cache downloads. onStart binds the player and cache
 * services and registers local broadcast receivers, and onStop releases them. The playlist is
 * either built from resource arrays or loaded and expanded by a playlist manager service, whose
 * broadcasts replace the activity's copy and hand it to the player. Commands go to the player as
 * intents, and the receivers and refreshNowPlaying redraw the controls from its state.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * Implements the click listener for the transport buttons, the adapter's item-click callback that
 * starts a track, and the adapter's context-menu hook that builds per-row menus. In those menus
 * the group id carries the action and the item id carries the list index.
 */
public class Audio226358 extends AndromoActivity 
    implements View.OnClickListener, AudioTrackAdapter.OnItemClickListener,
    AudioTrackAdapter.ContextMenuProvider {
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last swatch background applied to the music controls bar. It stays 0 until
     * onToolbarSwatchReady receives a background other than -1.
     */
    private int toolbarBackgroundColor;
    /**
     * Both start as ARGB white with alpha 0xDF (223 of 255) until applyToolbarColors replaces them
     * from the toolbar theme or a swatch. The accent colors the play, pause, prev and next icons,
     * the labels and active mode indicators, and the secondary color marks an inactive shuffle or
     * repeat mode.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private AudioCacheInterface audioCache;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    // Audio cache
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so it is true once the bind is
     * accepted, before the connection callback runs. onStop unbinds only while it is set.
     */
    private boolean cacheServiceBound;
    // Index of this activity in the resource array of activity classes,
    // or -1 if it was not found there
    int activityIndex = -1;

    // Cache state update task
    private CacheStateUpdateTask cacheStateTask;
    // State remembered on setRingtone actions, for use after permission requests
    private int pendingPermissionAction = -1;
    /**
     * The action code is 1 for ringtone, 2 for notification sound and 3 for alarm, the same values
     * as the context menu groups and the runtime permission request codes. The argument is the
     * playlist index. Both return to -1 when the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionArg = -1;
    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied
     * when that dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of track info dialog 2, and an empty or null value hides the
     * matching section. They go into the saved state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Last text given to the title label, recorded even when the label view is missing. It is
     * saved and restored across recreation, and it is compared with the no-track string to decide
     * whether a new title may replace it.
     */
    private String statusText;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Progress dialog for track info
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch for dialog 3, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Stream URI compared against before fetching live stream track info;
    // kept across configuration changes
    volatile String lastBadHtml;

    /**
     * The activity's copy of the track list. After the service connects it may become the very
     * object the audio service holds, so a change to its current index or modes is seen by both.
     */
    private Playlist playlist;
    /**
     * True when the playlist is built through the playlist manager service rather than directly
     * from resource arrays. That path also keeps the refresh menu action and saves the list in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start once both playlist and service are available.
     * refreshPlaylistView and the service connection clear it once they act on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once the options menu exists.
     * showRefreshAction sets it while the menu item is still null, onCreateOptionsMenu acts on it,
     * and it also survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Re-read through getPlaybackMode on each onStart.
     */
    private PlaybackMode mode = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * Set only by the connection callback. bindRequested is set as soon as a bind is asked for, so
     * a second bind is not issued before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Allow flags for the context menu actions. buildContextMenu adds an entry only when its flag
     * is true, and onContextItemSelected checks the flag again. shareMenuEnabled decides whether
     * the toolbar share action is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blink tick; the value tells the next tick whether to show or hide the
     * current time label.
     */
    private boolean labelBlinkVisible = false;

    /**
     * A no-argument Handler takes the Looper of the thread that creates it. This activity is
     * constructed on the main thread, so Runnables posted here run on the UI thread. It is used to
     * move track info results there.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is cleared
     * after the first attempt so that a recreation does not start the track again.
     */
    private int autoPlayTrack = -1;

    // Views
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Local broadcast receivers, created and registered in onStart and unregistered and nulled in
     * onStop. The null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio service reference
    private AudioService audioService;

    /**
     * Bound service connection for the audio player.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference is read through get(), and audioService is null-checked below
            // before the playlist exchange.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the controls from the service's state before any playlist swap below.
            refreshNowPlaying();

            // A player that is paused on this playlist starts the blinking time label as soon as
            // the connection is made.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.State.Paused) {
                startLabelBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and is replaced by ours.
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    // If audio service is playing items, and they are
                    // equal to ours, update the copy in the activity to
                    // match that in the audio service
                    if (playlist.isSameAs(nowPlaying)) {
                        // Taking over the service's instance makes the activity and the service
                        // share one Playlist object, so the list follows the service's current
                        // track.
                        playlist = nowPlaying;
                        // Resetting the retry count and clearing stop-after-current puts the
                        // player back into normal advancing for this list.
                        audioService.retryCount = 0;
                        audioService.setStopAfterCurrent(false);
                        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                }
                else {
                    // If audio service isn't playing items, set queue to ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterCurrent(false);
                }
                // An explicit AutoPlayTrack index takes precedence over autoPlayPending, which
                // starts the first track. Both are consumed here, so a later reconnect does not
                // replay the track.
                if (autoPlayTrack >= 0) {
                    // Play track without asking which one to play
                    playTrackAt(autoPlayTrack);
                    // Don't do it again accidently if orientation changes
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist exists yet; the shuffle and repeat indicators are then
            // drawn from the saved preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound service connection for the audio cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is kept for direct calls such as download, delete and
            // setProgress. Those calls are skipped, or replaced by intents, while it is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            String audioCacheFilename = "audio_cache.dat";
            // Prepare first cache to use
            if (audioCacheFilename.length() > 0) {
                if (cacheService.currentCache != null) {
                    if (!audioCacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null ||
                            cacheService.currentFileName.length() <= 0) {
                            cacheService.openCache(audioCacheFilename, true);
                        }
                        else {
                            // Save/register current cache, then switch to specified cache
                            AudioCacheService.registerMap(
                                cacheService.currentFileName,
                                cacheService.currentCache);
                            cacheService.save(cacheService.currentFileName);
                            cacheService.openCache(audioCacheFilename, false);
                        }
                    }
                }
                else {
                    cacheService.openCache(audioCacheFilename, false);
                }
            }
            cacheService = audioCacheService;
            String loaderFilename = "Audio226358_cache.dat";
            // The loader cache is merged only when its file exists and is not already the open
            // cache. For example, with audio_cache.dat open and Audio226358_cache.dat present, an
            // AudioCacheLoader run is started that merges the second file and then deletes it.
            if (loaderFilename.length() > 0 &&
                !AudioCacheService.isNotFound(cacheService, loaderFilename) &&
                !loaderFilename.equals(cacheService.currentFileName)) {
                // Loader cache to merge into outer cache
                Intent loadCacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadCacheIntent.putExtra(
                    "com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", loaderFilename);
                loadCacheIntent.putExtra(
                    "com.torlelor.WoodpeckerBirdSounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadCacheIntent);
            }
            // Bring the cache entries in line with the files and the player
            cacheStateTask = new CacheStateUpdateTask();
            // The task reads the playlist and both services through this field on its worker
            // thread, so the field must be set before execute.
            cacheStateTask.activity = Audio226358.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache reference is dropped together with the binding.
            audioCache = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. startLabelBlink and
     * hideLabelBlink start and stop the Blinker.
     */
    private Blinker labelBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (labelBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    // Update playing progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops quietly once onStop has released the seek bar or no service reference is held.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the player reports none yet, and the label then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Reposts itself every 1000 ms while the player is playing and stops once playback
            // halts; refreshNowPlaying starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The same resource array is scanned in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(
                R.array.activity_000_classes));
    }

    /**
     * Overrides without calling super, so any base-class handling of the leave hint does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers of this screen are local ones. This manager registers them in onStart and
        // unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio226358_activity_title);

        // The controls are inflated from a stub at runtime. If inflation yields no view, the stub
        // is hidden so that it takes no space.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own root instead of taking the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisibility swaps them often. The
        // other buttons are looked up once here and only get this activity as click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relaying itself out when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes
        if (activityIndex == -1) {
            // Entries are class names relative to the package. For example, with package p and
            // entry Audio226358 the comparison is against p.Audio226358, and the first matching
            // position becomes activityIndex.
            String [] activities = (
                getResources().getStringArray(R.array.activity_000_classes));
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, len = activities.length; i < len; i++) {
                if (className.equals(packagePrefix + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Set when the saved state shows that a track info fetch was under way. A playlist load
        // started below then uses a maximum age of 0.
        boolean needTrackInfoDownload = false;
        // Reclaim information from before lifecycle change, if we have it
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here mirror those written in onSaveInstanceState. A missing boolean
            // reads as false and a missing string reads as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means progress dialog 3 was up. If that dialog is shown again,
            // onPrepareDialog restarts the fetch for this item.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfoDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title label in onCreate, before onStart binds the service, so the last
            // known text shows while the bind is under way.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }
        // Look for track to play on startup
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning there is no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the list to PlaylistManagerReceiver.
        if (!Audio226358_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // 24 * 3600 * 1000 = 86,400,000 ms, which is one day. The age is 0 instead when
                // track info was showing or being fetched.
                needRefreshAction = true;
                // Fire off IntentService to load saved list
                loadPlaylistWithMaxAge(
                    showingTrackInfo || needTrackInfoDownload ? 0 : 24 * 3600 * 1000L);
            }
            else {
                // Set up playlist, in order as defined in resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                    this);
                // autoLoadPlaylist builds its expander with the same id string.
                expander.id = 
                    "Audio226358" + "/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
                Resources r = getResources();
                // The four arrays are parallel: entry i of each one describes track i, in resource
                // order.
                expander.addTracks(r.getStringArray(R.array.Audio226358_track_files),
                    r.getStringArray(R.array.Audio226358_track_titles),
                    r.getStringArray(R.array.Audio226358_track_descriptions),
                    r.getStringArray(R.array.Audio226358_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Taken from saved preferences, with SEQUENTIAL and OFF when nothing is stored.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // Builds the list synchronously, so it can be shown at once without waiting for a
                // broadcast.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after a recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a plain load runs without it.
            if (Audio226358_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Set volume control stream to music channel, for best usability during
        // media playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into this container; onDelayedAdLoad repeats the same call.
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        final Display display = (
                (WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Recolors the transport controls. Play, pause, prev, next and the labels take the accent
     * color. The shuffle and repeat indicators take the secondary color, which the theme derives
     * from the accent when a toolbar style is set and which otherwise equals the accent.
     */
    private void applyToolbarColors(int swatchTextColor) {
        // -1 means: take the text color from the toolbar theme
        if (swatchTextColor == -1) {
            // When the theme has no toolbar style id (0), the previous accent color is kept.
            final int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarStyleId));
            }
        }
        else {
            accentColor = swatchTextColor;
        }

        secondaryColor = accentColor;
        final int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getStyle(this, toolbarStyleId), accentColor);
        }

        // Each view that is missing from the layout is skipped on its own.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called with a background and a text color. A background of -1 leaves the controls bar
     * unchanged. The text color is passed on to applyToolbarColors, where -1 again means the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a change made elsewhere applies when the user returns to
        // this screen.
        mode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested blocks a second bind while the first has not connected yet. onStop unbinds
        // and resets both flags once a bind was requested, connected or not.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is sent to AudioService. BIND_AUTO_CREATE
            // creates the service if needed, and the connection callback finishes the setup.
            Intent startPlayerIntent = new Intent(
                "com.torlelor.WoodpeckerBirdSounds.audio.action.START", null,
                this, AudioService.class);
            startPlayerIntent.putExtra(
                "com.torlelor.WoodpeckerBirdSounds.extra.PLAYER_TYPE", 0);
            bindService(startPlayerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding is accepted, so the flag is already true
        // before the callback runs and a second onStart does not bind again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts handled here are state, now-playing text, position, track change and
        // error. AudioServiceReceiver ignores all of them unless the service is playing this
        // playlist.
        if (audioServiceReceiver == null) {
            // Create and register receiver for track events
            IntentFilter intentFilter = new IntentFilter(
                "com.torlelor.WoodpeckerBirdSounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            // Create and register local broadcast receiver for ringtone-set event
            IntentFilter intentFilter = new IntentFilter(
                "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver,
                intentFilter);
        }

        // Playlist manager broadcasts for this activity's list: loaded, not loaded, saved,
        // expanded and error.
        if (playlistManagerReceiver == null) {
            // Create and register receiver for playlist manager events
            IntentFilter intentFilter = new IntentFilter(
                "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Redraws the controls from the service reference held at this point; a fresh bind redraws
        // again when it connects.
        refreshNowPlaying();
    }

    /**
     * Only expandable lists are checked again on return. An already expanded list is expanded
     * again, and a saved one is reloaded if it is older than one day. Other statuses are left
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = (
                Audio226358_PlaylistManager.getStatus(this));
            if (status == PlaylistStatus.EXPANDED) {
                autoLoadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Saved, but possibly stale--refresh it
                loadPlaylistWithMaxAge(24 * 3600 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track go to this activity's own preferences, so
        // restoreListPosition can scroll back later.
        saveListPosition();
        // Reset on every pause. onRetainCustomNonConfigurationInstance, which runs later when the
        // activity is recreated for a configuration change, sets it again.
        retainingInstance = false;
    }

    /**
     * Loads the content ad again into the same container when the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio226358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stop cache state update task, if it's running
        if (cacheStateTask != null) {
            // cancel(true) interrupts the worker thread. The loop's isCancelled checks stop it
            // between tracks, and onCancelled runs instead of onPostExecute.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whenever a bind was requested, even one that never connected, so the pending
        // connection is dropped. Both flags are reset for the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release views so the context isn't leaked
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so the spinner does not come
        // back on the next menu creation by itself.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info fetch, then drops the pending item and the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the returned value
     * comes from the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is parcelled so that onCreate can tell a fetch was running and pick the load
        // age to match.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info page data in case we need it again
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and to
     * save it under Audio226358_playlist.json. The expander registered as current carries the id,
     * update, shuffle and repeat modes but no tracks. The result comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void autoLoadPlaylist() {
        // Start expanding the playlist from resources
        Intent intent = new Intent(
            "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio226358_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio226358" + "/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio226358_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio226358_track_files);
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio226358_track_titles);
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio226358_track_descriptions);
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio226358_track_types);
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.FILENAME",
            "Audio226358_playlist.json");
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // The spinner runs until the expanded or error broadcast calls hideRefreshAction.
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, scrolls to the saved position and consumes a pending
     * autoplay. The adapter is created once and afterwards only receives the new playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        }
        else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // By precedence this reads stopped OR (paused AND on another playlist), so a
                // player paused on this same list is left alone. For example, a stopped player
                // starts the track, a player paused on another list switches to ours, and one
                // paused on ours does nothing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not the track started, so it applies at most once.
                autoPlayTrack = -1;
            }
            else {
                // Without an autoplay request nothing more happens here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before showing menu, update submenu checked status
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL ticks the off item; any other shuffle mode ticks the on item.
                MenuItem submenuItem = submenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuId = 0;
                // An unknown repeat mode falls into the default case and ticks the off item.
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned as an icon in the toolbar; otherwise it is removed from
        // this menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. Its reference lets
        // showRefreshAction and hideRefreshAction expand or collapse it later.
        if (needRefreshAction) {
            // Find reference to refresh menu item for later
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we had been loading the playlist, restart progress
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is already inflated here, so keep the superclass from inflating it again
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls to the playing index. An index of -1 or a missing playlist shows a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Saves the scroll position before the list is rebuilt, then starts a fresh expansion.
            case R.id.refresh:
                saveListPosition();
                autoLoadPlaylist();
                handled = true;
                break;
            // The repeat items only act when a playlist exists; otherwise the item is passed on to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a player track, the text is the listening-to line for the now-playing text,
                // unless that text is empty or equals the no-track string. For a remote item, the
                // item URI follows after a space. For example, now-playing text Song on a remote
                // item gives the listening-to line for Song, a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.fileOrUri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a player track, the playlist's current item is described instead.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening-to line for the activity title.
                String text = shareText.length() == 0 ?
                    getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop action goes out through startService, and nothing is sent before the
            // service connects.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known, a playlist exists and the service's playlist matches
     * ours by isSameAs. Most of the control updates depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id is the row index;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices whose phone type is not NONE.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index; an id of -1 is passed to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Every group handled here ends by returning true, even when an allow flag refused the
        // action.
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                // The permission to write system settings (API 23 and up) is needed first. If it
                // is missing, a dialog asks for it, and the storage check continues afterwards
                // from onActivityResult.
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            // Shares the item's description as plain text. A missing playlist or item shows a
            // toast instead.
            case 4: {
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Have selected item, so start share process
                        String itemDescription = describeItem(audioItem);
                        if (itemDescription.length() == 0) {
                            itemDescription = getString(R.string.listening_to,
                                ActivityTitles.getTitle(this,
                                activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Opens progress dialog 3; its onPrepareDialog starts the fetch for
            // pendingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download item and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. With flags 0, a
                        // PendingIntent whose request code and intent match an existing one, where
                        // the intents differ only in extras, is handed back with the old extras.
                        // Reusing a code would therefore play the track of an earlier request.
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist target = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.torlelor.WoodpeckerBirdSounds.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra(
                            "com.torlelor.WoodpeckerBirdSounds.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                            "com.torlelor.WoodpeckerBirdSounds.extra.PLAYER_TYPE", 0);
                        if (target != null) {
                            playIntent.putExtra(
                                "com.torlelor.WoodpeckerBirdSounds.extra.PLAYLIST_ID",
                                target.id);
                        }
                        playIntent.putExtra(
                            "com.torlelor.WoodpeckerBirdSounds.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio226358_PlaylistManager.getActionPrefix());
                        // Add title if there is one
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                "com.torlelor.WoodpeckerBirdSounds.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent for loading the saved playlist file is attached to the
                        // play intent.
                        Intent loadIntent = (
                            Audio226358_PlaylistManager.createLoadIntent(this,
                            "Audio226358_playlist.json"));
                        playIntent.putExtra(
                            "com.torlelor.WoodpeckerBirdSounds.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);
                        // A bound cache service receives the play PendingIntent together with the
                        // download. Without it, the same request goes to AudioCacheService as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                    audioItem.fileOrUri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.torlelor.WoodpeckerBirdSounds.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI",
                                    audioItem.fileOrUri);
                                downloadIntent.putExtra(
                                    "com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        // Just download it, never play
                        if (audioCacheService != null) {
                            // Same download, but without a play PendingIntent; the intent form
                            // carries AUTOPLAY false.
                            audioCacheService.download(audioItem.fileOrUri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.torlelor.WoodpeckerBirdSounds.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI",
                                audioItem.fileOrUri);
                            downloadIntent.putExtra(
                                "com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY",
                                false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fileOrUri = audioItem.fileOrUri;
                        // Needs the bound service and its current cache. Without them, or with an
                        // empty URI, nothing is cancelled.
                        if (cacheService.currentCache != null && fileOrUri != null &&
                            fileOrUri.length() > 0) {
                            CacheItem.CacheStatus status =
                                cacheService.currentCache.getStatus(fileOrUri);
                            // Only queued or running downloads are cancelled. The current time and
                            // the cache file name travel with the cancel request to
                            // FileDownloader.
                            if (status == CacheItem.CacheStatus.QUEUED ||
                                status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                    "com.torlelor.WoodpeckerBirdSounds.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(),
                                    FileDownloader.class);
                                cancelIntent.putExtra(
                                    "com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI", fileOrUri);
                                cancelIntent.putExtra(
                                    "com.torlelor.WoodpeckerBirdSounds.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra(
                                    "com.torlelor.WoodpeckerBirdSounds.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the track at this index.
            case 14:
                playTrackAt(index);
                break;
            case 15:
                playTrackAt(index);
                break;
            case 16:
                // Pause item if it is the current one
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    // Requires this playlist to be the service's playlist and this index to be its
                    // current one.
                    audioService.retryCount = 0;
                    audioService.setStopAfterCurrent(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case 17:
                // Stop item if it is the current one
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setStopAfterCurrent(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case 18:
                // Rewind item to the start
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, which needs
                    // the bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getFileOrUri(index), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getFileOrUri(index), 0);
                        refreshList = true;
                    }
                    // Redraws the whole list after a reset.
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Unsave file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // A bound service deletes the file directly; otherwise a DELETE intent
                        // carrying the URI goes to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.fileOrUri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "com.torlelor.WoodpeckerBirdSounds.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI",
                                audioItem.fileOrUri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    // Request storage permission, then set the ringtone
    private void checkPermissionAndSetRingtone(int actionCode, int index) {
        // Action and index are stored first, because the permission dialog and the result callback
        // come back later without them.
        pendingPermissionAction = actionCode;
        pendingPermissionArg = index;
        // WRITE_EXTERNAL_STORAGE must be granted before the ringtone request is sent. When it was
        // denied before and a rationale should be shown, an OK/Cancel explanation comes first.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Forget about it
                                    pendingPermissionAction = -1;
                                    pendingPermissionArg = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The permission result handler continues from here
                                    ActivityCompat.requestPermissions(Audio226358.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction);
                                    break;

                                // Any other button also forgets the pending action.
                                default:
                                    pendingPermissionAction = -1;
                                    pendingPermissionArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionAction = -1;
                            pendingPermissionArg = -1;
                        }
                    });
            } else {
                // No explanation needed--we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        // Request code is same as ringtone actions
                        actionCode);
            }
        }
        else {
            // We already have permission to write external storage
            switch (actionCode) {
                // With the permission already held, action 1 maps to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code does nothing.
                case 1:
                    requestRingtoneSet(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    requestRingtoneSet(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    requestRingtoneSet(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // We don't need these values anymore
            pendingPermissionAction = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel, which share one click listener that branches on the
     * button. The back key or a tap outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
           .setPositiveButton(android.R.string.ok, clickListener)
           .setNegativeButton(android.R.string.cancel, clickListener)
           .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Request code is the pending ringtone action; an empty result array
    // means the request was cancelled
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pending ringtone actions, and any other code goes to the
        // superclass. The track index comes from pendingPermissionArg.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRingtoneSet(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRingtoneSet(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRingtoneSet(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including codes passed to the
        // superclass.
        pendingPermissionAction = -1;
        pendingPermissionArg = -1;
    }

    // Ask the user to allow this app to modify system settings
    private void requestWriteSettingsPermission(int actionCode, int index) {
        // Action and index are stored before the dialog opens. A positive answer opens the system
        // write-settings screen for this app's package, and onActivityResult continues with
        // request code 50.
        pendingPermissionAction = actionCode;
        pendingPermissionArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Forget about it
                            pendingPermissionAction = -1;
                            pendingPermissionArg = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Fire off request, continue from onActivityResult()
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.torlelor.WoodpeckerBirdSounds"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermissionAction = -1;
                            pendingPermissionArg = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionAction = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    /**
     * The write-settings permission exists only from API 23 (M); earlier versions always count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * Callback for the metadata tasks. It clears the task state at once, then on the main thread
     * closes progress dialog 3, fills the track info fields and shows dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem audioItem,
        final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Do actual setting on main thread
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackResult.empty() is compared by reference, so only that empty instance
                    // means there are no stream statistics.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a current song, the title becomes the track title, a blank line and
                        // the song. For example, title Radio and song Tune give Radio, a line
                        // break, a line break, Tune.
                        if (result.getCurrentSong().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator +
                                lineSeparator + result.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined by the system line separator: online or offline
                        // depending on a nonzero streamStatus, current and unique listeners, peak,
                        // maximum, then bitrate.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so their sections stay hidden.
                    // Only the title, the stream statistics and the description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The scroll is reset to the top for a new result before dialog 2 is shown.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Returns false for null, and true for any URI that differs from lastBadHtml.
     */
    private boolean isNewStreamUri(String streamUri) {
        return (streamUri != null &&
            !streamUri.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 is an indeterminate progress dialog shown
     * while fetching. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its text views and its scroll view.
            case 2:
                trackInfoView = (
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null));
                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info)); 
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch task and removes dialog 3, so the
                // next showDialog creates it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop fetching track info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    // Show track info text
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            default:
                break;
            case 2:
                // Fills the dialog only while showingTrackInfo is set. Each section's heading,
                // divider and text are shown together when its value is non-empty and hidden
                // together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows a placeholder string instead of blank text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll view when everything is in place
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the text has been laid
                            // out. It happens only when a description is shown.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Fetch info for the pending track
                final AudioItem audioItem = pendingTrackInfoItem;
                // A null pending item closes dialog 3 further down instead of fetching.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream with a new URI starts a statistics fetch. Any other stream
                        // URI, null included, goes straight to an empty result, which shows the
                        // title alone.
                        if (isNewStreamUri(audioItem.fileOrUri)) {
                            pendingTrackInfoItem = audioItem;
                            ShoutcastInfoTask downloader = new ShoutcastInfoTask(new StreamInfoCallback(this, audioItem));
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.fileOrUri});
                            return;
                        }
                        onTrackInfoLoaded(audioItem, TrackResult.empty());
                        return;
                    }
                    pendingTrackInfoItem = audioItem;
                    // Asset paths are prefixed with the playlist folder when one is set, for
                    // example folder "sounds" and file "a.mp3" give "sounds/a.mp3". A list still
                    // loading, as after a rotation, has no folder yet.
                    if (audioItem.isAsset()) {
                        // Read metadata from the file stored in assets
                        AssetMetadataTask downloader = new AssetMetadataTask(new TrackInfoCallback(this, audioItem));
                        trackInfoTask = downloader;
                        try {
                            String assetPath = audioItem.fileOrUri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + '/' + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, and the catch below handles that.
                            downloader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException ioException) {
                            // On failure the task and item are cleared and a failure Runnable is
                            // posted to the UI handler.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFailedRunnable(this));
                            }
                            return;
                        }
                    }
                    // All other items are fetched by their file or URI through the remote metadata
                    // task.
                    RemoteMetadataTask downloader = new RemoteMetadataTask(new TrackInfoCallback(this, audioItem));
                    trackInfoTask = downloader;
                    downloader.execute(new String[]{audioItem.fileOrUri});
                    return;
                }
                // The removal is posted, so it runs after this preparation has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. Its result code is ignored, and the permission
        // is read again directly.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                // Continue with pending action
                if (pendingPermissionAction != -1 && pendingPermissionArg != -1) {
                    // Re-enters the storage check, which may ask for the storage permission or go
                    // on to set the sound.
                    checkPermissionAndSetRingtone(pendingPermissionAction, pendingPermissionArg);
                }
            }
            else {
                // Forget about it
                pendingPermissionAction = -1;
                pendingPermissionArg = -1;
            }
        }
        // The superclass also receives every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE means the device
     * has no phone.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        return (tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone for the ringtone type. Each failure shows a toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void requestRingtoneSet(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = (
                        new Intent(this, SetRingtoneService.class));
                    setRingtoneIntent.putExtra(
                        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    setRingtoneIntent.putExtra(
                        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the toasts. Any other type
     * throws IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Gets whether the external storage is currently mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with an empty name. Otherwise it checks whether a file
     * exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background reconciliation of cache entries for every playlist track. It reads the activity's
     * fields from the worker thread and changes cache states through the cache service. It returns
     * Boolean true when any entry changed, so that onPostExecute redraws the list.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Audio226358 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Mounted read-write and mounted read-only both count as available storage for the
                // file checks below.
                String storageState = Environment.getExternalStorageState();
                boolean isExternalStorageWritable =
                        Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are resumed only while online.
                boolean isOnline = ConnectivityChecker.isOnline();

                // With a player, both the stored files and the playing state are reconciled;
                // without one, only saved and downloaded files are checked.
                if (activity.audioService != null) {
                    final boolean nowPlaying = (
                        activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // Get current playing item if there is one
                    AudioItem currentItem = (nowPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    result = false;
                    // isCancelled is checked before each track, so a cancel stops the loop early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // The current track is matched by normalized URIs compared without
                            // case, so for example song.MP3 matches Song.mp3.
                            final String trackFileOrUri = audioItem.fileOrUri;
                            // Check for playing item
                            boolean isCurrentTrack = (
                                currentItem != null &&
                                audioItem.fileOrUri != null &&
                                currentItem.fileOrUri != null &&
                                AudioItem.normalizeUri(audioItem.fileOrUri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.fileOrUri)));
                            if (activity.audioCacheService.isTracked(trackFileOrUri)) {
                                CacheItem cacheItem = (
                                    activity.audioCacheService.getItem(trackFileOrUri));
                                // A saved entry whose file is gone, or whose storage is
                                // unavailable, is marked unmerged.
                                if (cacheItem.saved) {
                                    // Check if previously saved file still exists
                                    if (!(isExternalStorageWritable &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setMerged(
                                            trackFileOrUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry whose file is present is marked merged,
                                    // while a missing file resets its status to NONE. Either way
                                    // counts as a change.
                                    if (isExternalStorageWritable &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMerged(
                                            trackFileOrUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                            trackFileOrUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                                    // Resume queued download
                                    if (audioItem.isCacheable() &&
                                        !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                            audioItem.fileOrUri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!nowPlaying || !isCurrentTrack)) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(
                                        trackFileOrUri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. A stopped player skips it with continue,
                            // and no change is recorded for it.
                            if (nowPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                            trackFileOrUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                            trackFileOrUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(
                                        trackFileOrUri, CacheItem.CacheStatus.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, saved entries whose files are present are skipped and the
                    // others unmerged. Downloaded entries become merged or NONE, and entries in
                    // any other state are skipped.
                    int numItems = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String trackFileOrUri = audioItem.fileOrUri;
                            if (activity.audioCacheService.isTracked(trackFileOrUri)) {
                                CacheItem cacheItem = (
                                    activity.audioCacheService.getItem(trackFileOrUri));
                                if (cacheItem.saved) {
                                    // Check if previously saved file still exists
                                    if (isExternalStorageWritable &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMerged(
                                        trackFileOrUri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageWritable &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMerged(
                                            trackFileOrUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                            trackFileOrUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result is boxed as Object because the task is an untyped AsyncTask.
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cast back to Boolean. A cancelled task, an unchanged result or a released list view
            // skips the redraw.
            boolean refreshed = (Boolean)result;
            // Update UI if some data changed
            if (!isCancelled() && refreshed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled task leaves the list as it was.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds share text: the title followed by album, artist and year in parentheses, comma
     * separated and skipping empty ones, then the URI for remote items. With no title it uses the
     * file or URI alone. The result is always wrapped in the listening-to string.
     */
    private String describeItem(AudioItem audioItem) {
        String itemDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                final boolean isAlbum = (album != null && album.length() > 0);
                final boolean isArtist = (artist != null && artist.length() > 0);
                final boolean isYear = (year != null && year.length() > 0);

                if (isAlbum || isArtist || isYear) {
                    // Example: title Call, album Woods, year 2001 and no artist give Call (Woods,
                    // 2001).
                    itemDescription = title + " (";
                    if (isAlbum) {
                        itemDescription += album;
                        if (isArtist) {
                            itemDescription +=  ", " + artist;
                        }
                        if (isYear) {
                            itemDescription +=  ", " + year;
                        }
                    }
                    else if (isArtist) {
                        itemDescription += artist;
                        if (isYear) {
                            itemDescription +=  ", " + year;
                        }
                    }
                    else if (isYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                else {
                    itemDescription = title;
                }
                if (audioItem.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += audioItem.fileOrUri;
                }
            }
            else {
                // Without a title, describe the item by its file or Uri string
                String fileOrUri = audioItem.fileOrUri;
                if (fileOrUri != null && fileOrUri.length() > 0) {
                    itemDescription = audioItem.fileOrUri;
                }
            }
        }
        itemDescription = (
            getString(R.string.listening_to, itemDescription));
        return itemDescription;
    }

    /**
     * Updates the transport bar from the player's local broadcasts, but only while the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives player state change broadcasts that we need to act on.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.torlelor.WoodpeckerBirdSounds.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra(
                    "com.torlelor.WoodpeckerBirdSounds.extra.STATE");

                // The state extra must be the name of a State constant; valueOf throws for a null
                // or unknown name.
                switch (AudioService.State.valueOf(playerState)) {
                    // Preparing shows the pause button, stops the blinking and sets the progress
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        hideLabelBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset progress indicator
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop releases it.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        hideLabelBlink();
                        // A real title is cleared on stop, while a null title or the no-track text
                        // is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing redraws through refreshNowPlaying, which also restarts the progress
                    // updater.
                    case Playing:
                        refreshNowPlaying();
                        setPlayPauseVisibility(true);
                        hideLabelBlink();
                        break;

                    // Paused shows the play button and makes the time label blink.
                    case Paused:
                        setPlayPauseVisibility(false);
                        startLabelBlink();
                        break;

                    default:
                        break;
                }

                // Update UI for currently playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Track position changed
            else if ("com.torlelor.WoodpeckerBirdSounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.torlelor.WoodpeckerBirdSounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            // Track now playing text changed
            else if ("com.torlelor.WoodpeckerBirdSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                    "com.torlelor.WoodpeckerBirdSounds.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is replaced by an empty
                // title only when the player is stopped and a real title is showing. For example,
                // with the player stopped, Song A shown and Song B arriving, the title becomes
                // blank.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(
                        R.string.no_track);
                }
                else if (audioService == null ||
                    audioService.getState() != AudioService.State.Stopped ||
                        statusText == null ||
                        statusText.equals(getString(
                            R.string.no_track))) {
                    // Use the new text as is
                }
                else {
                    // Player is stopped, so don't show the new text yet
                    trackTitle = "";
                }
                setTrackTitleText(trackTitle);
            }
            // Audio source or other error detected by audio player
            else if ("com.torlelor.WoodpeckerBirdSounds.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title as it is.
                String trackTitle = intent.getStringExtra(
                    "com.torlelor.WoodpeckerBirdSounds.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitleText(trackTitle);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the activity's copy, a
     * missing list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts for playlist manager events.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlayingFromQueue below is computed before the swap, so it compares against the
            // previous playlist.
            if ("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays (or could play) our playlist
                boolean isPlayingFromQueue = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                // Keep the activity's shuffle and repeat modes
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                // The manager's current playlist is the loaded result; a null result leaves
                // everything unchanged.
                Playlist p = Audio226358_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The loaded list's own modes are overwritten with the ones in effect on this
                    // screen.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    // Aligns the current track with the service before the list redraws.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back to the file at once.
                    savePlaylistToFile();
                    // When the service was idle or on the previous list, it receives the new copy
                    // again and its retry count is reset.
                    if (isPlayingFromQueue) {
                        // Have service use the activity's playlist copy
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the controls and, if the player is paused, restarts the blinking
                    // label, as after a fresh connection.
                    refreshNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startLabelBlink();
                    }
                }
                return;
            }

            // No playlist loaded (or the saved one is too old), so expand it
            if ("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                autoLoadPlaylist();
                return;
            }
            // Same steps as for a loaded list, but without a save here, since autoLoadPlaylist's
            // request sets SAVE_AFTER_EXPANDING. The spinner is collapsed even when no playlist
            // came back.
            if ("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingFromQueue = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist p = Audio226358_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isPlayingFromQueue) {
                        // Have service use the activity's playlist copy
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // The status extra names a PlaylistStatus. Only an expansion error collapses the
            // spinner; save and load errors return without any action.
            if ("com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand the given playlist to the audio service, keeping the service's
    // current track selected when the playlist contents changed
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service already holds a playlist that differs
        // from the activity's, the current track is carried over only if the service's list
        // isSameAs the new one; otherwise the method returns without handing the list over.
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.resetHistory();
                Playlist current = playlist;
                boolean unchanged = true;
                // The same object counts as unchanged. Otherwise ten fields are compared with
                // null-safe equality, and any difference, or a null activity playlist, counts as
                // changed.
                if (current != nowPlaying) {
                    if (current != null) {
                        if (!ObjectUtils.equal(nowPlaying.updateMode, current.updateMode)
                            || !ObjectUtils.equal(nowPlaying.id, current.id)
                            || !ObjectUtils.equal(nowPlaying.title, current.title)
                            || !ObjectUtils.equal(nowPlaying.folder, current.folder)
                            || !ObjectUtils.equal(nowPlaying.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(nowPlaying.history, current.history)
                            || !ObjectUtils.equal(nowPlaying.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(nowPlaying.position, current.position)
                            || !ObjectUtils.equal(nowPlaying.items, current.items)
                            || !ObjectUtils.equal(nowPlaying.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!nowPlaying.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when its item is the service's
                    // current item. Otherwise the new list is searched by equals, then by file or
                    // URI ignoring case. For example, current item song.mp3 and new entry SONG.MP3
                    // at position 2 give index 2.
                    int index = nowPlaying.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(nowPlaying.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String trackName = currentItem.fileOrUri;
                                if (newPlaylist.items != null && trackName != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (trackName.equalsIgnoreCase(newPlaylist.items.get(i).fileOrUri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, which saveListPosition later stores.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * A row tap starts that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    /**
     * Selects the index in our playlist, hands the playlist to the service and sends a PLAY intent
     * with the index. The item is taken from the adapter, so a missing adapter or item ends the
     * work after the index change.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
            (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TRACK_INDEX", index);
            // Start service so it doesn't stop when activity is unbound
            startService(intent);
            // Clearing the cached title view makes refreshNowPlaying take the now-playing text
            // from the service.
            trackTitleView = null;
            // When not yet bound, binds with the same intent and returns; onServiceConnected
            // redraws once connected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                    intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlaying();
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
            "com.exampledev.WoodpeckerBirdSounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the name
     * under REPEAT_MODE and shows the message as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Set indicator
        setRepeatIndicator(repeatMode);
        // Write to preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be a different
     * object. Shuffling ours reorders it, and the service's list reuses our order when the counts
     * match.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nowPlaying = (
            audioService != null ? audioService.getPlaylist() : null);
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when the track counts match
                boolean isSameTracks = false;
                // Example: with our shuffle order of 8 entries and a service list of 8 items, the
                // order is copied; with 7 items the service list is shuffled on its own. An empty
                // or null item list also takes our order.
                if (playlist != null &&
                    playlist.shuffleOrder != null &&
                    (nowPlaying.items == null ||
                    nowPlaying.items.size() == 0 ||
                    playlist.shuffleOrder.size() ==
                    nowPlaying.items.size())) {
                    nowPlaying.shuffleOrder = (
                        new ArrayList<>(playlist.shuffleOrder));
                    isSameTracks = true;
                }
                if (!isSameTracks) {
                    nowPlaying.shuffle();
                }
            }
        }

        // Set indicator
        setShuffleIndicator(shuffleMode);
        // Write to preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins, and it defaults to OFF when the key is missing. The playlist and
     * service values are used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences(MODE_PRIVATE) is a file of this activity alone, separate from the shared
        // file used by getAudioPreferences. The saved index is a scroll position, 0 when never
        // saved.
        SharedPreferences preferences = getPreferences(
            Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(
                Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // playerState must be non-null here, since name() is called on it; the current
                    // index is stored beside it.
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the transport buttons: play, pause, stop, previous, next and the two mode
     * indicators. Commands go to the service as intents.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                // Play starts from the playlist's current index, or 0 without a playlist; the
                // service first receives our playlist.
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it is playing this list. Otherwise
            // only our list's cursor moves and the list redraws, and with no playlist a toast
            // appears.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
            // mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu isn't created yet--remember to show progress later
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the transport bar from the service. Without a service on this playlist everything
     * resets to zero and the no-track text. Otherwise duration, position, title and play/pause
     * state come from the service, and the seek bar is wired up to seek.
     */
    private void refreshNowPlaying() {
        // Looked up on each call because onStop releases the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                hideLabelBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's range is the duration, so the positions from getCurrentPosition
                // map onto it directly.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no label is cached, no text was
                // set, or the no-track text is showing, so a status or error text stays in place.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Start updating progress for playing player
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only on this playlist; the time label follows the drag
            // either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            // The play and pause buttons follow the service's playing state.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Audio226358_playlist.json if it is no older than the given age. A
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast comes back.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
        // Fire off IntentService to load saved list
        Intent intent = new Intent(
            "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.action.LOAD", null,
                this, Audio226358_PlaylistManager.class);
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.FILENAME",
            "Audio226358_playlist.json");
        intent.putExtra(
            "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent(
            "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.action.SAVE", null,
                this, Audio226358_PlaylistManager.class);
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.FILENAME",
            "Audio226358_playlist.json");
        // The playlist becomes the manager's current list before the save intent is sent.
        Audio226358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when the state is playing and the service is on this playlist; otherwise
     * play shows.
     */
    private void setPlayPauseVisibility(boolean state) {
        boolean isPlaying = (state && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary color, while
     * SHUFFLE only recolors the icon with the accent.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator =
            findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                        accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and differ only
     * by color: secondary for OFF, accent for ALL_TRACKS.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
            findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                        accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so rapid toggles replace its text rather than queue new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up on first use and cached; a missing view is skipped.
     */
    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is set even without a view, because it is saved with the instance state and
     * compared against elsewhere.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blinker and forces the label visible, so it does not stay hidden in the middle of
     * a blink. Nothing happens while the label view has not been found.
     */
    private void hideLabelBlink() {
        if (labelBlinker != null && timeCurrentView != null) {
            labelBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the current time label, unless it already blinks
    private void startLabelBlink() {
        if (labelBlinker != null) {
            Blinker blinker = labelBlinker;
            // The isRunning flag keeps the blink Runnable from being posted again while it is
            // marked running. The first tick comes after the blinker's interval.
            if (!blinker.isRunning) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.isRunning = true;
            }
        }
    }
}
