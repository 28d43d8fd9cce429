/*
 * Tests MusicPlayerService directly through AppHost starts and clicks on the inflated
 * notification, checking its static index and player, the player's source and state, and the views
 * of notification 9. An Object subscriber, registered in setUp and removed in tearDown, records
 * every EventBus event in events. The main looper's clock is advanced with idleFor to let tracks
 * play on or end, using the lengths AppHost registered.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uz.thunder.engsaraqoshiqlarsentyabr2019.AppHost.image;
import static uz.thunder.engsaraqoshiqlarsentyabr2019.AppHost.text;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

    private AppHost host;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Track i plays, and the notification shows it with the given play image. */
    private void assertPlaying(int i, boolean playing) {
        assertEquals(i, MusicPlayerService.index);
        assertEquals(MusicPlayerService.musics[i], shadowOf(MusicPlayerService.mediaPlayer).getSourceResId());
        assertEquals(playing, MusicPlayerService.mediaPlayer.isPlaying());
        // The literal must match the channel the service posts to.
        assertEquals("jasurumirovqoshiqlari", shadowOf(host.nm).getNotification(9).getChannelId());
        View view = host.notification();
        assertEquals(MusicPlayerService.musicnames[i], text(view, R.id.tvNotificationMusic));
        assertEquals(MusicPlayerService.musicians[i], text(view, R.id.tvNotificationMusician));
        assertEquals(MusicPlayerService.images[i], image(view, R.id.ivNotification));
        assertEquals(playing ? R.drawable.ic_pause_2 : R.drawable.ic_play, image(view, R.id.ivNotificationPlay));
    }

    @Test
    public void playStartsTheCurrentTrackThenToggles() {
        // No player exists yet, so the first "play" starts track 5, and the next two toggle pause
        // and resume.
        MusicPlayerService.index = 5;
        host.start("play");
        assertPlaying(5, true);
        host.start("play");
        assertPlaying(5, false);
        host.start("play");
        assertPlaying(5, true);
    }

    @Test
    public void notificationButtonsAndContentReachTheirTargets() throws Exception {
        host.start("play");
        // The click fires the view's PendingIntent, which Robolectric queues as a service start
        // until deliver.
        host.notification().findViewById(R.id.ivNotificationNext).performClick();
        host.deliver();
        assertPlaying(1, true);
        host.notification().findViewById(R.id.ivNotificationPrev).performClick();
        host.deliver();
        assertPlaying(0, true);
        host.notification().findViewById(R.id.ivNotificationPlay).performClick();
        host.deliver();
        assertPlaying(0, false);

        // The content intent queues an activity start, which must target MainActivity.
        shadowOf(host.nm).getNotification(9).contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        host.notification().findViewById(R.id.ivNotificationClose).performClick();
        host.deliver();
        assertNull(MusicPlayerService.mediaPlayer);
        assertTrue(shadowOf(host.nm).getAllNotifications().isEmpty());
    }

    @Test
    public void nextAndPreviousSkipTwoAndTenAndWrap() {
        // Pairs of {from, to}: next moves 1 to 3 and 9 to 11, passing over 2 and 10, and wraps 30
        // to 0; previous must return to from.
        int[][] cases = {{1, 3}, {9, 11}, {30, 0}};
        for (int[] c : cases) {
            MusicPlayerService.index = c[0];
            host.start("next");
            assertPlaying(c[1], true);
            host.start("previous");
            assertPlaying(c[0], true);
        }
    }

    @Test
    public void repeatRestartsFromZeroAndCloseNeedsAPlayer() {
        // With no player, repeat and close create none and post no event.
        host.start("repeat");
        host.start("close");
        assertNull(MusicPlayerService.mediaPlayer);
        assertTrue(events.isEmpty());

        host.start("play");
        // The shadow player's position follows the advanced clock, giving 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(600, MusicPlayerService.currentPosition());
        host.start("repeat");
        assertEquals(0, MusicPlayerService.currentPosition());
        assertPlaying(0, true);
    }

    @Test
    public void shuffleNeverLandsOnTwoOrTen() {
        // If 2 or 10 could be drawn, 200 draws would miss both with chance (29/31)^200, about
        // 0.0000017.
        for (int i = 0; i < 200; i++) {
            host.start("shuffle");
            assertTrue(MusicPlayerService.index != 2 && MusicPlayerService.index != 10);
        }
        assertPlaying(MusicPlayerService.index, true);
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRulesOfNext() {
        MusicPlayerService.index = 1;
        host.start("play");
        // Dropped so only events from the track ending are searched below.
        events.clear();
        // Track 1 must end within this second for the service to move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(3, true);
        MusicPlayerService.MessageEventMain main = (MusicPlayerService.MessageEventMain) events.stream()
                .filter(e -> e instanceof MusicPlayerService.MessageEventMain).findFirst().get();
        assertEquals(3, main.index);
        assertEquals(1000, main.wholetime);

        // Changed while track 3 plays, so when it ends the service moves on from 30 and wraps to
        // 0, reading the static index at that moment.
        MusicPlayerService.index = 30;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(0, true);
    }

    @Test
    public void removingTheTaskStopsThePlayerAndTheService() {
        MusicPlayerService service = host.start("play");
        // The service is passed a null intent here.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(MusicPlayerService.mediaPlayer);
        assertTrue(shadowOf(host.nm).getAllNotifications().isEmpty());
    }
}
