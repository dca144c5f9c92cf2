/*
 * Walks the launch path one step at a time, without Host.start. The launcher must ask for the
 * service and the player screen and then finish. The service must keep one media session across
 * repeated start commands. The player screen must register itself and the service in MediaGlobal.
 * Destroying the screen must leave nothing scheduled on the main looper.
 */
package org.syrovan.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The launcher icon starts the service and opens the player screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void launcherStartsServiceAndShowsPlayer() {
        // No launch intent is given and nothing runs the started service, so the intents the
        // launcher sends can be checked before anything acts on them.
        ActivityController<FinishActivity> launcher = Robolectric.buildActivity(FinishActivity.class).setup();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        Intent service = application.getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
        Intent player = application.getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        // startCommand(0, 1) means flags 0 and start id 1; the repeat below uses start id 2, as
        // Android numbers successive starts.
        ServiceController<MediaPlayerService> running = Robolectric.buildService(MediaPlayerService.class, service).create().startCommand(0, 1);
        // The session is read by reflection, and assertSame compares identity, so a session
        // rebuilt on the second start fails even if it looks equal.
        Object session = ReflectionHelpers.getField(running.get(), "mediaSession");
        running.startCommand(0, 2);
        assertSame("a second start keeps the one media session", session, ReflectionHelpers.getField(running.get(), "mediaSession"));
        ActivityController<MediaPlayerActivity> screen = Robolectric.buildActivity(MediaPlayerActivity.class, player).setup();
        MediaPlayerActivity activity = screen.get();
        assertNotNull(MediaGlobal.getMediaPlayerService());
        assertEquals(activity, MediaGlobal.getMediaPlayerActivity());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertNotNull(seekBar);
        assertNotNull(activity.findViewById(R.id.repeatAll));
        assertNotNull(activity.getStatus());

        // A second passes with the screen open so a repeating seek-bar poll can run. After destroy
        // another second passes, and Duration.ZERO from getNextScheduledTaskTime means nothing is
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a closed screen polls the seek bar no more", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
