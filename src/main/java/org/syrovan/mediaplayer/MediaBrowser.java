/*
 * Scans device storage for .mp3 files on a background thread and rebuilds the shared
 * MediaSongsList from them. browseMusic records the UI callback and status view on the singleton,
 * then starts one MediaBrowserThread unless a scan is already marked active. The thread clears the
 * list, then scans the configured directories, falling back to standard storage roots when those
 * yield nothing. Next it fetches metadata for each song, sorts the list, and saves it when
 * permission is granted. Visited directories are tracked per scan so overlapping roots are walked
 * once, and progress text is posted to the status view.
 */
package org.syrovan.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.mediaplayer.permission.GrantPermissions;
import org.syrovan.utils.Logger;

public class MediaBrowser {
    /**
     * The log tag is taken from MediaPlayerActivity, so this class's log lines appear under that
     * name.
     */
    private static final String TAG = MediaPlayerActivity.class.getSimpleName();
    private static MediaBrowser instance = null;
    /**
     * Lock object for the lazy creation in getInstance(Activity).
     */
    private static String MediaBrowserSync = "MediaBrowserSync";
    /**
     * Directory paths already visited in the current scan. It is recreated in browseAllDirectories
     * and filled in browseOneDirectory.
     */
    private Map<String, Boolean> pathnamesMap;
    private TextView status;
    private IMediaPlayer mediaPlayerActivity;
    /**
     * Set true in browseMusic before the thread starts, and set false at the end of
     * MediaBrowserThread.run.
     */
    private boolean threadActive;
    private Activity activity;
    private TextViewUpdater textViewUpdater;

    private MediaBrowser(Activity activity) {
        this.activity = activity;
        threadActive = false;
    }

