/*
 * Resolves a string resource by id through an Activity or a Context and never returns null: any
 * failure gives readable placeholder text instead.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class StringsUtils {

    private static final String TAG = StringsUtils.class.getSimpleName();

    public static String getString(Activity activity, int resId) {
        Resources resources;
        String sResult = null;
        try {
            resources = activity.getResources();
            if (resources != null) {
                sResult = resources.getString(resId);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getString : " + e);
        }
        // Fallback example: resId 42 gives "String Id '42' Not Found".
        return (sResult != null) ? sResult : String.format("String Id '%d' Not Found", resId);
    }

    public static String getString(Context context, int resId) {
        Resources resources;
        String sResult = null;
        try {
            resources = context.getResources();
            if (resources != null) {
                sResult = resources.getString(resId);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getString : " + e);
        }
        return (sResult != null) ? sResult : String.format("String Id '%d' Not Found", resId);
    }
}
