package com.torlelor.WoodpeckerBirdSounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up the
 * action bar and hands the action bar's colour to the screen once it is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when the screen's list of screen classes (names relative to the package) names a
         * class other than the screen's own. The navigation style does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String ownName = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(packagePrefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The action bar takes the theme's colorPrimary. It is handed on here, after the subclass's
     * onCreate, so that the views it colours exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called with the action bar's background colour and a text colour (-1: the toolbar theme's).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void onDelayedAdLoad() {
    }

    /**
     * The menu is inflated by the caller when inflate is false; nothing is added here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflate) {
        return true;
    }
}
