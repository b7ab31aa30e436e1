/*
 * Checks the track-info action of the row context menu for asset tracks and live streams, from the
 * progress dialog through to the info dialog or a toast. Each test picks or appends a playlist
 * item, calls onContextItemSelected through select, and pumps the Host before reading the latest
 * dialog. Live streams point at a loopback HttpServer whose status code and page body each test
 * chooses; hits counts its requests, and release can hold a response back. Asset tags come from
 * Robolectric's metadata-retriever shadow, keyed by a DataSource string built from the asset's
 * start offset.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's track info, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the platform line separator.
     */
    private static final String SEP = System.getProperty("line.separator");
    private Host host;
    private HttpServer server;
    /**
     * This counter is incremented on the server's handler thread, hence atomic. The tests read it
     * to see whether, and how often, a request reached the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When this is true, every response waits on release for up to five seconds before it is sent.
     */
    private boolean holdResponse;

    @Before
    public void setUp() {
        host = Host.start();
    }

    @After
    public void tearDown() {
        // Releasing first lets a held handler finish before stop(0) closes the server without
        // waiting.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        // Clears the file-descriptor transform and data-source state set by the asset test, so
        // they do not carry over into the next test.
        DataSource.reset();
    }

    @Test
    public void assetInfoShowsItsTagsAndDescription() throws IOException {
        AudioItem item = playlist().getItem(0);
        // The asset's start offset identifies it. The transform turns any file descriptor into
        // "asset@" plus its start, so the metadata registered below is found when the retriever is
        // handed this asset.
        long offset = host.app.getAssets().openFd(item.fileOrUri).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Great spotted woodpecker");
        ShadowMediaMetadataRetriever.addMetadata(source,
            MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // Until the fetch is pumped, the screen shows a ProgressDialog.
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.pump();

        Dialog info = shownDialog();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Great spotted woodpecker", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(item.description, text(info, R.id.description_text));
        // The headings of fields the asset lacks, album and stream status, are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // After the fetch, no dialog stays registered under id 3, the id the rotation test reopens
        // as the progress dialog.
        assertNull(shadowOf(host.activity).getDialogById(3));
    }

    @Test
    public void liveStreamInfoShowsServerStatusAndSong() throws IOException {
        // The status body holds comma fields, and the last field keeps its own comma. In the
        // expected text, 12 and 9 fill the current-listeners line, 30 is the peak, 100 the
        // maximum, 128 the bitrate, and "Song, Title" stays whole.
        int index = addStream(serve(200, "<html><body>12,1,30,100,9,128,Song, Title</body></html>"));
        showInfo(index);

        Dialog info = shownDialog();
        // The stream title and the song are joined by a blank line.
        assertEquals("Radio" + SEP + SEP + "Song, Title", text(info, R.id.title_text));
        assertEquals(host.activity.getString(R.string.metadata_status_online) + SEP
            + host.activity.getString(R.string.metadata_current_listeners, 12, 9) + SEP
            + host.activity.getString(R.string.metadata_peak_listeners, 30) + SEP
            + host.activity.getString(R.string.metadata_max_listeners, 100) + SEP
            + host.activity.getString(R.string.metadata_bitrate, 128),
            text(info, R.id.shoutcast_text));
        // Stream info has no artist, so that heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() throws IOException {
        // A body without the comma fields counts as a bad status page.
        String uri = serve(200, "<html><body>Server busy</body></html>");
        int index = addStream(uri);
        showInfo(index);

        Dialog info = shownDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Live birds", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // lastBadHtml keeps the URI of the page that failed.
        assertEquals(uri, host.activity.lastBadHtml);

        // After cancelling and asking again, the dialog must still show. hits staying at 1 shows
        // that the bad page was not requested a second time.
        info.cancel();
        showInfo(index);
        assertTrue(shownDialog().isShowing());
        assertEquals(1, hits.get());
    }

    @Test
    public void missingStatusPageIsRemembered() throws IOException {
        // A 404 with an empty body is remembered just like an unreadable page.
        String uri = serve(404, "");
        showInfo(addStream(uri));

        assertEquals("Radio", text(shownDialog(), R.id.title_text));
        assertEquals(uri, host.activity.lastBadHtml);
    }

    @Test
    public void serverThatDoesNotAnswerIsAskedAgain() throws IOException {
        // Binding to port 0 and then closing leaves a local port with no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        int index = addStream("http://127.0.0.1:" + closed.getLocalPort() + "/stream");
        showInfo(index);

        assertEquals("Radio", text(shownDialog(), R.id.title_text));
        // Unlike the 404 and bad-body cases, a refused connection leaves lastBadHtml null.
        assertNull(host.activity.lastBadHtml);
    }

    @Test
    public void assetThatCannotBeOpenedShowsToast() {
        playlist().items.add(new AudioItem("missing.ogg", "Lost", "", AudioItem.Type.ASSET));
        showInfo(playlist().size() - 1);

        assertEquals(host.activity.getString(R.string.unable_to_get_track_info),
            ShadowToast.getTextOfLatestToast());
        // Neither the progress dialog, id 3, nor the info dialog, id 2, is left registered.
        assertNull(shadowOf(host.activity).getDialogById(3));
        assertNull(shadowOf(host.activity).getDialogById(2));
    }

    @Test
    public void cancelledFetchReportsNothing() throws Exception {
        // This is set before serve, so the handler holds this response until release.
        holdResponse = true;
        int index = addStream(serve(200, "<html><body>1,1,1,1,1,1,Song</body></html>"));
        select(index);
        // Polls up to 250 × 20 ms, about five seconds, until the request has reached the server,
        // so the task is inside its fetch when it is cancelled.
        for (int i = 0; i < 250 && hits.get() == 0; i++) {
            Thread.sleep(20);
        }
        // The task is read before cancelling because the activity clears this field, as the next
        // assertion shows.
        TrackInfoTask task = host.activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling the main looper runs the work that cancelling the dialog posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.activity.trackInfoTask);

        // Releasing lets the held response complete. The loop idles the main looper on each pass
        // so the task's end can be delivered, and it gives up after about five seconds.
        release.countDown();
        for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The finished task must be cancelled, no info dialog may replace the progress dialog, and
        // the activity must not mark info as showing.
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(host.activity.showingTrackInfo);
    }

    @Test
    public void infoDialogSurvivesRotation() throws IOException {
        showInfo(addStream(serve(200, "<html><body>5,1,6,7,4,64,Dawn chorus</body></html>")));
        assertTrue(shownDialog().isShowing());

        // recreate yields a new activity, so host.activity is updated before pumping.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.pump();
        // The showing flag is restored from the saved state.
        assertTrue(host.activity.showingTrackInfo);
        // Android shows the managed dialog again from the saved state; Robolectric's
        // ShadowActivity keeps dialogs itself, so the test shows it as Android would.
        host.activity.showDialog(2);

        Dialog info = shownDialog();
        assertEquals("Radio" + SEP + SEP + "Dawn chorus", text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live birds", text(info, R.id.description_text));
    }

    @Test
    public void assetFetchRestartsAfterRotationWhileListLoads() {
        AudioItem item = playlist().getItem(0);
        // Selecting without pumping leaves the fetch unfinished when the activity is recreated.
        select(0);
        host.controller.recreate();
        host.activity = host.controller.get();
        // The saved list is still loading when Android shows the progress dialog again
        host.activity.showDialog(3);
        host.pump();

        // After pumping, the first asset's info dialog appears for the recreated activity.
        assertEquals(item.title, text(shownDialog(), R.id.title_text));
    }

    private Playlist playlist() {
        // The tests edit this shared current playlist directly, appending items to its list.
        return Audio226358_PlaylistManager.getCurrentPlaylist();
    }

    /** Starts the loopback stream server; its status page answers with the given code and body. */
    private String serve(int code, String body) throws IOException {
        // Port 0 picks a free loopback port, and backlog 0 uses the default. Only one server per
        // test is kept in the field for tearDown to stop.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the app's status-page request is answered
        // whatever path it asks for.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (holdResponse) {
                try {
                    release.await(5, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes("UTF-8");
            // HttpServer reads -1 as no body at all, while 0 would mean a chunked response.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The returned URI ends in /stream and becomes the address stored on the playlist item.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private int addStream(String uri) {
        // The stream item is titled Radio and described as Live birds, which the dialog assertions
        // expect.
        playlist().items.add(new AudioItem(uri, "Radio", "Live birds", AudioItem.Type.LIVE_STREAM));
        return playlist().size() - 1;
    }

    private void select(int index) {
        // The item id carries the playlist index, and group 6 is the group for which
        // onContextItemSelected starts the track-info fetch in these tests.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        host.activity.onContextItemSelected(item);
    }

    private void showInfo(int index) {
        select(index);
        host.pump();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must also be showing, so one that was already dismissed fails here.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
