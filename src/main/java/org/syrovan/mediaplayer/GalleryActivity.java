package org.syrovan.mediaplayer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.syrovan.config.Config;
import org.syrovan.utils.BroadcastUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.StringsUtils;
import org.syrovan.utils.Utils;

/**
 * Activity where there is a gallery of songs
 *
 */
public class GalleryActivity extends BaseActivity {
	private final static String TAG = GalleryActivity.class.getSimpleName();

	private static final  int GALLERY_MARGIN = 10;

	private int rootWidth;						/**< width of the root layout */
	private int rootHeight;						/**< height of the root layout */
	private LinearLayout rootLayout;			/**< root layout of the activity */
	private LinearLayout galleryView;			/**< linear layout to host the rows; there will be a secondary linear layout to host the images */
	private ImageView detailImageView;			/**< image on the detail part */
	private LinearLayout detailedTextsView;		/**< linear layout of the texts on the detail part*/

	private int numberOfRow;					/**< number of row of images */
	private int numberOfCols;					/**< number of columns of images */
	private int numberPerPage;					/**< number max of images that can be displayed */

	private ProgressDialog progressDialog = null;	/**< progress dialog while something not possible to do quickly is done */
	private String progressDialogSync = "progressDialogSync";	/**< synchronization object for the progress dialog */
	private int progressDialogCount = 0;		/**< number of progress dialog launched */

	private int smallPictureDimension = 0;		/**< number of pixels for the squared small picture */
	private int largePictureDimension = 0;		/**< number of pixels for the squared large picture */

	private int currentIndex = 0;				/**< index of the current index position that is being display regarding the page number and the maximum number of images that can be displayed */
	private int detailedIndex = 0;				/**< index of the image most detailed; from 0 to the number of songs */

	/**
	 * onCreate of the activity
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		setActionBar(R.string.gallery_title);

		rootLayout = findViewById(R.id.rootLayout);
		galleryView = findViewById(R.id.galleryView);
		detailImageView = findViewById(R.id.detailImageView);
		detailedTextsView = findViewById(R.id.detailedTextsView);
		ViewTreeObserver vto = rootLayout.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed first so the sizing below runs once; a later layout pass would
					// otherwise rebuild the gallery and reset the detail each time.
					rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Values only after view is created
					rootWidth = rootLayout.getWidth();
					rootHeight = rootLayout.getHeight();
					Logger.debug(TAG,"Root Width/Height :" + rootWidth + "/" + rootHeight);
					Logger.debug(TAG,"Detailed Texts Height :" + detailedTextsView.getHeight());
					smallPictureDimension = Config.getInstance().getSmallBitmapSize();
					// Example: a 1200-pixel-high root gives a large picture of 400 pixels, then
					// capped by the width less both margins and by the configured large bitmap
					// size.
					largePictureDimension = rootHeight / 3;
					if (largePictureDimension  > rootWidth - (2 * GALLERY_MARGIN)) {
						largePictureDimension = rootWidth - 2 * GALLERY_MARGIN;
					}
					if (largePictureDimension > Config.getInstance().getLargeBitmapSize()) {				// in order for only small icons, delete this to have bigger icons
						largePictureDimension = Config.getInstance().getLargeBitmapSize();
					}
					// Each small picture takes its size plus a margin on each side. Example: width
					// 1080, small size 150: (1080 - 20) / 170 = 6 columns.
					numberOfCols = (rootWidth - 2 * GALLERY_MARGIN) / (smallPictureDimension + 2 * GALLERY_MARGIN);
					// Rows fill what is left under the large picture and the detail texts; this
					// can be zero or negative on a short screen, and then no row is built.
					numberOfRow = (rootHeight - largePictureDimension - detailedTextsView.getHeight()) / (smallPictureDimension + 2 * GALLERY_MARGIN);
					numberPerPage = numberOfCols * numberOfRow;

					initDetail();
					int pageNumber = Config.getInstance().getPageNumber();
					// A stored page can be out of range once the list or the screen size has
					// changed, so it is reset to the first page before the items are shown.
					if ((pageNumber < 0) || (pageNumber > getLastPageNumber())) {
						Config.getInstance().setPageNumber(0);
						Utils.saveConfigurationWhenChanged(GalleryActivity.this);
					}
					displaySomeItems();
					displayDetail(Config.getInstance().getSongIndex());
				}
			});
		}
	}

	/**
	 * Show Progress Dialog : if not then the call should wait that the user leave the dialog in order to go ahead
	 */
	private void showProgressDialog() {
		// The count lets several background loads share one dialog: it is created on the first
		// call and closed only when the last load has ended.
		synchronized (progressDialogSync) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.app_name);
				progressDialog.setMessage(StringsUtils.getString(this, R.string.pleaseWait));
				progressDialog.setCancelable(false);

