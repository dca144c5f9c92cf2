/*
 * Runs music playback as a started Android service. onCreate registers a headset receiver and a
 * receiver for in-app action broadcasts, and the first onStartCommand creates a MediaSession plus
 * a controller bound to its token. Broadcast commands are passed to that controller's transport
 * controls, so they end in the same session callbacks used by system media controls. Each callback
 * acts on the shared MediaPlayerObject singleton, saves Config state, rebuilds the media
 * notification and broadcasts updated info. onDestroy pauses playback, unregisters both receivers,
 * releases the session and cancels the notification.
 */
package org.syrovan.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import org.syrovan.config.Config;
import org.syrovan.mediaplayer.permission.GrantPermissions;
import org.syrovan.utils.BroadcastUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MediaUtils;
import org.syrovan.utils.StringsUtils;
import org.syrovan.utils.Utils;

public class MediaPlayerService extends Service {
	private static final String TAG = "MediaPlayerService";
	public final static int NOTIFICATION_ID = 1;
	public final static int REQUEST_CODE = 1;
	private static final int SHORT_TIME = 5000; /*
												 * below this position (ms) skipping
												 * back goes to the previous song
												 */

	private MediaSessionManager mediaSessionManager;
	/**
	 * Created in initMediaSessions, then released and set to null in onUnbind or onDestroy,
	 * whichever runs first.
	 */
	private MediaSession mediaSession;
	/**
	 * Bound to the session's own token, so each transport-control call made here comes back into
	 * the MediaSession.Callback set in initMediaSessions.
	 */
	private MediaController mediaController;

	/**
	 * Built and registered once in onCreate, then unregistered and set to null in onDestroy.
	 */
	public BroadcastReceiver broadcastReceiver = null;
	public HeadSetReceiver headSetReceiver = null;

