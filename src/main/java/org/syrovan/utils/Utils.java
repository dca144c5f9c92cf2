/*
 * Groups shared helpers: stack-trace text, a sleep that absorbs interruption, saving and loading
 * the configuration and song list through MCStorage, music-file checks, blank-string tests, and
 * time and path formatting. Every save and load first checks that storage permission was granted
 * and does nothing otherwise. The configuration-only saves also need Config's modified flag, while
 * saveConfigurations writes both files whenever permission is granted. Loading reads the
 * configuration on the calling thread and the song list in a background AsyncTask.
 */
package org.syrovan.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.mediaplayer.permission.GrantPermissions;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    public static String getStacktrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        // Keeps only the message plus each "Caused by:" line, giving a short chain of causes
        // without stack frames. With a null message and no causes, the result is null.
        String[] exceptionString = writer.toString().split("\n");
        String ret = e.getMessage();
        for (String s : exceptionString) {
            if (s.startsWith("Caused by:")) {
                ret += "\n" + s;
            }
        }
        return ret;
    }

    public static String getFullStacktrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Logger.debug(TAG, "InterruptedException :" + e);
        }
    }


    public static void saveConfigurationPauseOrStopped(Context context) {
        // The wasPlaying flag is set before the check, so it changes in memory even when nothing
        // is written to storage.
        Config.getInstance().setWasPlaying(false);
        if (Config.getInstance().getHasBeenModified() && GrantPermissions.getPermissionGranted()) {
            new MCStorage().serializeConfigurationC(context);
        }
    }

    public static void saveConfigurationPlaying(Context context) {
        Config.getInstance().setWasPlaying(true);
        if (Config.getInstance().getHasBeenModified() && GrantPermissions.getPermissionGranted()) {
            new MCStorage().serializeConfigurationC(context);
        }
    }

    public static void saveConfigurationWhenChanged(Context context) {
        if (Config.getInstance().getHasBeenModified() && GrantPermissions.getPermissionGranted()) {
            new MCStorage().serializeConfigurationC(context);
        }
    }

    public static void saveConfigurations(Context context) {
        if (GrantPermissions.getPermissionGranted()) {
            MCStorage storage = new MCStorage();
            storage.serializeConfigurationC(context);
            storage.serializeSongsListC(context);
        }
    }

    public static void loadConfigurations(Context context) {
        if (GrantPermissions.getPermissionGranted()) {
            new MCStorage().deSerializeConfigurationC(context);
            // Only the song list loads in the background. When this method returns, the
            // configuration is in place but the song list may still be loading.
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    new MCStorage().deSerializeSongsListC(context);
                    return true;
                }
            };
            asyncTask.execute();
        }
    }


    public static void loadConfigurationsOnce(Context context) {
        if (GrantPermissions.getPermissionGranted()) {
            new MCStorage().deSerializeConfigurationOnce(context);
            // This uses the same split as loadConfigurations, but calls MCStorage's Once readers
            // for both parts.
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    new MCStorage().deSerializeSongsListOnce(context);
                    return true;
                }
            };
            asyncTask.execute();
        }
    }


    public static boolean isMusicFileValid(String sFileName) {
        if (sFileName != null && !"".equals(sFileName)) {
            // The extension check ignores case, so SONG.MP3 passes. Any other extension fails
            // before the file system is touched.
            if (sFileName.toLowerCase().endsWith(".mp3")) {
                File tfile = new File(sFileName);
                // The path must exist and must not be a directory for the file to count as valid.
                if (!tfile.exists()) {
                    return false;
                } else if (tfile.isDirectory()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean isEmpty(String sLine) {
        if (sLine == null) {
            return true;
        } else if ("".equals(sLine)) {
            return true;
        } else if ("".equals(sLine.trim())) {
            return true;
        }
        return false;
    }


    public static boolean isNotEmpty(String s) {
        if (s == null) {
            return false;
        } else if ("".equals(s)) {
            return false;
        } else if ("".equals(s.trim())) {
            return false;
        }
        return true;
    }

    public static String secondToTime(long sec) {
        long hours = TimeUnit.SECONDS.toHours(sec);
        // Example: 3725 s gives hours 1, minutes 62-60=2 and seconds 3725-3720=5, so the result is
        // 01:02:05. Hours never wrap at 24, so 90000 s gives 25:00:00.
        long minutes = TimeUnit.SECONDS.toMinutes(sec) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.SECONDS.toSeconds(sec) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(sec));
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String removeFiletype(String fileName) {
        if (fileName == null) {
            return "No Pathname";
        }
        int posExtension = fileName.lastIndexOf(".");
        // Requiring the dot after index 0 keeps names like .mp3 whole, while song.live.mp3 becomes
        // song.live.
        if (posExtension > 0) {
            return fileName.substring(0, posExtension);
        }
        return fileName;
    }

    public static String getFilenameOnly(String fileNameExtended) {
        try {
            if (fileNameExtended == null) {
                return "No Pathname";
            }
            File f = new File(fileNameExtended);
            // The directory part is dropped before the extension is removed, so a dot in a folder
            // name is never taken for an extension.
            fileNameExtended = f.getName();
            return removeFiletype(fileNameExtended);
        } catch (Exception e) {
            return "Bad Pathname";
        }
    }

    public static String getPathnameCorrected(String tPathName) {
        if (tPathName == null) {
            return "No Pathname";
        }
        // Each slash becomes a space and the outer spaces are trimmed, so /sdcard/Music/ gives
        // "sdcard Music".
        return tPathName.replace("/", " ").trim();
    }
}
