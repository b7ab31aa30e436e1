package com.torlelor.WoodpeckerBirdSounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad network the app fronts: it shows no ad.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would fill the container with an ad; the stand-in leaves it empty and hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    /**
     * Would fetch new ads; the stand-in has none.
     */
    public static void refresh() {
    }
}
