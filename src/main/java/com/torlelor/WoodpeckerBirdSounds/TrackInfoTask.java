package com.torlelor.WoodpeckerBirdSounds;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch the track info shown in the screen's info dialog, so the screen
 * can hold and cancel whichever one runs. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
