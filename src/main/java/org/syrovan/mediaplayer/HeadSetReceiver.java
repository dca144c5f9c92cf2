/*
 * Handles headset broadcasts: it shows a long toast with the device name and its new state when
 * that state differs from the last one seen, then saves the configuration as paused or stopped and
 * asks the service to pause if a song is playing. The last state is a static field shared by every
 * receiver instance.
 */
package org.syrovan.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.syrovan.utils.BroadcastUtils;
import org.syrovan.utils.StringsUtils;
import org.syrovan.utils.ToastUtils;
import org.syrovan.utils.Utils;

/**
 * A broadcast receiver used to detect if the headset is plugged or unplugged; it shows the change of state,
 * saves the configuration and pauses the play if a song is playing
 *
 */
public class HeadSetReceiver extends BroadcastReceiver {
	private static final String TAG = HeadSetReceiver.class.getSimpleName();

	/**
	 * -1 means no broadcast has been seen yet, so the first one only records the state.
	 */
	private static int previousHeadPhoneState = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// get the state
		if (intent != null) {
			String name = StringsUtils.getString(context, R.string.headset);
			String stateText = "";
			// A missing "state" extra counts as 0, like unplugged, but leaves the text empty.
			int state = 0;
			if (intent.hasExtra("state")) {
				state = intent.getIntExtra("state", 0);
				if (state == 0) {
					stateText = StringsUtils.getString(context, R.string.unplugged);
				} else if (state == 1) {
					stateText = StringsUtils.getString(context, R.string.plugged);
				} else {
					stateText = StringsUtils.getString(context, R.string.unknown);
				}
			}
			if (intent.hasExtra("name")) {
				name = intent.getStringExtra("name");
			}
			if (intent.hasExtra("microphone")) {
				int microphone = intent.getIntExtra("microphone", 0);
				if (microphone == 0) {
					StringsUtils.getString(context, R.string.withoutmicrophone);
				} else if (microphone == 1) {
					StringsUtils.getString(context, R.string.withmicrophone);
				} else {
					StringsUtils.getString(context, R.string.unknownmicrophone);
				}
			}
			// Example: previous 1, now 0 gives a toast of the name plus "unplugged"; previous 0,
			// now 0 gives nothing.
			if ((previousHeadPhoneState != -1) && (previousHeadPhoneState != state)) {
				ToastUtils.showLongC(context, name + " " + stateText);
			}
			previousHeadPhoneState = state;
		}
		// This runs on every broadcast, even with a null intent, so plugging in also pauses
		// playback.
		Utils.saveConfigurationPauseOrStopped(context);
		if (MediaPlayerObject.getInstance().isPlaying()) {
			BroadcastUtils.sendActionC(TAG, context, MediaSongActions.TO_SERVICE_PAUSE);
		}
	}
}
