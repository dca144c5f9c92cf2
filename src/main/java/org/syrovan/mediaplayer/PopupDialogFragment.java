/*
 * Shows the app menu as a dialog pinned to the top-left of the screen at full width, with rows
 * supplied by MenuListAdapter. Clicks on a row's views come back to onClick(View), which turns the
 * view id into a menu id and passes it to the hosting activity through PopupDialogListener, then
 * dismisses the dialog. The host is looked up in onAttach; if it is not a listener, selections are
 * only logged.
 */
package org.syrovan.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.syrovan.utils.Logger;
import org.syrovan.utils.StyleUtils;

public class PopupDialogFragment extends DialogFragment  implements DialogInterface.OnClickListener, View.OnClickListener {
        
    private final static String TAG = PopupDialogFragment.class.getSimpleName();
    private PopupDialogListener popupDialogListener;
    private Dialog dialog=null;  
    
    public interface PopupDialogListener {
        void onPopupDialogSelection(DialogFragment dialog, int position);
    }
     
	public void setMenu(Activity activity) {
    	Logger.debug(TAG, "setMenu");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	try {
    		// If the activity does not implement the interface, the listener stays null and later
    		// clicks are logged instead of delivered.
    		popupDialogListener = (PopupDialogListener) activity;
        } catch (ClassCastException e) {
            Logger.error(TAG, "Activity must implement PopupDialogListener", e);
            popupDialogListener=null;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View returnValue = super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug(TAG, "onCreateView");
        // Moves the dialog window to the top-left corner, stretches it to the full width and keeps
        // the soft keyboard hidden.
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        layoutParams.x=0;
        layoutParams.y=0;
        getDialog().getWindow().setAttributes(layoutParams);
        return returnValue;
    }
  
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		Logger.debug(TAG, "show");
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StyleUtils.getAlertStyle(getActivity()));
        
        MenuListAdapter menuAdapter = new MenuListAdapter(getActivity(), this);

        builder.setIcon(R.drawable.ic_pod)
               .setTitle(R.string.app_name)
        	   .setAdapter(menuAdapter, this);
        dialog = builder.create();
        return dialog;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Logger.debug(TAG, "onClick :"+which);
	}

	@Override
	public void onClick(View v) {
		Logger.debug(TAG, "onClick : "+v.getId());
		int id=v.getId();
		// Keeping the low 8 bits removes the 0x100/0x200 flags set by MenuListAdapter; e.g. 0x203
		// becomes 3, the settings entry.
		id=(id&0xFF);
		if(id>=0 && id<MenuListAdapter.mediaPlayerMenuIds.length){
			id=MenuListAdapter.mediaPlayerMenuIds[id];
			if(popupDialogListener!=null){
				if(id==R.id.ic_pod || id==R.id.app_name) id=MenuListAdapter.LEAVE;
				popupDialogListener.onPopupDialogSelection(this, id);
			} else {
				Logger.error(TAG, "popupDialogListener is null");
			}
		}
		
		// The dialog is dismissed after every view click, whether or not a listener received the
		// selection.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}


}
