/*
 * Runs on IntentService's worker thread, one request at a time: the name becomes a file in private
 * storage, the file is read into a fresh map, the map is registered so AudioCacheService.getMap
 * finds it, and the outcome is sent as a local broadcast whose action ends in the result word.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's private files, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no name given) or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
        String result;
        // Null and "" both count as no name, so no file is opened.
        if (fileName == null || fileName.length() == 0) {
            result = "CANCELLED";
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // The map is sized by AudioCacheService's default and has no delete listener.
                    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cacheMap.read(file);
                    // Reached only after read returns, so a map that failed halfway through is
                    // never registered.
                    AudioCacheService.registerMap(fileName, cacheMap);
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", fileName);
        // The flag goes back unchanged, false when absent, so the receiver decides whether to
        // merge and delete.
        broadcast.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
