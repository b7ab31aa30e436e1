/*
 * Runs as an Android service that keeps one current audio cache map, tied to currentFileName, and
 * coordinates separate downloader, saver, loader and updater services through local broadcasts.
 * Commands arrive through onStartCommand or the public methods. downloadFile starts a
 * FileDownloader, and each download it starts is counted in activeDownloads while the service
 * stays in the foreground. Four inner receivers turn the helper services' broadcasts into status
 * updates on the current map and into this service's own AudioCache broadcasts. Maps reach the
 * saver and loader by file name through a static registry, and timestamps decide when the map
 * needs saving again.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods below are the AudioCacheInterface operations; most forward to
 * currentCache and fall back to an empty value when it is null.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Built lazily by getNotificationBuilder and then reused, so each setContentText call changes
     * the text on the one shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so only
     * components in this app process take part.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URIs whose download result this service is waiting on. The set is created on first add and
     * reset to null whenever its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only by showForegroundNotification and lowered by the receivers. When it reaches zero
     * it is clamped there, the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of the file a saver or loader is working on, or empty. These stop a second start for
     * the same file and filter which result broadcasts are acted on.
     */
    private String savingFileName, loadingFileName;
    /**
     * Only their order matters; hasUnsavedChanges is true while the last change is newer than the
     * start of the last completed save.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Name the current map is saved under and loaded from. While it is empty, save and load
     * requests without a file name do nothing, because startSaver and startLoader reject empty
     * names.
     */
    String currentFileName = "";
    /**
     * A load to run once the current save ends; each saver result starts it when it is non-empty
     * and then clears it.
     */
    private String pendingLoadName = "";
    /**
     * Process-wide registry from cache file name to map, created lazily by registerMap. The saver
     * and loader intents carry only a file name, and the map for that name is kept here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Reports a map's deletion result: success is broadcast as DELETED, failure as ERROR with the
     * unable_to_delete_file text. It is declared before currentCache because field initializers
     * run in order, and that map is built with this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String uri, String path, boolean succeeded) {
            if (succeeded) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction, so the interface methods have a map before onCreate. statusListener
     * is declared further down and is still null here, so onCreate attaches it instead.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Optional second receiver of status changes; while it is null only the broadcast is sent.
     */
    private AudioCacheInterface.StatusListener externalListener;
    /**
     * Each status change stamps lastChangeTime, which keeps hasUnsavedChanges true until a save
     * that started after the change completes. The change is then rebroadcast as STATUS_CHANGE.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Ends the save tracked in savingFileName. A result naming any other file is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save advances lastSaveTime, and it takes the start time
                    // rather than the current time. With a save started at 100 and a status change
                    // at 150, lastSaveTime becomes 100, and 150 > 100 keeps the map marked as
                    // changed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // A queued load name is started only after the save reaches an end state, then
                    // cleared.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra: folding another
     * file's map into the current one, or installing the map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop its saved file
                        boolean mapsWereMerged = false;
                        // A file is never merged into itself, and its map must already be in the
                        // registry; otherwise nothing changes and no LOADED broadcast is sent.
                        if (!(fileName == null || fileName.length() <= 0 || fileName.equals(AudioCacheService.this.currentFileName))) {
                            AudioCacheMap loadedMap = AudioCacheService.getMap(fileName);
                            if (loadedMap != null) {
                                mapsWereMerged = true;
                                // The loaded map takes over this service's listeners because it
                                // becomes the current map below.
                                loadedMap.deleteListener = AudioCacheService.this.deleteListener;
                                loadedMap.statusListener = AudioCacheService.this.statusListener;
                                // merge is called on the loaded map with the old current map, and
                                // the result replaces it. The registry entry for currentFileName
                                // is then pointed at the merged map.
                                if (loadedMap != AudioCacheService.this.currentCache) {
                                    if (AudioCacheService.this.currentCache != null) {
                                        loadedMap.merge(AudioCacheService.this.currentCache);
                                    }
                                }
                                AudioCacheService.this.currentCache = loadedMap;
                                AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                                // The merged file is deleted in the background, and its result is
                                // ignored. The file is then flagged as not found in preferences
                                // and dropped from the registry, so isNotFound returns true for
                                // that name and getMap returns null.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (!(fileName == null || fileName.length() <= 0 || AudioCacheService.cacheMaps == null)) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                            }
                        }
                        // The merge counts as a change, so the next saveIfChanged writes the
                        // merged map under currentFileName.
                        if (mapsWereMerged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // openCache runs while loadingFileName still holds this name. If the
                        // registry has no map for it, openCache creates an empty one and calls
                        // startLoader, whose same-name check then skips a second load; the marker
                        // is cleared only afterwards.
                        AudioCacheService.this.openCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // A finished load for a file that is no longer current is dropped without
                        // a broadcast; only the in-progress marker is cleared.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                // Only the load being tracked is reported as cancelled.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences, with no broadcast.
                // Otherwise a missing file for the tracked load is reported as a generic error.
                if (intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                // In merge mode errors are ignored entirely; the current map and loadingFileName
                // stay as they are.
                if (intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for finished
     * downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.PATH");
                    // The autoplay extras come from the downloader broadcast that was copied into
                    // the updater intent. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key counts against activeDownloads; DOWNLOADED is broadcast
                    // in both branches, with the path the updater reports.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // Reaching zero saves the current map if it changed and removes the
                        // notification. The clamp keeps the count at zero when more results arrive
                        // than downloads were counted.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.KEY");
                // Cancel and error results only release the pending entry and the count; nothing
                // is broadcast for them here.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader broadcasts onto the current map. A broadcast is acted on when its
     * AUDIO_CACHE_FILENAME matches currentFileName, or when the current map already tracks the
     * URI, so downloads started under another cache file still update entries the current map
     * shares.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or different name makes isCurrentCache false. That value also decides
            // autoplay, forwarding to the updater, and whether a finish always counts against
            // activeDownloads.
            String baseFileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = baseFileName != null && baseFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean doAction = isCurrentCache;
                    if (!doAction) {
                        doAction = AudioCacheService.this.currentCache.isTracked(uri);
                    }
                    if (doAction) {
                        String desiredPath = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH");
                        // The URI is marked downloading and pending; activeDownloads is raised
                        // only in showForegroundNotification, not here.
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        AudioCacheService.this.addPending(uri);
                        AudioCacheService.this.broadcastDownloading(uri, desiredPath);
                    }
                }
            }
            if ("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean doAction = isCurrentCache;
                    if (!doAction) {
                        doAction = AudioCacheService.this.currentCache.isTracked(uri);
                    }
                    if (doAction) {
                        String desiredPath = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(uri, true);
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // For another cache file the updater's SAVED broadcast plays it
                        if (isCurrentCache && intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is read before the URI is removed below. For the current
                        // cache file a finish always lowers activeDownloads; for another file it
                        // does so only when the URI was pending, for example one added by a
                        // DOWNLOADING broadcast.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, desiredPath);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                // Downloads for another cache file are recorded in that file by the updater
                if (!isCurrentCache) {
                    String toPath = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH");
                    // The forward needs a cache file name, a URI and a target path. If any of them
                    // is null or empty, the download is not passed to the updater.
                    if (!(baseFileName == null || baseFileName.isEmpty() || uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty())) {
                        // All extras of the downloader broadcast are copied first, including
                        // AUTOPLAY and AUTOPLAY_INTENT. The three puts after that override any
                        // copies under the same keys.
                        Intent updateIntent = new Intent("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUDIO_CACHE_FILENAME", baseFileName);
                        updateIntent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.KEY", uri);
                        updateIntent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
                return;
            }
            if ("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean doAction = isCurrentCache;
                    if (!doAction) {
                        doAction = AudioCacheService.this.currentCache.isTracked(uri);
                    }
                    if (doAction) {
                        long progressBytes = intent.getLongExtra("com.torlelor.WoodpeckerBirdSounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torlelor.WoodpeckerBirdSounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH");
                        if (toPath != null) {
                            // Only the last path segment is shown: "a/b/song.mp3" gives
                            // "song.mp3". A backslash is tried only when no slash is found, and a
                            // name with neither stays whole.
                            int idx = toPath.lastIndexOf('/');
                            if (idx < 0) {
                                idx = toPath.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                toPath = toPath.substring(idx + 1);
                            }
                        } else {
                            toPath = "";
                        }
                        // Both byte counts default to 0 and are narrowed to int for the progress
                        // bar. The notification id is the one given to startForeground, so each
                        // update replaces the text and bar of the foreground notification.
                        Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(toPath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
                return;
            }
            if ("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean doAction = isCurrentCache;
                    if (!doAction) {
                        doAction = AudioCacheService.this.currentCache.isTracked(uri);
                    }
                    if (doAction) {
                        // A cancel sets CANCELLED status but sends no broadcast of its own. The
                        // pending and count bookkeeping matches DOWNLOADED.
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean doAction = isCurrentCache;
                    if (!doAction) {
                        doAction = AudioCacheService.this.currentCache.isTracked(uri);
                    }
                    if (doAction) {
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded with the URI; without one, only
                        // the generic ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                        }
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one has low importance and shows no
        // badge, lights, vibration or lock-screen content; its id matches the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared AudioCacheMap.EMPTY is replaced with a fresh map.
        // statusListener is then attached so status changes are stamped and broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        // Each receiver is registered at most once, guarded by its null field, and onDestroy
        // unregisters it and nulls the field again. Registration also resets savingFileName and
        // loadingFileName, so no save or load counts as running.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.WoodpeckerBirdSounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond keeping the service started; the other actions are
        // dispatched below.
        String action = intent.getAction();
        if (!action.equals("com.torlelor.WoodpeckerBirdSounds.AudioCache.action.START")) {
            if (action.equals("com.torlelor.WoodpeckerBirdSounds.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFileName. If both are empty,
                // startSaver receives an empty name and ignores it.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer
                // than the start of the last completed save.
                if (!intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    save(fileName);
                }
            } else if (action.equals("com.torlelor.WoodpeckerBirdSounds.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                // The loaded map is installed later, by AudioCacheLoaderReceiver, when LOADED
                // arrives for currentFileName.
                startLoader(fileName);
            } else if (action.equals("com.torlelor.WoodpeckerBirdSounds.AudioCache.action.SET_ITEM")) {
            } else {
                if (action.equals("com.torlelor.WoodpeckerBirdSounds.AudioCache.action.DOWNLOAD")) {
                    // The extras go straight to downloadFile, and its boolean result is dropped
                    // here.
                    downloadFile(intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI"), intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.OVERWRITE", false), intent.getBooleanExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY", false), intent.getParcelableExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.torlelor.WoodpeckerBirdSounds.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI"));
                }
            }
        }
        // The system does not recreate the service on its own after killing it, unless start
        // commands are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. startForeground with the same id every time keeps
     * a single notification for all downloads.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads = this.activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFileName only when a status change is newer than the last save start. It
     * runs when the active download count drops to zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    final void save(String saveFileName) {
        startSaver(saveFileName, currentCache);
    }

    private void startSaver(String saveFileName, AudioCacheMap cacheMap) {
        // A null map, an empty name, or the name already being saved is skipped. The map is
        // registered under the name first because the intent carries only the name. saveStartTime
        // is stamped before the start, so changes made during the save stay newer than it.
        if (saveFileName != null && saveFileName.length() > 0 && cacheMap != null && !saveFileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(saveFileName, cacheMap);
            intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", saveFileName);
            savingFileName = saveFileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String fileName) {
        // Skips empty names and a second start for the name already loading. Starting a load also
        // clears pendingLoadName when it names the same file.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(this.pendingLoadName)) {
                    this.pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Creates the registry lazily and ignores a null or empty file name. A null map removes the
     * entry instead of storing it, which matters because ConcurrentHashMap rejects null keys and
     * values.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(fileName, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
            cacheMap = AudioCacheService.cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Makes the map registered for fileName current. With none registered, a fresh empty map is
     * registered and its load started, so the current map stays empty until LOADED arrives. A
     * registered map takes over the listeners, and when mergeAndDelete is set and it differs from
     * the current map, merge is called on it with the old current map. currentFileName is set
     * last.
     */
    final void openCache(String fileName, boolean mergeAndDelete) {
        AudioCacheMap newCache = getMap(fileName);
        if (newCache == null) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.statusListener;
            registerMap(fileName, this.currentCache);
            startLoader(fileName);
        } else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.statusListener;
            if (!(!mergeAndDelete || this.currentCache == null || newCache == this.currentCache)) {
                newCache.merge(this.currentCache);
            }
            this.currentCache = newCache;
        }
        this.currentFileName = fileName;
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Both stamps come from System.currentTimeMillis, so a change in the same millisecond as
     * lastSaveTime does not count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so a URI added twice needs only one removal.
     */
    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // Returns false for a null URI or while nothing is pending.
        if (this.pendingDownloads == null || uri == null || !this.pendingDownloads.contains(uri)) {
            return false;
        }
        return true;
    }

    /**
     * A download with no overwrite, no autoplay and no playback intent.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Marked ongoing and set to alert only once, with no timestamp, so repeated progress
            // updates stay quiet.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or when
     * a download was started. It returns false for a null map, an empty URI, or no connectivity. A
     * cached item whose file is missing, or an overwrite request, falls through to a new download.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.currentCache.isCached(fromUri)) {
                String toPath = this.currentCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // For a new download the status becomes QUEUED, the cache directory is created if
                // needed, and a file name is generated and stored before the full path is read
                // back for TO_PATH.
                this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(this.currentCache.getDirectory()).mkdirs();
                String toPath = this.currentCache.createFileName(fromUri);
                this.currentCache.setFileName(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // OVERWRITE is always sent as false; the overwrite argument only decides whether
                // the cache check above is skipped.
                intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.torlelor.WoodpeckerBirdSounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The foreground notification goes up before the downloader starts, so
                // activeDownloads counts each started download once.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean delete(final String uriToDelete) {
        // Returns false when nothing is cached for the URI. It returns true when no path is
        // stored, when the file is missing, or once a background delete has started, which is
        // before its result is known.
        if (this.currentCache == null || uriToDelete == null || uriToDelete.length() <= 0 || !this.currentCache.isCached(uriToDelete)) {
            return false;
        }
        final String filePath = this.currentCache.getFilePath(uriToDelete);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (new File(filePath).exists()) {
            // On success the item is marked not downloaded and READY, and DELETED is broadcast. On
            // failure an ERROR with the path is broadcast, and the item keeps its state.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onComplete(boolean success) {
                    if (success) {
                        AudioCacheService.this.currentCache.setDownloaded(uriToDelete, false);
                        AudioCacheService.this.currentCache.setStatus(uriToDelete, CacheItem.CacheStatus.READY);
                        AudioCacheService.this.broadcastDeleted(uriToDelete, filePath);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(uriToDelete, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                }
            }).execute(new String[]{filePath});
            return true;
        }
        // When the file is already gone from disk, only the item's state is reset; no DELETED
        // broadcast is sent.
        this.currentCache.setDownloaded(uriToDelete, false);
        this.currentCache.setStatus(uriToDelete, CacheItem.CacheStatus.READY);
        return true;
    }

    /**
     * These accessors return an empty string, CacheItem.empty() or false while currentCache is
     * null, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return this.currentCache != null ? this.currentCache.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        return this.currentCache != null ? this.currentCache.isCached(key) : false;
    }

    public final void setMerged(String key, boolean merged) {
        if (this.currentCache != null) {
            // setMerged writes the item's downloaded flag.
            this.currentCache.setDownloaded(key, merged);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        return this.currentCache != null ? this.currentCache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return this.currentCache != null ? this.currentCache.getFileName(key) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no more helper broadcasts are handled.
        // saveIfChanged must run while currentCache is still set; the registry keeps that map
        // reachable after the field is nulled. The listeners are detached so the map no longer
        // calls into this service.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        // Every AudioCache broadcast below is sent locally with the DEFAULT category. Download
        // results carry FROM_URI and TO_PATH, and file results carry FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as its enum name, and the URI goes under FILE rather than FROM_URI.
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.STATUS", status.name());
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.WoodpeckerBirdSounds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a flag under "notfound_" plus the file name in this service's private preferences;
     * for a file named "birds" the key is "notfound_birds". apply writes the flag in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; an empty name or a missing key gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }
}
