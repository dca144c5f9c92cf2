/*
 * Wraps one Android MediaPlayer as a process-wide singleton. It plays songs from a list picked by
 * an index held in Config, and it copies position, duration and was-playing into Config so they
 * outlive the player. createPlayerC must run first with a Context: it finds a file path, builds
 * the player and registers this object as its listener. play, pause, stop, seek and skip act on
 * that player and can save the configuration. onCompletion, previousSong and nextSong release the
 * player, move the index, rebuild it and start again, while the paused, stopped and restartPlay
 * flags decide whether play restores the saved position and whether completion advances.
 */
package org.syrovan.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.mediaplayer.permission.GrantPermissions;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MediaUtils;
import org.syrovan.utils.Utils;

/**
 * Registers itself for all five player callbacks; only completion changes state, and the other
 * four just log.
 */
public class MediaPlayerObject implements MediaPlayer.OnCompletionListener,
                                          MediaPlayer.OnErrorListener,
                                          MediaPlayer.OnInfoListener,
                                          MediaPlayer.OnBufferingUpdateListener,
                                          MediaPlayer.OnSeekCompleteListener {

    final static private String TAG = "MediaPlayerObject";

    private static MediaPlayerObject instance = null;
    /**
     * Monitor used only by getInstance, so two threads cannot both create an instance.
     */
    private static String MediaPlayerObjectSync = MediaPlayerObject.class.getSimpleName() + "Sync";

    private MediaPlayer mediaPlayer = null;
    private Context context;
    /**
     * Set by pause and cleared only when startPlay actually starts the player; onCompletion does
     * not advance while it is true.
     */
    private Boolean paused = false;
    /**
     * Set by stop; makes the next play seek back to the position saved in Config.
     */
    private Boolean stopped = false;
    /**
     * True until the first startPlay call, so the first play after creation seeks to the saved
     * Config position.
     */
    private Boolean restartPlay = true;

    /**
     * Milliseconds, the unit of MediaPlayer positions, so rewind and forward jump by five seconds.
     */
    final static private float SKIP_TIME = 5000;

    private MediaPlayerObject() {
    }

    public static MediaPlayerObject getInstance() {
        synchronized (MediaPlayerObjectSync) {
            if (instance == null) {
                instance = new MediaPlayerObject();
            }
            return instance;
        }
    }

    /**
     * Finds the path in order: Config's current pathname, then the list entry at the song index,
     * then, after loading the saved list, that entry again. An existing player returns early, so
     * no save happens on that path.
     */
    public void createPlayerC(boolean save, Context contextC) {
        Logger.debug(TAG, "createPlayerC");
        context = contextC;
        if (hasMediaPlayer()) {
            Logger.debug(TAG, "createPlayerC mediaPlayer already created");
            // an existing player means nothing changed, so no save either
            return;
        } else {
            String filename = Config.getInstance().getCurrentSongPathname();
            if (Utils.isEmpty(filename)) {

                filename = MediaSongsList.getInstance().getPathname(Config.getInstance().getSongIndex());
                if (Utils.isEmpty(filename)) {
                    if (GrantPermissions.getPermissionGranted() == true) {
                        // Loading the stored list needs the storage permission; without it the
                        // lookup below just repeats.
                        new MCStorage().deSerializeSongsListOnce(contextC);
                    }
                    filename = MediaSongsList.getInstance().getPathname(Config.getInstance().getSongIndex());

                }
                if (Utils.isNotEmpty(filename)) {
                    Config.getInstance().setCurrentSongPathname(filename);
                }
            }

            // An unusable path resets the index to 0 and clears the pathname, but no player is
            // built on this call, so a later call must retry.
            if (Utils.isMusicFileValid(filename) == false) {
                filename = null;
                Config.getInstance().setCurrentSongPathname("");
                Config.getInstance().setSongIndexAndPathname(0);
            }

            if (filename != null) {
                // MediaPlayer.create prepares the player and returns null on failure, hence the
                // hasMediaPlayer check before listeners are attached.
                mediaPlayer = MediaPlayer.create(contextC, Uri.fromFile(new File(filename)));
                if (hasMediaPlayer()) {
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setOnInfoListener(this);
                    mediaPlayer.setOnSeekCompleteListener(this);
                    mediaPlayer.setOnBufferingUpdateListener(this);
                }
            } else {
                Logger.debug(TAG, "createPlayerC no filename");
                Logger.debug(TAG, "createPlayerC getSongIndex : " + Config.getInstance().getSongIndex());
                Logger.debug(TAG, "createPlayerC Size : " + MediaSongsList.getInstance().size());
            }
        }
        if ((save == true) && (contextC != null)) {
            Utils.saveConfigurationWhenChanged(contextC);
        }
    }

    public boolean hasMediaPlayer() {
        boolean status;

        if (mediaPlayer == null) {
            status = false;
        } else {
            status = true;
        }
        return status;
    }

    public boolean hasNoMediaPlayer() {
        boolean status;

        if (mediaPlayer == null) {
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Returns milliseconds. With no player it reports the position saved in Config, so a UI can
     * show where playback will resume, and any exception yields 0.
     */
    public double getCurrentPosition() {
        int position = 0;

        try {
            if (hasMediaPlayer()) {
                position = mediaPlayer.getCurrentPosition();
            } else {
                position = Config.getInstance().getSongPosition();
            }
        } catch (Exception e) {
            position = 0;
            Logger.debug(TAG, "getCurrentPosition :" + e);
        }
        return position;
    }

    /**
     * Stops first if playing, then releases and nulls the field so every later hasMediaPlayer call
     * is false. Saving uses the context stored by createPlayerC.
     */
    public void deletePlayer(boolean save) {
        Logger.debug(TAG, "deletePlayer");
        try {
            if (hasMediaPlayer()) {
                if (isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch (Exception e) {
            Logger.debug(TAG, "deletePlayer :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
    }

    private void setStartPosition(boolean save, int startPosition) {
        try {
            if (hasMediaPlayer()) {
                // Config is updated before seeking, so it holds the new position even if seekTo
                // throws.
                Config.getInstance().setSongPosition(startPosition);
                mediaPlayer.seekTo(startPosition);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "setStartPosition :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
    }

    /**
     * Only restarts playback when the player was paused; a stopped or never-started player just
     * moves. With save true, the configuration may be saved twice.
     */
    public void seekTo(boolean save, int startPosition) {
        Logger.debug(TAG, "seekTo :" + startPosition);
        try {
            if (hasMediaPlayer()) {
                setStartPosition(save, startPosition);
                if (isNotPlaying()) {
                    Logger.debug(TAG, "seekTo play && isNotPlaying");
                    if (paused == true) {
                        startPlay(false);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "seekTo :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
    }

    private void startPlay(boolean save) {
        try {
            if (hasMediaPlayer()) {
                if (isNotPlaying()) {
                    // Both flags are cleared only when start is really called; an already playing
                    // player keeps them.
                    mediaPlayer.start();
                    stopped = false;
                    paused = false;
                }
                if (isPlaying()) {
                    Config.getInstance().setWasPlaying(true);
                }
            } else {
                Config.getInstance().setWasPlaying(false);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "play :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
        // Cleared even without a player, so only the first play after a fresh instance forces the
        // seek.
        restartPlay = false;
    }

    /**
     * For example, after the app restores Config position 42000, the first play seeks to 42000 ms
     * and starts. Resuming from pause skips the seek because the player kept its place.
     */
    public void play(boolean save) {
        Logger.debug(TAG, "play");
        try {
            if (hasMediaPlayer()) {
                if ((stopped == true) || (restartPlay == true)) {
                    setStartPosition(save, Config.getInstance().getSongPosition());
                }
            }
            startPlay(false);
        } catch (Exception e) {
            Logger.debug(TAG, "play :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
    }

    public void pause(boolean save) {
        Logger.debug(TAG, "pause");
        try {
            if (hasMediaPlayer()) {
                // Set even when nothing is playing, which stops onCompletion from advancing until
                // playback starts again.
                paused = true;
                if (isPlaying()) {
                    mediaPlayer.pause();
                    double position = getCurrentPosition();
                    Config.getInstance().setSongPosition((int)position);
                }
                if (isNotPlaying()) {
                    Config.getInstance().setWasPlaying(false);
                }
            } else {
                Config.getInstance().setWasPlaying(false);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "pause :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
    }

    public void stop(boolean save) {
        Logger.debug(TAG, "stop");
        try {
            if (hasMediaPlayer()) {
                // Set even when not playing; the next play then seeks to Config's position, which
                // is reset to 0 only if the player was playing.
                stopped = true;
                if (isPlaying()) {
                    mediaPlayer.stop();
                    Config.getInstance().setSongPosition(0);
                    // Prepared again, so that a later play can seek and start it.
                    mediaPlayer.prepare();
                }
                if (isNotPlaying()) {
                    Config.getInstance().setWasPlaying(false);
                }
            } else {
                Config.getInstance().setWasPlaying(false);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "stop :" + e);
        }
        if ((save == true) && (context != null)) {
            Utils.saveConfigurationWhenChanged(context);
        }
    }

    /**
     * No player or an exception both report false.
     */
    public boolean isPlaying() {
        boolean status = false;
        try {
            if (hasMediaPlayer()) {
                status = mediaPlayer.isPlaying();
            }
        } catch (Exception e) {
            Logger.debug(TAG, "isPlaying :" + e);
        }
        return status;
    }

    /**
     * Defaults to true, so no player or an exception both count as not playing.
     */
    public boolean isNotPlaying() {
        boolean status = true;
        try {
            if (hasMediaPlayer()) {
                if (mediaPlayer.isPlaying() == false) {
                    status = true;
                } else {
                    status = false;
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "isNotPlaying :" + e);
        }
        return status;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayerC) {
        Logger.debug(TAG, "onCompletion");

        // The player is released before the flags are checked, so even a paused or stopped
        // completion leaves no player.
        deletePlayer(false);

        if ((paused == false) && (stopped == false)) {
            // Shuffle wins over both repeat modes. Repeat-one keeps the index and resets the
            // position to 0, and repeat-all and the default both step to the next index.
            if (Config.getInstance().getShuffle() == true) {
                Config.getInstance().shuffleSongIndex();
            } else if (Config.getInstance().getRepeatOne() == true) {
                Config.getInstance().setSongPosition(0);
            } else if (Config.getInstance().getRepeatAll() == true) {
                Config.getInstance().incrementSongIndex();
            } else {
                Config.getInstance().incrementSongIndex();
            }
            if (context != null) {
                createPlayerC(false, context);
            }
            // Listeners are told about the new song before it starts; startPlay(true) then saves
            // the configuration.
            MediaUtils.broadCastUpdateInfos(context);
            startPlay(true);
        } else {
            Logger.debug(TAG, "onCompletion onClickStop or onClickPause");
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onError :" + what + "/" + extra);
        // Returning false makes MediaPlayer call onCompletion next, so an error advances like the
        // end of a song.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onInfo :" + what + "/" + extra);
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.debug(TAG, "onBufferingUpdate :" + percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.debug(TAG, "onSeekComplete");
    }

    /**
     * Always starts the new song, even if the old one was paused, because startPlay clears both
     * flags. If no context was stored, no player is built and was-playing becomes false.
     */
    public void previousSong(boolean save) {
        Logger.debug(TAG, "previousSong");
        deletePlayer(false);
        if (Config.getInstance().getShuffle() == true) {
            Config.getInstance().shuffleSongIndex();
        } else {
            Config.getInstance().decrementSongIndex();
        }
        if (context != null) {
            createPlayerC(false, context);
        }
        startPlay(save);
    }

    /**
     * Same flow as previousSong, but steps the index forward unless shuffle is on.
     */
    public void nextSong(boolean save) {
        Logger.debug(TAG, "nextSong");
        deletePlayer(false);
        if (Config.getInstance().getShuffle() == true) {
            Config.getInstance().shuffleSongIndex();
        } else {
            Config.getInstance().incrementSongIndex();
        }
        if (context != null) {
            createPlayerC(false, context);
        }
        startPlay(save);
    }

    /**
     * For example, at 12000 ms the new position is 7000. At 3000, which is not above SKIP_TIME, it
     * is 0. Playback then starts even if it was paused.
     */
    public void rewind(boolean save) {
        Logger.debug(TAG, "rewind");
        if (hasMediaPlayer()) {
            double currentPos = mediaPlayer.getCurrentPosition();
            double rewindPos = 0;

            Logger.debug(TAG, "onClickForward : " + currentPos + " / " + mediaPlayer.getDuration());
            if (currentPos > SKIP_TIME) {
                rewindPos = currentPos - SKIP_TIME;
            }
            Logger.debug(TAG, "onClickRewind : " + rewindPos);
            setStartPosition(false, (int) rewindPos);
            startPlay(save);
        }
    }

    /**
     * Jumps to the end when five seconds would overshoot. For example, at 10000 of 12000 the sum
     * 15000 exceeds the duration, so the seek goes to 12000; at 3000 it goes to 8000.
     */
    public void forward(boolean save) {
        Logger.debug(TAG, "forward");
        if (hasMediaPlayer()) {
            double currentPos = mediaPlayer.getCurrentPosition();
            double forwardPos = mediaPlayer.getDuration();

            Logger.debug(TAG, "onClickForward : " + currentPos + " / " + mediaPlayer.getDuration());
            double temp = currentPos + SKIP_TIME;
            if (temp <= mediaPlayer.getDuration()) {
                forwardPos = temp;
            }
            Logger.debug(TAG, "onClickForward : " + forwardPos);
            setStartPosition(false, (int) forwardPos);
            startPlay(save);
        }
    }

    /**
     * Caches the duration in Config whenever a player exists, so callers still get the last known
     * value after the player is released.
     */
    public double getDuration() {
        double duration;

        if (hasMediaPlayer() == true) {
            duration = mediaPlayer.getDuration();
            Config.getInstance().setSongDuration((int) duration);
        } else {
            duration = Config.getInstance().getSongDuration();
        }
        return duration;
    }

}
