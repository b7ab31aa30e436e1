/*
 * Drives the main screen of a Host-started Audio226358 through Robolectric shadows and checks what
 * it shows and how its controls respond. Most tests start a fresh Host, act on views or menu
 * items, then read the result back from the views, the latest toast, the started share intent or
 * the service's playlist. The shuffle and repeat tests also call Host.restart and look their views
 * up on h.activity again afterwards. The private helpers at the end read texts, toasts, tints,
 * menus, share text and context-menu entries, so each test stays a list of actions and expected
 * results.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screen's own jobs, through Audio226358 as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenTest {
    // Text colours of the ToolbarText style: active controls, inactive controls
    private static final int ACTIVE = 0xFFFFFFFF;
    /**
     * An alpha of 0x80 is 128 of 255, so inactive controls are white at about half opacity, while
     * ACTIVE is opaque white.
     */
    private static final int INACTIVE = 0x80FFFFFF;

    @Test
    public void launchShowsTitleTracksAndNoTrack() {
        Audio226358 a = Host.start().activity;
        ActionBar bar = a.getSupportActionBar();
        assertEquals(a.getString(R.string.Audio226358_activity_title), bar.getTitle().toString());
        // Masking with DISPLAY_HOME_AS_UP gives 0 only when the Up-arrow flag is off, so the
        // launch screen offers no back navigation.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = a.getResources().getStringArray(R.array.Audio226358_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio226358_track_descriptions);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // An equal child count means every track row is laid out at once on this 800dp-high
        // configuration. On a shorter screen fewer rows are bound, and getChildAt in the loop
        // would return null.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.audio_track_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.audio_track_description));
        }
        View screen = a.getWindow().getDecorView();
        // Before any track is chosen, the player area shows the no_track string and both times as
        // 0:00. The two times are joined with a space so one assertion reports both.
        assertEquals(a.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00 0:00", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));
    }

    @Test
    public void shuffleTogglesAndReachesTheServiceAndARestart() {
        Host h = Host.start();
        ImageView shuffle = (ImageView) h.activity.findViewById(R.id.indicator_shuffle);
        // Shuffle starts off, so the indicator carries the half-opaque tint. Each click flips the
        // mode and announces it in a toast.
        assertTint(INACTIVE, shuffle);
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_on);
        assertTint(ACTIVE, shuffle);
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_off);
        assertTint(INACTIVE, shuffle);

        // Choosing the options-menu entry must give the same result as the indicator: the tint
        // turns active and the service's playlist now holds SHUFFLE.
        shadowOf(h.activity).clickMenuItem(R.id.shuffle_mode_on);
        assertTint(ACTIVE, shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service(AudioService.class).getPlaylist().shuffleMode);
        // After Host.restart the indicator is looked up on h.activity again, and the rebuilt
        // options menu must show the shuffle entry as checked.
        h.restart();
        assertTint(ACTIVE, (ImageView) h.activity.findViewById(R.id.indicator_shuffle));
        assertTrue(optionsMenu(h.activity).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesAndSurvivesARestart() {
        Host h = Host.start();
        ImageView repeat = (ImageView) h.activity.findViewById(R.id.indicator_repeat);
        // Repeat starts off, so clicks cycle from off to single to all and back to off. Trace: the
        // first click shows the repeat-one icon active, the second shows the plain repeat icon
        // active, and the third shows the same plain icon inactive. So off and all differ only by
        // their tint.
        repeat.performClick();
        assertToast(R.string.repeating_current_song);
        assertIndicator(R.drawable.ic_repeat_one_black_24dp, ACTIVE, repeat);
        repeat.performClick();
        assertToast(R.string.repeating_all_songs);
        assertIndicator(R.drawable.ic_repeat_black_24dp, ACTIVE, repeat);
        repeat.performClick();
        assertToast(R.string.repeat_is_off);
        assertIndicator(R.drawable.ic_repeat_black_24dp, INACTIVE, repeat);

        // The single mode set from the menu must come back after a restart, both as the checked
        // menu entry and as the active repeat-one icon.
        shadowOf(h.activity).clickMenuItem(R.id.repeat_mode_single);
        h.restart();
        assertTrue(optionsMenu(h.activity).findItem(R.id.repeat_mode_single).isChecked());
        assertIndicator(R.drawable.ic_repeat_one_black_24dp, ACTIVE,
            (ImageView) h.activity.findViewById(R.id.indicator_repeat));
    }

    @Test
    public void shareNamesThePlayingTrackOrTheCurrentItemOrTheScreen() {
        // Every data source reports a 60000 ms duration with no preparation delay, so choosing a
        // row can reach the playing state inside the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host h = Host.start();
        Audio226358 a = h.activity;
        String[] titles = a.getResources().getStringArray(R.array.Audio226358_track_titles);
        // With no track chosen and none playing, the shared text names the screen title.
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.Audio226358_activity_title)),
            share(a));

        // Next without playback only moves the cursor
        a.findViewById(R.id.next).performClick();
        h.pump();
        // One Next from no track puts the cursor on track 0, so the share names titles[0] even
        // though nothing plays.
        assertEquals(a.getString(R.string.listening_to, titles[0]), share(a));

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Clicking row 1 should start that track. The service is checked before the share text, so
        // a failed start shows up as its own failure.
        list.getChildAt(1).performClick();
        h.pump();
        assertTrue(h.service(AudioService.class).isPlaying());
        assertEquals(a.getString(R.string.listening_to, titles[1]), share(a));
        // The playing row is the marked one
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());
        // Besides being activated, the marked row's title is drawn bold.
        assertEquals(Typeface.BOLD,
            ((TextView) list.getChildAt(1).findViewById(R.id.audio_track_title)).getTypeface().getStyle());
    }

    @Test
    public void longPressOffersTheRowMenuAndSharesTheRow() {
        Audio226358 a = Host.start().activity;
        // Row 2 is pressed so that the shared title can be read later from index 2 of the title
        // array rather than from the first row.
        View row = ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(2);
        List<String> entries = new ArrayList<>(Arrays.asList(
            a.getString(R.string.audio_context_menu_track_info),
            a.getString(R.string.audio_context_menu_ringtone),
            a.getString(R.string.audio_context_menu_notification_sound),
            a.getString(R.string.audio_context_menu_alarm_sound),
            a.getString(R.string.audio_context_menu_share)));
        // With a phone present, the menu holds these five entries in this order.
        assertEquals(entries, titles(longPress(row)));

        // Without a phone there is no ringtone entry
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ListView menu = longPress(row);
        // Index 1 is the ringtone entry, which leaves info, notification, alarm and share.
        entries.remove(1);
        assertEquals(entries, titles(menu));
        // In the four-entry list, position 3 is share. The click must therefore start an intent
        // whose text names row 2's track.
        shadowOf(menu).performItemClick(3);
        String title = a.getResources().getStringArray(R.array.Audio226358_track_titles)[2];
        assertEquals(a.getString(R.string.listening_to, title),
            shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The method's 240dp height overrides the class's 800dp, so only a few rows fit and row 3 can
     * be scrolled out of view.
     */
    @Test
    @Config(qualifiers = "w480dp-h240dp")
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host h = Host.start();
        Audio226358 a = h.activity;
        // With no track chosen, the menu entry only shows a toast.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // onItemClick is called directly to make track 3 current. The list is then scrolled to the
        // top, so row 3's holder is gone before the menu is used.
        a.onItemClick(3);
        h.pump();
        list.scrollToPosition(0);
        h.pump();
        // A null holder for position 3 shows the row is off screen, so the later non-null holder
        // can only come from the goto scroll.
        assertEquals(null, list.findViewHolderForAdapterPosition(3));
        // Clearing the toasts first lets the zero count show that the second goto raised no toast
        // at all.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        h.pump();
        assertTrue(list.findViewHolderForAdapterPosition(3) != null);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableWithinTheAncestorCap() {
        Context c = RuntimeEnvironment.getApplication();
        // The ancestor is 400 wide; widthRatio 0.5 caps the view at 200
        FrameLayout ancestor = new FrameLayout(c);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        FrameLayout parent = new FrameLayout(c);
        ancestor.addView(parent);
        // With both fit flags plus ancestor and widthRatio, in 300x300 exact bounds the width is
        // capped at 400 × 0.5 = 200. The 600x200 drawable's 3:1 ratio then gives 200 / 3 = 66.7,
        // which the test expects as 67.
        AspectRatioImageView both = new AspectRatioImageView(c, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, "fitWidth|fitHeight")
            .addAttribute(R.attr.ancestor, "@id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5")
            .build());
        parent.addView(both);
        assertMeasures(200, 67, both, 300, 300);

        // This view has only fitHeight and no ancestor attribute, so no cap applies. The exact
        // height of 50 is kept and the width follows the 3:1 ratio, 50 × 3 = 150, which is
        // narrower than the 300 bound.
        AspectRatioImageView heightOnly = new AspectRatioImageView(c, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, "fitHeight")
            .build());
        assertMeasures(150, 50, heightOnly, 300, 50);
    }

    // Measures view, holding a 600x200 drawable, in exact bounds
    private static void assertMeasures(int width, int height, ImageView view, int boundsWidth,
            int boundsHeight) {
        // A ShapeDrawable is used because its intrinsic size can be set directly. The 600x200 size
        // fixes the 3:1 ratio that both cases rely on.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        // EXACTLY specs hand the view fixed bounds, so any measured size that differs from the
        // bounds comes from the view's own fit rules.
        view.measure(MeasureSpec.makeMeasureSpec(boundsWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(boundsHeight, MeasureSpec.EXACTLY));
        // Comparing one WIDTHxHEIGHT string shows both dimensions in a single failure message.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static String text(View parent, int id) {
        // An id that is missing under parent gives a NullPointerException here rather than an
        // assertion failure.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertToast(int stringId) {
        // Only the most recent toast is compared, so a test must check right after each action
        // that shows one.
        assertEquals(RuntimeEnvironment.getApplication().getString(stringId),
            ShadowToast.getTextOfLatestToast());
    }

    private static void assertTint(int color, ImageView view) {
        // The view's filter is compared for equality with a fresh SRC_IN PorterDuffColorFilter of
        // this colour, so a different colour, mode or filter kind fails.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    private static void assertIndicator(int drawableId, int color, ImageView view) {
        // getCreatedFromResId ties the shown drawable to its resource id, which is how the two
        // repeat icons are told apart.
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTint(color, view);
    }

    private static Menu optionsMenu(Audio226358 a) {
        // A fresh MenuBuilder is filled by onCreateOptionsMenu and then passed through
        // onPrepareOptionsMenu. Checked states set during prepare are therefore included in what
        // the tests read.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String share(Audio226358 a) {
        // getNextStartedActivity removes the intent it returns, so each call reads the intent
        // started by this click.
        shadowOf(a).clickMenuItem(R.id.share);
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    // Long-presses the row and returns the list of the context menu it opens
    private static ListView longPress(View row) {
        // The assertion requires the long click to be handled. The menu is then read from the
        // latest dialog, which must be an AlertDialog.
        assertTrue(row.performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is cast to MenuItem, so the titles come out in the menu's shown order.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }
}
