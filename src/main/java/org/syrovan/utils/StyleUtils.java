/*
 * Maps a theme index to an application style and a dialog style, using two parallel arrays whose
 * positions line up with THEMES_DARK followed by THEMES_LIGHT. The index is not read from any
 * setting. getStyleNumber searches THEMES_DARK for the Holo dark name, so both getters pick
 * position 2, the Holo dark style and its dialog.
 */
package org.syrovan.utils;

import android.app.Activity;

import org.syrovan.mediaplayer.R;

public class StyleUtils {

    private static final String TAG = StyleUtils.class.getSimpleName();

    /**
     * Index i here must match index i in dialogStyles. Entries 0 to 3 pair with THEMES_DARK and
     * entries 4 to 6 with THEMES_LIGHT, so reordering one array without the others mismatches
     * themes.
     */
    private static int[] applicationStyles = {
            R.style.AppTheme,
            R.style.AppDeviceDarkTheme,
            R.style.AppHoloDarkTheme,
            R.style.AppMaterialDarkTheme,
            R.style.AppDeviceLiteTheme,
            R.style.AppHoloLiteTheme,
            R.style.AppMaterialLiteTheme
    };

    private static int[] dialogStyles = {
            R.style.AlertAppDialog,
            R.style.AlertDeviceDarkDialog,
            R.style.AlertHoloDarkDialog,
            R.style.AlertMaterialDarkDialog,
            R.style.AlertDeviceLiteDialog,
            R.style.AlertHoloLiteDialog,
            R.style.AlertMaterialLiteDialog
    };

    public static final String DEFAULT = "Default Theme";
    public static final String THEME_DEVICE_DEFAULT_DARK = "Device Default Dark Theme";
    public static final String THEME_HOLO_DARK = "Holo Dark Theme";
    public static final String THEME_MATERIAL_DARK = "Material Dark Theme";
    public static final String THEME_DEVICE_DEFAULT_LIGHT = "Device Default Light Theme";
    public static final String THEME_HOLO_LIGHT = "Holo Light Theme";
    public static final String THEME_MATERIAL_LIGHT = "Material Light Theme";
    public static final String[] THEMES_DARK = {DEFAULT, THEME_DEVICE_DEFAULT_DARK, THEME_HOLO_DARK, THEME_MATERIAL_DARK};
    public static final String[] THEMES_LIGHT = {THEME_DEVICE_DEFAULT_LIGHT, THEME_HOLO_LIGHT, THEME_MATERIAL_LIGHT};

    public static int getAlertStyle(Activity activity) {
        int number = getStyleNumber();
        // Numbers outside the array fall back to the first dialog style, and getStyle does the
        // same with AppTheme.
        if (number >= 0 && number < dialogStyles.length) {
            return dialogStyles[number];
        }
        return R.style.AlertAppDialog;
    }

    public static int getStyle(Activity activity) {
        int number = getStyleNumber();
        if (number >= 0 && number < applicationStyles.length) {
            return applicationStyles[number];
        }
        return R.style.AppTheme;
    }

    public static int getStyleNumber() {
        for (int i = 0; i < THEMES_DARK.length; i++) {
            // This finds THEME_HOLO_DARK at index 2, so the fallback of 0 is reached only if that
            // name is removed from the array.
            if (THEMES_DARK[i].equals(THEME_HOLO_DARK)) {
                return i;
            }
        }
        return 0;
    }

    public static String getThemeName(int position) {
        // Positions outside 0 to 3 return the default theme name. Light theme names cannot be
        // reached through this method.
        if (position >=0 && position <THEMES_DARK.length) {
            return THEMES_DARK[position];
        }
        return THEMES_DARK[0];
    }

    public static String getCurrentThemeName() {
        return THEME_HOLO_DARK;
    }
}
