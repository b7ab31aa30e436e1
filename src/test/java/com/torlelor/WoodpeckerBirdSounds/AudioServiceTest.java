/*
 * Drives the player screen and its playback service under Robolectric, then checks both the
 * service state and the visible views. setUp gives every track asset a fake 65-second media info,
 * keyed by the asset's offset in the package, and then starts Host, which binds the service and
 * launches the activity. Each interaction helper ends with host.pump(), so started intents,
 * AsyncTasks and main-looper messages settle before any assertion. advance() moves the main
 * looper's clock forward, which is how playback progress, pause blinking, track ends and scheduled
 * player errors are reached.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    // Every track lasts 1:05
    private static final int DURATION = 65000;
    private Host host;
    private AudioService service;
    private String[] files;
    private String[] titles;

    @Before
    public void setUp() throws IOException {
        // Robolectric names a file-descriptor source after the descriptor object; name an asset
        // by its offset in the package instead, so each asset gets its own media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tests use the titles array and the files array by row position: titles[i] is the
        // title expected when row i plays.
        files = RuntimeEnvironment.getApplication().getResources()
            .getStringArray(R.array.Audio226358_track_files);
        titles = RuntimeEnvironment.getApplication().getResources()
            .getStringArray(R.array.Audio226358_track_titles);
        // Registered before Host.start, so every track has its fake duration before the app can
        // open it.
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        host = Host.start();
        service = host.service(AudioService.class);
    }

    /**
     * Builds the same "asset@offset" key that the transform in setUp gives the descriptor the app
     * opens, so addMediaInfo and addException reach that asset. The descriptor is closed by the
     * try-with-resources.
     */
    private static DataSource asset(String file) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(file)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private View view(int id) {
        return host.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Works only for rows the RecyclerView has laid out; otherwise
     * findViewHolderForAdapterPosition returns null and itemView throws.
     */
    private View row(int index) {
        return host.activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Calls the activity's click handler directly rather than touching a row view.
     */
    private void tapRow(int index) {
        host.activity.onItemClick(index);
        host.pump();
    }

    private void click(int id) {
        view(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        host.activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    /**
     * idleFor advances the main looper clock by ms and runs every message due in that span; pump
     * then drains whatever those messages started.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(titles[1], text(R.id.track_title));
        // DURATION is 65000 ms, which is 65 s, shown as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        // The label is refreshed once a second
        advance(3500);
        // 3500 ms of playback shows as 0:03, because the label counts whole seconds only.
        assertEquals("0:03", text(R.id.time_current));
        // The activated state marks the playing row and no other.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseBlinksPlayResumesAndStopResetsTheBar() {
        tapRow(0);
        // Pauses 2000 ms in. The position label then blinks: it is hidden 500 ms later and shown
        // again after another 500 ms.
        advance(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused point, so the position is at least the 2000 ms
        // already played.
        assertTrue(service.getCurrentPosition() >= 2000);

        // Stop comes from the options menu. It resets both the label and the seek bar to zero.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    }

    @Test
    public void previousAndNextPlayOnlyWhilePlaying() {
        // Starts on row 3, which the test treats as the last track, so a later next runs past the
        // end.
        tapRow(3);
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals(titles[2], service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(titles[3], service.getCurrentItem().title);
        // Past the last track with repeat off, playback stops
        click(R.id.next);
        assertTrue(service.isStopped());
        // With nothing playing only the cursor moves
        click(R.id.prev);
        assertTrue(service.isStopped());
        assertEquals(2, current());
        // Lets the list redraw so the row activation follows the moved cursor.
        advance(100);
        assertTrue(row(2).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms would, with fromUser set to true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertTrue(service.getCurrentPosition() >= 30000);
        // 30000 ms shows as 0:30.
        assertEquals("0:30", text(R.id.time_current));
        advance(1000);
        assertTrue(seekBar.getProgress() >= 30000);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes() {
        tapRow(2);
        // Playing the full 65 s of track 2 moves on to track 3; the end of track 3 with repeat off
        // stops playback.
        advance(DURATION);
        assertEquals(3, current());
        assertTrue(service.isPlaying());
        advance(DURATION);
        assertTrue(service.isStopped());

        // With repeat all, the end of the last track (3) wraps round to track 0.
        menu(R.id.repeat_mode_all);
        tapRow(3);
        advance(DURATION);
        assertEquals(0, current());

        // With repeat single, the end of track 0 plays track 0 again and keeps playing.
        menu(R.id.repeat_mode_single);
        advance(DURATION);
        assertEquals(0, current());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_all);
        // With shuffle on, the track after the one at shuffleOrder position 0 is the one at
        // position 1, not the next row.
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        advance(DURATION);
        assertEquals((int) order.get(1), current());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsAnError() throws IOException {
        // Opening files[1] now throws. The service stays stopped, and the title view shows the
        // error string formatted with the track's title.
        ShadowMediaPlayer.addException(asset(files[1]), new IOException("unreadable"));
        tapRow(1);
        assertTrue(service.isStopped());
        assertEquals(host.activity.getString(R.string.error_playing_track, titles[1]),
            text(R.id.track_title));
    }

    @Test
    public void aPlayerErrorIsRetriedBeforeItIsShown() throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The player reports an error once 1000 ms have played. The first error is retried, so
        // playback continues with retryCount at 1; by 2000 ms later the retries are spent and the
        // error is shown.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(asset(files[0]), info);
        tapRow(0);
        advance(1000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.retryCount);
        advance(2000);
        assertTrue(service.isStopped());
        assertEquals(host.activity.getString(R.string.error_playing_track, titles[0]),
            text(R.id.track_title));
    }

    @Test
    public void eachTrackGetsItsOwnRetries() throws IOException {
        // Tracks 0 and 1 both fail 1000 ms in.
        for (int i = 0; i < 2; i++) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            ShadowMediaPlayer.addMediaInfo(asset(files[i]), info);
        }
        tapRow(0);
        advance(1000);
        assertEquals(1, service.retryCount);
        // Next opens another track: its count starts again, so it too is retried twice
        click(R.id.next);
        // Track 1's first error has come and been retried, so it is still playing; its next error
        // 1000 ms later ends playback.
        advance(2000);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        advance(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistPlaysOnceTheManagerLoadsIt() {
        // A service started by a finished download, holding no playlist yet
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        String prefix = "com.torlelor.WoodpeckerBirdSounds.extra.";
        // The manager's load intent, wrapped in a PendingIntent, lets the service ask for the
        // playlist itself. PLAYLIST_ID is taken from the bound service's playlist, so it names the
        // playlist that the load produces.
        Intent load = Audio226358_PlaylistManager.createLoadIntent(host.app,
            "Audio226358_playlist.json");
        Intent play = new Intent(fresh.getPlayAction(), null, host.app, AudioService.class)
            .putExtra(prefix + "TRACK_INDEX", 2)
            .putExtra(prefix + "PLAYLIST_ID", service.getPlaylist().id)
            .putExtra(prefix + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // Right after the call the service is still stopped, because it has no playlist yet. pump
        // delivers the load to the playlist manager, and the pending play of track 2 then goes
        // ahead.
        fresh.onStartCommand(play, 0, 1);
        assertTrue(fresh.isStopped());
        host.pump();
        assertTrue(fresh.isPlaying());
        assertEquals(titles[2], fresh.getCurrentItem().title);
    }
}
