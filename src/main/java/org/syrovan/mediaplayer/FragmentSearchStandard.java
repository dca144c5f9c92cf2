/*
 * Shows the songs that match the query given to setSearchQueryInfos as rows, each with a picture
 * and the album, title, artist and year, adding eight rows at a time as the list is scrolled.
 * displayResults clears the list and calls addSomeRow, which calls fillOneRow repeatedly; each
 * call asks MediaSongsList for the next matching index, until eight rows are queued or nothing
 * more is found. Each row's picture is fetched on an AsyncTask, and the row is added to the list
 * in onPostExecute. When the eighth row of a batch is added, a trailer progress bar is appended;
 * the touch and scroll listeners click it once it shows, which loads the next batch starting from
 * the index after that row. A shared counter keeps one blocking progress dialog open while any row
 * task is pending, and tapping a picture sends that song's position to the hosting activity.
 */
package org.syrovan.mediaplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.syrovan.utils.Logger;
import org.syrovan.utils.StringsUtils;

public class FragmentSearchStandard extends FragmentSearchAbstract{
	
	// DEFAULT_MAXIMUM : count nb of elements to display each time.
	private static final int DEFAULT_MAXIMUM = 8;
	// MAX_BITMAP_SIZE : if screen resolution is very high, do not use too much RAM !
	private static int MAX_BITMAP_SIZE = 256;
	// MIN_QUERY_LENGTH : if query length < MIN_QUERY_LENGTH , no search
	private static int MIN_QUERY_LENGTH = 3;
	
    private static final String TAG = "FragmentSearchStandard";
	
    //listener : to forward action data to hosting activity
    private OnSearchResultListener searchResultListener;
    // query
    private String query = null;
    // infos on hosting activity used to compute elements size
    private int rootWidth = 0;
    private int rootHeight = 0;
    /**
     * Side of the square picture requested for each row, set by displayResults to two fifths of
     * rootWidth capped at MAX_BITMAP_SIZE; while rootWidth is still 0 it is 0.
     */
    private int pictureDimension = 0;
    // scrollview view used for lazy loading
    private ScrollView scrollView;
    // linear layout used to add results
    private LinearLayout searchLinesLinearLayout;
    // progress bars used to detect scroll view bottom reach
    private ProgressBar progressBar;
    private ProgressDialog progressDialog = null;
    /**
     * Lock guarding progressDialog and progressDialogCount, which are used by showProgressDialog,
     * dismissProgressDialog and onDestroyView.
     */
    private String progressDialogSync = "progressDialogSync";
    /**
     * Number of row tasks started by fillOneRow whose onPostExecute has not yet called
     * dismissProgressDialog; the dialog closes when this returns to 0.
     */
    private int progressDialogCount = 0;

