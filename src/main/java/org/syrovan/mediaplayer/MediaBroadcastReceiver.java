/*
 * Relays incoming media-control broadcasts to the player service. Every broadcast first triggers a
 * permission grant. Each recognized TO_RECEIVER_* action then asks MediaUtils to create the player
 * service, tagged FROM_RECEIVER, and rebroadcasts the matching TO_SERVICE_* action through
 * BroadcastUtils. The seek action also carries an int position, and the display-info action is
 * rebroadcast as TO_ALL_DISPLAY_INFOS. Unrecognized actions are only logged.
 */
package org.syrovan.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.syrovan.mediaplayer.permission.GrantPermissions;
import org.syrovan.utils.BroadcastUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MediaUtils;

public class MediaBroadcastReceiver extends BroadcastReceiver {
    /**
     * Extra key read from seek intents; its int value is forwarded unchanged as the seek position.
     */
    public static final String SEEKTO_POSITION = "SEEKTO_POSITION";
    private static final String TAG = "MediaBroadcastReceiver";

    /**
     * In every recognized branch, the createMediaPlayerService call is made before the broadcast
     * is sent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "Action Received :" + intent.getAction());
        // Runs for every broadcast before the action is examined, including actions that end up
        // not handled.
        GrantPermissions.grantPermission(context);
        // The action is compared as constant.equals(action), so a null action matches no branch
        // and reaches the final log instead of throwing.
        if (MediaSongActions.TO_RECEIVER_PLAY.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_PLAY);
        } else if (MediaSongActions.TO_RECEIVER_PAUSE.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_PAUSE);
        } else if (MediaSongActions.TO_RECEIVER_STOP.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_STOP);
        } else if (MediaSongActions.TO_RECEIVER_PREVIOUS.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_PREVIOUS);
        } else if (MediaSongActions.TO_RECEIVER_NEXT.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_NEXT);
        } else if (MediaSongActions.TO_RECEIVER_REWIND.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_REWIND);
        } else if (MediaSongActions.TO_RECEIVER_FORWARD.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_FORWARD);
        } else if (MediaSongActions.TO_RECEIVER_SEEKTO.equals(intent.getAction())) {
            Logger.debug(TAG, "TO_RECEIVER_SEEKTO");
            // The default of 0 is kept when the extra is absent, and a seek is still sent. For
            // example, an intent without SEEKTO_POSITION results in sendActionCPosition(..., 0).
            int position = 0;
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            // Get extra data included in the Intent
            if (intent != null) {
                // getIntExtra also falls back to 0 if the key exists but does not hold an int.
                if (intent.hasExtra(SEEKTO_POSITION)) {
                    position = intent.getIntExtra(SEEKTO_POSITION, 0);
                    Logger.debug(TAG, "TO_RECEIVER_SEEKTO Position :"+position);
                }
            }
            // This is the only branch that forwards a payload, using the position-carrying send
            // variant.
            BroadcastUtils.sendActionCPosition(TAG, context, MediaSongActions.TO_SERVICE_SEEKTO, position);
        } else if (MediaSongActions.TO_RECEIVER_CLOSE.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_CLOSE);
        } else if (MediaSongActions.TO_RECEIVER_DESTROY.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_DESTROY);
        } else if (MediaSongActions.TO_RECEIVER_DISPLAY_INFOS.equals(intent.getAction())) {
            MediaUtils.createMediaPlayerService(context, MediaSongActions.FROM_RECEIVER);
            // The display request goes out as a TO_ALL_ action rather than a TO_SERVICE_ action.
            BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_ALL_DISPLAY_INFOS);
        } else {
            // No service creation and no rebroadcast happen here, although the permission grant
            // above has already run.
            Logger.debug(TAG, "Action : " + intent.getAction() + " Not treated");
        }
    }
}
