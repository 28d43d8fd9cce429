/*
 * Robolectric tests of MainActivity running against the real service through AppHost: list rows
 * and panel at launch, a row tap playing its track, each button's action extra, service events
 * moving the time and seek bar, and seek bar input seeking the player. setUp builds a fresh host,
 * and every test must call launch, because tearDown drives the controller through pause, stop and
 * destroy.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uz.thunder.engsaraqoshiqlarsentyabr2019.AppHost.image;
import static uz.thunder.engsaraqoshiqlarsentyabr2019.AppHost.text;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stopping unregisters the activity from EventBus, so a later test's activity does not
        // share the bus with this one.
        controller.pause().stop().destroy();
    }

    private void launch() {
        controller = host.launch();
        activity = controller.get();
    }

    /**
     * Checks title, artist and cover against track i, and the play button against the given image
     * id.
     */
    private void assertPanel(int i, int playIcon) {
        View panel = activity.getWindow().getDecorView();
        assertEquals(MusicPlayerService.musicnames[i], text(panel, R.id.tvMainMusic));
        assertEquals(MusicPlayerService.musicians[i], text(panel, R.id.tvMainMusician));
        assertEquals(MusicPlayerService.images[i], image(panel, R.id.ivMain));
        assertEquals(playIcon, image(panel, R.id.btnPlay));
    }

    @Test
    public void opensWithEveryTrackAndTheCurrentOne() {
        // Set before launch, because onStart paints from it; no player exists yet, so the play
        // image and "00:00" are expected.
        MusicPlayerService.index = 4;
        launch();
        ListView list = activity.findViewById(R.id.lvMusics);
        assertEquals(31, list.getAdapter().getCount());
        for (int i = 0; i < 31; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(MusicPlayerService.musicnames[i], text(row, R.id.tvItemMusic));
            assertEquals(MusicPlayerService.musicians[i], text(row, R.id.tvItemMusician));
            assertEquals(MusicPlayerService.musictime[i], text(row, R.id.tvItemTime));
            assertEquals(MusicPlayerService.images[i], image(row, R.id.ivItem));
        }
        assertPanel(4, R.drawable.ic_play);
        assertEquals("00:00", text(activity.getWindow().getDecorView(), R.id.tvMainTime));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        launch();
        host.tapRow(activity, 7);
        assertEquals(MusicPlayerService.musics[7], shadowOf(MusicPlayerService.mediaPlayer).getSourceResId());
        assertPanel(7, R.drawable.ic_pause_2);
        // The test expects the length AppHost read for track 7 to be 1000 ms.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.sbMain)).getMax());
    }

    @Test
    public void eachButtonReachesItsAction() {
        launch();
        // Parallel arrays: buttons[i] carries the tag actions[i].
        int[] buttons = {R.id.btnPrevious, R.id.btnPlay, R.id.btnNext, R.id.btnRepeat, R.id.btnShuffle};
        String[] actions = {"previous", "play", "next", "repeat", "shuffle"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // The intent is taken from the queue without being delivered, so the service does not
            // run in this test.
            assertEquals(actions[i], shadowOf(host.app).getNextStartedService().getStringExtra("action"));
        }
    }

    @Test
    public void eventsMoveThePanel() {
        // A 200 s length keeps track 3 from ending during the 65.5 s advance below.
        host.setDuration(MusicPlayerService.musics[3], 200000);
        launch();
        host.tapRow(activity, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
        assertEquals("01:05", text(activity.getWindow().getDecorView(), R.id.tvMainTime));
        SeekBar seekBar = activity.findViewById(R.id.sbMain);
        assertEquals(200000, seekBar.getMax());
        // The last progress event can be older than the player position; the test allows a gap
        // under 100 ms.
        assertTrue(MusicPlayerService.currentPosition() - seekBar.getProgress() < 100);

        host.start("close");
        // After close, the panel keeps track 3 and only the button shows the play image again.
        assertPanel(3, R.drawable.ic_play);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        host.tapRow(activity, 0);
        // Paused, so the position stays where the seek puts it.
        host.start("play");
        assertPanel(0, R.drawable.ic_play);
        SeekBar seekBar = activity.findViewById(R.id.sbMain);
        // With a maximum of 1000 the default key increment is 1000 / 20 = 50, and key input counts
        // as fromUser, so the player seeks to 50.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, MusicPlayerService.currentPosition());
    }
}
