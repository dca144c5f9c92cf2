package org.syrovan.mediaplayer;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.syrovan.config.Config;
import org.syrovan.utils.BroadcastUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

/**
 * Activity where there is a list of song
 *
 */
public class ListActivity extends BaseActivity implements MediaClickListener {
	private final static String TAG = ListActivity.class.getSimpleName();

	private int rootWidth;							/**< width of the root layout */
	private int rootHeight;							/**< height of the root layout */
	private LinearLayout rootLayout;				/**< root layout of the activity */

	private RecyclerView recyclerView;
	private MediaSongAdapter mediaSongAdapter;

	/**
	 * onCreate of the activity
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		setActionBar(R.string.list_title);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		recyclerView = findViewById(R.id.recyclerView);
		// The adapter is given the full display size, not the size of the root layout.
		mediaSongAdapter = new MediaSongAdapter(width, height);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, this));
		recyclerView.setAdapter(mediaSongAdapter);
		// The number of item views kept off screen comes from the configuration.
		recyclerView.setItemViewCacheSize(Config.getInstance().getCacheSize());
		rootLayout = findViewById(R.id.rootLayout);
		// Opens the list at the stored song number, so the current song is in view.
		recyclerView.scrollToPosition(Config.getInstance().getSongNumber());
		ViewTreeObserver vto = rootLayout.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed first so the size is read only once, after the first layout.
					rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Values only after view is created
					rootWidth = rootLayout.getWidth();
					rootHeight = rootLayout.getHeight();
				}
			});
		}
	}

	/**
	 * Call back to handle the click on a particular song
	 * @param view  View
	 * @param position int
	 */
	@Override
	public void onClick(View view, int position) {
		Logger.debug(TAG, "Position :" + position);
		MediaPlayerObject.getInstance().stop(false);
		MediaPlayerObject.getInstance().deletePlayer(true);
		// The current player is stopped and deleted before the new song and position 0 are stored;
		// the play broadcast is sent last.
		Config.getInstance().setSongIndexAndPathname(position);
		Config.getInstance().setSongPosition(0);
		BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_PLAY);
	}

	/**
	 * Only logs the position
	 * @param view View
	 * @param position int
	 */
	@Override
	public void onLongClick(View view, int position) {
		Logger.debug(TAG, "Position :" + position);
	}

	/**
	 * Back pressed on the activity
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		Logger.debug(TAG, "onBackPressed");
		// The configuration is saved before the activity closes.
		Utils.saveConfigurationWhenChanged(this);
		super.onBackPressed();
	}

}
