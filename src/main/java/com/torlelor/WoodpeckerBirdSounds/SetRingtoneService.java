/*
 * Each start intent is handled on the IntentService worker thread: onHandleIntent reads the item,
 * folder and type, setSound copies and registers the sound, and one local broadcast reports either
 * success or the error text. Inside setSound the order of registering and copying depends on the
 * Android version: from Android 10 on, the MediaStore entry is inserted first and the bytes are
 * written through its URI; before that, the file is written into the public folder and only then
 * inserted with its path. In both cases the URI that RingtoneManager gets is the MediaStore entry.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a bundled sound as the default ringtone, notification sound or alarm: copies the asset
 * into the shared storage folder of that type (Ringtones, Notifications or Alarms), registers the
 * copy with MediaStore as a sound of that type and makes it the default with RingtoneManager.
 * Broadcasts RINGTONE_SET locally when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys of the start intent: the AudioItem parcelable, the asset folder it lies in (may be null
     * or empty), and a RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM =
        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER =
        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE =
        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the result broadcast; ERROR carries EXTRA_ERROR_MESSAGE with the exception's
     * toString().
     */
    static final String ACTION_RINGTONE_SET =
        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR =
        "com.torlelor.WoodpeckerBirdSounds.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE =
        "com.torlelor.WoodpeckerBirdSounds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        // Any IOException or RuntimeException from setSound, such as a NullPointerException when
        // the item extra is absent, becomes an ERROR broadcast instead of ending the service.
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // An intent without a type is treated as TYPE_RINGTONE.
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            result = new Intent(ACTION_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String assetPath = item.fileOrUri;
        // For folder "sounds" and fileOrUri "a.mp3" the asset opened is "sounds/a.mp3"; a null or
        // empty folder opens the asset from the root.
        if (folder != null && folder.length() > 0) {
            assetPath = folder + "/" + assetPath;
        }
        // Every type other than notification or alarm, TYPE_RINGTONE included, goes to the
        // Ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ?
            Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ?
            Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Only the last path segment is kept, so "birds/a.mp3" is copied as "a.mp3"; its extension
        // also picks the MIME type, which is null for an unknown extension.
        String fileName = new File(item.fileOrUri).getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For each of the three TYPE_ constants exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
            type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();

        // The asset is opened before anything is created, so a missing asset throws before a file
        // or MediaStore entry exists.
        InputStream in = getAssets().open(assetPath);
        try {
            Uri uri = null;
            OutputStream out;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, MediaStore makes the file in the shared folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = register(resolver, values);
                out = resolver.openOutputStream(uri);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // A folder that already exists is used as is; mkdirs runs only when it is absent.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                file = new File(dir, fileName);
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                // The stream is closed before the older path registers the file, so MediaStore
                // sees the complete copy.
                out.close();
            }
            // file is set only on the pre-Android-10 branch, which still has to register the copy,
            // here with its absolute path.
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = register(resolver, values);
            }
            // uri comes from the register call of whichever branch ran.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        finally {
            in.close();
        }
    }

    private static Uri register(ContentResolver resolver, ContentValues values)
        throws IOException {
        // A null URI from insert is turned into an IOException, so onHandleIntent broadcasts ERROR
        // instead of setting a null default.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not register " + values);
        }
        return uri;
    }
}
