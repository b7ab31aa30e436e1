package com.torlelor.WoodpeckerBirdSounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files and broadcasts SAVED, CANCELLED (no such map) or ERROR. It is started as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not AudioCacheService's id: leaving the foreground here must not remove its notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setCategory(NotificationCompat.CATEGORY_SERVICE).setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
        String result;
        if (cacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
