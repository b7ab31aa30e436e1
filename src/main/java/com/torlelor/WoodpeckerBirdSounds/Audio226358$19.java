package com.torlelor.WoodpeckerBirdSounds;

import android.widget.Toast;

final class Audio226358$19 implements Runnable {
    final Audio226358 outer;

    Audio226358$19(Audio226358 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay behind the
        // message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