	@Override
	public void onCreate() {
		Logger.debug(TAG, "onCreate");

		GrantPermissions.grantPermission(this);

		Utils.loadConfigurationsOnce(this.getApplicationContext());

		Logger.debug(TAG, "Song Index: " + Config.getInstance().getSongIndex());

		// Publishes this instance globally for the service's lifetime; onDestroy sets it back to
		// null.
		MediaGlobal.setMediaPlayerService(this);

		final IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
		// Listens for headset plug changes; onDestroy unregisters it.
		headSetReceiver = new HeadSetReceiver();
		registerReceiver(headSetReceiver, filter);

		// Because onDestroy nulls this field, the receiver is built and registered at most once
		// per service instance.
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.debug(TAG, "Action Received :" + intent.getAction());
					// Playback actions are not handled here directly: they go through the
					// controller so they follow the same callback path as external media buttons.
					if (MediaSongActions.TO_SERVICE_PLAY.equals(intent.getAction())) {
						mediaController.getTransportControls().play();
					} else if (MediaSongActions.TO_SERVICE_PAUSE.equals(intent.getAction())) {
						mediaController.getTransportControls().pause();
					} else if (MediaSongActions.TO_SERVICE_STOP.equals(intent.getAction())) {
						// STOP is mapped to pause rather than stop, so this broadcast never
						// reaches stopAction, which would cancel the notification and stop the
						// service.
						mediaController.getTransportControls().pause();
					} else if (MediaSongActions.TO_SERVICE_PREVIOUS.equals(intent.getAction())) {
						mediaController.getTransportControls().skipToPrevious();
					} else if (MediaSongActions.TO_SERVICE_NEXT.equals(intent.getAction())) {
						mediaController.getTransportControls().skipToNext();
					} else if (MediaSongActions.TO_SERVICE_REWIND.equals(intent.getAction())) {
						mediaController.getTransportControls().rewind();
					} else if (MediaSongActions.TO_SERVICE_FORWARD.equals(intent.getAction())) {
						mediaController.getTransportControls().fastForward();
					} else if (MediaSongActions.TO_SERVICE_SEEKTO.equals(intent.getAction())) {
						// The position arrives as an int extra and is widened to long; when the
						// extra is absent the seek goes to 0.
						long position = 0;
						if (intent != null) {
							if (intent.hasExtra(MediaBroadcastReceiver.SEEKTO_POSITION)) {
								position = intent.getIntExtra(MediaBroadcastReceiver.SEEKTO_POSITION, 0);
							}
						}
						mediaController.getTransportControls().seekTo(position);
					} else if (MediaSongActions.TO_SERVICE_CLOSE.equals(intent.getAction())) {
						// CLOSE, DESTROY and DISPLAY_INFOS bypass the media session and call the
						// private actions directly.
						closeAction();
					} else if (MediaSongActions.TO_SERVICE_DESTROY.equals(intent.getAction())) {
						destroyAction();
					} else if (MediaSongActions.TO_ALL_DISPLAY_INFOS.equals(intent.getAction())) {
						displayInfosAction();
					}
				}
			};

			// The filter lists exactly the actions the dispatch above handles; an action added
			// there must also be added here, or it will never be delivered.
			final IntentFilter actionIntentFilter = new IntentFilter();
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_PLAY);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_PAUSE);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_STOP);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_PREVIOUS);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_NEXT);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_REWIND);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_FORWARD);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_SEEKTO);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_CLOSE);
			actionIntentFilter.addAction(MediaSongActions.TO_SERVICE_DESTROY);
			actionIntentFilter.addAction(MediaSongActions.TO_ALL_DISPLAY_INFOS);
			registerReceiver(broadcastReceiver, actionIntentFilter);

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(TAG, "onBind");
		// Returning null means clients cannot bind; the service is used only as a started service.
		return null;
	}

	/**
	 * A null intent or one without an action, such as a restart by the system after the process
	 * was killed, recreates the player and resumes playback only if Config records that it was
	 * playing. Intents that carry an action are only logged.
	 */
	private void handleIntent(Intent intent) {
		Logger.debug(TAG, "handleIntent");

		if (intent == null || intent.getAction() == null) {
			MediaUtils.reCreatePlayer(false, getApplicationContext());

			// Si en cours de lecture continuer la lecture
			Logger.debug(TAG, "handleIntent getWasPlaying : " + Config.getInstance().getWasPlaying());
			if (Config.getInstance().getWasPlaying()) {
				MediaPlayerObject.getInstance().play(true);
			}

			return;
		}
		Logger.debug(TAG, "handleIntent : " + intent.getAction());
	}

	/**
	 * Builds an explicit broadcast to MediaBroadcastReceiver. Every call uses the same
	 * REQUEST_CODE, but PendingIntent matching compares the action, so each action gets its own
	 * PendingIntent; extras are not part of that match.
	 */
	private PendingIntent generatePendingIntentForReceiver(String action) {

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getPackageName(), MediaBroadcastReceiver.class.getName()));
		intent.setAction(action);

		Bundle bundle = new Bundle();
		bundle.putInt(action, 1);
		intent.putExtras(bundle);

		return PendingIntent.getBroadcast(this.getApplicationContext(), REQUEST_CODE, intent, 0);
	}

	/**
	 * Wraps the receiver PendingIntent for the action in a notification button with the given icon
	 * and label.
	 */
	private Notification.Action generateActionForReceiver(int iconResId, String title, String action) {
		final PendingIntent pendingIntent = generatePendingIntentForReceiver(action);
		return new Notification.Action.Builder(iconResId, title, pendingIntent).build();
	}

	// Android 8.0 Oreo (API level 26)
	private Notification buildNotificationChannel(NotificationManager notificationManager, Notification.Builder builder) {
		// Resources are read on every call; only the channel creation depends on the API level.
		final String channel_id = getString(R.string.channel_id);
		final String channel_name = getString(R.string.channel_name);
		final String channel_description = getString(R.string.channel_description);

		// Channels are only needed from Android 8.0 (API 26)
		if (Build.VERSION.SDK_INT >= 26) {
			// Low importance with vibration and sound disabled keeps track changes silent.
			// Creating a channel that already exists with the same values does nothing, so
			// repeating this on every rebuild is harmless.
			NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(channel_description);
			channel.enableVibration(false);
			channel.setSound(null, null);

			notificationManager.createNotificationChannel(channel);
			builder.setChannelId(channel_id);
		}

		return builder.build();
	}

	/**
	 * Does nothing when there is no current song, so an earlier notification stays as it was. The
	 * content title joins the saved index and the title, for example index 3 with an empty title
	 * gives "#3 - " followed by the unknown-title string.
	 */
	private void buildNotification() {
		Notification.MediaStyle style = new Notification.MediaStyle();

		MediaSongsList mediaSongsList = MediaSongsList.getInstance();
		final MediaSong mediaSong = mediaSongsList.getCurrentMediaSong(this);
		if (mediaSong == null) {
			return;
		}
		Logger.debug(TAG, "buildNotification");
		final String album_name = (mediaSong.getAlbum());
		if (Utils.isEmpty(album_name)) {
			StringsUtils.getString(this, R.string.unknownAlbum);

		}

		final String songTitle = mediaSong.getTitle();
		final String artist = mediaSong.getArtist();

		// Image incrustée dans le Tag Mp3
		Bitmap cover_image = mediaSong.getSizeBitmap(144);
		if (cover_image == null) {
			cover_image = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_pod);
			cover_image = Bitmap.createScaledBitmap(cover_image, 144, 144, false);
		}

		final String songTitle_display;
		if (Utils.isEmpty(songTitle)) {
			songTitle_display = StringsUtils.getString(this, R.string.unknownTitle);
		} else {
			songTitle_display = songTitle;
		}
		final String artist_display;
		if (Utils.isEmpty(artist)) {
			artist_display = StringsUtils.getString(this, R.string.unknownArtist);

		} else {
			artist_display = artist;
		}

		final PendingIntent closePendingIntent = generatePendingIntentForReceiver(MediaSongActions.TO_RECEIVER_CLOSE);
		Notification.Builder builder =
				new Notification.Builder(this).setSmallIcon(R.drawable.ic_music_video_white_36dp).setLargeIcon(cover_image)
						.setContentTitle("#" + Config.getInstance().getSongIndex() + " - " + songTitle_display)
						.setContentText(artist_display)
						// Dismissing the notification sends the close action
						.setDeleteIntent(closePendingIntent).setStyle(style).setVisibility(Notification.VISIBILITY_PUBLIC);

		// The order of addAction calls sets the indexes used by setShowActionsInCompactView below:
		// 0 Previous, 1 Play, 2 Pause, 3 Next, 4 Rewind, 5 Fast Forward.
		builder.addAction(generateActionForReceiver(R.drawable.ic_skip_previous_white_36dp, "Previous", MediaSongActions.TO_RECEIVER_PREVIOUS));
		builder.addAction(generateActionForReceiver(R.drawable.ic_play_arrow_white_36dp, "Play", MediaSongActions.TO_RECEIVER_PLAY));
		builder.addAction(generateActionForReceiver(R.drawable.ic_pause_white_36dp, "Pause", MediaSongActions.TO_RECEIVER_PAUSE));
		builder.addAction(generateActionForReceiver(R.drawable.ic_skip_next_white_36dp, "Next", MediaSongActions.TO_RECEIVER_NEXT));
		builder.addAction(generateActionForReceiver(R.drawable.ic_fast_rewind_white_36dp, "Rewind", MediaSongActions.TO_RECEIVER_REWIND));
		builder.addAction(
				generateActionForReceiver(R.drawable.ic_fast_forward_white_36dp, "Fast Foward", MediaSongActions.TO_RECEIVER_FORWARD));
		// In the compact view, the indexes select Play, Pause, Next and Previous in that order;
		// Rewind and Fast Forward appear only in the expanded view.
		style.setShowActionsInCompactView(1, 2, 3, 0);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the fixed NOTIFICATION_ID replaces the previous notification instead of
		// adding another.
		notificationManager.notify(NOTIFICATION_ID, buildNotificationChannel(notificationManager, builder));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG, "onStartCommand");

		// mediaSessionManager doubles as the flag that the session exists, since initMediaSessions
		// assigns it first.
		if (mediaSessionManager == null) {
			initMediaSessions();
		}

		handleIntent(intent);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Starts playback only if it is not already playing, then saves the playing state, or only the
	 * changed position when playback did not start. The notification and info broadcast come last
	 * so they reflect the new state.
	 */
	private void playAction() {
		Logger.debug(TAG, "playAction");
		if (MediaPlayerObject.getInstance().isNotPlaying()) {
			MediaUtils.createPlayerIfNotExist(false, getApplicationContext());
			MediaPlayerObject.getInstance().play(false);
		}
		// Si lecture demarrée
		if (MediaPlayerObject.getInstance().isPlaying()) {
			Utils.saveConfigurationPlaying(this);
		} else {
			// Si Position mise à jour
			Utils.saveConfigurationWhenChanged(this.getApplicationContext());
		}

		// Après démarrage de lecture car var MediaPlayerObject.isPlaying()
		// changée
		buildNotification();
		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
	}

	/**
	 * Mirrors playAction: it pauses only when playing, then saves either the paused or stopped
	 * state or the changed position, and refreshes the notification and listeners afterwards.
	 */
	private void pauseAction() {
		Logger.debug(TAG, "pauseAction");
		if (MediaPlayerObject.getInstance().isPlaying()) {
			MediaPlayerObject.getInstance().pause(false);
		}
		// Si lecture annulée
		if (MediaPlayerObject.getInstance().isNotPlaying()) {
			Utils.saveConfigurationPauseOrStopped(this);
		} else {
			// Si Position mise à jour
			Utils.saveConfigurationWhenChanged(this.getApplicationContext());
		}

		// Après annulation de lecture car var MediaPlayerObject.isPlaying() changée
		buildNotification();
		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
	}

	/**
	 * With the position below SHORT_TIME, for example 3000 ms, the saved position is zeroed and
	 * the previous song loads. At 12000 ms, playback pauses if it was running and the current song
	 * seeks to 0.
	 */
	private void skipToPreviousAction() {
		Logger.debug(TAG, "skipToPreviousAction");

		double currentPosition = MediaPlayerObject.getInstance().getCurrentPosition();
		if (currentPosition < SHORT_TIME) {
			Logger.debug(TAG, "onSkipToPrevious : " + currentPosition);
			Config.getInstance().setSongPosition(0);
			MediaPlayerObject.getInstance().previousSong(true);
		} else {
			Logger.debug(TAG, "onSkipToPrevious : " + currentPosition);
			if (MediaPlayerObject.getInstance().isPlaying()) {
				MediaPlayerObject.getInstance().pause(false);
			}
			MediaPlayerObject.getInstance().seekTo(true, 0);
		}

		buildNotification();
		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
	}

	private void skipToNextAction() {
		Logger.debug(TAG, "skipToNextAction");
		// The saved position is zeroed before advancing, as in the short-position branch of
		// skipToPreviousAction.
		Config.getInstance().setSongPosition(0);
		MediaPlayerObject.getInstance().nextSong(true);

		buildNotification();
		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
	}

	/**
	 * Unlike play, pause and skip, rewind and fast-forward only broadcast updated info and do not
	 * rebuild the notification.
	 */
	private void rewindAction() {
		Logger.debug(TAG, "rewindAction");
		MediaPlayerObject.getInstance().createPlayerC(false, this);

		MediaPlayerObject.getInstance().rewind(true);
		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
	}

	private void fastForwardAction() {
		Logger.debug(TAG, "fastForwardAction");
		MediaPlayerObject.getInstance().createPlayerC(false, this);
		MediaPlayerObject.getInstance().forward(true);

		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
	}

	/**
	 * The notification is removed before the service is asked to stop, which in turn leads to
	 * onDestroy.
	 */
	private void stopAction() {
		Logger.debug(TAG, "stopAction");
		MediaUtils.cancelNotification(this.getApplicationContext());
		if (MediaPlayerObject.getInstance().isPlaying()) {
			MediaPlayerObject.getInstance().pause(true);
		}

		MediaUtils.broadCastUpdateInfos(this.getApplicationContext());
		MediaUtils.stopMediaPlayerService(this.getApplicationContext());
	}

	/**
	 * Pauses a running player before seeking. No notification rebuild or info broadcast happens
	 * here.
	 */
	private void seekToAction(int position) {
		Logger.debug(TAG, "seekToAction");
		MediaPlayerObject.getInstance().createPlayerC(false, this);
		if (MediaPlayerObject.getInstance().isPlaying()) {
			MediaPlayerObject.getInstance().pause(false);
		}
		MediaPlayerObject.getInstance().seekTo(true, position);
	}

	/**
	 * Rating requests are only logged.
	 */
	private void setRatingAction() {
		Logger.debug(TAG, "setRatingAction");
	}

	/**
	 * Removes the notification and stops the player but leaves the service and the media session
	 * running.
	 */
	private void closeAction() {
		Logger.debug(TAG, "closeAction");
		MediaUtils.cancelNotification(this.getApplicationContext());
		MediaPlayerObject.getInstance().stop(true);
	}

	/**
	 * Only logs; the DESTROY broadcast does not stop the service.
	 */
	private void destroyAction() {
		Logger.debug(TAG, "destroyAction");
	}

	private void displayInfosAction() {
		Logger.debug(TAG, "displayInfosAction");

		// Refresh the notification
		buildNotification();
	}

	private void initMediaSessions() {
		mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
		// Create MediaSessions
		mediaSession = new MediaSession(getApplicationContext(), MediaPlayerService.class.getSimpleName());
		// Get MediaController from Session
		mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());
		// Each override calls super and then passes the request to the matching private action, so
		// session commands and broadcast commands follow a single path.
		mediaSession.setCallback(new MediaSession.Callback() {
			@Override
			public void onPlay() {
				super.onPlay();
				Logger.debug(TAG, "onPlay");
				playAction();
			}

			@Override
			public void onPause() {
				super.onPause();
				Logger.debug(TAG, "onPause");
				pauseAction();
			}

			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				Logger.debug(TAG, "onSkipToNext");
				skipToNextAction();
			}

			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				Logger.debug(TAG, "onSkipToPrevious");
				skipToPreviousAction();
			}

			@Override
			public void onFastForward() {
				super.onFastForward();
				Logger.debug(TAG, "onFastForward");
				fastForwardAction();
			}

			@Override
			public void onRewind() {
				super.onRewind();
				Logger.debug(TAG, "onRewind");
				rewindAction();
			}

			@Override
			public void onStop() {
				super.onStop();
				Logger.debug(TAG, "onStop");
				stopAction();
			}

			@Override
			public void onSeekTo(long position) {
				super.onSeekTo(position);
				Logger.debug(TAG, "onSeekTo :" + position);
				// The session delivers a long position; it is narrowed to int for seekToAction.
				seekToAction((int) position);
			}

			@Override
			public void onSetRating(Rating rating) {
				super.onSetRating(rating);
				Logger.debug(TAG, "onSetRating");
				setRatingAction();
			}
		});
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug(TAG, "onUnbind");

		// The release is guarded by the null check, so a later onDestroy does not release the
		// session twice.
		try {
			if (mediaSession != null) {
				mediaSession.release();
				mediaSession = null;
			}
		} catch (Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy");

		// Playback is paused before teardown so the player is left paused rather than running
		// without its service.
		if (MediaPlayerObject.getInstance().isPlaying()) {
			MediaPlayerObject.getInstance().pause(true);
		}

		if (headSetReceiver != null) {
			unregisterReceiver(headSetReceiver);
			headSetReceiver = null;
		}

		MediaGlobal.setMediaPlayerService(null);

		// Listening activities are told the service is going away before its own action receiver
		// is unregistered.
		BroadcastUtils.sendActionC(TAG, this, MediaSongActions.TO_ACTIVITY_DESTROY);

		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		// Exceptions from releasing the session or cancelling the notification are only logged, so
		// super.onDestroy is always reached.
		try {
			if (mediaSession != null) {
				mediaSession.release();
				mediaSession = null;
			}

			// Cancel Notification
			MediaUtils.cancelNotification(this.getApplicationContext());
		} catch (Exception e) {
			Logger.debug(TAG, "Exception :" + e);
		}

		// Call Super
		super.onDestroy();
	}
}
