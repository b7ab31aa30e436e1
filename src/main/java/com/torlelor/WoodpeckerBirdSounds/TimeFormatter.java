package com.torlelor.WoodpeckerBirdSounds;

/**
 * Formats a time in milliseconds as the m:ss text of the player's time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
