/*
 * Starts MainActivity under Robolectric with native graphics, so drawing gives real pixels. It
 * polls the main looper until the identity text is shown and no playlist check is running. It then
 * prints all visible text and saves the screen as a PNG for a person to inspect; it makes no
 * assertions.
 */
package com.lanleno.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as its host starts it: launches MainActivity, lets the library open, prints the
 * texts on the screen and writes target/start.png. Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The library opens and the device registers on the app's io thread; wait for both.
        for (int i = 0; i < 200 && (!texts(root).contains("MAC ADDRESS") || busy(root)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle, so work posted in the final round shows in the output.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== screen ===\n" + texts(root));
        // The bitmap takes the decor view's laid-out size, so the image matches the 960 by 540 dp
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean busy(View root) {
        // This progress text is shown while a playlist check runs.
        return texts(root).contains("Checking your playlist…");
    }

    /**
     * Walks the tree depth first, one line per non-empty text. A view that is not visible hides
     * its whole subtree, and buttons count because they are TextViews.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
