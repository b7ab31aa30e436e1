/*
 * Clears the pending track-info lookup on the Audio226358 it holds, fills that object's info
 * fields from the item's title and description with the other fields blank and the scroll at the
 * top, marks info as showing, and replaces dialog 3 with dialog 2.
 */
package com.torlelor.WoodpeckerBirdSounds;

/**
 * Fallback that opens the info dialog with only the item's title and description and empty text
 * fields.
 */
final class PlainTrackInfoRunnable implements Runnable {
    final Audio226358 outer;
    final AudioItem item;

    PlainTrackInfoRunnable(Audio226358 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
