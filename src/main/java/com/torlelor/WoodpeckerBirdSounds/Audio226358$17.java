package com.torlelor.WoodpeckerBirdSounds;

/**
 * Fills the outer info fields from fetched track info, then replaces dialog 3 with dialog 2.
 */
final class Audio226358$17 implements TrackInfoListener {
    final Audio226358 outer;
    final AudioItem item;

    Audio226358$17(Audio226358 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTI) {
        this.outer.removeDialog(3);
        Audio226358.access$4500(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result clears the text fields, so nothing from an earlier track is shown.
        if (aTI != null) {
            this.outer.infoPrimaryText = aTI.primaryText;
            this.outer.infoSecondaryText = aTI.secondaryText;
            this.outer.infoExtraText = aTI.extraText;
        } else {
            this.outer.infoPrimaryText = "";
            this.outer.infoSecondaryText = "";
            this.outer.infoExtraText = "";
        }

        this.outer.infoNote = "";
        this.outer.infoDescription = this.item.description;
        Audio226358.access$4300(this.outer);
        // Set only after every info field is filled, just before the dialog is shown.
        this.outer.trackInfoReady = true;
        Audio226358.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
