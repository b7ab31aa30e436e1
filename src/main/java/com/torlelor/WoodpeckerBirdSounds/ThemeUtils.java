package com.torlelor.WoodpeckerBirdSounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads styles and colours from the current theme.
 */
public final class ThemeUtils {
    // Text colour of a style that has none: the control bar's own default
    private static final int DEFAULT_TEXT_COLOR = 0xdfffffff;

    private ThemeUtils() {
    }

    /**
     * The style the theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme holding only the given style, to read its colours from.
     */
    public static Resources.Theme getStyle(Context context, int styleId) {
        Resources.Theme style = context.getResources().newTheme();
        style.applyStyle(styleId, true);
        return style;
    }

    public static int getTextColor(Resources.Theme style) {
        return readColor(style, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    /**
     * The style's secondary text colour, or the fallback when the style has none.
     */
    public static int getSecondaryTextColor(Resources.Theme style, int fallback) {
        return readColor(style, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour the context's theme gives the attribute, or 0 when it gives none.
     */
    public static int getColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, 0);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
