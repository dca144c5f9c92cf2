/*
 * Drives the real player screen under Robolectric with three 10-second songs, two in "Album A"
 * followed by one in "Album B". Each test clicks controls by their label string, then advances the
 * main looper with Host.idle or Host.idleFor so that timed playback moves on, and positions are
 * read in milliseconds. Results are checked in three places: the shared MediaPlayerObject
 * singleton, Config, and the configuration text that Host.savedConfig returns. The activity, the
 * service and the tests all share those singletons, so setUp clears them before each test.
 */
package org.syrovan.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.syrovan.config.Config;

/** The player screen's controls, the notification, the headset and power off, through the service, on three songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Holds the generated mp3 files for one test and is emptied after it, so the files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else because MediaPlayerObject and Config are singletons that would
        // otherwise keep the index, modes and player left by the previous test.
        AppState.reset();
        Host.grant();
        Host.decoder();
        // The order matters: indexes 0 and 1 share "Album A" and index 2 is alone in "Album B",
        // which is the layout the album long-press test walks through.
        String[] albums = {"Album A", "Album A", "Album B"};
        for (int i = 0; i < albums.length; i++) {
            // Each file lasts 10 seconds, which is where the "00:00:10" texts and the 11000 ms
            // waits below come from.
            File song = Host.mp3(folder.getRoot(), "song" + i + ".mp3", 10, i == 0);
            // The track number is i + 1 and the title is "Title" + i, so song 0 is described as
            // "#0 - Album A - 1" and "Title0 - Artist".
            Host.tags(song, "Artist", albums[i], "Title" + i, String.valueOf(i + 1));
            Host.listed(song);
        }
        // The activity is built only after every song is listed, so its first screen already shows
        // the list.
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        Host.idle();
    }

    private static MediaPlayerObject player() {
        return MediaPlayerObject.getInstance();
    }

    @Test
    public void playPauseStop() throws Exception {
        Host.click(activity, R.string.play);
        assertTrue(player().isPlaying());
        assertEquals("#0 - Album A - 1", Host.text(activity, R.id.songDescription1));
        assertEquals("Title0 - Artist", Host.text(activity, R.id.songDescription2));
        assertEquals("00:00:10 - 32000 Hz - 32 Kbps (CBR)", Host.text(activity, R.id.songDescription3));
        assertEquals("00:00:10", Host.text(activity, R.id.songEnd));
        // The seek bar works in milliseconds, because its maximum equals the player's duration.
        assertEquals((int) player().getDuration(), ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        // Starting playback writes the playing flag to the saved configuration straight away, not
        // only when the app closes.
        assertTrue(Host.savedConfig().contains("<playing>1</playing>"));

        // Lets about 2 s of the song play, so the pause below must store a position of at least
        // 2000 ms.
        Host.idleFor(2000);
        Host.click(activity, R.string.pause);
        assertFalse(player().isPlaying());
        assertTrue(Host.savedConfig().contains("<playing>0</playing>"));
        assertTrue(Config.getInstance().getSongPosition() >= 2000);

        Host.click(activity, R.string.play);
        // Stop releases the player and sets the stored position back to 0, so the next play starts
        // from the beginning.
        Host.click(activity, R.string.stop);
        assertTrue(player().hasNoMediaPlayer());
        assertEquals(0, (int) Config.getInstance().getSongPosition());
    }

    @Test
    public void nextPreviousRewindForwardAndSeek() {
        Host.click(activity, R.string.play);
        Host.click(activity, R.string.next);
        assertEquals(1, (int) Config.getInstance().getSongIndex());
        assertTrue(player().isPlaying());

        // About 2 s into song 1, which is inside the 5 s window where previous moves back one song
        // instead of restarting.
        Host.idleFor(2000);
        Host.click(activity, R.string.previous);
        assertEquals("inside the first 5 s previous goes back a song", 0, (int) Config.getInstance().getSongIndex());

        // Song 0 has now played about 7 s, past the 5 s window, so previous restarts it and the
        // position falls below 1000 ms.
        Host.idleFor(7000);
        Host.click(activity, R.string.previous);
        assertEquals("after 5 s previous restarts the song", 0, (int) Config.getInstance().getSongIndex());
        assertTrue(player().getCurrentPosition() < 1000);
        assertTrue(player().isPlaying());

        // Worked case: about 1000 ms plus a 5000 ms forward step gives 6000 to 6500 ms, and the
        // rewind then subtracts 5000 ms again, within 200 ms.
        Host.idleFor(1000);
        Host.click(activity, R.string.forward);
        double forwarded = player().getCurrentPosition();
        assertTrue(forwarded >= 6000 && forwarded < 6500);
        Host.click(activity, R.string.rewind);
        assertEquals(forwarded - 5000, player().getCurrentPosition(), 200);

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Aims at 80% of the track between the paddings, so with a maximum of about 10000 ms the
        // progress is about 8000, which is above 7000.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.8f;
        Host.tap(seekBar, x, seekBar.getHeight() / 2f);
        assertEquals(seekBar.getProgress(), player().getCurrentPosition(), 200);
        assertTrue(seekBar.getProgress() > 7000);
    }

    @Test
    public void longPressMovesByAlbum() {
        // From index 0 in "Album A", a long press on next skips index 1 in the same album and
        // lands on index 2, the first song of "Album B".
        Host.find(activity.getWindow().getDecorView(), activity.getString(R.string.next)).performLongClick();
        Host.idle();
        assertEquals(2, (int) Config.getInstance().getSongIndex());
        assertTrue(player().isPlaying());
        assertEquals("Title2 - Artist", Host.text(activity, R.id.songDescription2));

        // From index 2, a long press on previous lands on index 1, the last song of "Album A", not
        // on index 0.
        Host.find(activity.getWindow().getDecorView(), activity.getString(R.string.previous)).performLongClick();
        Host.idle();
        assertEquals("the nearest earlier song of another album", 1, (int) Config.getInstance().getSongIndex());
        assertTrue(player().isPlaying());
    }

    @Test
    public void modesAreExclusiveAndFollowTheEndOfASong() throws Exception {
        Host.click(activity, R.string.repeatOne);
        Host.click(activity, R.string.play);
        // Waits 11000 ms, longer than the 10 s song, so the end-of-song rule runs once.
        Host.idleFor(11000);
        assertEquals("repeat one plays the same song again", 0, (int) Config.getInstance().getSongIndex());
        assertTrue(player().isPlaying());

        // Choosing repeat all turns repeat one off, because the modes exclude each other.
        Host.click(activity, R.string.repeatAll);
        assertTrue(Config.getInstance().getRepeatAll());
        assertFalse(Config.getInstance().getRepeatOne());
        // The active mode's button gets the grey background and the inactive one the black
        // background.
        assertEquals(R.drawable.menu_grey_button, shadowOf(activity.findViewById(R.id.repeatAll).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.menu_black_button, shadowOf(activity.findViewById(R.id.repeatOne).getBackground()).getCreatedFromResId());
        Host.idleFor(11000);
        assertEquals("repeat all goes on to the next song", 1, (int) Config.getInstance().getSongIndex());
        assertTrue(player().isPlaying());

        // Shuffle clears repeat all and is saved as <shuffle>1</shuffle>.
        Host.click(activity, R.string.shuffle);
        assertFalse(Config.getInstance().getRepeatAll());
        assertTrue(Config.getInstance().getShuffle());
        assertTrue(Host.savedConfig().contains("<shuffle>1</shuffle>"));
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        Host.click(activity, R.string.play);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under the fixed MediaPlayerService.NOTIFICATION_ID,
        // so the same lookup finds it again after each change.
        Notification notification = shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals("#0 - Title0", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        // Going by the steps below, action 3 moves to the next song, action 2 pauses and action 1
        // plays.
        assertEquals(6, notification.actions.length);

        notification.actions[3].actionIntent.send();
        Host.idle();
        assertEquals(1, (int) Config.getInstance().getSongIndex());
        // The notification is fetched again because the service posts a new one whose title shows
        // the new song number.
        notification = shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID);
        assertEquals("#1 - Title1", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.actions[2].actionIntent.send();
        Host.idle();
        assertFalse(player().isPlaying());
        notification.actions[1].actionIntent.send();
        Host.idle();
        assertTrue(player().isPlaying());

        // Dismissing the notification pauses playback and removes it, but keeps the song index, so
        // play resumes on song 1.
        notification.deleteIntent.send();
        Host.idle();
        assertFalse(player().isPlaying());
        assertNull(shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID));
        Host.click(activity, R.string.play);
        assertTrue(player().isPlaying());
        assertEquals("play after a dismiss plays the same song again", 1, (int) Config.getInstance().getSongIndex());
    }

    @Test
    public void headsetChangeShowsItsStateAndPauses() {
        Host.click(activity, R.string.play);
        // The "state" extra is 1 for plugged and 0 for unplugged. This first broadcast pauses
        // playback but shows no toast.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle();
        assertNull("the first state is not a change", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());

        Host.click(activity, R.string.play);
        // Only a later broadcast with a different state shows the "Headset unplugged" toast, and
        // playback pauses again.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle();
        assertEquals("Headset unplugged", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
    }

    @Test
    public void powerOffSavesStopsAndCloses() throws Exception {
        Host.click(activity, R.string.play);
        Host.idleFor(3000);
        // Power off stops MediaPlayerService and finishes the activity before the looper runs; the
        // idle call below then lets the pause and the save complete.
        Host.find(activity.getWindow().getDecorView(), activity.getString(R.string.powerOff)).performClick();
        Intent stopped = Host.shadowApp().getNextStoppedService();
        assertEquals(MediaPlayerService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Host.idle();
        assertFalse(player().isPlaying());
        String saved = Host.savedConfig();
        assertTrue(saved.contains("<playing>0</playing>"));
        // The (?s) flag lets .* span line breaks in the saved XML, so the match picks out the
        // digits of songPosition. After 3000 ms of play the value is 3000 to 3499.
        int position = Integer.parseInt(saved.replaceAll("(?s).*<songPosition>(\\d+)</songPosition>.*", "$1"));
        assertTrue(position >= 3000 && position < 3500);
    }
}
