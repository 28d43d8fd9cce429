/*
 * A single end-to-end run on the JVM, using AppHost's real track lengths. The row comes from a
 * system property so another track can be chosen without editing code, and NATIVE graphics mode
 * makes drawing the decor view produce real pixels instead of an empty bitmap.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import static uz.thunder.engsaraqoshiqlarsentyabr2019.AppHost.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app from its launcher intent, taps a track row, prints
 * what the panel and the notification show and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launch().get();
        // Reads -Drow from the JVM properties; when absent or not a number it is 3. It must name
        // one of the 31 rows.
        host.tapRow(activity, Integer.getInteger("row", 3));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Panel: " + text(screen, R.id.tvMainMusic) + " - " + text(screen, R.id.tvMainMusician)
                + " " + text(screen, R.id.tvMainTime) + " of " + ((SeekBar) screen.findViewById(R.id.sbMain)).getMax() + " ms"
                + (MusicPlayerService.changeIcon() == 1 ? ", playing" : ", paused"));
        View notification = host.notification();
        System.out.println("Notification: " + text(notification, R.id.tvNotificationMusic) + " - "
                + text(notification, R.id.tvNotificationMusician));

        // Sized from the decor view after launch has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path resolves against the working directory, so a target directory must already
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
