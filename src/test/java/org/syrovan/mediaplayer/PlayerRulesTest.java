/*
 * Checks the playback rules directly on MediaPlayerObject and Config, without any screen, using
 * four 10-second songs in albums A, A, B and C. A song reaches its end either through a long
 * enough forward step or through a direct call to onCompletion(null). Config's index and album
 * moves are then checked on that four-song list and on an emptied list. Two further tests cover
 * the Logger message queue and the time format from Utils.secondToTime.
 */
package org.syrovan.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syrovan.config.Config;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

/** The playback rules: MediaPlayerObject's bounds and end of song, Config's index moves. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Clears the shared singletons so that each test starts again at index 0 with no mode set.
        AppState.reset();
        Host.decoder();
        // Indexes 0 and 1 share album A, while B and C each hold one song; the album-step cases
        // below depend on this layout.
        String[] albums = {"A", "A", "B", "C"};
        for (int i = 0; i < albums.length; i++) {
            File song = Host.mp3(folder.getRoot(), "s" + i + ".mp3", 10, false);
            // Songs are added to MediaSongsList directly instead of through a scan, so the list
            // order is exactly the loop order.
            MediaSongsList.getInstance().addOneItem(new MediaSong(song.getPath(), albums[i], "Artist", "", "", "", "T" + i, "1", ""));
        }
    }

    /**
     * Creates the player for the current song and starts it, then returns the singleton, so every
     * test that calls this shares one player.
     */
    private MediaPlayerObject playing() {
        MediaPlayerObject current = MediaPlayerObject.getInstance();
        current.createPlayerC(false, Host.app());
        current.play(false);
        return current;
    }

    @Test
    public void rewindAndForwardStayInsideTheSong() {
        MediaPlayerObject player = playing();
        Host.idleFor(2000);
        // At about 2000 ms, stepping back 5000 ms would go below zero, so the position is clamped
        // to 0.
        player.rewind(false);
        Host.idle();
        assertEquals("under 5 s rewind goes to the start", 0, player.getCurrentPosition(), 150);
        player.forward(false);
        Host.idle();
        assertEquals(5000, player.getCurrentPosition(), 150);
        // 8000 + 5000 passes the 10000 ms end, so the forward step finishes the song and the index
        // moves from 0 to 1.
        player.seekTo(false, 8000);
        Host.idle();
        player.forward(false);
        Host.idle();
        assertEquals("forward past the end finishes the song", 1, (int) Config.getInstance().getSongIndex());
    }

    @Test
    public void stopPauseAndSeekKeepTheirPositions() {
        MediaPlayerObject player = playing();
        Host.idleFor(3000);
        // Stop sets the stored position to 0 and clears the was-playing flag, whatever position
        // was reached.
        player.stop(false);
        assertEquals(0, (int) Config.getInstance().getSongPosition());
        assertFalse(Config.getInstance().getWasPlaying());
        // The player is released first so that playing() creates a new one, which starts from the
        // stored 4000 ms.
        player.deletePlayer(false);
        Config.getInstance().setSongPosition(4000);
        player = playing();
        Host.idle();
        assertEquals("a play after stop starts from the saved position", 4000, player.getCurrentPosition(), 150);

        player.pause(false);
        // A seek made while paused also restarts playback at the new position.
        player.seekTo(false, 6000);
        Host.idle();
        assertTrue("a seek while paused resumes", player.isPlaying());
        assertEquals(6000, player.getCurrentPosition(), 150);
    }

    @Test
    public void endOfSongFollowsTheMode() {
        MediaPlayerObject player = playing();
        // With no mode set, the end of song 0 moves on to index 1 and keeps playing.
        player.onCompletion(null);
        assertEquals("no mode goes on", 1, (int) Config.getInstance().getSongIndex());
        assertTrue(player.isPlaying());

        // Index 3 is the last of the four songs, so the next one wraps round to index 0.
        Config.getInstance().setSongIndexAndPathname(3);
        player.onCompletion(null);
        assertEquals("the last song wraps to the first", 0, (int) Config.getInstance().getSongIndex());

        // Repeat one keeps index 0 and sets the stored position back from 5000 to 0.
        Config.getInstance().setRepeatOne(true);
        Config.getInstance().setSongPosition(5000);
        player.onCompletion(null);
        assertEquals(0, (int) Config.getInstance().getSongIndex());
        assertEquals(0, (int) Config.getInstance().getSongPosition());

        // Turning shuffle on clears repeat one. The shuffled index is only checked to be inside
        // the list, 0 to 3.
        Config.getInstance().setShuffle(true);
        assertFalse(Config.getInstance().getRepeatOne());
        player.onCompletion(null);
        assertTrue(Config.getInstance().getSongIndex() < 4);
        assertTrue(player.isPlaying());

        // After a pause, the end of the song neither moves the index nor keeps playing, and the
        // player is released.
        player.pause(false);
        int index = Config.getInstance().getSongIndex();
        player.onCompletion(null);
        assertEquals("a paused song is not followed", index, (int) Config.getInstance().getSongIndex());
        assertTrue(player.hasNoMediaPlayer());
    }

    @Test
    public void storedLogLinesAreReadOldestFirst() {
        // The stored lines come back in the order they were logged, and getNextMessage returns
        // null once they have all been read.
        Logger.clearLogs();
        Logger.info("Test", "one");
        Logger.info("Test", "two");
        assertTrue(Logger.getNextMessage().endsWith("I/Test:one"));
        assertTrue(Logger.getNextMessage().endsWith("I/Test:two"));
        assertNull(Logger.getNextMessage());
    }

    @Test
    public void indexWrapsBothWays() {
        Config config = Config.getInstance();
        // With four songs, stepping back from index 0 wraps to 3, and stepping forward from 3
        // wraps to 0.
        assertEquals(3, config.decrementSongIndex());
        assertEquals(0, config.incrementSongIndex());
        assertEquals(MediaSongsList.getInstance().getPathname(0), config.getCurrentSongPathname());
        // On an empty list both steps return 0 instead of wrapping.
        MediaSongsList.getInstance().getMediaSongList().clear();
        assertEquals("an empty list stays on 0", 0, config.incrementSongIndex());
        assertEquals(0, config.decrementSongIndex());
    }

    @Test
    public void albumStepsFindTheNeighbouringAlbum() {
        Config config = Config.getInstance();
        // From index 0 in album A, the next album starts at index 2, album B.
        assertTrue(config.nextAlbum());
        assertEquals(2, (int) config.getSongIndex());
        config.setSongIndexAndPathname(3);
        assertTrue(config.nextAlbum());
        assertEquals("past the last album stays on the last song", 3, (int) config.getSongIndex());
        // From index 3, album C, the previous album is B at index 2. From index 1, no album comes
        // before A, so the step lands on index 0.
        assertTrue(config.previousAlbum());
        assertEquals(2, (int) config.getSongIndex());
        config.setSongIndexAndPathname(1);
        assertTrue(config.previousAlbum());
        assertEquals("before the first album goes to the first song", 0, (int) config.getSongIndex());
        // With no songs, nextAlbum returns false.
        MediaSongsList.getInstance().getMediaSongList().clear();
        assertFalse(config.nextAlbum());
    }

    @Test
    public void durationsShowHoursMinutesAndSeconds() {
        // 3725 s = 3600 + 120 + 5, which is 1 hour, 2 minutes and 5 seconds; 200 s is 3 minutes
        // and 20 seconds.
        assertEquals("01:02:05", Utils.secondToTime(3725));
        assertEquals("00:03:20", Utils.secondToTime(200));
    }
}
