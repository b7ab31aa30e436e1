package com.torlelor.WoodpeckerBirdSounds;

/**
 * Tags read from a sound file: artist, album and year as primary, secondary and extra text.
 */
public class TrackInfo {
    public final String primaryText;
    public final String secondaryText;
    public final String extraText;

    public TrackInfo(String primaryText, String secondaryText, String extraText) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.extraText = extraText;
    }
}
