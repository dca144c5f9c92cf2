/*
 * On creation it starts the media player service with FROM_ACTIVITY. On start it launches the
 * media player activity and finishes itself.
 */
package org.syrovan.mediaplayer;

import android.os.Bundle;

import org.syrovan.utils.Logger;
import org.syrovan.utils.MediaUtils;

public class FinishActivity extends BaseActivity {
    private static final String TAG = FinishActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_layout);

        MediaUtils.createMediaPlayerService(getApplicationContext(), MediaSongActions.FROM_ACTIVITY);
    }

    @Override
    public void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
        MediaUtils.createMediaPlayerActivity(getApplicationContext());
        // Finishing right after the launch keeps this screen out of the back stack.
        finish();
    }
}
