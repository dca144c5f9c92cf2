package org.syrovan.mediaplayer;

import android.widget.TextView;

/**
 * Gives access to the text view where the status is written
 *
 */
public interface IMediaPlayer {
	/**
	 * Returns the view where the status text is written.
	 */
	TextView getStatus();
}
