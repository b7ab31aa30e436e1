package com.torlelor.WoodpeckerBirdSounds;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's screens.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index in activity_000_classes: the string resource
     * "<class>_activity_title". Any other index gives the app's name.
     */
    public static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return resources.getString(resources.getIdentifier(
            classes[index] + "_activity_title", "string", context.getPackageName()));
    }
}
