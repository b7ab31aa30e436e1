/*
 * Drives the screen's context-menu actions that set a track as the ringtone, notification sound or
 * alarm. It covers the write-settings and storage permission flows, each refusal, and the
 * MediaStore entry the copy creates. select() fakes a context-menu item whose group picks the
 * sound type, which the tests pair as 1 ringtone, 2 notification and 3 alarm, and whose id is the
 * track index. setUp starts Host with storage mounted, write-settings allowed and storage granted,
 * so each test takes away only the condition it exercises. Results are read back through the
 * default URI that RingtoneManager reports and a query on its MediaStore row.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting a sound as ringtone, notification sound or alarm, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
        // Each of these three preconditions is needed for the action to go ahead without a dialog
        // or a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    @Test
    public void ringtoneIsTheCopiedSound() throws IOException {
        // Sets track 0 as the ringtone; pump then runs the service that does the copy.
        select(1, 0);
        host.pump();

        AudioItem item = playlist().getItem(0);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app,
            RingtoneManager.TYPE_RINGTONE);
        // The ringtone is a copy added to external audio under the Ringtones directory and flagged
        // as a ringtone, not the asset itself.
        assertTrue(uri.toString().startsWith(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"));
        assertTrue(column(RingtoneManager.TYPE_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH)
            .startsWith(Environment.DIRECTORY_RINGTONES));
        assertEquals("1", column(RingtoneManager.TYPE_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(item.title, column(RingtoneManager.TYPE_RINGTONE,
            MediaStore.MediaColumns.TITLE));
        // The copied bytes match the asset's bytes exactly.
        assertArrayEquals(read(host.app.getAssets().open(item.fileOrUri)),
            read(host.app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void writeSettingsScreenThenTheActionGoesOn() {
        setCanWrite(false);
        select(1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.write_settings_permission_request),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system write-settings screen for this package, with
        // request code 50.
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult started =
            shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:com.torlelor.WoodpeckerBirdSounds",
            started.intent.getDataString());

        // Writing is allowed again, so the pending action completes on return even though the
        // result code is RESULT_CANCELED.
        setCanWrite(true);
        host.activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        host.pump();
        assertTrue(isDefault(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cancelledWriteSettingsRequestIsForgotten() {
        setCanWrite(false);
        select(2, 0);
        // Declining forgets the request, so a later result for code 50, even RESULT_OK, sets
        // nothing.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        setCanWrite(true);
        host.activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertTrue(!isDefault(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionGrantedSetsTheSound() {
        shadowOf(host.app).denyPermissions(STORAGE);
        select(1, 0);
        ShadowActivity.PermissionsRequest request =
            shadowOf(host.activity).getLastRequestedPermission();
        // The request code equals the menu group, so 1 here for the ringtone; the alarm test below
        // gets 3.
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(STORAGE);
        // Grants storage, then delivers the result; after pump the ringtone is set.
        host.activity.onRequestPermissionsResult(1, STORAGE,
            new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertTrue(isDefault(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storagePermissionRefusedAfterRationaleSetsNothing() {
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, an explanation dialog appears first, and the permission request
        // follows its positive button.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
            STORAGE[0], true);
        select(3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.file_save_permission_request),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        host.activity.onRequestPermissionsResult(3, STORAGE,
            new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertTrue(!isDefault(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void notificationAndAlarmSetTheirOwnType() {
        // Track 1 becomes the notification sound and track 2 the alarm. Each gets its own flag and
        // directory, and the ringtone stays unset.
        select(2, 1);
        select(3, 2);
        host.pump();

        assertEquals("1", column(RingtoneManager.TYPE_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertTrue(column(RingtoneManager.TYPE_NOTIFICATION,
            MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        assertEquals("1", column(RingtoneManager.TYPE_ALARM,
            MediaStore.Audio.AudioColumns.IS_ALARM));
        assertTrue(column(RingtoneManager.TYPE_ALARM, MediaStore.MediaColumns.RELATIVE_PATH)
            .startsWith(Environment.DIRECTORY_ALARMS));
        assertTrue(!isDefault(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() {
        // Appends a live stream to the playlist the screen uses, then selects that last row.
        playlist().items.add(new AudioItem("http://127.0.0.1:1/stream", "Radio", "",
            AudioItem.Type.LIVE_STREAM));
        select(2, playlist().size() - 1);
        // The toast names the sound type the user picked.
        assertRefused(host.activity.getString(R.string.unable_to_set_live_stream,
            host.activity.getString(R.string.notification_sound)));
    }

    @Test
    public void noExternalStorageIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertRefused(host.activity.getString(R.string.unable_to_set_no_external_storage,
            host.activity.getString(R.string.alarm_sound)));
    }

    @Test
    public void ringtoneWithoutPhoneIsRefused() {
        // A device with no phone radio cannot take a ringtone.
        shadowOf(host.app.getSystemService(TelephonyManager.class))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertRefused(host.activity.getString(R.string.unable_to_set_ringtone_on_wifi));
    }

    @Test
    public void soundThatCannotBeCopiedBroadcastsError() {
        // Collects the copy service's error broadcasts.
        final List<Intent> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter(SetRingtoneService.ACTION_ERROR));
        // An asset entry whose file the copy cannot open.
        playlist().items.add(new AudioItem("missing.ogg", "Lost", "", AudioItem.Type.ASSET));
        select(1, playlist().size() - 1);
        host.pump();

        // Exactly one error is broadcast, and its message names the missing file.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE)
            .contains("missing.ogg"));
        assertTrue(!isDefault(RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Host.start's pump has already drained the started-service queue, bind intents included, so
     * an empty queue shows that the refusal started no service.
     */
    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * The manager's current playlist is the same one the screen reads, so items added here appear
     * in the menu's range.
     */
    private Playlist playlist() {
        return Audio226358_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Sets the write-settings app op for this uid and package. MODE_ERRORED makes the screen ask
     * for the permission.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Only the menu handler runs. Callers pump when the started service has to run, and leave it
     * queued to check for refusals.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
    }

    /**
     * Idles only the main looper, so any service the click starts stays queued for the test to
     * inspect or pump.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isDefault(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null;
    }

    /** A column of the MediaStore entry that is the default sound of the type. */
    private String column(int type, String column) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[]{column},
            null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * Reads one byte at a time to end of stream and closes the stream it is given.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            int b;
            while ((b = stream.read()) != -1) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }
}
