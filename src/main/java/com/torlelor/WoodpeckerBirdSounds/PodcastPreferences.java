package com.torlelor.WoodpeckerBirdSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The playback mode stored under "playback_mode" in the default preferences; STREAM unless
     * set.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
