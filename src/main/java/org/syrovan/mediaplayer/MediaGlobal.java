/*
 * Holds process-wide static references shared between the player activity and the player service:
 * the activity, the service, the intent for each, and a power-off flag. Each is accessed only
 * through plain static getters and setters, with no locking. The object references stay null until
 * something sets them, and the power-off flag starts false.
 */
package org.syrovan.mediaplayer;

import android.content.Intent;

public class MediaGlobal {
    private static final String TAG = "MediaGlobal";
    private static MediaPlayerActivity mediaPlayerActivity = null;
    private static Intent mediaPlayerActivityIntent = null;
    private static Intent mediaPlayerServiceIntent = null;
    private static MediaPlayerService mediaPlayerService = null;
    /**
     * Stored as a boxed Boolean, so setPowerOff(null) is accepted and a caller that unboxes
     * getPowerOff() will then throw a NullPointerException.
     */
    private static Boolean powerOff = false;

    public static MediaPlayerActivity getMediaPlayerActivity() {
        return mediaPlayerActivity;
    }

    public static void setMediaPlayerActivity(MediaPlayerActivity mediaPlayerActivity) {
        MediaGlobal.mediaPlayerActivity = mediaPlayerActivity;
    }

    public static MediaPlayerService getMediaPlayerService() {
        return mediaPlayerService;
    }

    public static void setMediaPlayerService(MediaPlayerService mediaPlayerService) {
        MediaGlobal.mediaPlayerService = mediaPlayerService;
    }

    public static Intent getMediaPlayerServiceIntent() {
        return mediaPlayerServiceIntent;
    }

    public static void setMediaPlayerServiceIntent(Intent aMediaPlayerServiceIntent) {
        mediaPlayerServiceIntent = aMediaPlayerServiceIntent;
    }

    public static Intent getMediaPlayerActivityIntent() {
        return mediaPlayerActivityIntent;
    }

    public static void setMediaPlayerActivityIntent(Intent aMediaPlayerActIntent) {
        mediaPlayerActivityIntent = aMediaPlayerActIntent;
    }

    public static Boolean getPowerOff() {
        return powerOff;
    }

    public static void setPowerOff(Boolean aPowerOff) {
        powerOff = aPowerOff;
    }
}
