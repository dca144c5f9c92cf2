package org.syrovan.mediaplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.media.MediaMetadataRetriever;

/**
 * Plays Android's part in the tests: the user's grant, the creation of the service that the app
 * starts (and its destruction when the app stops it), the device's decoder and tag reader for the
 * test's MP3 files, and the main looper.
 */
final class Host {
    /**
     * This is the one running service, and it is null while stopped: idle() creates it on the
     * first start and destroys it on a stop.
     */
    static ServiceController<MediaPlayerService> service;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    static void grant() {
        shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The launcher icon: the app starts its service, then the player screen, as Android runs them. */
    static ActivityController<MediaPlayerActivity> start() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The idle() that follows creates the service before the player screen is built, so the
        // screen finds it running.
        Robolectric.buildActivity(FinishActivity.class, launch).setup();
        idle();
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class,
                shadowApp().getNextStartedActivity()).setup();
        idle();
        return player;
    }

    /** Runs the main looper and starts or stops the service as Android would, until all is quiet. */
    static void idle() {
        // Keep looping until a pass starts or stops nothing, because a service start can post
        // main-looper work that starts or stops again.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp().getNextStartedService()) != null) {
                busy = true;
                // A later start goes to the same service as another onStartCommand, as Android
                // delivers a repeat start to a running service.
                if (service == null) {
                    service = Robolectric.buildService(MediaPlayerService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            // A stop with no running service is drained without keeping the loop busy.
            while (shadowApp().getNextStoppedService() != null) {
                if (service != null) {
                    busy = true;
                    service.destroy();
                    service = null;
                }
            }
        }
    }

    /** Advances the clock as the user waits, with everything that it sets off. */
    static void idleFor(long millis) {
        // This advances in 100 ms steps so that services started along the way get their turn. For
        // example, 3000 ms is 30 steps, and 250 ms rounds up to 300.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /** Waits for the app's background threads, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s. The condition is checked again after the last idle, so a timeout
        // fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets the background threads run, and idling delivers what they posted to
            // the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A finger's tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later, well before a long press,
        // so a GestureDetector reads a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The view that shows this text or is described by it, as a user finds a control. */
    static View find(View view, String text) {
        // String.valueOf turns a missing description into "null", so that text would match any
        // view without one.
        if (text.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth first in child order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, int textId) {
        // A text that no view shows makes find return null, and the test then fails with a
        // NullPointerException.
        find(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
        idle();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static File configFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "MCMP3Player/MCMP3Player.Config.xml");
    }

    static File songsFile() {
        return new File(configFile().getParentFile(), "MCMP3Player.Songs.xml");
    }

    /** The configuration file as MCStorage last wrote it. */
    static String savedConfig() throws IOException {
        return new String(Files.readAllBytes(configFile().toPath()));
    }

    /** A real MPEG-1 layer III file of the given length (32 kbit/s, 32 kHz mono, silent frames). */
    static File mp3(File dir, String name, int seconds, boolean cover) throws Exception {
        // A layer III frame is 144 × 32000 bit/s / 32000 Hz = 144 bytes with no padding. Only the
        // header is set, and the rest stays zero.
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC0;
        dir.mkdirs();
        File raw = new File(dir, name + ".raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            // At 1152 samples per frame and 32 kHz, 10 s gives 320000 / 1152 = 277 frames. One
            // more frame makes 278, about 10.008 s, so the length is never short.
            for (int i = 0; i < seconds * 32000 / 1152 + 1; i++) {
                out.write(frame);
            }
        }
        File file = new File(dir, name);
        if (!cover) {
            raw.renameTo(file);
            return file;
        }
        // mp3agic writes the tag and the frames it read into a separate file, which is why the
        // frames go to the .raw name first.
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        // This path is relative to the working directory, so the tests must run from the module
        // directory.
        tag.setAlbumImage(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_pod.png")), "image/png");
        mp3.setId3v2Tag(tag);
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    /** The device's decoder knows each file's real length and, as a device does, reports a call in a wrong state as an error. */
    static void decoder() {
        // EMULATE sends a call made in the wrong state to the player's error state, as a device
        // does, instead of throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The source holds either a plain path or a file URI, and Uri.getPath gives the
                // file path for both.
                String path = Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
                // The duration is read from the file itself, and a zero preparation delay makes
                // prepare finish at once.
                return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(path).getLengthInMilliseconds(), 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Puts the file in the song list with its tags read, as a scan leaves it. */
    static void listed(File file) {
        MediaSong mediaSong = new MediaSong(file.getPath());
        // The tags come from ShadowMediaMetadataRetriever, so tags() must be called before this.
        mediaSong.retrieveInfos(app());
        MediaSongsList.getInstance().addOneItem(mediaSong);
    }

    /** The platform's tag reader gives these tags for the file. */
    static void tags(File file, String artist, String album, String title, String track) {
        // The key has to equal the source that the app hands to the retriever, which is the same
        // file path.
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, track);
    }
}
