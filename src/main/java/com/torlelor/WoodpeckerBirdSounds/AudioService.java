/*
 * Keeps one MediaPlayer for the current track and builds a new one on every track change. A PLAY
 * for a list the service does not hold is parked in pendingPlaylistId and pendingIndex while the
 * list's PendingIntent asks the playlist manager to load it; the manager's static callbacks reach
 * the live instance on the main thread, where playPending plays the parked track. Each state
 * change is mirrored into the playlist's playerState and broadcast. Remote tracks play from
 * AudioCacheService's downloaded copy when one exists and stream otherwise.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the items of the playlist handed to it with setPlaylist.
 * Commands arrive as intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT; the screen's START intent only
 * binds); changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.torlelor.WoodpeckerBirdSounds";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    // The cache whose downloaded copies are played instead of their URIs
    private static final String CACHE_FILENAME = "audio_cache.dat";
    // Times a track the player reports an error for is opened again before giving up
    private static final int MAX_RETRIES = 2;

    // The running service, for the playlist manager's static calls
    private static volatile AudioService instance;

    /**
     * Retries spent on the current track; play() resets it to 0 and onError restores the count
     * after each retry.
     */
    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean stopAfterCurrent;
    // A PLAY for a playlist not held yet waits here until that list is loaded
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * Called by the playlist manager (on its worker thread) with the list it replaced.
     */
    public static void onPlaylistExpanded(Playlist p) {
        postPlaylist(p);
    }

    /**
     * Called by the playlist manager (on its worker thread) with a list it loaded.
     */
    public static void onPlaylistLoaded(Playlist p) {
        postPlaylist(p);
    }

    /**
     * The Handler moves the call onto the main thread, where commands and player callbacks also
     * run; a list that arrives after onDestroy finds no instance and is dropped.
     */
    private static void postPlaylist(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(p);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for postPlaylist and cleared again in onDestroy.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a PLAY naming a list other than the held one waits; with no id, or the same id,
            // the held list plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Have the manager load the list; playPending plays the track when it arrives
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // With no load intent the request stays pending until a list with that id arrives
                // through the manager's callbacks.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // A cancelled intent cannot deliver the list, so the wait is dropped.
                        pendingPlaylistId = null;
                    }
                }
            }
            else {
                playIndex(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pausing works only while playing; in Preparing or Stopped the command is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) &&
            playlist != null) {
            boolean next = ACTION_NEXT.equals(action);
            // -1 means there is no track to move to.
            int index = next ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            if (state == State.Stopped) {
                // Nothing plays: only the cursor moved, so just let the screen redraw
                setState(state);
            }
            else if (index != -1) {
                play(index);
            }
            else if (next) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    private void playPending(Playlist p) {
        // A list with another id, or one where the parked index is not valid, leaves the request
        // waiting for a later list.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id) &&
            p.isValidIndex(pendingIndex)) {
            pendingPlaylistId = null;
            setPlaylist(p);
            playIndex(pendingIndex);
        }
    }

    /**
     * Plays the given index of the playlist, or its cursor when index is -1; a paused track is
     * resumed instead of opened again.
     */
    private void playIndex(int index) {
        if (playlist == null) {
            return;
        }
        // -1 stands for the list's cursor; a cursor below 0 becomes the first track, e.g. a cursor
        // of -1 plays index 0.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Resuming keeps the paused position; any other item, or a state other than Paused,
        // reopens the track from its start.
        if (state == State.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        }
        else {
            play(index);
        }
    }

    private void play(int index) {
        // The old player is released before a new one is made, so its listeners cannot fire for
        // the new track.
        releasePlayer();
        retryCount = 0;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = false;
        // Preparing is broadcast before the track and title broadcasts; Playing follows only once
        // onPrepared runs.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
            .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // An asset lies in the playlist's folder when it has one, e.g. folder "sounds" and
                // file "call.mp3" open "sounds/call.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ?
                    playlist.folder + "/" + currentItem.fileOrUri : currentItem.fileOrUri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                String cachedPath = getCachedPath(currentItem.fileOrUri);
                // Remote items without a local copy stream, which isStreaming reports until the
                // next track or stop.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.fileOrUri : cachedPath);
            }
            // Preparation runs in the background; onPrepared or onError takes over from here.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e) {
            // An asset that cannot be opened or a rejected source ends playback at once, without
            // retries.
            fail();
        }
    }

    // The downloaded copy of uri in the open audio cache, or null
    private static String getCachedPath(String uri) {
        // Null until a map under this name is registered, in which case every remote track
        // streams.
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            // A cached entry whose file is gone falls back to streaming the URI.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(State.Stopped);
        // This ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    // Stops, then tells the screen which track could not be played
    private void fail() {
        // The title is read first because stop clears currentItem, after which getNowPlayingText
        // would give the no-track text.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
            .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stop-after-current or a missing list ends playback; otherwise the list picks the
        // automatic next track, and -1 from it stops.
        int index = stopAfterCurrent || playlist == null ?
            -1 : playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        if (index == -1) {
            stop();
        }
        else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 2: the first error retries with count 1, the second with count 2,
        // and the third fails; each retry reopens the current index from its start.
        if (retryCount < MAX_RETRIES && playlist != null) {
            // play() starts the count again for a new track; a retry keeps counting
            int retries = retryCount + 1;
            play(playlist.getCurrentIndex());
            retryCount = retries;
        }
        else {
            fail();
        }
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the list so it can be read from the list without the
            // service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
            .putExtra(EXTRA_STATE, newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // Receivers get these only inside the app; since all of an intent's categories must appear
        // in a filter, each filter must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            // The new list takes the service's current state rather than keeping an old one.
            p.playerState = state;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    // True while the current track is read from the network rather than a local copy
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        // -1 outside Playing and Paused, when the player is still preparing or has been released.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeks in any other state are dropped and not broadcast.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
