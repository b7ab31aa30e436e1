package com.torlelor.WoodpeckerBirdSounds;

/**
 * Fallback that opens the info dialog with only the item's title and description and empty text
 * fields.
 */
final class Audio226358$18 implements Runnable {
    final Audio226358 outer;
    final AudioItem item;

    Audio226358$18(Audio226358 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio226358.access$4500(this.outer);
        Audio226358.access$4700(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoPrimaryText = "";
        this.outer.infoSecondaryText = "";
        this.outer.infoExtraText = "";
        this.outer.infoNote = "";
        this.outer.infoDescription = this.item.description;
        Audio226358.access$4300(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
