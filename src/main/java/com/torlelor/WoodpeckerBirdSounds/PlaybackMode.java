package com.torlelor.WoodpeckerBirdSounds;

/**
 * How remote tracks are played; this app streams them.
 */
public enum PlaybackMode {
    STREAM
}
