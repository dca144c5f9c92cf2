/*
 * Shows short or long toasts from either a literal string or a string resource id. Each public
 * method delegates to a private helper chosen by whether an Activity or a Context was passed, and
 * by the duration it needs.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class ToastUtils {

    private static final String TAG = "ToastUtils";

    /**
     * The Activity variants build the toast with the application context, while the Context
     * variants use the context exactly as given.
     */
    private static void showA(Activity activity, int resId, int delay) {
        // Unlike StringsUtils there is no fallback here, so an unknown id throws from getString
        // before any toast is shown.
        String message = activity.getResources().getString(resId);
        Toast.makeText(activity.getApplicationContext(), message, delay).show();
    }

    private static void showC(Context context, int resId, int delay) {
        Resources resources = context.getResources();
        String sMessage = resources.getString(resId);
        Toast.makeText(context, sMessage, delay).show();
    }

    private static void showA(Activity activity, String message, int delay) {
        Toast.makeText(activity.getApplicationContext(), message, delay).show();
    }

    private static void showC(Context context, String message, int delay) {
        Toast.makeText(context, message, delay).show();
    }

    public static void showShortA(Activity activity, int resId) {
        showA(activity, resId, Toast.LENGTH_SHORT);
    }

    public static void showShortC(Context context, int resId) {
        showC(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * A long duration is offered only to callers that pass a Context.
     */
    public static void showLongC(Context context, int resId) {
        showC(context, resId, Toast.LENGTH_LONG);
    }

    public static void showShortA(Activity activity, String message) {
        showA(activity, message, Toast.LENGTH_SHORT);
    }

    public static void showShortC(Context context, String message) {
        showC(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongC(Context context, String message) {
        showC(context, message, Toast.LENGTH_LONG);
    }
}
