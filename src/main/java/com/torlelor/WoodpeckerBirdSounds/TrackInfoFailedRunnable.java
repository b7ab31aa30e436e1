package com.torlelor.WoodpeckerBirdSounds;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio226358 outer;

    TrackInfoFailedRunnable(Audio226358 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay behind the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
