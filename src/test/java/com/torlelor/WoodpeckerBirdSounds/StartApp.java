/*
 * Renders the launched screen once for inspection: it prints the action-bar title, each row's
 * title and description, and the track line, then saves the window as a PNG. The only assertion
 * checks the row titles against the track_titles array in order. The rest is output for a person
 * to look at, and the native graphics mode lets decor.draw produce real pixels for the image.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app, prints what the screen shows and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio226358 a = Host.start().activity;
        System.out.println("Title: " + a.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = text(row, R.id.audio_track_title);
            titles.add(title);
            System.out.println("Row " + i + ": " + title + " | " + text(row, R.id.audio_track_description));
        }
        System.out.println("Track: " + text(a.getWindow().getDecorView(), R.id.track_title) + "  "
            + text(a.getWindow().getDecorView(), R.id.time_current) + " / "
            + text(a.getWindow().getDecorView(), R.id.time_total));
        // Comparing whole lists checks both the number and the order of the rows.
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio226358_track_titles)), titles);

        View decor = a.getWindow().getDecorView();
        // The bitmap matches the decor's laid-out size, and ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream creates no folders,
        // so target must already exist there. Try-with-resources closes the file even if
        // compression throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
