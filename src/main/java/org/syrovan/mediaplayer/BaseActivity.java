/*
 * Common base for the app's screens. onResume loads the configuration on the calling thread and
 * the song list on a background task, but only once permissions are granted. onStop stores the
 * player's current position in Config and then saves the configuration if it changed. The action
 * bar's home button opens a PopupDialogFragment. Its selection comes back through
 * onPopupDialogSelection, which starts the chosen screen for a result unless this activity already
 * is that screen.
 */
package org.syrovan.mediaplayer;

import static org.syrovan.constantes.Constantes.REQUEST_ABOUT;
import static org.syrovan.constantes.Constantes.REQUEST_GALLERY;
import static org.syrovan.constantes.Constantes.REQUEST_LIST;
import static org.syrovan.constantes.Constantes.REQUEST_PLAYER;
import static org.syrovan.constantes.Constantes.REQUEST_SETTINGS;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;

import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.mediaplayer.permission.GrantPermissions;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

public abstract class BaseActivity extends Activity implements PopupDialogFragment.PopupDialogListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");

        // Without the permission nothing is loaded, yet super.onResume still runs.
        if (GrantPermissions.getPermissionGranted()) {
            MCStorage storage = new MCStorage();
            // The configuration is read before the task below starts. The song list is read on a
            // background thread, so onResume does not wait for it.
            storage.deSerializeConfigurationOnce(getApplicationContext());

            // The Boolean result is never consumed; there is no onPostExecute.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Logger.debug(TAG, "onResume doInBackground");
                    MCStorage storage = new MCStorage();
                    storage.deSerializeSongsListOnce(getApplicationContext());
                    return true;
                }

            }.execute();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "onStop");

        // The cast truncates toward zero, so a position of 1234.9 is stored as 1234.
        double position = MediaPlayerObject.getInstance().getCurrentPosition();
        Config.getInstance().setSongPosition((int) position);

        // Must come after setSongPosition so the saved configuration includes the new position.
        Utils.saveConfigurationWhenChanged(this);

        super.onStop();
    }

    @Override
    public void onPopupDialogSelection(DialogFragment dialog, int menu) {
        Logger.debug(TAG, "onPopupDialogSelection");
        Intent intent;
        // menu is a menu item id. Ids other than the five handled are ignored, and choosing the
        // screen already shown starts nothing.
        switch (menu) {
            case R.id.settings:
                if (!(BaseActivity.this instanceof SettingsActivity)) {
                    intent = new Intent(BaseActivity.this, SettingsActivity.class);
                    startActivityForResult(intent, REQUEST_SETTINGS);
                }
                break;
            case R.id.list:
                if (!(BaseActivity.this instanceof ListActivity)) {
                    intent = new Intent(BaseActivity.this, ListActivity.class);
                    startActivityForResult(intent, REQUEST_LIST);
                }
                break;
            case R.id.about:
                if (!(BaseActivity.this instanceof AboutActivity)) {
                    intent = new Intent(BaseActivity.this, AboutActivity.class);
                    startActivityForResult(intent, REQUEST_ABOUT);
                }
                break;
            case R.id.player:
                if (!(BaseActivity.this instanceof MediaPlayerActivity)) {
                    intent = new Intent(BaseActivity.this, MediaPlayerActivity.class);
                    startActivityForResult(intent, REQUEST_PLAYER);
                }
                break;
            case R.id.gallery:
                if (!(BaseActivity.this instanceof GalleryActivity)) {
                    intent = new Intent(BaseActivity.this, GalleryActivity.class);
                    startActivityForResult(intent, REQUEST_GALLERY);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.debug(TAG, "onOptionsItemSelected : " + item.getItemId());

        if (item != null) {
            // Only the home button is handled; other items return false so normal menu processing
            // continues.
            if (item.getItemId() == android.R.id.home) {
                Logger.debug(TAG, "Menu Popup");
                PopupDialogFragment popupDialogFragment = new PopupDialogFragment();
                popupDialogFragment.setMenu(BaseActivity.this);
                popupDialogFragment.show(getFragmentManager(), "PopupDialogFragment");
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a menu icon in place of the up arrow; taps on it reach onOptionsItemSelected as
     * android.R.id.home. Without an action bar this does nothing.
     */
    public void setActionBar(int rId) {
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayUseLogoEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);
            getActionBar().setTitle(rId);
            getActionBar().setIcon(R.drawable.ic_pod);
        }
    }
}
