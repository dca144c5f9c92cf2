/*
 * Checks and requests the external-storage read and write permissions, caching a positive result
 * in a static flag that both grantPermission overloads share. Each call returns early if the flag
 * is already true. Otherwise it asks the platform whether both permissions are held and sets the
 * flag when they are; if not, it may launch the system permission request. That request is
 * answered asynchronously through the activity with request code MC_MANIFEST_PERMISSIONS, so the
 * first call returns false and a caller must call again, or set the flag through
 * setPermissionGranted, once the result arrives.
 */
package org.syrovan.mediaplayer.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.syrovan.utils.Logger;

public class GrantPermissions {
    // -------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------
    private static final String TAG = "GrantPermissions";

    // -------------------------------------------------------------------
    // Static local vars
    // -------------------------------------------------------------------
    private static Boolean permissionGranted = false;
    /**
     * Monitor object guarding the static permissionGranted flag for the reads and writes done
     * inside synchronized blocks.
     */
    private static String grantPermissionsLock = "grantPermissionsLock";


    /**
     * Returns true only when both permissions are already held. The Activity is what
     * ActivityCompat needs to show the request dialog.
     */
    public static Boolean grantPermission(Activity activity) {
        Logger.debug( TAG, "grantPermission Activity" );

        synchronized ( grantPermissionsLock ) {
            if ( permissionGranted ) return permissionGranted;
        }

        if ( activity == null ) return permissionGranted;

        // Check for permissions
        int hasWriteExternalStorage = ContextCompat.checkSelfPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int hasReadExternalStorage = ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE );

        // Both permissions must be granted; holding only one of them still falls through to the
        // request path.
        if ( hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED &&
                hasReadExternalStorage == PackageManager.PERMISSION_GRANTED ) {
            // We have all the permissions
            Logger.info( TAG, "All permissions available" );
            permissionGranted = true;
            return true;
        } else {
            // See if we can show the rationale for needing the permissions
            boolean showRationaleWriteExternalStorage = ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            boolean showRationaleReadExternalStorage = ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.READ_EXTERNAL_STORAGE );

            // When the platform says a rationale should be shown for either permission, no request
            // is made here and false is returned, so any explanation and later request are left to
            // the caller.
            if ( showRationaleWriteExternalStorage || showRationaleReadExternalStorage ) {
                // Do nothing!
            } else {
                // Ask for all permissions
                Logger.debug( TAG, "grantPermission requestPermissions" );
                // Asks for both permissions in one dialog; the outcome reaches the activity's
                // onRequestPermissionsResult under MC_MANIFEST_PERMISSIONS.
                ActivityCompat.requestPermissions( activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, MC_MANIFEST_PERMISSIONS );
            }
        }

        // The request outcome is not known yet, so false is returned even when a dialog was just
        // shown.
        return false;
    }


    /**
     * Follows the same flow as the Activity overload, but a plain Context can only check
     * permissions; the rationale check and the request happen only when the context is an
     * Activity.
     */
    public static Boolean grantPermission(Context context) {
        Logger.debug( TAG, "grantPermission Context" );

        synchronized ( grantPermissionsLock ) {
            if ( permissionGranted ) return permissionGranted;
        }

        if ( context == null ) return permissionGranted;

        // Check for permissions
        int hasWriteExternalStorage = ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int hasReadExternalStorage = ContextCompat.checkSelfPermission( context, Manifest.permission.READ_EXTERNAL_STORAGE );

        if ( hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED &&
                hasReadExternalStorage == PackageManager.PERMISSION_GRANTED ) {
            // We have all the permissions
            Logger.info( TAG, "All permissions available" );
            synchronized ( grantPermissionsLock ) {
                permissionGranted = true;
            }
            return true;
        } else {
            // A context that is not an Activity cannot host the permission dialog, so nothing is
            // requested and false is returned.
            if ( context instanceof Activity ) {
                Activity activity = (Activity) context;

                // See if we can show the rationale for needing the permissions
                boolean showRationaleWriteExternalStorage = ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                boolean showRationaleReadExternalStorage = ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.READ_EXTERNAL_STORAGE );

                if ( showRationaleWriteExternalStorage || showRationaleReadExternalStorage ) {
                    // Do nothing!
                } else {
                    // Ask for all permissions
                    Logger.debug( TAG, "grantPermission requestPermissions" );
                    ActivityCompat.requestPermissions( activity, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, MC_MANIFEST_PERMISSIONS );
                }
            }
        }

        return false;
    }

    /**
     * Request code that identifies this permission request in the activity's result callback.
     */
    public static final int MC_MANIFEST_PERMISSIONS = 1;


    // -------------------------------------------------------------------
    // Accessors/Mutators
    // -------------------------------------------------------------------
    public static Boolean getPermissionGranted() {
        synchronized ( grantPermissionsLock ) {
            return permissionGranted;
        }
    }

    /**
     * Lets other code record the outcome, for example after handling the permission result;
     * setting false makes the next grantPermission call check the platform again.
     */
    public static void setPermissionGranted(Boolean permissionGranted) {
        synchronized ( grantPermissionsLock ) {
            GrantPermissions.permissionGranted = permissionGranted;
        }
    }
}
