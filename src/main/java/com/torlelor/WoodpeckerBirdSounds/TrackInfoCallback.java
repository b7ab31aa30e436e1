/*
 * Handles the track-info result for one AudioItem. It copies the item's title, its description and
 * any returned info into the owning Audio226358's trackInfo fields, then clears the pending task
 * and item. Finally it removes dialog 3 and shows dialog 2.
 */
package com.torlelor.WoodpeckerBirdSounds;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio226358 outer;
    final AudioItem item;

    TrackInfoCallback(Audio226358 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values left from an earlier item are not
        // shown.
        if (info != null) {
            this.outer.trackInfoArtist = info.primaryText;
            this.outer.trackInfoAlbum = info.secondaryText;
            this.outer.trackInfoYear = info.extraText;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
