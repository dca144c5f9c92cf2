/*
 * Runs the main player screen. It builds the controls, starts the media player service and swaps
 * broadcasts with it: button presses go out through BroadcastUtils, and the TO_ACTIVITY_* actions
 * that come back trigger updateInfos to redraw the song text, blurred cover, small cover and seek
 * bar. After the first layout pass it sizes the cover as a square, starts a seek-bar timer that
 * repeats every 500 ms, and asks the service to play or pause to match the saved state. State is
 * shared through the Config, MediaPlayerObject, MediaSongsList and MediaGlobal singletons. A
 * search box opens a fragment in fragmentSpace, and picking a result there stops the song, sets
 * the new index and plays.
 */
package org.syrovan.mediaplayer;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.syrovan.config.Config;
import org.syrovan.mediaplayer.permission.GrantPermissions;
import org.syrovan.utils.BlurUtils;
import org.syrovan.utils.BroadcastUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MediaUtils;
import org.syrovan.utils.StringsUtils;
import org.syrovan.utils.StyleUtils;
import org.syrovan.utils.Utils;

/**
 * Acts as its own listener for the seek bar, clicks, touches, item selection and search results,
 * although the click, touch and selection callbacks below only log.
 */
public class MediaPlayerActivity extends BaseActivity
        implements IMediaPlayer,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener,
        FragmentSearchAbstract.OnSearchResultListener
{
    private static final String TAG = MediaPlayerActivity.class.getSimpleName();
    /**
     * Threshold for the value returned by BlurUtils.calculateBrightness on the blurred cover:
     * below it the song text is drawn white, at or above it grey.
     */
    private static final long BRIGHTNESS_LIMIT = 180;

    /**
     * Non-null only while registered; powerOff and onDestroy both check it and set it back to
     * null, so unregisterReceiver runs at most once per instance.
     */
    public BroadcastReceiver actionsReceiver = null;

    private TextView songDescription1;
    private TextView songDescription2;
    private TextView songDescription3;

    private TextView status;

    private TextView songStart;
    private TextView songEnd;

    /**
     * Last player position read by updateSeekBarTime, in milliseconds as passed to displayTime.
     */
    private double timeElapsed = 0;
    private SeekBar seekbar;

    /**
     * Size of rootLayout, captured once by the global layout listener in onCreate; stays 0 until
     * that pass runs and is also handed to the search fragments.
     */
    private int rootWidth = 0;
    private int rootHeight = 0;

    /**
     * Square size of the blurred cover, derived from rootWidth and rootHeight in the layout
     * listener and used to scale every cover bitmap in updateInfos.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    public GridLayout rootLayout;

    private ImageView imageView;
    private ImageView imageViewSmall;

    private ImageButton repeatAll;
    private ImageButton repeatOne;
    private ImageButton shuffle;

    private SearchView searchView;

    /**
     * Makes startDurationThread post the timer only once, so repeated calls cannot start parallel
     * copies of updateSeekBarTime.
     */
    private Boolean initialPostDone = false;

    // handler for the duration bar
    private Handler durationHandler = new Handler();

    /**
     * Startup order: the permission request first, then this instance is registered in
     * MediaGlobal, the views are bound and the saved button states restored. After that the search
     * box is wired, the service started, the receiver registered, and sizing plus the first
     * play/pause request deferred to the first layout pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Request Permission Grant
        GrantPermissions.grantPermission(this);

        super.onCreate(savedInstanceState);
        // Published globally so other classes can reach this activity; powerOff clears it again.
        MediaGlobal.setMediaPlayerActivity(this);

        setContentView(R.layout.activity_main);
        setActionBar(R.string.app_name);

        rootLayout = findViewById(R.id.rootLayout);

        songDescription1 = findViewById(R.id.songDescription1);
        songDescription2 = findViewById(R.id.songDescription2);
        songDescription3 = findViewById(R.id.songDescription3);

        songStart = findViewById(R.id.songStart);
        songEnd = findViewById(R.id.songEnd);

        seekbar = findViewById(R.id.seekBar);
        imageView = findViewById(R.id.imageView);
        imageViewSmall = findViewById(R.id.imageViewSmall);

        status = findViewById(R.id.status);

        repeatAll = findViewById(R.id.repeatAll);
        repeatOne = findViewById(R.id.repeatOne);
        shuffle = findViewById(R.id.shuffle);

        searchView=findViewById(R.id.searchView);

        // Each saved flag is checked on its own, so the pushed look mirrors whatever Config holds;
        // buttons whose flag is false keep the drawable from the layout.
        if(Config.getInstance().getRepeatAll())
            setButtonPushed(repeatAll, R.drawable.ic_repeat_black_36dp);

        if(Config.getInstance().getRepeatOne())
            setButtonPushed(repeatOne, R.drawable.ic_repeat_one_black_36dp);

        if(Config.getInstance().getShuffle())
            setButtonPushed(shuffle, R.drawable.ic_shuffle_black_36dp);

        searchView.setQueryHint(StringsUtils.getString(this, R.string.searchHint));
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.debug(TAG, "onFocusChange");
            }
        });

        // Closing the search box hides and then removes the fragment; returning false keeps the
        // SearchView's own close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hideSearchFragment();
                removeSearchFragment();

                return false;
            }
        });

        // Submitting creates the result fragment or reuses the existing one; returning false
        // leaves default submit handling to the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.debug(TAG, "onQueryTextSubmit : " + query);
                replaceSearchFragment(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.debug(TAG, "onQueryTextChange :" + newText);
                return false;
            }
        });

        // Starts the service, tagged as requested by the activity.
        MediaUtils.createMediaPlayerService(this, MediaSongActions.FROM_ACTIVITY);

        seekbar.setOnSeekBarChangeListener(this);

        // A fresh activity instance always has a null field here, so registration happens on every
        // onCreate.
        if(actionsReceiver == null)
        {
            // Every action except TO_ACTIVITY_DESTROY just redraws from the shared state. DESTROY
            // only forgets the stored service intent, so powerOff will not try to stop that
            // service again.
            actionsReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(TAG, "Action Received :" + intent.getAction());
                    if(MediaSongActions.TO_ACTIVITY_PLAY.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_PAUSE.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_STOP.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_PREVIOUS.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_NEXT.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_REWIND.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_FORWARD.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_SEEKTO.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_CLOSE.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ALL_DISPLAY_INFOS.equals(intent.getAction()))
                    {
                        updateInfos();
                    }
                    else if(MediaSongActions.TO_ACTIVITY_DESTROY.equals(intent.getAction()))
                    {
                        MediaGlobal.setMediaPlayerServiceIntent(null);
                    }
                }
            };

            // Only actions added to this filter ever reach onReceive; a new branch above needs a
            // matching addAction here.
            IntentFilter filter = new IntentFilter();
            filter.addAction(MediaSongActions.TO_ACTIVITY_PLAY);
            filter.addAction(MediaSongActions.TO_ACTIVITY_PAUSE);
            filter.addAction(MediaSongActions.TO_ACTIVITY_STOP);
            filter.addAction(MediaSongActions.TO_ACTIVITY_PREVIOUS);
            filter.addAction(MediaSongActions.TO_ACTIVITY_NEXT);
            filter.addAction(MediaSongActions.TO_ACTIVITY_REWIND);
            filter.addAction(MediaSongActions.TO_ACTIVITY_FORWARD);
            filter.addAction(MediaSongActions.TO_ACTIVITY_SEEKTO);
            filter.addAction(MediaSongActions.TO_ACTIVITY_CLOSE);
            filter.addAction(MediaSongActions.TO_ACTIVITY_DESTROY);
            filter.addAction(MediaSongActions.TO_ALL_DISPLAY_INFOS);
            registerReceiver(actionsReceiver, filter);

            // Diagnostic only: logs which components resolve these two actions and changes
            // nothing.
            listReceiver(MediaSongActions.TO_ALL_DISPLAY_INFOS);
            listReceiver(MediaSongActions.TO_RECEIVER_DISPLAY_INFOS);
        }

        // Add an OnLongClickListener
        ImageButton btnNext = findViewById(R.id.media_next);
        // A long press on next or previous jumps by album instead of by song.
        btnNext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "onLongClick Next");
                return onLongClickNext(v);
            }
        });

        ImageButton btnPrevious = findViewById(R.id.media_previous);
        btnPrevious.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "onLongClick Previous");
                return onLongClickPrevious(v);
            }
        });

        // View sizes are only known after layout, so sizing and the first play/pause request wait
        // for the first global layout callback.
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        if(vto.isAlive())
        {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself first so it runs once; otherwise each later
                    // layout would resize the cover and send another play or pause.
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    rootWidth    = rootLayout.getWidth();       // get width
                    rootHeight = rootLayout.getHeight();  // get height

                    Logger.debug(TAG, "onGlobalLayout W/H :" + rootWidth + "/" + rootHeight);

                    // The cover is square, at most the shorter side and 90% of the longer one.
                    // Portrait 1080x1920 gives min(1080, 1728) = 1080; landscape 1920x1080 gives
                    // min(1728, 1080) = 1080; a near-square 1000x1050 gives min(1000, 945) = 945.
                    if(rootWidth < rootHeight)
                    {
                        imageWidth = Math.min(rootWidth, rootHeight * 9 / 10);
                        imageHeight = imageWidth;
                    }
                    else
                    {
                        imageHeight = Math.min((rootWidth * 9 / 10), rootHeight);
                        imageWidth = imageHeight;
                    }

                    imageView.getLayoutParams().width = imageWidth;
                    imageView.getLayoutParams().height = imageHeight;

                    // The timer starts only once the image size is known, and startDurationThread
                    // ignores any later call.
                    startDurationThread();

                    // Restores the state saved at the last exit by asking the service to play or
                    // pause.
                    if(Config.getInstance().getWasPlaying()) {
                        // Send a broadcast to send to the service
                        BroadcastUtils.sendActionA(TAG, MediaPlayerActivity.this, MediaSongActions.TO_SERVICE_PLAY);
                    }
                    else
                        BroadcastUtils.sendActionA(TAG, MediaPlayerActivity.this, MediaSongActions.TO_SERVICE_PAUSE);
                }
            });
        }

    }

    /**
     * Asks the PackageManager for the receivers, activities and services that match an intent with
     * this action and logs the package and name of each.
     */
    private void listReceiver(String action)
    {
        PackageManager pkgManager = getPackageManager();
        Intent intent = new Intent(action);

        // Look for all Receivers which can receive this broadcast
        List<ResolveInfo> resInfos = pkgManager.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo resInfo: resInfos)
        {
            Logger.debug(TAG, "listReceiver Receivers : " + resInfo.activityInfo.packageName + "/" + resInfo.activityInfo.name);
        }

        // Look for all activities which can handle this intent
        resInfos = pkgManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo: resInfos)
        {
            Logger.debug(TAG, "listReceiver Activities : " + resInfo.activityInfo.packageName + "/" + resInfo.activityInfo.name);
        }

        // Look for all services which can handle this intent
        resInfos = pkgManager.queryIntentServices(intent, 0);
        for (ResolveInfo resInfo: resInfos)
        {
            Logger.debug(TAG, "listReceiver Services : " + resInfo.activityInfo.packageName + "/" + resInfo.activityInfo.name);
        }
    }

    /**
     * Only MC_MANIFEST_PERMISSIONS is handled and only its first result is checked. On a grant the
     * app's launch intent is started with FLAG_ACTIVITY_CLEAR_TOP to restart the screen; a denial
     * only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case GrantPermissions.MC_MANIFEST_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GrantPermissions.setPermissionGranted(true);
                    Logger.info(TAG, "onRequestPermissionsResult : Permission Granted");

                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    // permission denied
                    Logger.info(TAG, "onRequestPermissionsResult : Permission Denied");
                }
                return;
            }
        }
    }

    /**
     * Pushed state: the given icon on a grey background.
     */
    private void setButtonPushed(ImageButton button, int drawable)
    {
        button.setImageResource(drawable);
        button.setBackgroundResource(R.drawable.menu_grey_button);
    }

    /**
     * Normal state: the given icon on a black background.
     */
    private void setButtonNormal(ImageButton button, int drawable)
    {
        button.setImageResource(drawable);
        button.setBackgroundResource(R.drawable.menu_black_button);
    }

    /**
     * When Config reports that it moved to another album, the current player is deleted and play
     * is requested for the new current song; otherwise nothing changes. Returning true consumes
     * the long press, so no plain click is also delivered.
     */
    private boolean onLongClickPrevious(View v)
    {
        if(Config.getInstance().previousAlbum()) {
            MediaPlayerObject.getInstance().deletePlayer(false);
            playSong();
        }

        return true;    // We have consumed the event, return true!
    }

    /**
     * Same as onLongClickPrevious, but Config.nextAlbum moves forward.
     */
    private boolean onLongClickNext(View v)
    {
        if(Config.getInstance().nextAlbum()) {
            MediaPlayerObject.getInstance().deletePlayer(false);
            playSong();
        }

        return true;    // We have consumed the event, return true!
    }

    /**
     * Reads the position only while playing, but always reposts itself every 500 ms. It therefore
     * keeps ticking while paused, until onDestroy removes it from durationHandler.
     */
    private Runnable updateSeekBarTime = new Runnable()
    {
        public void run()
        {
            if(MediaPlayerObject.getInstance().isPlaying()) {
                timeElapsed = MediaPlayerObject.getInstance().getCurrentPosition();
                seekbar.setProgress((int) timeElapsed);

                displayTime((long) timeElapsed, songStart);
            }

            // Run again after 500 ms
            durationHandler.postDelayed(this, 500L);
        }
    };

    /**
     * Splits milliseconds into hours, minutes and seconds, taking the larger units off each step.
     * For example 3723500 ms gives hours 1, minutes 62 - 60 = 2, seconds 3723 - 3720 = 3, shown as
     * "01:02:03". Hours are not wrapped, so 100 hours or more print three digits.
     */
    private void displayTime(long milliseconds, TextView tv)
    {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));

        String hms = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        tv.setText(hms);
    }

    /**
     * Redraws everything from the current song: three text lines, the blurred cover, the text
     * colour by brightness, the optional small cover, and the seek range and position. Any
     * exception inside is caught and logged, so a failure leaves the screen partly updated instead
     * of crashing. A null current song only logs.
     */
    public void updateInfos()
    {
        Logger.debug(TAG, "updateInfos");

        try {
            MediaSong mediaSong = MediaSongsList.getInstance().getCurrentMediaSong(this);
            if(mediaSong != null) {
                Bitmap cover  = mediaSong.getNormalBitmap();

                mediaSong.retrieveMp3Tags();
                String sampleRate = mediaSong.getSampleRate();
                String bitRate = mediaSong.getBitRate();
                String duration = mediaSong.getDuration();
                String album = mediaSong.getAlbum();
                // Album falls back to the placeholder only on an exactly empty string, while title
                // and artist go through Utils.isEmpty.
                if ("".equals(album))
                    album = StringsUtils.getString(this, R.string.unknownAlbum);

                String cdNumber = mediaSong.getCdTrackNumber();
                String title = mediaSong.getTitle();
                if(Utils.isEmpty(title))
                    title = StringsUtils.getString(this, R.string.unknownTitle);

                String artist = mediaSong.getArtist();
                if(Utils.isEmpty(artist))
                    artist = StringsUtils.getString(this, R.string.unknownArtist);

                // Line one reads "#index - album - cd number", with the index taken from Config
                // and not from the song.
                songDescription1.setText("#" + Config.getInstance().getSongIndex() + " - " + album + " - " + cdNumber);
                songDescription2.setText(title + " - " + artist);
                songDescription3.setText(duration + " - " + sampleRate + " - " + bitRate);

                long brightness   = 0;
                int color   = 0;

                // Both branches blur a copy scaled to imageWidth x imageHeight and read its
                // brightness and colour. Because the else branch assigns the vinyl drawable to
                // cover, cover is non-null from here on.
                if (null != cover) {
                    Bitmap bitmap = BlurUtils.blur(this, Bitmap.createScaledBitmap(cover, imageWidth, imageHeight, false));
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    brightness   = BlurUtils.calculateBrightness(bitmap);
                    color   = BlurUtils.calculateColor(bitmap);
                }
                else
                {
                    // ic_vinyl_disk_red_144
                    cover = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vinyl_disk_red_144);

                    Bitmap bitmap = BlurUtils.blur(this, Bitmap.createScaledBitmap(cover, imageWidth, imageHeight, false));
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    brightness   = BlurUtils.calculateBrightness(bitmap);
                    color   = BlurUtils.calculateColor(bitmap);
                }

                Logger.debug(TAG, "Color : " + color);
                Logger.debug(TAG, "Brightness : " + brightness);
                Logger.debug(TAG, "Blue : " + getResources().getColor(R.color.colorBlue));
                // Example: a blurred cover with brightness 120 is below 180 and gets white text;
                // one at 200 gets grey. Both cases use the same black shadow.
                if(brightness < BRIGHTNESS_LIMIT)
                {
                    songDescription1.setTextColor(getResources().getColor(R.color.colorWhite));
                    songDescription1.setShadowLayer(1, -2, -2, getResources().getColor(R.color.colorBlack));
                    songDescription2.setTextColor(getResources().getColor(R.color.colorWhite));
                    songDescription2.setShadowLayer(1, -2, -2, getResources().getColor(R.color.colorBlack));
                    songDescription3.setTextColor(getResources().getColor(R.color.colorWhite));
                    songDescription3.setShadowLayer(1, -2, -2, getResources().getColor(R.color.colorBlack));
                }
                else {
                    songDescription1.setTextColor(getResources().getColor(R.color.colorGrey));
                    songDescription1.setShadowLayer(1, -2, -2, getResources().getColor(R.color.colorBlack));
                    songDescription2.setTextColor(getResources().getColor(R.color.colorGrey));
                    songDescription2.setShadowLayer(1, -2, -2, getResources().getColor(R.color.colorBlack));
                    songDescription3.setTextColor(getResources().getColor(R.color.colorGrey));
                    songDescription3.setShadowLayer(1, -2, -2, getResources().getColor(R.color.colorBlack));
                }

                // Set the size to 0 to show the image only when it is needed
                imageViewSmall.getLayoutParams().width = 0;
                imageViewSmall.getLayoutParams().height = 0;

                // requestLayout only schedules a pass, so the heights read below come from the
                // last layout that has already completed.
                LinearLayout songDescriptions = findViewById(R.id.songDescriptions);
                songDescriptions.requestLayout();

                LinearLayout buttonsTwoLines = findViewById(R.id.buttonsTwoLines);
                buttonsTwoLines.requestLayout();

                Logger.debug(TAG, "songDescriptions.getHeight() :" + (songDescriptions.getBottom() - songDescriptions.getTop()));
                Logger.debug(TAG, "buttonsTwoLines.getHeight() :" + (buttonsTwoLines.getBottom() - buttonsTwoLines.getTop()));

                // The small cover fills the space left under the texts and buttons, and is shown
                // only if that exceeds half the cover width. With imageWidth 1080, descriptions
                // 200 and buttons 300, newSize is 580 > 540 and it shows at 580x580. With buttons
                // 400, newSize is 480 and it is hidden.
                int newSize = imageWidth - songDescriptions.getHeight() - buttonsTwoLines.getHeight();
                if(null != cover && newSize > imageWidth/2)
                {
                    Bitmap smallBitmap = Bitmap.createScaledBitmap(cover, newSize, newSize, false);

                    imageViewSmall.getLayoutParams().width = newSize;
                    imageViewSmall.getLayoutParams().height = newSize;

                    imageViewSmall.setImageBitmap(smallBitmap);
                    imageViewSmall.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageViewSmall.setVisibility(View.INVISIBLE);
                }

                // The seek bar range is the player's duration in milliseconds, and the same value
                // is shown as the end time.
                double finalTime = MediaPlayerObject.getInstance().getDuration();
                displayTime((long)finalTime, songEnd);

                seekbar.setMax((int) finalTime);

                Logger.debug(TAG, "updateInfos setMax :" + finalTime);

                // The thumb starts from the position saved in Config, not the live player;
                // updateSeekBarTime overwrites it every 500 ms while playing.
                seekbar.setProgress(Config.getInstance().getSongPosition());

                displayTime(Config.getInstance().getSongPosition(), songStart);
            }
            else
            {
                Logger.debug(TAG, "updateInfos mediaSong is Null");
            }
        } catch (Exception e) {
            Logger.debug(TAG, "updateInfos IOException :" + e);
        }
    }

    /**
     * Called from the layout listener; the initialPostDone flag makes it a no-op after the first
     * call.
     */
    public void startDurationThread()
    {
        if(!initialPostDone) {
            initialPostDone = true;
            durationHandler.postDelayed(updateSeekBarTime, 500L);
        }
    }

    // Functions related to UI (onClick)
    public void playSong()
    {
        // Nothing is played locally: the TO_RECEIVER_PLAY broadcast carries the request.
        Logger.debug(TAG, "playSong...");

        // Send a broadcast to send to the service
        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_PLAY);
    }

    /**
     * Play is requested only when the player is not already playing, so repeated taps don't send
     * repeated play requests.
     */
    public void onClickPlay(View view)
    {
        Logger.debug(TAG, "onClickPlay");
        status.setText(StringsUtils.getString(this, R.string.play));

        if(MediaPlayerObject.getInstance().isNotPlaying())
            playSong();
    }

    /**
     * Pause is always sent, whatever the current state.
     */
    public void onClickPause(View view)
    {
        Logger.debug(TAG, "onClickPause");
        status.setText(StringsUtils.getString(this, R.string.pause));

        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_PAUSE);
    }

    /**
     * Pauses locally if needed and resets the saved position to 0 before broadcasting pause. Then
     * it stops the player and deletes it, so the next play starts from the beginning.
     */
    public void stopSong()
    {
        Logger.debug(TAG, "stopSong");
        if(MediaPlayerObject.getInstance().isPlaying())
            MediaPlayerObject.getInstance().pause(false);

        Config.getInstance().setSongPosition(0);

        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_PAUSE);

        MediaPlayerObject.getInstance().stop(false);
        MediaPlayerObject.getInstance().deletePlayer(true);
    }

    public void onClickStop(View view)
    {
        Logger.debug(TAG, "onClickStop");
        status.setText(StringsUtils.getString(this, R.string.stop));

        // Configuration is saved before stopSong sets the song position to 0.
        Utils.saveConfigurationPauseOrStopped(this);

        stopSong();
    }

    public void onClickPrevious(View view)
    {
        Logger.debug(TAG, "onClickPrevious");
        status.setText(StringsUtils.getString(this, R.string.previous));

        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_PREVIOUS);
    }

    public void onClickNext(View view)
    {
        Logger.debug(TAG, "onClickNext");
        status.setText(StringsUtils.getString(this, R.string.next));

        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_NEXT);
    }

    public void onClickRewind(View view)
    {
        Logger.debug(TAG, "onClickRewind");
        status.setText(StringsUtils.getString(this, R.string.rewind));

        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_REWIND);
    }

    public void onClickForward(View view)
    {
        Logger.debug(TAG, "onClickForward");
        status.setText(StringsUtils.getString(this, R.string.forward));

        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_FORWARD);
    }

    /**
     * Asks for confirmation in a dialog that can't be dismissed without an answer. "Yes" runs
     * MediaBrowser.browseMusic with the status view for progress text and then requests play; "No"
     * does nothing.
     */
    public void onClickRefresh(View view)
    {
        status.setText(StringsUtils.getString(this, R.string.searchMusicFiles));
        new AlertDialog.Builder(
                this,
                StyleUtils.getAlertStyle(this))
                .setTitle(R.string.app_name)
                .setMessage(R.string.searchmusicfiles)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.debug(TAG, "AlertDialog :" + which);
                        Logger.debug(TAG, "onClickRefresh");

                        MediaBrowser.browseMusic(MediaPlayerActivity.this, MediaPlayerActivity.this, status);

                        BroadcastUtils.sendActionToReceiver(TAG, MediaPlayerActivity.this, MediaSongActions.TO_RECEIVER_PLAY);
                    }
                }).setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Only logs; searching is driven by the SearchView listeners set up in onCreate.
     */
    public void onClickSearch(View view)
    {
        Logger.debug(TAG, "onClickSearch");
    }

    /**
     * The current song is fetched before sorting and its new index looked up afterwards, so the
     * same song stays current under the new order. Its position restarts at 0.
     */
    public void onClickSortAlbum(View view)
    {
        Logger.debug(TAG, "onClickSortAlbum");
        status.setText(StringsUtils.getString(this, R.string.sortByAlbum));

        MediaSong currentSong = MediaSongsList.getInstance().getCurrentMediaSong(this);

        MediaSongsList.getInstance().sort(0);
        Config.getInstance().setSongIndexFromObject(currentSong);
        Config.getInstance().setSongPosition(0);

        Utils.saveConfigurations(this);
    }

    /**
     * Same steps as onClickSortAlbum with a different sort argument.
     */
    public void onClickSortTitle(View view)
    {
        Logger.debug(TAG, "onClickSortTitle");
        status.setText(StringsUtils.getString(this, R.string.sortByTitle));

        MediaSong currentSong = MediaSongsList.getInstance().getCurrentMediaSong(this);

        MediaSongsList.getInstance().sort(1);
        Config.getInstance().setSongIndexFromObject(currentSong);
        Config.getInstance().setSongPosition(0);

        Utils.saveConfigurations(this);
    }

    /**
     * Same steps as onClickSortAlbum with a different sort argument.
     */
    public void onClickSortArtist(View view)
    {
        Logger.debug(TAG, "onClickSortArtist");
        status.setText(StringsUtils.getString(this, R.string.sortByArtist));

        MediaSong currentSong = MediaSongsList.getInstance().getCurrentMediaSong(this);

        MediaSongsList.getInstance().sort(2);
        Config.getInstance().setSongIndexFromObject(currentSong);
        Config.getInstance().setSongPosition(0);

        Utils.saveConfigurations(this);
    }

    /**
     * Only the chosen flag is set to true here; the three buttons are redrawn so the chosen one
     * looks pushed and the other two normal, then the configuration is saved.
     */
    public void onClickRepeatAll(View view)
    {
        Logger.debug(TAG, "onClickRepeatAll");
        status.setText(StringsUtils.getString(this, R.string.repeatAll));

        Config.getInstance().setRepeatAll(true);
        setButtonPushed(repeatAll, R.drawable.ic_repeat_black_36dp);
        setButtonNormal(repeatOne, R.drawable.ic_repeat_one_white_36dp);
        setButtonNormal(shuffle, R.drawable.ic_shuffle_white_36dp);

        Utils.saveConfigurationWhenChanged(this);
    }

    /**
     * Same pattern as onClickRepeatAll, with repeat-one pushed.
     */
    public void onClickRepeatOne(View view)
    {
        Logger.debug(TAG, "onClickRepeatOne");
        status.setText(StringsUtils.getString(this, R.string.repeatOne));

        Config.getInstance().setRepeatOne(true);
        setButtonNormal(repeatAll, R.drawable.ic_repeat_white_36dp);
        setButtonPushed(repeatOne, R.drawable.ic_repeat_one_black_36dp);
        setButtonNormal(shuffle, R.drawable.ic_shuffle_white_36dp);

        Utils.saveConfigurationWhenChanged(this);
    }

    /**
     * Same pattern as onClickRepeatAll, with shuffle pushed.
     */
    public void onClickShuffle(View view)
    {
        Logger.debug(TAG, "onClickShuffle");
        status.setText(StringsUtils.getString(this, R.string.shuffle));

        Config.getInstance().setShuffle(true);
        setButtonNormal(repeatAll, R.drawable.ic_repeat_white_36dp);
        setButtonNormal(repeatOne, R.drawable.ic_repeat_one_white_36dp);
        setButtonPushed(shuffle, R.drawable.ic_shuffle_black_36dp);

        Utils.saveConfigurationWhenChanged(this);
    }

    /**
     * Full shutdown: mark power-off, drop the notification, pause and keep the position, save,
     * tell the receiver to close, detach from MediaGlobal, unregister, stop the service, then
     * leave the screen. Exceptions while stopping the service are logged and the screen still
     * closes.
     */
    public void powerOff()
    {
        Logger.debug(TAG, "powerOff");

        MediaGlobal.setPowerOff(true);

        MediaUtils.cancelNotification(MediaPlayerActivity.this);

        if(MediaPlayerObject.getInstance().isPlaying()) {
            MediaPlayerObject.getInstance().pause(false);
            double currentPosition = MediaPlayerObject.getInstance().getCurrentPosition();
            // The position is captured right after pausing so the saved configuration resumes from
            // that point.
            Config.getInstance().setSongPosition((int)currentPosition);
        }

        Utils.saveConfigurationPauseOrStopped(this);

        // Send a Broadcast to the receiver
        BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_CLOSE);

        MediaGlobal.setMediaPlayerActivity(null);

        if(actionsReceiver != null)
        {
            unregisterReceiver(actionsReceiver);
            actionsReceiver = null;
        }

        // Stop the service
        try {
            Intent intent = MediaGlobal.getMediaPlayerServiceIntent();

            if(intent != null) {
                stopService(intent);
                MediaGlobal.setMediaPlayerServiceIntent(null);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Exception : " + e);
        }

        // Calls the base class directly, so this class's onBackPressed override and its extra save
        // are skipped here.
        super.onBackPressed();
    }

    public void onClickPowerOff(View view) {
        status.setText(StringsUtils.getString(this, R.string.powerOff));

        powerOff();
    }

    /**
     * Only user drags send a seek. Programmatic setProgress calls from the timer and updateInfos
     * report fromUser false, so they don't loop back to the service. Each step of a drag sends its
     * own broadcast.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(fromUser) {
            // Send a broadcast to send to the service
            BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_SEEKTO, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Logger.debug(TAG, "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Logger.debug(TAG, "onStopTrackingTouch");
    }

    /**
     * Exposes the status line through IMediaPlayer so other classes can write progress messages to
     * it.
     */
    @Override
    public TextView getStatus()
    {
        return status;
    }

    @Override
    public void onClick(View v)
    {
        Logger.debug(TAG, "onClick");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Logger.debug(TAG, "onTouch");
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        Logger.debug(TAG, "onItemSelected");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        Logger.debug(TAG, "onNothingSelected");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
    }

    /**
     * Back keeps the position of a playing song by pausing and storing it before saving and
     * leaving; a song that is not playing keeps its stored position.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");

        if(MediaPlayerObject.getInstance().isPlaying()) {
            MediaPlayerObject.getInstance().pause(false);
            double currentPosition = MediaPlayerObject.getInstance().getCurrentPosition();
            Config.getInstance().setSongPosition((int)currentPosition);
        }

        Utils.saveConfigurationWhenChanged(this);

        super.onBackPressed();
    }

    @Override
    public void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Saves a playing or paused state, unregisters the receiver unless powerOff already did, and
     * stops the timer.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");

        // Read before pausing, because pause changes isPlaying and the saved state must reflect
        // playback at the moment of destruction.
        boolean playing = MediaPlayerObject.getInstance().isPlaying();

        if(playing) {
            MediaPlayerObject.getInstance().pause(false);
        }

        // Save current configuration
        if(playing) {
            Utils.saveConfigurationPlaying(this);
        } else {
            Utils.saveConfigurationPauseOrStopped(this);
        }

        if(actionsReceiver != null)
        {
            unregisterReceiver(actionsReceiver);
            actionsReceiver = null;
        }

        // Without this the self-reposting timer would keep running on the handler after the
        // activity is gone.
        durationHandler.removeCallbacks(updateSeekBarTime);

        super.onDestroy();
    }

    //--------------------------------------------------------------------------------------------------------------
    // Fragment Part
    //--------------------------------------------------------------------------------------------------------------

    private boolean useRecycler = true;

    /**
     * Adds a result fragment only when fragmentSpace is empty and returns true in that case, or
     * false if one is already there. The type depends on useRecycler, and the query reaches the
     * fragment both as an argument and through setSearchQueryInfos together with the root size.
     * The add is put on the back stack.
     */
    public boolean createSearchFragment(String query)
    {
        Logger.debug(TAG, "createSearchFragment");
        // Check if the fragment already exists. If it does, do nothing
        FragmentSearchAbstract currentFragment = (FragmentSearchAbstract) getFragmentManager().findFragmentById(R.id.fragmentSpace);

        if(null == currentFragment) {
            FragmentSearchAbstract newFragment = null;

            // Create an instance of Fragment
            if(useRecycler)
                newFragment = new FragmentSearchRecycler();
            else
                newFragment = new FragmentSearchStandard();

            Bundle args = new Bundle();
            args.putString(FragmentSearchAbstract.QUERY_STRING, query);
            newFragment.setArguments(args);
            newFragment.setSearchQueryInfos(query, rootWidth, rootHeight);

            // Add the fragment to fragmentSpace
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.add(R.id.fragmentSpace, newFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Tries to create a fragment first; when one already exists it gets the new query and the root
     * size and is shown again, since closing the search box only hides it. Returns true when a
     * fragment was added and false when an existing one was reused.
     */
    public boolean replaceSearchFragment(String query)
    {
        if(createSearchFragment(query))
            return true;

        // Check if the fragment already exists
        FragmentSearchAbstract currentFragment = (FragmentSearchAbstract) getFragmentManager().findFragmentById(R.id.fragmentSpace);
        Logger.debug(TAG, "replaceSearchFragment");

        if(null != currentFragment) {
            currentFragment.setSearchQueryInfos(query, rootWidth, rootHeight);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.show(currentFragment);
            transaction.commit();
        }
        else
        {
            Logger.debug(TAG, "replaceSearchFragment replacing fragment");
            FragmentSearchAbstract newFragment = null;

            // Create an instance of Fragment
            if(useRecycler)
                newFragment = new FragmentSearchRecycler();
            else
                newFragment = new FragmentSearchStandard();

            Bundle args = new Bundle();
            args.putString(FragmentSearchAbstract.QUERY_STRING, query);
            newFragment.setArguments(args);
            newFragment.setSearchQueryInfos(query, rootWidth, rootHeight);

            // Replace the fragment in fragmentSpace
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentSpace, newFragment);
            transaction.addToBackStack(null);
            transaction.commit();

            return true;
        }

        return false;
    }

    /**
     * Hiding keeps the fragment attached, so replaceSearchFragment can show it again with a new
     * query.
     */
    public void hideSearchFragment()
    {
        String method = "hideSearchFragment";
        Logger.debug(TAG, method);

        FragmentSearchAbstract currentFragment = (FragmentSearchAbstract) getFragmentManager().findFragmentById(R.id.fragmentSpace);

        if (null != currentFragment) {
            Logger.debug(TAG, method + " currentFragment : " + currentFragment);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(currentFragment);
            transaction.commit();
        }
    }

    /**
     * After removing the fragment it also pops the back stack entry recorded when the fragment was
     * added.
     */
    public void removeSearchFragment()
    {
        String method = "removeSearchFragment";
        Logger.debug(TAG, method);

        FragmentSearchAbstract currentFragment = (FragmentSearchAbstract) getFragmentManager().findFragmentById(R.id.fragmentSpace);

        if (null != currentFragment) {
            Logger.debug(TAG, method + " currentFragment : " + currentFragment);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();

            getFragmentManager().popBackStack();
        }
    }

    /**
     * A chosen result stops the current song and makes the chosen index current at position 0,
     * with its path set by Config. It then saves the configuration and requests play for that
     * song.
     */
    @Override
    public void onQueryResult(View v, Integer songIndex)
    {
        Logger.debug(TAG, "Search Result :" + songIndex);

        stopSong();

        Config.getInstance().setSongIndexAndPathname(songIndex);
        Config.getInstance().setSongPosition(0);

        Utils.saveConfigurationWhenChanged(this);

        playSong();
    }
}
