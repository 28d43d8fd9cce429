/*
 * Gives Robolectric tests what a device would: the constructor resets the service's static index
 * and player, then reads every raw track's real length from its audio header and registers it with
 * ShadowMediaPlayer. Start requests made through the app are only queued by Robolectric; deliver
 * drains that queue into a single ServiceController, created on the first request and reused
 * after, idling the main looper around each so posted work and bus events run. launch, tapRow,
 * notification and the static text and image readers let tests drive the screen and read what it
 * shows.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What a device gives the app and Robolectric does not: a decoder that tells each raw track's
 * duration, and one MusicPlayerService that receives every start the app asks for.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Null until the first delivered start; one controller for the host's lifetime, as a running
     * service gets repeated start commands.
     */
    private ServiceController<MusicPlayerService> service;
    /**
     * Pre-incremented, so start ids begin at 1 and differ for each command.
     */
    private int startId = 0;

    AppHost() throws Exception {
        // Static fields outlive a single service, so they are reset here; every host starts at
        // track 0 with no player.
        MusicPlayerService.index = 0;
        MusicPlayerService.mediaPlayer = null;
        for (int id : MusicPlayerService.musics) {
            try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(id)) {
                // AudioSystem needs a stream that supports mark and reset to detect the format,
                // which the raw descriptor stream is wrapped to provide.
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(afd.createInputStream()));
                // Milliseconds = frames * 1000 / frame rate, in long so the product cannot
                // overflow; 44100 frames at 44100 frames per second gives 1000 ms.
                setDuration(id, (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate()));
            }
        }
    }

    /** What the decoder tells of raw track id; MediaPlayer.create opens it under this name. */
    void setDuration(int id, int ms) {
        // MediaInfo takes the duration and a preparation delay of 0 ms. A later call for the same
        // id replaces the earlier length, which eventsMoveThePanel relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Runs what is due on the main thread and hands each requested start to the service. */
    MusicPlayerService deliver() {
        // Runs work the UI has already posted, so any start it requests is queued before the loop
        // reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedService call removes the intent it returns, so each start is
        // delivered once, including starts queued while an earlier one was handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                // Built from the first intent only; later intents are passed through withIntent.
                service = Robolectric.buildService(MusicPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Lets events and callbacks from this command run before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when nothing has asked for the service yet.
        return service == null ? null : service.get();
    }

    MusicPlayerService start(String action) {
        // Goes through the application so the request joins the same queue as the app's own
        // starts.
        app.startService(new Intent(app, MusicPlayerService.class).putExtra("action", action));
        return deliver();
    }

    /** Opens the app as the launcher does. */
    ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and makes the window visible, so the views
        // are laid out.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    void tapRow(MainActivity activity, int row) {
        ListView list = activity.findViewById(R.id.lvMusics);
        // The row view from getView is passed as the clicked view and the position doubles as the
        // id; the click listener runs at once and deliver then hands its start to the service.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        deliver();
    }

    View notification() {
        // Inflates the big view of notification 9 against the application, so tests can read and
        // click its views; this needs that notification to be posted.
        return shadowOf(nm).getNotification(9).bigContentView.apply(app, null);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View view, int id) {
        // Gives the resource id the drawable was loaded from, which the tests compare with
        // R.drawable and image-array ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
