/*
 * Launches a single screen the way the launcher would, for looking at it by hand rather than
 * asserting anything. It finds the manifest's launcher entry whose class name ends with the
 * requested screen name and starts it through ScreenHost. It then polls until rows appear, draws
 * the window into a PNG and prints the title, each row and the playing track.
 */
package com.pelvitix.mckekeloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts a screen as the Android host would: the manifest's launcher entry for the screen named by
 * -Dscreen (Audio469590 by default) is launched and resumed, its window is written to
 * target/SCREEN.png and the rows it shows are printed.
 *
 *     mvn -q test -Dtest=StartScreen -Dscreen=Audio469591
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio469590");
        ScreenHost host = new ScreenHost();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        String className = null;
        // Every launcher entry is checked, and if several end with the same name, the last one
        // wins.
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                className = entry.activityInfo.name;
            }
        }
        if (className == null) {
            throw new AssertionError("No launcher entry for " + screen);
        }
        // Passing the launcher intent gives the activity the same MAIN/LAUNCHER intent a real
        // launch would.
        Activity activity = host.launch(Class.forName(className).asSubclass(Activity.class), launcher).get();
        // An expandable playlist arrives from its manager's worker thread.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // The playlist may take a while, so this waits at most 200 rounds of 50 ms (about ten
        // seconds). Each round lets the host run and moves the main looper on 50 ms, and the loop
        // stops once any row is laid out. If none appears, the image and list are produced anyway.
        for (int wait = 0; wait < 200 && rows.getChildCount() == 0; wait++) {
            Thread.sleep(50);
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View window = activity.getWindow().getDecorView();
        // The config qualifiers give a 360 by 640 dp screen at xhdpi (density 2), so the window is
        // about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder text = new StringBuilder(activity.getTitle() + " (" + png + ")\n");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            text.append("  ").append(((TextView) row.findViewById(R.id.item_title)).getText());
            TextView description = (TextView) row.findViewById(R.id.item_description);
            // Rows without a description, or with an empty one, print only their title.
            if (description != null && description.length() > 0) {
                text.append(" - ").append(description.getText());
            }
            text.append('\n');
        }
        text.append("  now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println(text);
    }
}