				progressDialog.show();
			}
			progressDialogCount ++;
		}
	}

	/**
	 * Dismiss the Progress Dialog; not possible if a some are still
	 */
	private void dismissProgressDialog() {
		synchronized (progressDialogSync) {
			// Every call must match one earlier showProgressDialog call, or the dialog stays up or
			// closes too early.
			progressDialogCount --;
			if ((progressDialog != null) && (progressDialogCount == 0)) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/// FIRST THE DETAIL

	/**
	 * Initialize all the fields of the detail
	 */
	private void initDetail() {
		TextView textView = findViewById(R.id.album);
		textView.setText("");
		textView = findViewById(R.id.artist);
		textView.setText("");
		textView = findViewById(R.id.title);
		textView.setText("");
		textView = findViewById(R.id.year);
		textView.setText("");
		textView = findViewById(R.id.genre);
		textView.setText("");
		textView = findViewById(R.id.pathname);
		textView.setText("");
	}

	/**
	 * Display some details of a song in the detail part
	 * @param index int with the position regarding the first song
	 */
	private void displayDetail(int index) {
		detailedIndex = index;
		MediaSong mediaSong = MediaSongsList.getInstance().get(index);
		if (mediaSong != null) {
			// The background task works on a clone, so later changes to the list entry do not
			// reach it while it runs.
			final MediaSong finalMediaSong = (MediaSong) mediaSong.clone();
			showProgressDialog();		// de plus, comme c'est un thread dedie on a ce bloquage

			@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... voids) {
					Logger.debug(TAG,"doInBackground");
					return finalMediaSong.getSizeBitmap(largePictureDimension);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					Logger.debug(TAG,"onPostExecute");
					// A null bitmap means no picture could be produced; a default icon is shown
					// instead.
					if (bitmap == null) {
						detailImageView.setImageResource(R.drawable.ic_vinyl_disk_red_96);
					} else {
						detailImageView.setImageBitmap(bitmap);
					}
					/// les textes maintenant
					TextView textView;
					// The texts are set with the picture after the load, so picture and texts
					// always belong to the same song.
					textView = findViewById(R.id.album);
					textView.setText((finalMediaSong.getAlbum()));
					textView = findViewById(R.id.artist);
					textView.setText(finalMediaSong.getArtist() + " / " + finalMediaSong.getAuthor());
					textView = findViewById(R.id.title);
					textView.setText(finalMediaSong.getCdTrackNumber() + " . " +  finalMediaSong.getTitle());
					textView = findViewById(R.id.year);
					textView.setText(finalMediaSong.getYear() + " / " + finalMediaSong.getDate());
					textView = findViewById(R.id.genre);
					textView.setText(finalMediaSong.getGenre());
					textView = findViewById(R.id.pathname);
					textView.setText(finalMediaSong.getPathname());
					dismissProgressDialog();
				}
			};
			task.execute();
		}
	}

	/// THEN THE GALLERY ITSELF

	/**
	 * Display an item; asynchronous interface because it can take a large amount of time
	 * @param index int with the number of the song in the list (from 0 to number of songs)
	 * @param rowToAddItemLineView LinearLayout to indicate the line where to add the item
	 * @return boolean TRUE if an item has been added
	 */
	private boolean displayItem(final int index, final LinearLayout rowToAddItemLineView) {
		boolean found = false;
		MediaSong mediaSong = MediaSongsList.getInstance().get(index);
		if (mediaSong != null) {
			final MediaSong finalMediaSong = (MediaSong) mediaSong.clone();
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			final ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.image_view, null);

			showProgressDialog();		// de plus, comme c'est un thread dedie on a ce bloquage
			@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... voids) {
					Logger.debug(TAG,"doInBackground");
					return finalMediaSong.getSizeBitmap(smallPictureDimension);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					Logger.debug(TAG,"onPostExecute");
					if (bitmap == null) {
						imageView.setImageResource(R.drawable.ic_vinyl_disk_red_72);
					} else {
						imageView.setImageBitmap(bitmap);
					}
					// Each click opens the detail of the song this image was built for.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.debug(TAG, "Index :" + index);
							displayDetail(index);
						}
					});
					rowToAddItemLineView.addView(imageView);
					dismissProgressDialog();
				}
			};
			task.execute();
			found = true;
		}
		return found;
	}

	/**
	 * Get the index of the first song we can display; it should be between 0 and (size of the list - 1)
	 * @return int with the index
	 */
	private int getFirstIndexFromPageNumber() {
		int index;
		index = Config.getInstance().getPageNumber() * (numberOfCols * numberOfRow);
		// A page that starts past the end of the list falls back to index 0.
		if ((index < 0) || (index >= MediaSongsList.getInstance().size())) {
			index = 0;
		}
		return index;
	}

	/**
	 * Get the number of numberPerPage for the current number of items to display
	 * @return int with the number of numberPerPage
	 */
	private int getNumberOfPages() {
		int numberOfPages;
		int size = MediaSongsList.getInstance().size();
		if ((size > 0) && (numberPerPage > 0)) {
			// Ceiling division. Example: 25 songs, 12 per page gives (24 / 12) + 1 = 3 pages.
			numberOfPages = ((size - 1) / numberPerPage) + 1;
		} else {
			// With an empty list or no room for any image, there are no pages.
			numberOfPages = 0;
		}
		return numberOfPages;
	}

	/**
	 * Get the last page number
	 * @return int with the last page number
	 */
	private int getLastPageNumber() {
		int numberOfPages = getNumberOfPages();
		if (numberOfPages > 0) {
			return numberOfPages - 1;
		} else {
			// The last page is 0 even when there are no pages, so page 0 is always valid.
			return 0;
		}
	}

	/**
	 * Show some images of the gallery; should be done on the thread dedicated to the main UI
	 */
	private void displaySomeItemsSync() {
		Logger.debug(TAG, "displaySomeItemsSync");
		galleryView.removeAllViews();
		currentIndex = getFirstIndexFromPageNumber();
		for (int i = 0; i < numberOfRow; i++) {
			LayoutInflater layoutInflater = LayoutInflater.from(GalleryActivity.this);
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.line_layout, null);
			for (int j = 0; j < numberOfCols; j++) {
				if (displayItem(currentIndex, linearLayout)) {
					currentIndex++;
				} else {
					// Setting i to numberOfRow also ends the outer loop once the songs run out,
					// after the partial row is added.
					i = numberOfRow;	// end of test; sortir de l'autre loop
					break;
				}
			}
			galleryView.addView(linearLayout);
		}
		ImageView leftButton = findViewById(R.id.leftButton);
		ImageView rightButton = findViewById(R.id.rightButton);
		// currentIndex is the index of the first song not displayed
		if (currentIndex < MediaSongsList.getInstance().size()) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean  onLongClick(View view) {
					Config.getInstance().setPageNumber(getLastPageNumber());
					Utils.saveConfigurationWhenChanged(GalleryActivity.this);
					displaySomeItems();
					return true;
				}
			});
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}
		// A long press on the left arrow jumps back to the first page.
		if (Config.getInstance().getPageNumber() > 0) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Config.getInstance().setPageNumber(0);
					Utils.saveConfigurationWhenChanged(GalleryActivity.this);
					displaySomeItems();
					return true;
				}
			});
		} else {
			leftButton.setVisibility(View.INVISIBLE);
		}
		Logger.debug(TAG, "displaySomeItemsSync Ends");
	}

	/**
	 * Show some images of the gallery; can be done everywhere
	 */
	private void displaySomeItems() {
		ImageView leftButton = findViewById(R.id.leftButton);
		ImageView rightButton = findViewById(R.id.rightButton);
		// Both arrows are hidden until the rebuild has worked out which ones apply.
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setVisibility(View.INVISIBLE);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The views must be changed on the UI thread; the extra thread only posts the
				// rebuild, so it runs after the current callback returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displaySomeItemsSync();
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Click on the left arrow of the gallery
	 * @param view View; not really used
	 */
	public void onClickLeft(View view) {
		Logger.debug(TAG, "onClickLeft");
		int pageNumber = Config.getInstance().getPageNumber();
		if (pageNumber > 0) {
			pageNumber--;
			Config.getInstance().setPageNumber(pageNumber);
			Utils.saveConfigurationWhenChanged(this);
			displaySomeItems();
		}
	}

	/**
	 * Locate the song being read in the gallery; change the page number if need be
	 * @param view View; not really used
	 */
	public void onClickLocate(View view) {
		Logger.debug(TAG, "onClickLocate");
		int index = Config.getInstance().getSongIndex();
		if ((index >= 0) && (numberPerPage > 0)) {
			// Example: song index 30 with 12 per page is on page 2.
			int pageNumber = index / numberPerPage;
			if (pageNumber != Config.getInstance().getPageNumber()) {
				Config.getInstance().setPageNumber(pageNumber);
				Utils.saveConfigurationWhenChanged(this);
				displaySomeItems();
			}
		}
	}

	/**
	 * Click on the right arrow of the gallery
	 * @param view View; not really used
	 */
	public void onClickRight(View view) {
		Logger.debug(TAG, "onClickRight");
		int pageNumber = Config.getInstance().getPageNumber();
		if (pageNumber < (getLastPageNumber())) {
			pageNumber++;
			Config.getInstance().setPageNumber(pageNumber);
			Utils.saveConfigurationWhenChanged(this);
			displaySomeItems();
		}
	}

	/**
	 * Click on the play arrow of the detail
	 * @param view View; not really used
	 */
	public void onClickPlay(View view) {
		Logger.debug(TAG, "onClickPlay");
		// The current player is stopped and deleted before the new song and position 0 are stored,
		// and the play broadcast is sent last.
		MediaPlayerObject.getInstance().stop(false);
		MediaPlayerObject.getInstance().deletePlayer(true);
		Config.getInstance().setSongIndexAndPathname(detailedIndex);
		Config.getInstance().setSongPosition(0);
		BroadcastUtils.sendActionToReceiver(TAG, this, MediaSongActions.TO_RECEIVER_PLAY);
	}

	/**
	 * Back pressed on the activity
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		Logger.debug(TAG, "onBackPressed");
		// The configuration, including the page number, is saved before the activity closes.
		Utils.saveConfigurationWhenChanged(this);
		super.onBackPressed();
	}
}
