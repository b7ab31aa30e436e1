package com.torlelor.WoodpeckerBirdSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belonged to another cache file (AUDIO_CACHE_FILENAME): KEY is marked
 * downloaded at PATH in that file's map, which is written back. Broadcasts SAVED with the extras
 * it was given, or ERROR. It is started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.KEY");
        String path = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.PATH");
        File file = getFileStreamPath(fileName);
        // A map still registered is the newest state of that file; otherwise the file is read.
        AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        try {
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
