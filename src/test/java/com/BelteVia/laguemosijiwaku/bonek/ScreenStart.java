/*
 * For each screen name, the test makes a new ScreenHost with the asset server, starts the activity
 * named by that simple class name in this package, and lays it out. It then draws the window into
 * a bitmap saved as a PNG, prints the adapter's rows, and fails if the list shows none. A new host
 * per screen keeps services apart, and the finally block frees the port for the next screen.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts a screen under Robolectric: mvn -q test -Dtest=ScreenStart -Dscreen=Audio166889. It saves
 * a screenshot to target/screens/NAME.png and prints the rows that the list shows. Without
 * -Dscreen it starts every screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {
    /**
     * Each name must be an Activity subclass in this package; a name that is not fails in forName
     * or asSubclass.
     */
    static final String[] SCREENS = {"Audio166889", "Audio166890", "Audio166894", "Audio166895", "Audio166897", "Audio166901", "Audio166907"};

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen");
        for (String screen : name != null ? new String[] {name} : SCREENS) {
            show(screen);
        }
    }

    private void show(String name) throws Exception {
        ScreenHost host = new ScreenHost();
        host.startServer();
        try {
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            Activity screen = host.start(type).get();
            // Layout runs before drawing so the window has a size; with 0 width or height
            // createBitmap would throw.
            RecyclerView list = ScreenHost.list(screen);
            View root = screen.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File file = new File("target/screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(name + ": " + screen.getTitle() + " (screenshot " + file + ")");
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            // A list with no adapter prints no rows and then fails the assertion below instead of
            // throwing a NullPointerException here.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
            }
            assertTrue(name + " shows no rows", adapter != null && adapter.getItemCount() > 0);
        } finally {
            host.stop();
        }
    }
}
