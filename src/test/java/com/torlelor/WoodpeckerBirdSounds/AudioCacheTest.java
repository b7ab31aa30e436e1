/*
 * Robolectric tests that drive the screen's context menu and AudioCacheService against a local
 * HTTP server on 127.0.0.1. setUp points the temp dir at the app cache, clears the static map
 * registry, fakes media durations, records the cache's local broadcasts into events and starts the
 * server; each test then calls start to hand in a playlist and bind the services before using
 * menu. Host.pump lets queued work and broadcasts run, so every step that starts work is followed
 * by a pump before assertions. answer serves sound, error and HTML replies and can run midway in
 * the middle of a body.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio cache and its downloads, through AudioCacheService and the screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's intent actions and extras.
     */
    private static final String P = "com.torlelor.WoodpeckerBirdSounds.";
    /**
     * Body of every audio answer; downloaded files are compared with it byte for byte.
     */
    private static final byte[] SOUND = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the last dot is kept, so "...AudioCache.broadcast.DOWNLOADED" is
            // recorded as "DOWNLOADED" and tests compare short names in order.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private String tmpDir;
    private HttpServer server;
    /**
     * Both are volatile because the server's handler thread writes hits and reads midway while the
     * test thread sets midway and reads hits.
     */
    private volatile int hits;
    private volatile Runnable midway;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache dir when it starts the process
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The map registry is static and outlives a test
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio226358_cache.dat", null);
        // Every source reports a 1000 ms duration with no preparation delay, so the fake player
        // can prepare any URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // The recorder hears only these six cache actions.
        for (String name : new String[] {"LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.broadcasts().registerReceiver(recorder, filter);
        // Port 0 lets the system pick a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** /fail answers 500, /page text/html, anything else SOUND as audio/mpeg (running midway after half). */
    private void answer(HttpExchange exchange) throws IOException {
        // Counted before the path is looked at, so error and page answers count as hits too.
        hits++;
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/fail")) {
            exchange.sendResponseHeaders(500, -1);
        } else if (path.startsWith("/page")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length 6 matches the six bytes of "<html>" written next.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            OutputStream out = exchange.getResponseBody();
            // The first half is flushed before midway runs, so the client has already received
            // data when the cancel arrives.
            out.write(SOUND, 0, SOUND.length / 2);
            out.flush();
            if (midway != null) {
                midway.run();
            }
            out.write(SOUND, SOUND.length / 2, SOUND.length / 2);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app with a playlist of remote files, as the playlist manager hands one in. */
    private void start(String... uris) {
        host = Host.start();
        cache = host.service(AudioCacheService.class);
        // The same uris array is passed as each of the first three arguments, and every track gets
        // the type "remote_file".
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote_file");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio226358", "Audio226358");
        expander.addTracks(uris, uris, uris, types);
        Audio226358_PlaylistManager.setCurrentPlaylist(expander.build());
        // The screen reacts to this broadcast once pumped; events is then cleared so each test
        // sees only the broadcasts its own steps cause.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(Audio226358_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        host.pump();
        events.clear();
    }

    /** Hands the screen a context-menu item of the given group for the track at index. */
    private void menu(int group, int index) {
        // The item id is the track's index in the playlist and the group id chooses the action,
        // e.g. group 12 caches and group 19 deletes the saved copy.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
        host.pump();
    }

    /** Records uri as saved in the open cache, with its file present. */
    private File cached(String uri, String name) throws IOException {
        // The file name and the merged flag are both set, then SOUND is written at the path the
        // cache derives from that name.
        cache.currentCache.setFileName(uri, name);
        cache.setMerged(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        return file;
    }

    private AudioCacheMap read(String fileName) throws IOException {
        // Reads a map file from the app's files folder into a fresh map, so tests check what was
        // saved to disk rather than the live map.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(app.getFileStreamPath(fileName));
        return map;
    }

    /**
     * The screen's own cache file is merged into audio_cache.dat on binding and then deleted,
     * while its QUEUED entry keeps its status.
     */
    @Test
    public void bindingLoadsTheCacheAndMergesTheScreensFile() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFileName("http://h/a.mp3", "a.mp3");
        saved.setDownloaded("http://h/a.mp3", true);
        saved.write(app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap screens = new AudioCacheMap(10, null);
        screens.setStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);
        screens.write(app.getFileStreamPath("Audio226358_cache.dat"));

        host = Host.start();
        cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem("http://h/b.mp3").status);
        assertFalse(app.getFileStreamPath("Audio226358_cache.dat").exists());
        assertTrue(events.contains("LOADED"));
    }

    @Test
    public void cacheGroupDownloadsIntoTheCacheFolderAndSavesTheMap() throws IOException {
        String uri = url("/bird.mp3");
        start(uri);
        menu(12, 0);

        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), events);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications().isEmpty());
        assertTrue(read("audio_cache.dat").isCached(uri));
    }

    @Test
    public void downloadAndPlayGroupPlaysTheDownloadedCopy() {
        String uri = url("/bird.mp3");
        start(uri);
        menu(11, 0);

        AudioService audio = host.service(AudioService.class);
        assertTrue(cache.isCached(uri));
        assertEquals(uri, audio.getCurrentItem().fileOrUri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() throws IOException {
        String uri = url("/bird.mp3");
        String other = url("/other.mp3");
        start(uri, other);
        cached(uri, "bird.mp3");
        menu(12, 0);

        // No request reaches the server, and ALREADY_IN_CACHE is the only broadcast, with no
        // foreground notification.
        assertEquals(0, hits);
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), events);
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
        assertEquals(null, shadowOf(cache).getLastForegroundNotification());
        // Only the download that runs is counted: when it ends the map is saved and the
        // notification goes
        menu(12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(read("audio_cache.dat").isCached(other));
    }

    @Test
    public void serverErrorAndHtmlAnswerEndInError() {
        String failing = url("/fail.mp3");
        String page = url("/page.mp3");
        start(failing, page);
        menu(12, 0);
        menu(12, 1);

        for (String uri : new String[] {failing, page}) {
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertEquals(2, Collections.frequency(events, "ERROR"));
    }

    @Test
    public void cancelGroupStopsTheRunningDownload() {
        final String uri = url("/bird.mp3");
        start(uri);
        // Halfway through the answer the screen's cancel reaches the downloader, as Android
        // would deliver it: to onStartCommand while onHandleIntent runs
        midway = () -> {
            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(13);
            host.activity.onContextItemSelected(item);
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
            // Delivered by hand with start id 2, as a second start of the downloader while the
            // first is still running.
            host.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        };
        menu(12, 0);

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void unsaveGroupDeletesTheFile() throws IOException {
        String uri = url("/bird.mp3");
        start(uri);
        File file = cached(uri, "bird.mp3");
        menu(19, 0);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(Collections.singletonList("DELETED"), events);
    }

    @Test
    public void playerGroupsPlayPauseRewindResumeAndStopTheTrack() {
        String uri = url("/bird.mp3");
        start(uri);
        AudioService audio = host.service(AudioService.class);
        cache.setProgress(uri, 500);
        menu(14, 0);
        assertTrue(audio.isPlaying());
        menu(16, 0);
        assertTrue(audio.isPaused());
        menu(18, 0);
        assertEquals(0, cache.getItem(uri).progress);
        assertEquals(0, audio.getCurrentPosition());
        menu(15, 0);
        assertTrue(audio.isPlaying());
        menu(17, 0);
        assertTrue(audio.isStopped());
    }

    @Test
    public void cacheStateTaskFollowsFilesAndPlayer() throws IOException {
        // The storage is reported as mounted for the task that checks files on disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String gone = url("/gone.mp3");
        String done = url("/done.mp3");
        String playing = url("/bird.mp3");
        // gone loses its file, done keeps its file but is set to unmerged and DOWNLOADED, and the
        // third track is playing.
        start(gone, done, playing);
        cached(gone, "gone.mp3").delete();
        cached(done, "done.mp3");
        cache.setMerged(done, false);
        cache.setStatus(done, CacheItem.CacheStatus.DOWNLOADED);
        menu(14, 2);

        // The inner task is built on the screen and its activity field is set by hand before
        // execute.
        Audio226358.CacheStateUpdateTask task = host.activity.new CacheStateUpdateTask();
        task.activity = host.activity;
        task.execute();
        host.pump();
        // The task clears the entry whose file is gone, keeps done as cached and marks the playing
        // track STREAMING.
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(done));
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getItem(playing).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = url("/bird.mp3");
        start(uri);
        String path = new File(cache.getCacheDirectory(), "other.mp3").getPath();
        new File(path).getParentFile().mkdirs();
        // The AUDIO_CACHE_FILENAME extra makes the downloader record the file in other.dat instead
        // of the open cache, which does not track the URI afterwards.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
            .putExtra(P + "extra.TO_PATH", path).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.pump();

        AudioCacheMap other = read("other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(path, other.getFilePath(uri));
        assertFalse(cache.isTracked(uri));
        assertEquals(Collections.singletonList("DOWNLOADED"), events);
    }

    @Test
    public void evictionDeletesTheOldestFileAndReportsIt() throws IOException {
        // This Host is never started; it is used only to pump the work the map queues.
        Host idle = new Host();
        final List<String> deleted = new ArrayList<>();
        // With a limit of 1, adding the second entry evicts the older one, and the callback gets
        // its URI and whether the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, succeeded) -> deleted.add(uri + " " + succeeded));
        map.setFileName("http://h/old.mp3", "old.mp3");
        File file = new File(map.getFilePath("http://h/old.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        map.setStatus("http://h/new.mp3", CacheItem.CacheStatus.QUEUED);
        idle.pump();

        assertFalse(map.isTracked("http://h/old.mp3"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("http://h/old.mp3 true"), deleted);
    }
}
