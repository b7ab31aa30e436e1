package com.torlelor.WoodpeckerBirdSounds;

/**
 * Live stream status callback tied to one AudioItem; it passes the track result to the outer
 * class.
 */
final class StreamInfoCallback implements Downloader.DownloadListener {
    final Audio226358 outer;
    final AudioItem item;

    StreamInfoCallback(Audio226358 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        this.outer.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only an HTTP error or a page that is no status page keeps the URI in lastBadHtml; other
        // codes are dropped.
        if (code == ShoutcastInfoTask.ERROR_HTTP_STATUS || code == ShoutcastInfoTask.ERROR_BAD_PAGE) {
            this.outer.lastBadHtml = uri;
        }

    }
}
