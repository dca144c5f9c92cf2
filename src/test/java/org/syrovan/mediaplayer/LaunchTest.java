package org.syrovan.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** J1: the launcher icon starts the service and opens the player screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void launcherStartsServiceAndShowsPlayer() {
        ActivityController<FinishActivity> launcher = Robolectric.buildActivity(FinishActivity.class).setup();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        Intent service = application.getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
        Intent player = application.getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        Robolectric.buildService(MediaPlayerService.class, service).create().startCommand(0, 1);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, player).setup().get();
        assertNotNull(MediaGlobal.getMediaPlayerService());
        assertEquals(activity, MediaGlobal.getMediaPlayerActivity());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertNotNull(seekBar);
        assertNotNull(activity.findViewById(R.id.repeatAll));
        assertNotNull(activity.getStatus());
    }
}
