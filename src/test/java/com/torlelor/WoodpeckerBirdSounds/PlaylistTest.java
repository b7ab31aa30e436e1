/*
 * Tests the playlist manager service's broadcasts and saved file, as well as the Playlist class's
 * play order and its JSON round trip. Before each test, a receiver on the app's
 * LocalBroadcastManager records each manager broadcast as its short name plus any STATUS extra, so
 * tests compare ordered lists of strings. The screen-level tests boot the app with Host and drive
 * the manager through the activity or by calling onHandleIntent directly. The pure Playlist tests
 * build a small three-track playlist with PlaylistExpander.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.";
    private static final String EXTRA = "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.";
    /**
     * Broadcasts in the order they arrived; the tests clear it to look only at what follows a
     * given step.
     */
    private final List<String> heard = new ArrayList<>();
    private Context app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
            "PLAYLIST_EXPANDED", "ERROR"}) {
            // Each action is PREFIX + "broadcast." + a name, for example PREFIX +
            // "broadcast.PLAYLIST_SAVED".
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An IntentFilter rejects an intent that carries a category the filter lacks, so DEFAULT
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before Host.start. start() calls broadcasts() again, and that keeps this
        // instance because it is tied to the same app, so the receiver survives.
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts PREFIX and the 10 characters of "broadcast.". For example, ERROR with
                // STATUS ERROR_SAVING is recorded as "ERROR ERROR_SAVING", and PLAYLIST_LOADED
                // with no status is recorded as "PLAYLIST_LOADED".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) +
                    (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * The file lives in the app's private files directory.
     */
    private File savedFile() {
        return app.getFileStreamPath("Audio226358_playlist.json");
    }

    /**
     * Reads the titles from the adapter rather than the views, so rows that are not laid out are
     * included.
     */
    private List<String> rows(Host host) {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        AudioTrackAdapter adapter = (AudioTrackAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() {
        Host host = Host.start();
        // With no saved file, the first start reports NOT_FOUND, expands the resource arrays, and
        // saves the result, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED"), heard.subList(0, 3));
        assertTrue(savedFile().exists());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio226358_track_titles)),
            rows(host));
    }

    @Test
    public void laterStartLoadsTheSavedFileUnlessItIsStale() throws Exception {
        Host host = Host.start();
        heard.clear();
        // The restart finds the file saved by the first start, so the playlist is loaded and not
        // expanded.
        host.restart();
        assertTrue(heard.contains("PLAYLIST_LOADED"));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(app.getResources().getStringArray(R.array.Audio226358_track_titles).length,
            rows(host).size());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()),
            StandardCharsets.UTF_8));
        // Back-dates the timestamp by 2 days (172,800,000 ms). That exceeds the 1-day maximum age
        // (86,400,000 ms) given below, so the load reports STALE and the playlist is expanded
        // again.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        heard.clear();
        Intent load = Audio226358_PlaylistManager.createLoadIntent(app, "Audio226358_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
        host.service(Audio226358_PlaylistManager.class).onHandleIntent(load);
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), heard.subList(0, 2));
    }

    @Test
    public void refreshExpandsAgainWhileItsProgressShows() {
        Host host = Host.start();
        Toolbar bar = host.activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        heard.clear();
        // The refresh item's progress view is expanded at once, and is collapsed only after pump
        // lets the expansion finish.
        host.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void stopSavesAndASaveWithoutFileNameFails() {
        Host host = Host.start();
        // The file is deleted first, so its existence afterwards proves that stopping the activity
        // saved it.
        savedFile().delete();
        heard.clear();
        host.controller.pause().stop();
        host.pump();
        assertTrue(heard.contains("PLAYLIST_SAVED"));
        assertTrue(savedFile().exists());

        heard.clear();
        Audio226358_PlaylistManager manager = host.service(Audio226358_PlaylistManager.class);
        // A SAVE intent with no file-name extra. The exact-list assertion shows it produces only
        // the one error broadcast.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE"));
        // Only the main looper is idled, because LocalBroadcastManager delivers broadcasts through
        // a main-thread handler.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Host host = Host.start();
        Audio226358_PlaylistManager manager = host.service(Audio226358_PlaylistManager.class);
        // Cancel goes through onStartCommand, as a real start would deliver it. The load and
        // expand handled after it each report a cancelled error.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        heard.clear();
        manager.onHandleIntent(Audio226358_PlaylistManager.createLoadIntent(app,
            "Audio226358_playlist.json"));
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_LOADING", heard.get(0));
        assertTrue(heard.contains("ERROR CANCELLED_EXPANDING"));
    }

    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        // One asset, one remote file and one live stream, in that order. The remote and stream
        // entries point at the loopback address.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_0", "Test");
        expander.addTracks(new String[]{"a.ogg", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"}, new String[]{"A", "B", "C"},
            new String[]{"", "", ""}, new String[]{"asset", "remote_file", "live_stream"});
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void playOrderFollowsRepeatAndShuffleModes() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // A fresh playlist with repeat off has no previous track, and a manual next gives 0.
        assertEquals(-1, off.previous());
        assertEquals(0, off.next(Playlist.AdvanceMode.MANUAL));
        off.setCurrentIndex(2);
        // From the last index (2), an automatic next with repeat off gives -1 and leaves the
        // cursor at 2.
        assertEquals(-1, off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // With repeat all, next from 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, all.previous());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // With repeat one, an automatic next stays on 1 but a manual next moves to 2.
        assertEquals(1, one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.next(Playlist.AdvanceMode.MANUAL));

        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 1], the first next gives 2, the second gives 0, and previous steps
        // back to 2. From index 1, the last in the order, a next with repeat off gives -1.
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, shuffled.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, shuffled.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, shuffled.previous());
        shuffled.setCurrentIndex(1);
        assertEquals(-1, shuffled.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void savedJsonKeepsTracksModesCursorAndIdentity() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        // Saves with the shuffle order and a cursor of 1 set, then loads the file into a new
        // playlist.
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist loaded = new Playlist(loader, app);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        // The round trip keeps each item's type: item 0 is an asset and not remote, item 2 is a
        // live stream and not cacheable, item 1 (a remote file) is cacheable, and index 3 is past
        // the three items and gives null.
        assertTrue(loaded.getItem(2).type.isLiveStream());
        assertArrayEquals(new Object[]{true, false, false}, new Object[]{loaded.getItem(0).isAsset(),
            loaded.getItem(0).isRemote(), loaded.getItem(2).isCacheable()});
        assertTrue(loaded.getItem(1).isCacheable());
        assertNull(loaded.getItem(3));
    }
}