    /**
     * Has to be called before onActivityCreated, because displayResults there reads query and
     * rootWidth and shows nothing while query is null or shorter than MIN_QUERY_LENGTH.
     */
    @Override
    public void setSearchQueryInfos(String query,int rootWidth,int rootHeight){    	
    	Logger.debug(TAG, "setSearchQueryInfos :" + query + " / " + rootWidth);
    	this.query = query;
    	this.rootWidth = rootWidth;
    	this.rootHeight = rootHeight;
    }    
    /**
     * onCreate : called when the fragment is created
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        if (savedInstanceState != null)
        	Logger.debug(TAG, "onCreate : " + savedInstanceState.getString(QUERY_STRING));
            
        super.onCreate(savedInstanceState);
    }   
	/**
     * onAttach : for searchResultListener
     */
	@Override
	public void onAttach(Activity activity){
        Logger.debug(TAG, "onAttach Activity");
        super.onAttach(activity);
        
        // Make sure that hosting activity implemented our search results interface callback
	    try{
	    	// The cast fails for any activity that does not implement OnSearchResultListener; it
	    	// is rethrown with a message naming that activity, so a wrong host fails at attach
	    	// time rather than on the first picture tap.
	    	searchResultListener = (OnSearchResultListener) activity;
	    } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSearchResultListener");
        }   
	}
	/**
     * onCreateView : returns view loaded from layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {
    	Logger.debug(TAG, "onCreateView");

        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_search_standard, viewgroup, false);
    }
    /**
     * onActivityCreated : displays the results and sets up lazy loading on scroll
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) 
        	Logger.debug(TAG, "onActivityCreated : " + savedInstanceState.getString(QUERY_STRING));
             	
        // Runs before scrollView is looked up, so the first batch is queued before the
        // lazy-loading listeners below exist; those listeners drive the later batches.
        displayResults(0);      
        
        scrollView = getActivity().findViewById(R.id.scrollView);
		// Touches are watched as well as scroll changes, so a trailer that is already on screen is
		// acted on when the user touches the list, even if the list does not scroll.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (isViewPartVisible(progressBar)) {
					// reach bottom
			    	Logger.debug(TAG, "Last View Visible");
			    	if (progressBar != null) {
			    		Logger.debug(TAG, "Last View Visible simulate click");
			    		// simulate a click so that the trailer's onClick() loads more rows
			    		ProgressBar trailer = progressBar;
			    		// progressBar is cleared before the click so that the frequent touch and
			    		// scroll events that follow see null and do not load the same batch twice.
			    		progressBar = null;
						trailer.performClick();
					} else
						Logger.debug(TAG, "Last View Visible nothing to click");
				    
				}
				// Returning false leaves the event unconsumed, so the ScrollView still scrolls as
				// usual.
				return false;
			}
		});
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {  
	        @Override
	        public void onScrollChanged()
	        {
	        	Logger.debug(TAG, "onScrollChanged");
				if (isViewPartVisible(progressBar)) {
					// reach bottom
			    	Logger.debug(TAG, "Last View Visible");
			    	if (progressBar != null) {
			    		Logger.debug(TAG, "Last View Visible simulate click");
			    		// simulate a click so that the trailer's onClick() loads more rows
			    		ProgressBar trailer = progressBar;
			    		// Same guard as in the touch listener: clearing the field first means one
			    		// trailer loads only one batch.
			    		progressBar = null;
						trailer.performClick();
					} else
						Logger.debug(TAG, "Last View Visible nothing to click");
				    
				}
	        }
		});     

    }
    /**
     * onDestroyView
     */
    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        // The dialog is shown on the activity window, so it is closed here as the view goes away
        // instead of being left on screen.
        synchronized (progressDialogSync) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        super.onDestroyView();
    }
    /**
     * onDetach
     */
    @Override
    public void onDetach() { 
    	Logger.debug(TAG, "onDetach");
        super.onDetach();
	}
    /**
     * onDestroy
     */
    @Override
    public void onDestroy() { 
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
	}
    
    private boolean isViewPartVisible(View targetView) {		
	    if (targetView == null || scrollView == null)
	        return false;
	    Rect rect = new Rect();
	    scrollView.getHitRect(rect);
	    // getLocalVisibleRect overwrites rect with the part of targetView that is on screen and
	    // returns true when any of it is, so a trailer showing by a single pixel counts as
	    // reached.
	    if (targetView.getLocalVisibleRect(rect))
	        return true;
	    return false;
	}
	/**
	 * Stricter than isViewPartVisible: true only when the whole view lies strictly inside the
	 * scroll view's drawing rect, comparing its Y in its parent with the scrolled bounds; with
	 * bounds 0..800, a view at Y 750 with height 40 ends at 790 and gives true, while height 60
	 * gives false.
	 */
	private boolean isViewVisible(View targetView) {		
	    if (targetView == null || scrollView == null)
	        return false;
	    
	    Rect scrollBounds = new Rect();
	    scrollView.getDrawingRect(scrollBounds);
	    
	    float top = targetView.getY();
	    float bottom = top + targetView.getHeight();
	 
	    if (scrollBounds.top < top && scrollBounds.bottom > bottom)
	        return true;
	 
	    return false;
	}
	/**
	 * Returns -1 when there is no activity, no list layout or no usable query; otherwise returns
	 * what addSomeRow gives for the first batch.
	 */
	private int displayResults(int start) {
    	Logger.debug(TAG, "displayResults");
    	if (getActivity() == null) { 
    		Logger.debug(TAG, "displayResults getActivity() is null");
    		return -1; 
    	}   
        searchLinesLinearLayout = getActivity().findViewById(R.id.searchLines);
        if (searchLinesLinearLayout == null) {
        	Logger.debug(TAG, "displayResults searchLinesLinearLayout is null");
        	return -1;
        }    	
        Logger.debug(TAG, "TableLayout width : " + searchLinesLinearLayout.getWidth());    

        // For rootWidth 480 this gives 192; for 1080 it gives 432, which the cap below lowers to
        // 256.
        pictureDimension = 2 * rootWidth / 5;
        // optimisation because some pictures are too big !
        if (pictureDimension > MAX_BITMAP_SIZE)
        	pictureDimension = MAX_BITMAP_SIZE;
        
        if (query == null) {
        	Logger.debug(TAG, "displayResults query is null");
        	return -1;
        }    	
        // length of query 
        if (query.length() < MIN_QUERY_LENGTH) {
        	Logger.debug(TAG, "displayResults query length < " + MIN_QUERY_LENGTH);
        	return -1;
        }
        // Clearing first keeps a repeated call from appending a second copy of the results.
        searchLinesLinearLayout.removeAllViews();

        start = addSomeRow(start,DEFAULT_MAXIMUM);
        
		Logger.debug(TAG, "displayResults Result : " + start);
        
    	return start;
    }
    /**
     * Queues up to maximum rows, each search starting just after the previous match, and returns
     * -1 as soon as a search finds nothing.
     */
    private int addSomeRow(int start,int maximum) {	
		Logger.debug(TAG, "addSomeRow :" + start + "/" + maximum);
		if (getActivity() == null) return -1;
		int nbDisplayed = 0;
		int result = -1;
		while (nbDisplayed < maximum) {	
			result = fillOneRow(start,maximum,nbDisplayed);
			if (result < 0) break;
			start = result + 1;
			nbDisplayed++;
		}
		// Only a batch that filled all maximum slots gets here with result >= 0; result then
		// becomes the index after the last match, so a last match at 40 returns 41.
		if (result >= 0)
			result++;
		Logger.debug(TAG, "addSomeRow Result : " + result);
		return result;
    }
    /**
     * Returns the index that searchMediaSong finds from start, or -1 if there is none; the row
     * itself is built later on the UI thread, so this returns before the row is on screen.
     * nbDisplayed is the row's place in its batch.
     */
    private int fillOneRow(final int start,final int maximum,int nbDisplayed) {
		Logger.debug(TAG, "fillOneRow :" + start + "/" + maximum);
		if (getActivity() == null) return -1;
    	final int indexFound = MediaSongsList.getInstance().searchMediaSong(query,start);
		if (indexFound < 0) {
			Logger.debug(TAG, "fillOneRow nothing found from " + start);
			return -1;
		}
		// Each call here is matched by dismissProgressDialog in onPostExecute, so the dialog stays
		// up until every queued picture has loaded.
		showProgressDialog();
		final LinearLayout horizontalLayout = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_search_line, null);
		// A final copy is needed because the anonymous task can only capture final locals.
		final int finalNbDisplayed = nbDisplayed;

		// as getting picture can take some time, perform it asynchronously
		new AsyncTask<Void, Void, Bitmap>() {
			// Set in doInBackground and read in onPostExecute, which runs after doInBackground
			// returns.
			MediaSong mediaSong = null;
			@Override
			protected Bitmap doInBackground(Void... params) {	
				mediaSong = MediaSongsList.getInstance().get(indexFound);					
				return mediaSong.getSizeBitmap(pictureDimension);
				
			}
		    @Override
		    protected void onPostExecute(Bitmap bitmap) {
		    	if (getActivity() == null) return;
		    	ImageView imageView = horizontalLayout.findViewById(R.id.galleryImageView);
				if (bitmap == null)
					imageView.setImageResource(R.drawable.ic_vinyl_disk_red_96);
				else 
					imageView.setImageBitmap(bitmap);
		    	
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (searchResultListener != null) {
			   		    	// On click the song is looked up again at the found index, and it is
			   		    	// used only when that lookup returns a song.
			   		    	MediaSong mediaSong = MediaSongsList.getInstance().get(indexFound);
			   		    	if (mediaSong != null) {		
			       				// pass back selected item to hosting activity 
			   		    		searchResultListener.onQueryResult(v,mediaSong.getPosition());
			   		    	}
						}
					}
				});
				TextView textView = horizontalLayout.findViewById(R.id.artistInfosView);
				String infos = StringsUtils.getString(getActivity(), R.string.album) +  StringsUtils.getString(getActivity(), R.string.separator)
        				+ mediaSong.getAlbum() + "\n"
        				+ StringsUtils.getString(getActivity(), R.string.title) +  StringsUtils.getString(getActivity(), R.string.separator)
        				+ mediaSong.getTitle() + "\n"
        				+ StringsUtils.getString(getActivity(), R.string.artist) +  StringsUtils.getString(getActivity(), R.string.separator)
        				+ mediaSong.getArtist()+ "\n"
        				+ StringsUtils.getString(getActivity(), R.string.year) +  StringsUtils.getString(getActivity(), R.string.separator)
        				+ mediaSong.getYear();
				textView.setText(infos);	   
				// Rows are added when their picture is ready, not at the moment they were queued.
				searchLinesLinearLayout.addView(horizontalLayout);
				
				// add the progress bar for detecting end of view	
		    	if (finalNbDisplayed == maximum - 1)
		    		fillTrailer(indexFound + 1);
				dismissProgressDialog();
		    }
		}.execute();	
		return indexFound;
    }
    /**
     * start is the index after the batch's last row, where the next search begins.
     */
    private void fillTrailer(final int start) {
    	Logger.debug(TAG, "fillTrailer");
		if (getActivity() == null) return;
		final LinearLayout horizontalLayout = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_search_progress, null);
		progressBar = horizontalLayout
				.findViewById(R.id.progressBar);
		searchLinesLinearLayout.addView(horizontalLayout);
		progressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared here too, so a real tap on the bar, and not only the listeners'
				// simulated click, also loads a single batch.
				progressBar = null;
		    	v.setVisibility(View.GONE);
				v.setOnClickListener(null);				 
				// removeViewInLayout drops the trailer without requesting a new layout itself; the
				// addView calls for the rows that follow request it.
				searchLinesLinearLayout.removeViewInLayout(horizontalLayout);		
				// The return value is not kept; the next trailer is added by the row code once
				// this batch fills.
				addSomeRow(start,DEFAULT_MAXIMUM);
				
			}
		});    		    	
    }
	/**
	 * Creates and shows the dialog only when none is open, and counts every call;
	 * setCancelable(false) stops the user from closing it while rows load.
	 */
	private void showProgressDialog() {
		synchronized (progressDialogSync) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());	
				progressDialog.setTitle(R.string.app_name);
				progressDialog.setMessage(StringsUtils.getString(getActivity(),R.string.pleaseWait));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			progressDialogCount++;
		}
	}	
	private void dismissProgressDialog() {
		synchronized (progressDialogSync) {
			--progressDialogCount;
			if (progressDialog != null) {           
				// Closes only when the last pending row reports back; for example, three queued
				// rows give a count of 3, and the dialog goes away on the third call.
				if (progressDialogCount == 0) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	}
}
