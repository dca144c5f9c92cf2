/*
 * Opens each screen that the navigation popup leads to and checks what it shows and what it
 * changes in Config. Every test first lists ten songs in which song i has album "Album" + i,
 * artist "Artist" + i and title "Title" + i. player() starts the player screen and drains every
 * pending started activity, so that choose() afterwards sees only the launch caused by the popup.
 * choose() opens the popup from the home button, clicks a row or one of its children, and returns
 * the started intent, or null if no screen was opened.
 */
package org.syrovan.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.syrovan.config.Config;

/** The screens that the navigation popup opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Host.grant();
        Host.decoder();
        // Ten songs fill a first gallery page of nine covers and leave one cover for the second
        // page.
        for (int i = 0; i < 10; i++) {
            File file = Host.mp3(folder.getRoot(), "s" + i + ".mp3", 10, i == 4);
            MediaSongsList.getInstance().addOneItem(new MediaSong(file.getPath(), "Album" + i, "Artist" + i, "Author" + i,
                    "2001", "Rock", "Title" + i, String.valueOf(i + 1), "1999"));
        }
    }

    /** The player screen, with the service that it starts, as the app is running before the popup. */
    private static Activity player() {
        // Building the player screen also starts the service, which the list and gallery taps
        // below rely on for playback.
        Activity player = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        Host.idle();
        // Empties the started-activity queue so that the next read returns only what the popup
        // opens.
        while (Host.shadowApp().getNextStartedActivity() != null) {
            Host.idle();
        }
        return player;
    }

    /** Opens the popup from the action bar's home button and taps the entry's view. */
    private static Intent choose(Activity activity, int entry, int part) {
        // The popup opens from the action bar's home item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView listView = dialog.getListView();
        // Inflates the entry's row from the adapter. A negative part clicks the whole row, and any
        // other value clicks that child of the row.
        LinearLayout row = (LinearLayout) listView.getAdapter().getView(entry, null, listView);
        (part < 0 ? row : row.getChildAt(part)).performClick();
        Host.idle();
        // Any click on an entry closes the popup, even when no screen is opened.
        assertFalse(dialog.isShowing());
        return Host.shadowApp().getNextStartedActivity();
    }

    @Test
    public void popupOpensTheChosenScreen() {
        Activity player = player();
        // Entries 1 to 4 open the list, gallery, settings and about screens. Entry 0 and entry 5
        // start nothing from the player screen, and the popup has six entries in all.
        assertEquals(ListActivity.class.getName(), choose(player, 1, -1).getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), choose(player, 2, 0).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), choose(player, 3, 1).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), choose(player, 4, -1).getComponent().getClassName());
        assertNull("the current screen is not opened again", choose(player, 0, -1));
        assertNull("the last entry only closes the popup", choose(player, 5, 1));
        assertEquals(6, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // From the list screen, entry 0 opens the player screen, so entry 0 is skipped only when
        // it is the current screen.
        assertEquals(MediaPlayerActivity.class.getName(), choose(Robolectric.buildActivity(ListActivity.class).setup().get(), 0, 1)
                .getComponent().getClassName());
    }

    @Test
    public void listShowsEverySongAndATapPlaysIt() {
        player();
        // Song number 7 decides where the list scrolls to, so the holder at position 7 is laid out
        // and not null.
        Config.getInstance().setSongNumber(7);
        Config.getInstance().setSongIndexAndPathname(7);
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        Host.idle();
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        assertEquals(10, recycler.getAdapter().getItemCount());
        assertTrue("opens at the saved song number", recycler.findViewHolderForAdapterPosition(7) != null);
        MediaSongViewHolder holder = (MediaSongViewHolder) recycler.findViewHolderForAdapterPosition(7);
        assertEquals("Title7", holder.getTitleView().getText().toString());
        assertEquals("Album7", holder.getAlbumView().getText().toString());
        assertEquals("Artist7", holder.getArtistView().getText().toString());
        assertEquals("1999", holder.getYearView().getText().toString());
        assertEquals("the song number stays on the current song", 7, (int) Config.getInstance().getSongNumber());

        View row = holder.itemView;
        // Taps 10 px from the left edge at the middle of row 7. This makes index 7 current and
        // starts it playing.
        Host.tap(recycler, 10, row.getTop() + row.getHeight() / 2f);
        assertEquals(7, (int) Config.getInstance().getSongIndex());
        assertTrue(MediaPlayerObject.getInstance().isPlaying());
    }

    /**
     * Sums the covers of every row of the gallery layout, whatever the number of rows.
     */
    private static int covers(LinearLayout gallery) {
        int count = 0;
        for (int i = 0; i < gallery.getChildCount(); i++) {
            count += ((LinearLayout) gallery.getChildAt(i)).getChildCount();
        }
        return count;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h800dp")
    public void galleryPagesShowsDetailsAndPlays() throws Exception {
        // Small 60 px covers on a 320 x 800 dp screen give nine covers on the first page. Index 4
        // selects the song whose details are shown.
        Config.getInstance().setSmallBitmapSize(60);
        Config.getInstance().setSongIndexAndPathname(4);
        // Page 99 is beyond the two pages that ten songs give, so the gallery resets it to page 0.
        Config.getInstance().setPageNumber(99);
        player();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        LinearLayout covers = gallery.findViewById(R.id.galleryView);
        // Covers load off the main thread, so the test polls with waitFor until they are shown.
        Host.waitFor(() -> covers(covers) == 9);
        assertEquals("a stored page out of range goes back to the first", 0, (int) Config.getInstance().getPageNumber());
        Host.waitFor(() -> "Album4".equals(Host.text(gallery, R.id.album)));
        assertEquals("Artist4 / Author4", Host.text(gallery, R.id.artist));
        // "5" is song 4's track number, i + 1. The year line shows the last constructor field and
        // then the fifth, and the artist line shows the artist and then the author.
        assertEquals("5 . Title4", Host.text(gallery, R.id.title));
        assertEquals("1999 / 2001", Host.text(gallery, R.id.year));
        assertEquals("Rock", Host.text(gallery, R.id.genre));
        assertTrue(Host.text(gallery, R.id.pathname).endsWith("s4.mp3"));

        ImageView right = gallery.findViewById(R.id.rightButton);
        ImageView left = gallery.findViewById(R.id.leftButton);
        // The left arrow is hidden on the first page.
        assertEquals(View.INVISIBLE, left.getVisibility());
        right.performClick();
        Host.waitFor(() -> covers(covers) == 1);
        assertEquals(1, (int) Config.getInstance().getPageNumber());
        assertTrue(Host.savedConfig().contains("<pageNumber>1</pageNumber>"));
        // Page 1 is the last page, so the right arrow changes nothing.
        right.performClick();
        assertEquals("no page after the last", 1, (int) Config.getInstance().getPageNumber());
        // Long presses jump between pages, here from page 1 to page 0 and back again.
        left.performLongClick();
        Host.waitFor(() -> covers(covers) == 9);
        assertEquals(0, (int) Config.getInstance().getPageNumber());
        right.performLongClick();
        Host.waitFor(() -> covers(covers) == 1);
        assertEquals(1, (int) Config.getInstance().getPageNumber());
        // Locate returns to the page that holds the current song, index 4, which is page 0.
        Host.find(gallery.getWindow().getDecorView(), gallery.getString(R.string.locate)).performClick();
        Host.waitFor(() -> covers(covers) == 9);
        assertEquals(0, (int) Config.getInstance().getPageNumber());

        ((LinearLayout) covers.getChildAt(0)).getChildAt(2).performClick();
        // The third cover in the first row is song 2. Clicking it shows that song's details, and
        // play makes it the current song.
        Host.waitFor(() -> "Album2".equals(Host.text(gallery, R.id.album)));
        Host.find(gallery.getWindow().getDecorView(), gallery.getString(R.string.play)).performClick();
        Host.idle();
        assertEquals(2, (int) Config.getInstance().getSongIndex());
        assertTrue(MediaPlayerObject.getInstance().isPlaying());
    }

    @Test
    public void settingsShowClampAndSaveTheValues() throws Exception {
        player();
        Config.getInstance().setDirectories("/music");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Host.idle();
        // 160, 480 and 16 are the values shown before any edit.
        assertEquals("/music", Host.text(settings, R.id.directories));
        assertEquals("160", Host.text(settings, R.id.smallBitmapSize));
        assertEquals("480", Host.text(settings, R.id.largeBitmapSize));
        assertEquals("16", Host.text(settings, R.id.poolSize));
        // The shorter and the longer side of the root layout are the bounds used by the size
        // clamps.
        int width = Math.min(settings.findViewById(R.id.rootLayout).getWidth(), settings.findViewById(R.id.rootLayout).getHeight());
        int height = Math.max(settings.findViewById(R.id.rootLayout).getWidth(), settings.findViewById(R.id.rootLayout).getHeight());

        ((EditText) settings.findViewById(R.id.directories)).setText("/a:/b");
        ((EditText) settings.findViewById(R.id.smallBitmapSize)).setText("10");
        ((EditText) settings.findViewById(R.id.largeBitmapSize)).setText("5000");
        ((EditText) settings.findViewById(R.id.poolSize)).setText("many");
        // Leaving with back saves the fields. A small size of 10 is raised to 48, a large size of
        // 5000 is cut to a third of the longer side, and "many" is not a number, so the pool keeps
        // 16.
        settings.onBackPressed();
        assertEquals("/a:/b", Config.getInstance().getDirectories());
        assertEquals(48, (int) Config.getInstance().getSmallBitmapSize());
        assertEquals(height / 3, (int) Config.getInstance().getLargeBitmapSize());
        assertEquals("a bad number leaves the value", 16, (int) Config.getInstance().getCacheSize());
        assertTrue(Host.savedConfig().contains("<bitMapSmallSize>48</bitMapSmallSize>"));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        ((EditText) again.findViewById(R.id.smallBitmapSize)).setText("999");
        ((EditText) again.findViewById(R.id.poolSize)).setText("100");
        again.onBackPressed();
        // A small size of 999 is cut to a third of the shorter side, and a pool of 100 is cut to
        // 64.
        assertEquals(width / 3, (int) Config.getInstance().getSmallBitmapSize());
        assertEquals(64, (int) Config.getInstance().getCacheSize());
    }

    @Test
    public void aboutListsAppBuildAndCertificate() throws Exception {
        // Reads the PEM certificate from the test classes folder, strips its BEGIN and END lines,
        // and decodes the Base64 body into DER bytes.
        String pem = new String(Files.readAllBytes(Paths.get("target/test-classes/signing.pem")));
        byte[] der = Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        PackageInfo info = shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName());
        // Installs those bytes as the app's only signature, so the about screen lists this
        // certificate's subject and validity fields.
        info.signatures = new Signature[] {new Signature(der)};

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String text = Host.text(about, R.id.aboutView);
        // The about text separates its lines with "\r\n", and an equals sign in a subject value
        // appears escaped as "\=".
        assertTrue(text, text.startsWith("Application :MP3 Player\r\nPackage Name :org.syrovan.mediaplayer\r\nVersion Code :216\r\n"));
        assertTrue(text.contains("Build Flavor :normal\r\nBuild Type   :Standard Release (Hydrogen)\r\n"));
        assertTrue(text.contains("- SubjectX500Principal - CN : 'Test Signer'\r\n"));
        assertTrue(text, text.contains("- SubjectX500Principal - OU : 'Player\\=Team'\r\n"));
        assertTrue(text.contains("- SubjectX500Principal - C : 'FR'\r\n"));
        assertTrue(text.contains("- NotBefore Date : '15-07-2021"));
        assertTrue(text.contains("- NotAfter Date : '"));
        assertTrue(text.endsWith("Using Libraries :\r\n- mp3agic for Covers \r\n\r\n"));
    }
}
