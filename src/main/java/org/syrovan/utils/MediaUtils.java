/*
 * Starts and stops the media player's activity and service through explicit intents, records each
 * start intent in MediaGlobal, and asks the MediaPlayerObject singleton to drop and rebuild its
 * player. Rebuilding relies on createPlayerIfNotExist, which builds a player only when none
 * exists, so each rebuild deletes the old player first. Display changes reach the UI as a
 * broadcast of the display-infos action.
 */
package org.syrovan.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.syrovan.mediaplayer.MediaGlobal;
import org.syrovan.mediaplayer.MediaPlayerActivity;
import org.syrovan.mediaplayer.MediaPlayerObject;
import org.syrovan.mediaplayer.MediaPlayerService;
import org.syrovan.mediaplayer.MediaSongActions;

public class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();

    public static void createMediaPlayerActivity(Context context) {
        Logger.debug(TAG, "create Activity");
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        // NEW_TASK lets a non-activity context, such as the service, start the activity.
        // CLEAR_TASK removes any existing task, so the player activity becomes the only root of a
        // fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("RELAUNCHED", "RELAUNCHED");
        MediaGlobal.setMediaPlayerActivityIntent(intent);
        context.startActivity(intent);
    }

    public static void createMediaPlayerService(Context context, String action) {
        Logger.debug(TAG, "createMediaPlayerService");
        Intent intent = new Intent(context, MediaPlayerService.class);
        // The action travels in the intent and is what the service gets for this start request.
        // Calling this again while the service runs sends it another start with the new action.
        intent.setAction(action);
        MediaGlobal.setMediaPlayerServiceIntent(intent);
        context.startService(intent);
    }

    public static void stopMediaPlayerService(Context context) {
        // No action is set because stopService matches the service by its component, so a bare
        // intent is enough.
        Intent intent = new Intent(context, MediaPlayerService.class);
        context.stopService(intent);
    }

    public static void createActivityAndService(Context context, String action) {
        // The activity is launched before the service is started.
        createMediaPlayerActivity(context);
        createMediaPlayerService(context, action);
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the service's notification; other ids stay visible.
        notificationManager.cancel(MediaPlayerService.NOTIFICATION_ID);
    }

    public static void createPlayerIfNotExist(boolean play, Context context) {
        if (MediaPlayerObject.getInstance().hasNoMediaPlayer()) {
            MediaPlayerObject.getInstance().createPlayerC(play, context);
        }
    }

    @Deprecated
    public static void reCreatePlayerAndStart(boolean play, Context context) {
        // The player is created with false, and playback is then decided separately by play(play).
        MediaPlayerObject.getInstance().deletePlayer(false);
        createPlayerIfNotExist(false, context);
        MediaPlayerObject.getInstance().play(play);
    }

    public static void reCreatePlayer(boolean preparing, Context context) {
        // deletePlayer must come first, because createPlayerIfNotExist does nothing while a player
        // still exists.
        MediaPlayerObject.getInstance().deletePlayer(false);
        createPlayerIfNotExist(preparing, context);
    }

    public static void broadCastUpdateInfos(Context context) {
        BroadcastUtils.sendActionToReceiver(TAG, context, MediaSongActions.TO_RECEIVER_DISPLAY_INFOS);
    }
}