    /**
     * Only the first call creates the instance. Later calls ignore their argument and return the
     * instance holding the first activity.
     */
    public static MediaBrowser getInstance(Activity activity) {
        synchronized (MediaBrowserSync) {
            if (instance == null) {
                instance = new MediaBrowser(activity);
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Activity) or setInstance has stored an instance.
     */
    public static MediaBrowser getInstance() {
        return instance;
    }

    public static void setInstance(MediaBrowser aMediaBrowser) {
        instance = aMediaBrowser;
    }

    private static Activity getActivity() {
        if (instance != null) {
            return instance.activity;
        }
        return null;
    }

    /**
     * The callback, status view and updater are overwritten on every call, even while a scan runs.
     * After that, posts made through the textViewUpdater field go to the new view.
     */
    public static void browseMusic(Activity aActivity, IMediaPlayer aMediaPlayerActivity, TextView statusT) {
        Logger.debug(TAG, "browseMusic");
        getInstance(aActivity).mediaPlayerActivity = aMediaPlayerActivity;
        getInstance(aActivity).status = statusT;
        getInstance(aActivity).textViewUpdater = new TextViewUpdater(statusT);
        // Only one scan thread is started at a time; a call made while one is active just logs.
        if (getInstance(aActivity).threadActive == false) {
            getInstance(aActivity).threadActive = true;
            try {
                getInstance(aActivity).start();
            } catch (Exception e) {
                Logger.warn(TAG, "browseMusic Exception :" + e);
            }
        } else {
            Logger.debug(TAG, "browseExternalFiles already active");
        }
    }

    public void start() {
        Thread th = new MediaBrowserThread();
        th.start();
    }

    /**
     * Recursively walks aRoot and returns how many .mp3 files it found in directories not visited
     * before. For example, a new directory holding a.mp3 and a subfolder with b.MP3 returns 2. It
     * returns 0 for a null root, an already-visited path, or one of the excluded system paths.
     */
    private int browseOneDirectory(File aRoot, Context context, IMediaPlayer aMediaPlayerActivity) {
        int res = 0;
        if (aRoot == null)
            return res;
        if (aRoot.getPath() == null)
            return res;
        // The path is posted before the visited check, so skipped directories also show up in the
        // status view.
        textViewUpdater.post(aRoot.getPath());
        // The key is getPath() as given, not the canonical path, so one directory reached through
        // two different path strings is walked twice.
        if (pathnamesMap.get(aRoot.getPath()) != null) {
            return 0;
        }
        Logger.debug(TAG, "browseOneDirectory : " + aRoot.getPath());
        // The path is marked visited before the system-path checks, so excluded paths are also
        // recorded.
        pathnamesMap.put(aRoot.getPath(), true);

        // These are exact matches on the whole path, and returning here stops descent into each
        // excluded tree.
        if (aRoot.getPath().equals("/dev")) {
            return 0;
        }
        if (aRoot.getPath().equals("/etc")) {
            return 0;
        }
        if (aRoot.getPath().equals("/proc")) {
            return 0;
        }
        if (aRoot.getPath().equals("/root")) {
            return 0;
        }
        if (aRoot.getPath().equals("/sbin")) {
            return 0;
        }
        if (aRoot.getPath().equals("/sys")) {
            return 0;
        }
        if (aRoot.getPath().equals("/system")) {
            return 0;
        }
        // listFiles returns null for unreadable paths and non-directories, and then the result
        // stays 0.
        File[] listFile = aRoot.listFiles();
        if (listFile != null) {
            for (File file : listFile) {
                String pathname = file.getPath();
                if (file.isDirectory() && (pathname.startsWith(".") == false)) {
                    res += browseOneDirectory(file, context, aMediaPlayerActivity);
                } else {
                    // Any non-directory entry reaches this check, which ignores case, so
                    // "Song.MP3" is counted.
                    if (pathname.toLowerCase().endsWith(".mp3")) {
                        String pathnameReal = pathname;
                        try {
                            // Stores the symlink-resolved path when it can be computed, and keeps
                            // the plain path on IOException.
                            pathnameReal = file.getCanonicalPath();
                        } catch (IOException ioe) {
                        }
                        Logger.debug(TAG, "browseOneDirectory : " + pathname + " - " + pathnameReal);
                        res++;
                        MediaSongsList.getInstance().addOneItem(pathnameReal);
                        textViewUpdater.post(pathname);
                    }
                }
            }
        }
        return res;
    }

    private int browseMusicDirectory(Context context, IMediaPlayer aMediaPlayerActivity) {
        int res = 0;
        Logger.debug(TAG, "browseMusicDirectory");
        // Returns 0 if this directory was already walked from an earlier root in the same scan.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (root != null) {
            Logger.debug(TAG, "browseMusicDirectory root : " + root.getPath());
            res += browseOneDirectory(root, context, aMediaPlayerActivity);
        } else {
            Logger.debug(TAG, "Nothing for :" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        }
        return res;
    }

    private int browseExternalDirectory(Context context, IMediaPlayer aMediaPlayerActivity) {
        int res = 0;
        Logger.debug(TAG, "browseExternalDirectory");
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            Logger.debug(TAG, "browseExternalDirectory root : " + root.getPath());
            res += browseOneDirectory(root, context, aMediaPlayerActivity);
        } else {
            Logger.debug(TAG, "Nothing for :" + Environment.getExternalStorageDirectory());
        }
        return res;
    }

    private int browseExternalFiles(Context context, IMediaPlayer aMediaPlayerActivity) {
        Logger.debug(TAG, "browseExternalFiles");
        int res = 0;
        // The Android API returns one entry per storage volume, and an entry is null when its
        // volume is unavailable.
        File[] listFiles = context.getExternalFilesDirs(null);
        int cpt = 0;
        for (File root : listFiles) {
            if (root != null) {
                Logger.debug(TAG, "browseExternalFiles Entry #" + cpt + " - root : " + root.getPath());
                textViewUpdater.post(root.getAbsolutePath());
                String rootStr = root.getAbsolutePath();
                String MARKER = "/Android/data";
                int index = rootStr.indexOf(MARKER);
                // Cuts the app-specific suffix so the whole volume is scanned, e.g.
                // /storage/emulated/0/Android/data/org.syrovan/files becomes /storage/emulated/0.
                if (index >= 0) {
                    //File file path is :/storage/emulated/0/Android/data/org.syrovan/files
                    //Real path shall be /storage/emulated/0
                    rootStr = rootStr.substring(0, index);
                    Logger.debug(TAG, "browseExternalFiles Entry #" + cpt + " - root : " + rootStr + "(corrected)");
                    root = new File(rootStr);
                }
                // Entries without the marker are scanned as given. A volume root already walked by
                // browseExternalDirectory adds nothing here.
                res += browseOneDirectory(root, context, aMediaPlayerActivity);
            }
            // The counter also advances on null entries, so the logged number matches the array
            // index.
            cpt++;
        }
        return res;
    }
    /**
     * An absolute rootPath is opened directly. Anything else, including "", is passed as the type
     * to getExternalStoragePublicDirectory; for example, "Music" resolves to the public Music
     * folder.
     */
    private int browseRootFiles(Context context, IMediaPlayer aMediaPlayerActivity,String rootPath) {
        int res = 0;
        Logger.debug(TAG, "browseRootFiles");
        Logger.debug(TAG, "browseRootFiles rootPath : " + rootPath);
        File root = null;
        if (rootPath.startsWith("/"))
        {
            root = new File(rootPath);
        }
        else
        {
            root = Environment.getExternalStoragePublicDirectory(rootPath);
        }
        if (root != null) {
            Logger.debug(TAG, "browseRootFiles root : " + root.getPath());
            res += browseOneDirectory(root, context, aMediaPlayerActivity);
        } else {
            Logger.debug(TAG, "Nothing for :" + rootPath);
        }
        return res;
    }
    /**
     * Uses its own updater bound to the view argument, not the textViewUpdater field. It calls
     * retrieveInfos on each song in list order, sorts only after all songs are processed, and
     * posts "Done" at the end.
     */
    private void retrieveMetaData(Context context, IMediaPlayer aMediaPlayerActivity,TextView view) {
        TextViewUpdater textViewUpdater=new TextViewUpdater(view);
        Logger.debug(TAG, "retrieveMetaData Start");
        for (int i = 0; i < MediaSongsList.getInstance().size(); i++) {
            MediaSong mediaSong = MediaSongsList.getInstance().get(i);
            Logger.debug(TAG, "retrieveMetaData Treating #" + i + " : " + mediaSong.getPathname());
            mediaSong.retrieveInfos(context);
            textViewUpdater.post(mediaSong.getPathname());
        }
        Logger.debug(TAG, "retrieveMetaData End");

        MediaSongsList.getInstance().sort(Config.getInstance().getSongOrder());
        Logger.debug(TAG, "Save Music");
        // Without the permission, the scanned list exists only in memory.
        if (GrantPermissions.getPermissionGranted()) {
            (new MCStorage()).serializeSongsListC(context);
        }
        textViewUpdater.post("Done");
 }
    /**
     * Flags every song of the previous list invalid, then replaces the list with an empty one.
     * Objects held elsewhere keep the false flag.
     */
    private void browseAllDirectories(Context context, IMediaPlayer aMediaPlayerActivity,TextView view) {
        Logger.debug(TAG, "browseAllDirectories");
        int res=0;
        textViewUpdater.post("start");
        List<MediaSong> list = MediaSongsList.getInstance().getMediaSongList();
        for (int i = 0; i < list.size(); i++) {
            MediaSong song = list.get(i);
            song.setValidFile(false);
            list.set(i, song);
        }

        pathnamesMap=new HashMap<String, Boolean>();
        MediaSongsList.getInstance().setMediaSongList(new ArrayList<MediaSong>());
        MediaSongsList.getInstance().startBrowsing();
        //Test for specific directories
        if (Config.getInstance().getDirectories().length()>0) {
            // The configured value is colon-separated. For example, "/mnt/a:Music" browses
            // "/mnt/a" as an absolute path and "Music" as a public directory type.
            String[] directoriesArray = Config.getInstance().getDirectories().split("\\:");
            if (directoriesArray != null) {
                for (String directory : directoriesArray) {
                    if (directory != null) {
                        res += browseRootFiles(context, aMediaPlayerActivity, directory);
                    }
                }
            }
        }
        // Fallbacks run only when the configured directories found no .mp3. The second tier runs
        // only if browseRootFiles("") also found none, and its three calls do not update the
        // count.
        if (res==0) {
            res+= browseRootFiles(context, aMediaPlayerActivity, "");
            if (res == 0) {
                browseMusicDirectory(context, aMediaPlayerActivity);
                browseExternalDirectory(context, aMediaPlayerActivity);
                browseExternalFiles(context, aMediaPlayerActivity);
            }
        }
        textViewUpdater.post("Start Retrieving Metadata");
        // Metadata retrieval, sorting and saving run even when no files were found.
        retrieveMetaData(context,aMediaPlayerActivity,view);
    }
    /**
     * Reads the outer fields activity, mediaPlayerActivity and status when run starts.
     */
    public class MediaBrowserThread extends Thread {
        @Override
        public void run() {
            Logger.debug(TAG, "run Starts");
            MediaBrowser.getInstance(activity).browseAllDirectories(activity, mediaPlayerActivity, status);
            Logger.debug(TAG, "run Ends");
            // Reached only after browseAllDirectories returns normally, which lets the next
            // browseMusic call start a new scan.
            threadActive = false;
        }
    }
}
