/*
 * Tests MediaSongsList, MCStorage and GrantPermissions directly, with no screen launched. The
 * cases are duplicate pathnames, case-insensitive search and numeric track sorting. Others cover
 * XML round trips with special characters and a corrupt number, loading before any file exists,
 * and the steps of the permission check. The storage tests set the permission flag before saving.
 */
package org.syrovan.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.mediaplayer.permission.GrantPermissions;

/** The rules that the library rests on: the song list, the XML storage and the permission check. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    /**
     * The helper takes artist before album, but the nine-argument constructor wants album before
     * artist, so the two swap here. The other fields are empty strings.
     */
    private static MediaSong song(String path, String artist, String album, String title, String track) {
        return new MediaSong(path, album, artist, "", "", "", title, track, "");
    }

    @Test
    public void aPathnameIsListedOnce() {
        MediaSongsList list = MediaSongsList.getInstance();
        // The song is first added as a bare pathname and marked invalid. Adding a full song with
        // the same pathname must not add a row but mark the known one valid again. Only two
        // distinct paths remain, so the size is 2.
        list.addOneItem("/m/a.mp3");
        list.getMediaSongList().get(0).setValidFile(false);
        list.addOneItem(song("/m/a.mp3", "X", "Y", "Z", "1"));
        list.addOneItem("/m/b.mp3");
        assertEquals(2, list.size());
        assertTrue("the known song is marked valid again", list.get(0).getValidFile());
        // Indexes outside 0..size-1 give null rather than an exception.
        assertNull(list.get(2));
        assertNull(list.get(-1));
    }

    @Test
    public void searchCountsAndPicksOccurrencesIgnoringCase() {
        MediaSongsList list = MediaSongsList.getInstance();
        list.addOneItem(song("/m/1.mp3", "Moby", "Play", "Porcelain", "1"));
        list.addOneItem(song("/m/2.mp3", "Other", "Else", "Nothing", "1"));
        list.addOneItem(song("/m/3.mp3", "Band", "Moon", "Tide", "1"));
        // "MO" matches Moby (an artist) and Moon (an album) regardless of case; nothing in the
        // second song contains "mo", so the count is 2.
        assertEquals(2, list.count("MO"));
        // The second argument picks the n-th match from 0. Match 0 is at list index 0 and match 1
        // at index 2. An empty query gives -1.
        assertEquals(0, list.searchMediaSong("mo", 0));
        assertEquals(2, list.searchMediaSong("mo", 1));
        assertEquals(-1, list.searchMediaSong("", 0));
        // The n-th match comes back with its list position set; asking for a third match, n = 2,
        // gives null.
        assertEquals("/m/3.mp3", list.get("mo", 1).getPathname());
        assertEquals(2, list.get("mo", 1).getPosition());
        assertNull(list.get("mo", 2));
    }

    @Test
    public void trackNumbersSortByValue() {
        MediaSongsList list = MediaSongsList.getInstance();
        list.addOneItem(song("/m/c.mp3", "A", "Same", "T", "10"));
        list.addOneItem(song("/m/b.mp3", "A", "Same", "T", "9"));
        list.addOneItem(song("/m/a.mp3", "A", "Same", "T", "9"));
        // Order 2 compares track numbers as numbers, so "9" sorts before "10", which text order
        // would reverse. The two "9" rows differ only in pathname and come out a before b, though
        // b was added first.
        list.sort(2);
        assertEquals("/m/a.mp3", list.getPathname(0));
        assertEquals("/m/b.mp3", list.getPathname(1));
        assertEquals("/m/c.mp3", list.getPathname(2));
        // The sort also records its order in Config.
        assertEquals(2, (int) Config.getInstance().getSongOrder());
        // c sits at index 2 after the sort and must still be found as a duplicate. The message
        // says the pathname map has to follow the new order, and the size stays 3.
        list.addOneItem("/m/c.mp3");
        assertEquals("the map follows the sort", 3, list.size());
    }

    @Test
    public void storageRoundTripsAndSkipsBadValues() throws Exception {
        GrantPermissions.setPermissionGranted(true);
        Config config = Config.getInstance();
        config.setSongIndexOnly(1);
        config.setSongPosition(4321);
        config.setWasPlaying(true);
        config.setShuffle(true);
        // The &, quotes and angle brackets here and in the song below must be escaped in the XML
        // and restored on reading.
        config.setDirectories("/a & b");
        MediaSongsList.getInstance().addOneItem(song("/m/1.mp3", "A \"quoted\"", "<Album>", "T & T", "3"));
        MediaSong invalid = song("/m/2.mp3", "B", "B", "B", "1");
        invalid.setValidFile(false);
        MediaSongsList.getInstance().addOneItem(invalid);
        MCStorage storage = new MCStorage();
        storage.serializeConfigurationC(Host.app());
        storage.serializeSongsListC(Host.app());
        // Saving clears the config's modified flag.
        assertFalse(config.getHasBeenModified());

        // The reset empties memory but leaves the files, so every value checked below must come
        // from them.
        AppState.reset();
        String xml = new String(Files.readAllBytes(Host.configFile().toPath()));
        // One number is corrupted in the file. The bad element must be skipped alone: songPosition
        // keeps its fresh value 0 while the other fields still load.
        Files.write(Host.configFile().toPath(), xml.replace("<songPosition>4321</songPosition>", "<songPosition>x</songPosition>").getBytes());
        storage.deSerializeConfigurationC(Host.app());
        storage.deSerializeSongsListC(Host.app());
        config = Config.getInstance();
        assertEquals("a bad number keeps the value it had", 0, (int) config.getSongPosition());
        assertEquals(1, (int) config.getSongIndex());
        assertTrue(config.getWasPlaying());
        assertTrue(config.getShuffle());
        assertEquals("/a & b", config.getDirectories());
        // The song marked invalid was not written, so one song comes back.
        assertEquals("only valid files are saved", 1, MediaSongsList.getInstance().size());
        MediaSong back = MediaSongsList.getInstance().get(0);
        assertEquals("T & T", back.getTitle());
        assertEquals("<Album>", back.getAlbum());
        assertEquals("A \"quoted\"", back.getArtist());
        assertEquals("3", back.getCdTrackNumber());
    }

    @Test
    public void aMissingFileLoadsNothingAndIsTriedAgain() throws Exception {
        // No file has been written yet, so both Once loads must leave this index and the empty
        // list as they are.
        Config.getInstance().setSongIndexOnly(2);
        MCStorage storage = new MCStorage();
        storage.deSerializeConfigurationOnce(Host.app());
        storage.deSerializeSongsListOnce(Host.app());
        assertEquals(2, (int) Config.getInstance().getSongIndex());
        assertEquals(0, MediaSongsList.getInstance().size());

        GrantPermissions.setPermissionGranted(true);
        MediaSongsList.getInstance().addOneItem(song("/m/1.mp3", "A", "A", "A", "1"));
        storage.serializeSongsListC(Host.app());
        MediaSongsList.getInstance().setMediaSongList(new ArrayList<>());
        MediaSongsList.getInstance().startBrowsing();
        // The earlier load found no file and so did not count. Now that the file exists this call
        // reads it, and the next call leaves the size at 1.
        storage.deSerializeSongsListOnce(Host.app());
        assertEquals("the file is read once it exists", 1, MediaSongsList.getInstance().size());
        storage.deSerializeSongsListOnce(Host.app());
        assertEquals("and only once", 1, MediaSongsList.getInstance().size());
    }

    @Test
    public void permissionIsCheckedAskedOrCached() {
        // Neither a null activity nor a plain application context can make a request, so both give
        // false while no grant is known.
        assertFalse(GrantPermissions.grantPermission((Activity) null));
        assertFalse("a plain context cannot ask", GrantPermissions.grantPermission(Host.app()));

        Activity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        // While a rationale is due, the check returns false and requests nothing.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertFalse(GrantPermissions.grantPermission(activity));
        assertNull("no request while a rationale is due", shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        // Without a rationale it requests the permissions under MC_MANIFEST_PERMISSIONS and still
        // returns false, since the answer arrives later.
        assertFalse(GrantPermissions.grantPermission(activity));
        assertEquals(GrantPermissions.MC_MANIFEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once granted, even a plain context passes. The result is cached, so denying afterwards
        // still gives true for the activity.
        Host.grant();
        assertTrue(GrantPermissions.grantPermission(Host.app()));
        Host.shadowApp().denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue("the grant is remembered", GrantPermissions.grantPermission(activity));
    }
}
