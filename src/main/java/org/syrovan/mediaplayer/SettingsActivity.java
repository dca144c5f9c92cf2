/*
 * Edits the scan directories, two bitmap sizes and a cache size. Once the root layout is first
 * measured, it records the screen size as portrait dimensions and fills the fields from Config. On
 * back, each field is parsed, clamped and written to Config, and the configuration is saved if it
 * changed, before the activity closes.
 */
package org.syrovan.mediaplayer;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

public class SettingsActivity extends BaseActivity {
	private static final String TAG = SettingsActivity.class.getSimpleName();

    private LinearLayout rootLayout;
    private int rootHeight;
    private int rootWidth;
    private int portraitHeight;
    private int portraitWidth;
    
	private static final int MIN_CACHE_SIZE = 16;
	private static final int MAX_CACHE_SIZE = 64;
	private static final int MIN_BITMAP_SIZE = 48;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_settings);
        setActionBar(R.string.settings_title);
        
    	rootLayout = findViewById(R.id.rootLayout);
    	ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
    	if (viewTreeObserver.isAlive()) {
		    // The root size is known only after layout, so the fields are filled from this
		    // listener.
		    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            // The listener removes itself first so that the sizes are read only once.
		            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            rootWidth = rootLayout.getWidth();
		            rootHeight = rootLayout.getHeight();
		        	// The larger side is always taken as the portrait height, whatever the current
		        	// orientation, so the size limits do not change with rotation.
		        	if(rootHeight>rootWidth){
		        		portraitHeight=rootHeight;
		        		portraitWidth=rootWidth;
		        	} else {
		        		portraitHeight=rootWidth;
		        		portraitWidth=rootHeight;
		        	}
		            showValues();
		         }
		    });
		}
	}	
	
	public void showValues(){
        ((EditText) findViewById(R.id.directories)).setText(Config.getInstance().getDirectories());   	
        ((EditText) findViewById(R.id.smallBitmapSize)).setText(Config.getInstance().getSmallBitmapSize().toString());
        ((EditText) findViewById(R.id.largeBitmapSize)).setText(Config.getInstance().getLargeBitmapSize().toString());
        ((EditText) findViewById(R.id.poolSize)).setText(Config.getInstance().getCacheSize().toString());
	}
	
	public void retrieveValues(){
        EditText editText = findViewById(R.id.directories);
        Config.getInstance().setDirectories(editText.getText().toString());   	
       
        String strSmallBitmapSize = ((EditText) findViewById(R.id.smallBitmapSize)).getText().toString();
        try{
        	Integer smallBitmapSize = Integer.parseInt(strSmallBitmapSize);
        	// The value is raised to at least 48 and then capped at a third of the portrait width,
        	// so the cap applies last. E.g. a width of 1080 allows at most 360, so 500 is stored
        	// as 360. This relies on the layout listener having set portraitWidth.
        	if(smallBitmapSize<MIN_BITMAP_SIZE) smallBitmapSize=MIN_BITMAP_SIZE;
        	//Can't take more than a third of the page
        	if(smallBitmapSize>portraitWidth/3) smallBitmapSize=portraitWidth/3;
        	Config.getInstance().setSmallBitmapSize(smallBitmapSize);
        } catch(Exception e){
        	// Non-numeric input throws NumberFormatException, which is caught here, and the stored
        	// value stays unchanged.
        	Logger.error(TAG, "Exception :"+e);
        }
        
        String strLargeBitmapSize = ((EditText) findViewById(R.id.largeBitmapSize)).getText().toString();
        try{
        	Integer largeBitmapSize = Integer.parseInt(strLargeBitmapSize);
        	if(largeBitmapSize<MIN_BITMAP_SIZE) largeBitmapSize=MIN_BITMAP_SIZE;
        	//Can't take more than a third of the page
        	if(largeBitmapSize>portraitHeight/3) largeBitmapSize=portraitHeight/3;
        	Config.getInstance().setLargeBitmapSize(largeBitmapSize);
        } catch(Exception e){
        	Logger.error(TAG, "Exception :"+e);
        }
        
        String strPoolSize = ((EditText) findViewById(R.id.poolSize)).getText().toString();
        try{
        	Integer poolSize = Integer.parseInt(strPoolSize);
        	// The cache size is kept between 16 and 64, e.g. 100 becomes 64.
        	if(poolSize<MIN_CACHE_SIZE) poolSize=MIN_CACHE_SIZE;
        	if(poolSize>MAX_CACHE_SIZE) poolSize=MAX_CACHE_SIZE;
        	Config.getInstance().setCacheSize(poolSize);
        } catch(Exception e){
        	Logger.error(TAG, "Exception :"+e);
        }
	}
	
	/**
	 * Handle "back" button press
	 */
	@Override
	public void onBackPressed() {
		// The fields are written to Config before saving, and both steps happen before the
		// activity finishes.
		retrieveValues();
		Utils.saveConfigurationWhenChanged(this);
		super.onBackPressed();
	}
}
