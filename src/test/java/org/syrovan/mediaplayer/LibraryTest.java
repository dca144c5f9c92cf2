/*
 * Drives the app as a user does, through Host. It launches from the launcher icon, taps buttons,
 * types into the search view and taps rows, while the MP3 files' tags are fed to the platform's
 * tag reader. Songs get into the list by a scan through the refresh dialog or directly through
 * Host.listed. The tests cover the permission request and relaunch, scanning, sorting that keeps
 * the current song, both search fragments, and restoring saved state on a fresh start.
 */
package org.syrovan.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.syrovan.config.Config;
import org.syrovan.mediaplayer.permission.GrantPermissions;

/** The song library as a user builds, orders, searches and keeps it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        AppState.reset();
        // Installs the length lookup and the invalid-state emulation for every MediaPlayer created
        // later in the test.
        Host.decoder();
    }

    private File song(String name, String artist, String album, String title, String track, boolean cover) throws Exception {
        // Every song file here lasts 10 seconds.
        File file = Host.mp3(folder.getRoot(), name, 10, cover);
        Host.tags(file, artist, album, title, track);
        return file;
    }

    private MediaPlayerActivity launch() {
        return Host.start().get();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (MediaSong song : MediaSongsList.getInstance().getMediaSongList()) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Refresh opens a confirmation dialog. Its positive button starts the scan off the main
     * thread, and the status text reading "Done" marks the end.
     */
    private static void scan(MediaPlayerActivity activity) throws InterruptedException {
        Host.click(activity, R.string.refresh);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Done".equals(Host.text(activity, R.id.status)));
    }

    @Test
    public void storagePermissionIsAskedOnceAndAGrantRelaunches() throws Exception {
        MediaPlayerActivity activity = launch();
        // With no grant yet, the launch must request both storage permissions under request code
        // 1.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // The activities started by the launch are drained so the null check after the denial sees
        // only what the answer itself starts.
        while (Host.shadowApp().getNextStartedActivity() != null) {
            Host.idle();
        }
        // A setting changed while the grant is missing must not create the configuration file.
        activity.onClickShuffle(null);
        assertFalse("nothing is saved without the permission", Host.configFile().exists());

        // A denial starts no activity and leaves the flag false.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(Host.shadowApp().getNextStartedActivity());
        assertFalse(GrantPermissions.getPermissionGranted());

        Host.grant();
        // A grant relaunches through FinishActivity with FLAG_ACTIVITY_CLEAR_TOP, and setting
        // changes are saved from then on.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent relaunch = Host.shadowApp().getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        activity.onClickRepeatOne(null);
        assertTrue(Host.savedConfig().contains("<repeatOne>1</repeatOne>"));
    }

    @Test
    public void refreshListsEveryMp3OnceSortedAndSaved() throws Exception {
        Host.grant();
        song("b.mp3", "Artist", "Beta", "Second", "1", false);
        File first = song("a.mp3", "Artist", "Alpha", "First", "1", false);
        // The tree mixes a text file, an upper-case .MP3 in a subfolder and a symbolic link to
        // a.mp3. The two directories are joined with a colon.
        new File(folder.getRoot(), "notes.txt").createNewFile();
        File sub = folder.newFolder("sub");
        Host.tags(Host.mp3(sub, "c.MP3", 10, false), "Artist", "Alpha", "Third", "2");
        Files.createSymbolicLink(new File(sub, "again.mp3").toPath(), first.toPath());
        Config.getInstance().setDirectories(folder.getRoot().getPath() + ":" + sub.getPath());
        MediaPlayerActivity activity = launch();

        scan(activity);
        // The text file is skipped, c.MP3 is taken and the link adds no second row, so three
        // songs. First, Third, Second is the order of album Alpha before Beta, with track 1 before
        // 2 inside Alpha.
        assertEquals(3, MediaSongsList.getInstance().size());
        assertEquals(List.of("First", "Third", "Second"), titles());
        String saved = new String(Files.readAllBytes(Host.songsFile().toPath()));
        // The saved songs file lists the titles in that same order.
        assertTrue(saved.indexOf("First") < saved.indexOf("Third") && saved.indexOf("Third") < saved.indexOf("Second"));
    }

    @Test
    public void sortReordersAndKeepsTheCurrentSong() throws Exception {
        Host.grant();
        // Abe's two songs share album and artist and have tracks 10 and 9, so their order tests
        // numeric track sorting.
        String[][] tags = {{"Zed", "Live", "Apple", "2"}, {"Abe", "Live", "Cherry", "10"}, {"Abe", "Live", "Banana", "9"}};
        for (int i = 0; i < tags.length; i++) {
            File file = song("s" + i + ".mp3", tags[i][0], tags[i][1], tags[i][2], tags[i][3], false);
            Host.listed(file);
        }
        MediaPlayerActivity activity = launch();
        // Index 1 is Cherry, and each sort below must move the current index along with that song.
        Config.getInstance().setSongIndexAndPathname(1);

        Host.click(activity, R.string.sortByTitle);
        assertEquals(List.of("Apple", "Banana", "Cherry"), titles());
        // After the title sort Cherry sits at index 2, and the current index must point there.
        assertEquals("Cherry", MediaSongsList.getInstance().get(Config.getInstance().getSongIndex()).getTitle());
        Host.click(activity, R.string.sortByArtist);
        // Abe's songs come before Zed's Apple.
        assertEquals(List.of("Banana", "Cherry", "Apple"), titles());
        Host.click(activity, R.string.sortByAlbum);
        // All three share album Live, so artist decides, Abe before Zed. Then track 9 before 10
        // puts Banana before Cherry.
        assertEquals("album, then artist, then track number", List.of("Banana", "Cherry", "Apple"), titles());
        assertEquals("Cherry", MediaSongsList.getInstance().get(Config.getInstance().getSongIndex()).getTitle());
        // The album sort saves songOrder 0 and writes the songs file.
        assertTrue(Host.savedConfig().contains("<songOrder>0</songOrder>"));
        assertTrue(Host.songsFile().exists());
    }

    @Test
    public void searchShowsMatchesAndATapPlaysOne() throws Exception {
        Host.grant();
        String[] titles = {"Blue Moon", "Red Sun", "Moonlight"};
        for (int i = 0; i < titles.length; i++) {
            // Only the third song, Moonlight, carries cover art.
            File file = song("s" + i + ".mp3", "Artist" + i, "Album" + i, titles[i], "1", i == 2);
            Host.listed(file);
        }
        ActivityController<MediaPlayerActivity> controller = Host.start();
        MediaPlayerActivity activity = controller.get();
        SearchView searchView = activity.findViewById(R.id.searchView);
        searchView.setIconified(false);
        // The upper-case query matches Blue Moon and Moonlight but not Red Sun.
        searchView.setQuery("MOON", true);
        Host.idle();

        RecyclerView results = laidOutResults(activity);
        assertEquals(2, results.getAdapter().getItemCount());
        MediaSongViewHolder second = (MediaSongViewHolder) results.findViewHolderForAdapterPosition(1);
        assertEquals("Moonlight", second.getTitleView().getText().toString());

        View row = second.itemView;
        // The tap at x 10, halfway down the row, goes through RecyclerTouchListener. The second
        // result is list index 2, so it becomes current and plays.
        Host.tap(results, 10, row.getTop() + row.getHeight() / 2f);
        assertEquals(2, (int) Config.getInstance().getSongIndex());
        assertTrue(MediaPlayerObject.getInstance().isPlaying());

        // Recreating the activity, as a turned screen does, must keep the results. The first
        // result, Blue Moon, is list index 0.
        activity = controller.recreate().get();
        Host.idle();
        results = laidOutResults(activity);
        row = results.findViewHolderForAdapterPosition(0).itemView;
        Host.tap(results, 10, row.getTop() + row.getHeight() / 2f);
        assertEquals("a turned screen keeps the search", 0, (int) Config.getInstance().getSongIndex());

        searchView = activity.findViewById(R.id.searchView);
        // An empty query followed by the platform's close button must remove the search fragment.
        searchView.setQuery("", false);
        searchView.findViewById(activity.getResources().getIdentifier("search_close_btn", "id", "android")).performClick();
        Host.idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragmentSpace));
    }

    /** The search results fragment's list, laid out on a 320 by 480 screen. */
    private static RecyclerView laidOutResults(MediaPlayerActivity activity) {
        // The rows get positions from this manual measure and layout, and both
        // findViewHolderForAdapterPosition and the tap coordinates depend on them.
        RecyclerView results = (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.fragmentSpace).getView();
        results.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 320, 480);
        return results;
    }

    @Test
    public void standardSearchFragmentBuildsItsRows() throws Exception {
        Host.grant();
        for (int i = 0; i < 10; i++) {
            File file = song("s" + i + ".mp3", "Singer", "Record" + i, "Song" + i, "1", false);
            Host.listed(file);
        }
        ActivityController<MediaPlayerActivity> controller = Host.start();
        MediaPlayerActivity activity = controller.get();
        // With useRecycler false the other fragment is used, which adds one searchLines child per
        // match.
        ReflectionHelpers.setField(activity, "useRecycler", false);
        // Among Record0 to Record9 only Record1 contains "record1", so one line is expected.
        activity.replaceSearchFragment("record1");
        Host.waitFor(() -> activity.findViewById(R.id.searchLines) != null
                && ((LinearLayout) activity.findViewById(R.id.searchLines)).getChildCount() == 1);
        View line = ((LinearLayout) activity.findViewById(R.id.searchLines)).getChildAt(0);
        // Year is empty because no year tag was given.
        assertEquals("Album : Record1\nTitle : Song1\nArtist : Singer\nYear : ",
                Host.text(activity, R.id.artistInfosView));
        // Tapping the line's picture plays that song, which is list index 1.
        line.findViewById(R.id.galleryImageView).performClick();
        Host.idle();
        assertEquals(1, (int) Config.getInstance().getSongIndex());

        activity.getFragmentManager().popBackStackImmediate();
        activity.replaceSearchFragment("singer");
        Host.idle();
        LinearLayout lines = activity.findViewById(R.id.searchLines);
        // "singer" matches all ten songs, but only nine lines are shown at first. Clicking the
        // progress bar adds the rest, so there are ten lines.
        Host.waitFor(() -> lines.getChildCount() == 9);
        activity.findViewById(R.id.progressBar).performClick();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("the next page starts after the last match shown", 10, lines.getChildCount());

        activity.getFragmentManager().popBackStackImmediate();
        // The AsyncTask executor is held back, so the picture loading stays unfinished and its
        // dialog is still showing when the activity is recreated.
        PausedExecutorService pictures = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pictures);
        activity.replaceSearchFragment("singer");
        Host.idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.recreate();
        assertFalse("a turned screen closes the loading dialog", loading.isShowing());
        // The held picture tasks then run, and their results are delivered on the main looper.
        pictures.runAll();
        Host.idle();
    }

    @Test
    public void stateComesBackWhenTheAppStartsAgain() throws Exception {
        Host.grant();
        // The & and angle brackets in this title must survive the saved songs file.
        File first = song("s0.mp3", "Artist", "Album", "Rock & <Roll>", "1", false);
        File second = song("s1.mp3", "Artist", "Album", "Second", "2", false);
        for (File file : new File[] {first, second}) {
            Host.listed(file);
        }
        ActivityController<MediaPlayerActivity> controller = Host.start();
        MediaPlayerActivity activity = controller.get();
        Config.getInstance().setDirectories("/music:/more");
        Config.getInstance().setSmallBitmapSize(90);
        Config.getInstance().setLargeBitmapSize(150);
        Config.getInstance().setCacheSize(32);
        // Play, then next, makes the second song, index 1, current. Three seconds pass, the album
        // sort saves state, and two more pass, so the position nears 5000 ms.
        Host.click(activity, R.string.repeatAll);
        Host.click(activity, R.string.play);
        Host.click(activity, R.string.next);
        Host.idleFor(3000);
        Host.click(activity, R.string.sortByAlbum);
        Host.idleFor(2000);
        // Pausing and stopping the screen let the app save its state before the reset.
        controller.pause().stop();
        Host.idle();

        // The reset drops all memory, and the decoder and grant are set up again as for a first
        // launch, so what follows can only come from the saved files.
        AppState.reset();
        Host.decoder();
        Host.grant();
        launch();
        // The song list loads off the main thread, so the test waits until both songs are back.
        Host.waitFor(() -> MediaSongsList.getInstance().size() == 2);
        Config config = Config.getInstance();
        assertEquals("/music:/more", config.getDirectories());
        assertEquals(90, (int) config.getSmallBitmapSize());
        assertEquals(150, (int) config.getLargeBitmapSize());
        assertEquals(32, (int) config.getCacheSize());
        assertTrue(config.getRepeatAll());
        assertEquals(1, (int) config.getSongIndex());
        assertEquals(second.getPath(), config.getCurrentSongPathname());
        assertEquals("Rock & <Roll>", MediaSongsList.getInstance().get(0).getTitle());
        assertTrue("a saved playing state resumes after layout", MediaPlayerObject.getInstance().isPlaying());
        // Playback resumes near the saved 5000 ms, within 600 ms.
        assertEquals(5000, MediaPlayerObject.getInstance().getCurrentPosition(), 600);
    }
}
