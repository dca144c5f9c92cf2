/*
 * Puts the app's process-wide singletons and static flags back to their starting values, so tests
 * sharing one Robolectric process start alike. Private static fields are cleared by reflection,
 * the rest through their setters.
 */
package org.syrovan.mediaplayer;

import java.lang.reflect.Field;

import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.mediaplayer.permission.GrantPermissions;

/**
 * The app keeps its state in process-wide singletons; Robolectric runs every test in one process,
 * so each test starts from a fresh set.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        // Runs before the MediaPlayerObject field is cleared, so it acts on the instance that
        // holds the current player.
        MediaPlayerObject.getInstance().deletePlayer(false);
        set(Config.class, "instance", null);
        set(MediaSongsList.class, "instance", null);
        set(MediaPlayerObject.class, "instance", null);
        set(MCStorage.class, "songListLoaded", false);
        set(MCStorage.class, "configurationLoaded", false);
        set(HeadSetReceiver.class, "previousHeadPhoneState", -1);
        MediaBrowser.setInstance(null);
        GrantPermissions.setPermissionGranted(false);
        MediaGlobal.setMediaPlayerActivity(null);
        MediaGlobal.setMediaPlayerService(null);
        MediaGlobal.setMediaPlayerServiceIntent(null);
        MediaGlobal.setMediaPlayerActivityIntent(null);
        MediaGlobal.setPowerOff(false);
        Host.service = null;
    }

    /**
     * Works only on static fields, since the target is null. A renamed field throws
     * NoSuchFieldException, which is rethrown as IllegalStateException so the test fails at once.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
