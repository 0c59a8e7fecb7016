/*
 * Walks the launcher from a first launch: the splash screen leads to the guide, the guide's start
 * button leads to the main screen, and a later splash launch goes straight to the main screen. The
 * guide and main screens are printed with their texts and saved as PNGs under target.
 */
package com.jz.shire;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The README's start command: the launcher as a user meets it, printed and saved as PNGs under target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {
    @Test
    public void freshInstallShowsGuideThenMain() throws Exception {
        Activity splash = start(SplashActivity.class);
        idleFor(3000);
        Activity guide = show(next(splash), "start-guide");
        assertEquals(GuideActivity.class, guide.getClass());
        guide.findViewById(R.id.btnStart).performClick();
        Activity main = show(next(guide), "start-main");
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(texts(main.getWindow().getDecorView()).contains("推荐"));

        // the next start goes straight to the main screen
        Activity again = start(SplashActivity.class);
        idleFor(3000);
        assertEquals(MainActivity.class, next(again).getClass());
    }

    /**
     * Returns the same activity, so a screen can be captured and checked in one expression.
     */
    private Activity show(Activity activity, String name) throws Exception {
        waitUntil("the screen to settle", () -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + "\n  " + texts(root));
        // The decor view needs a laid-out, non-zero size here, since createBitmap rejects a width
        // or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target path is relative to the working directory and is not created here, so the
        // stream fails if that directory is missing.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getAbsolutePath());
        return activity;
    }
}
