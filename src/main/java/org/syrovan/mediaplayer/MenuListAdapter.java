/*
 * Supplies the rows of the popup menu, each showing an icon and a label, and builds every row
 * fresh on each getView call. Three parallel static arrays, indexed by row position, give each
 * row's menu id, label and icon, so they must keep the same length and order; getCount uses the
 * length of the id array. Every view in a row sends its clicks to the owning PopupDialogFragment,
 * which recovers the row position from the view id.
 */
package org.syrovan.mediaplayer;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.syrovan.utils.Logger;

public class MenuListAdapter implements ListAdapter {
	private final static String TAG = MenuListAdapter.class.getSimpleName();

    /**
     * Menu id for the last row. It is not a resource id, and the listener receives it to mean
     * leaving the menu.
     */
    public static int LEAVE = -1;
    public static int mediaPlayerMenuIds[] = {
        R.id.player,
        R.id.list,
        R.id.gallery,
        R.id.settings,
        R.id.about,
        LEAVE,
    };
    public static int mediaPlayerMenuStringIds[] = {
            R.string.player,
            R.string.list,
            R.string.gallery,
            R.string.settings,
            R.string.about,
            R.string.returntoapp,
    };
    
    public static int mediaPlayerIconsIds[] = {
        R.drawable.ic_play_arrow_white_36dp,
        R.drawable.ic_storage_white_36dp,
        R.drawable.ic_library_music_white_36dp,
    	R.drawable.ic_settings_white_36dp,
    	R.drawable.ic_music_note_white_36dp,
        R.drawable.ic_undo_white_36dp,
    };

    private Activity activity;
    private PopupDialogFragment popupDialogFragment;

    public MenuListAdapter(Activity activity, PopupDialogFragment popupDialogFragment){
    	this.activity = activity;
        this.popupDialogFragment = popupDialogFragment;
    }
    
	@Override
	public boolean areAllItemsEnabled() {
        Logger.debug(TAG, "areAllItemsEnabled");
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Observers are only logged and never kept, since the menu items are fixed.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
        Logger.debug(TAG, "registerDataSetObserver");		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		Logger.debug(TAG, "unregisterDataSetObserver");
	}

	@Override
	public int getCount() {
		return mediaPlayerMenuIds.length;
	}

	@Override
	public Object getItem(int position) {
        Logger.debug(TAG, "getItem");
		return null;
	}

	/**
	 * The row id is the menu id from mediaPlayerMenuIds, which is constant for each position; this
	 * matches hasStableIds returning true.
	 */
	@Override
	public long getItemId(int position) {
		return mediaPlayerMenuIds[position];
	}

	@Override
	public boolean hasStableIds() {
		Logger.debug(TAG, "hasStableIds");
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout rowLayout = new LinearLayout(getActivity());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        // View ids encode the row position: the row is position|0x100, the icon is position, and
        // the label is position|0x200. PopupDialogFragment keeps the low 8 bits, so all three map
        // back to the same row; e.g. row 3 gives 0x103, 3 and 0x203, each read as 3. This requires
        // positions below 256.
        rowLayout.setId((position|0x100));
        rowLayout.setOnClickListener(popupDialogFragment);

        ImageButton imgButton = new ImageButton(getActivity());

        TextView textView = new TextView(getActivity());
        
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Margins on LayoutParams are in pixels.
        textLayoutParams.leftMargin = 16;
        
        imgButton.setLayoutParams(buttonLayoutParams);
        imgButton.setImageResource(mediaPlayerIconsIds[position]);
        imgButton.setBackgroundResource(R.drawable.menu_black_button);imgButton.setId(position);
        
        textView.setLayoutParams(textLayoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(mediaPlayerMenuStringIds[position]);
        textView.setId((position|0x200));
        
        imgButton.setOnClickListener(popupDialogFragment);
        textView.setOnClickListener(popupDialogFragment);
        
        rowLayout.addView(imgButton);
        rowLayout.addView(textView);

		return rowLayout;
	}

	@Override
	public int getViewTypeCount() {
		Logger.debug(TAG, "getViewTypeCount");
		return 1;
	}

	@Override
	public boolean isEmpty() {
		Logger.debug(TAG, "isEmpty");
		return false;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    
}
