package org.syrovan.config;

import java.util.Date;
import java.util.Random;

import org.syrovan.mediaplayer.MediaSong;
import org.syrovan.mediaplayer.MediaSongsList;
import org.syrovan.utils.Logger;

/**
 * Classe config
 */
public class Config extends BaseConfig {

    private static final int LARGE_BITMAP_DIMENSION = 480;
    private static final int SMALL_BITMAP_DIMENSION = 160;
    private static final String TAG = Config.class.getSimpleName();
    public static final String XML_CONFIG_VERSION_NUM = "1";

    private static Config instance;
    private static String lock = "Config";
    private static Integer debugLevel = 1;
    private static Integer traceLevel = 1;
    private static Boolean storeLog = true;

    // Version du fichier de config
    private String xmlConfigVersion;

    // Date de la création du fichier de config
    private Date xmlDateVersion;

    private Boolean shuffle;

    private Boolean repeatAll;

    private Boolean repeatOne;

    private Boolean wasPlaying;

    private String directories;

    private Integer pageNumber;

    private Integer songNumber;

    private Boolean hasBeenModified;

    private Integer smallBitmapSize;

    private Integer largeBitmapSize;

    private String currentSongPathname;

    private Integer songOrder;

    private Integer songPosition;

    private Integer songDuration;

    private Integer cacheSize;

    /**
     * Creating the instance resets the static debug and trace levels, so values set through the
     * static setters before the first getInstance call are overwritten here; the trace level drops
     * from 1 to 0.
     */
    private Config() {
        Logger.debug(TAG, "Config Constructor");

        Config.debugLevel = 1;
        Config.traceLevel = 0;
        this.xmlConfigVersion = XML_CONFIG_VERSION_NUM;
        this.xmlDateVersion = new Date();
        this.shuffle = false;
        this.repeatAll = false;
        this.repeatOne = false;
        this.wasPlaying = false;
        this.directories = "/";
        this.pageNumber = 0;
        this.songNumber = 0;
        this.hasBeenModified = false;
        this.smallBitmapSize = SMALL_BITMAP_DIMENSION;
        this.largeBitmapSize = LARGE_BITMAP_DIMENSION;
        this.currentSongPathname = "";
        this.songOrder = 0;
        this.songPosition = 0;
        this.songDuration = 0;
        this.cacheSize = 16;
    }

    /**
     * The single shared instance is created lazily under the lock, so concurrent first calls still
     * build only one Config.
     */
    public static Config getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new Config();
            }

            return instance;
        }
    }

    /**
     * The static level and log accessors read class fields directly and never create the instance.
     */
    public static Integer getInstanceDebugLevel() {
        return Config.getDebugLevel();
    }

    public static void setInstanceDebugLevel(Integer debugLevel) {
        Config.setDebugLevel(debugLevel);
    }

    public static Integer getInstanceTraceLevel() {
        return Config.getTraceLevel();
    }

    public static void setInstanceTraceLevel(Integer traceLevel) {
        Config.setTraceLevel(traceLevel);
    }

    public static Boolean getInstanceStoreLog() {
        return Config.getStoreLog();
    }

    public static void setInstanceStoreLog(Boolean storeLog) {
        Config.setStoreLog(storeLog);
    }

    public static String getInstanceXmlConfigVersion() {
        return getInstance().getXmlConfigVersion();
    }

    public static void setInstanceXmlConfigVersion(String xmlConfigVersion) {
        getInstance().setXmlConfigVersion(xmlConfigVersion);
    }

    public static Date getInstanceXmlDateVersion() {
        return getInstance().getXmlDateVersion();
    }

    public static void setInstanceXmlDateVersion(Date xmlDateVersion) {
        getInstance().setXmlDateVersion(xmlDateVersion);
    }

    public static Integer getDebugLevel() {
        return Config.debugLevel;
    }

    public static void setDebugLevel(Integer debugLevel) {
        Config.debugLevel = debugLevel;
    }

    public static Integer getTraceLevel() {
        return Config.traceLevel;
    }

    public static void setTraceLevel(Integer traceLevel) {
        Config.traceLevel = traceLevel;
    }

    public static Boolean getStoreLog() {
        return Config.storeLog;
    }

    public static void setStoreLog(Boolean storeLog) {
        Config.storeLog = storeLog;
    }

    public String getXmlConfigVersion() {
        return xmlConfigVersion;
    }

    public void setXmlConfigVersion(String xmlConfigVersion) {
        this.xmlConfigVersion = xmlConfigVersion;
    }

    public Date getXmlDateVersion() {
        return xmlDateVersion;
    }

    public void setXmlDateVersion(Date xmlDateVersion) {
        this.xmlDateVersion = xmlDateVersion;
    }

    public Boolean getShuffle() {
        return shuffle;
    }

    /**
     * Shuffle, repeat-all and repeat-one are mutually exclusive: turning one on clears the other
     * two. Turning one off leaves the others unchanged.
     */
    public void setShuffle(Boolean shuffle) {
        this.shuffle = shuffle;

        if (shuffle) {
            this.repeatAll = false;
            this.repeatOne = false;
        }

        this.hasBeenModified = true;
    }

    public Boolean getRepeatAll() {
        return repeatAll;
    }

    public void setRepeatAll(Boolean repeatAll) {
        this.repeatAll = repeatAll;

        if (repeatAll) {
            this.shuffle = false;
            this.repeatOne = false;
        }

        this.hasBeenModified = true;
    }

    public Boolean getRepeatOne() {
        return repeatOne;
    }

    public void setRepeatOne(Boolean repeatOne) {
        this.repeatOne = repeatOne;

        if (repeatOne) {
            this.shuffle = false;
            this.repeatAll = false;
        }

        this.hasBeenModified = true;
    }

    public Boolean getWasPlaying() {
        return wasPlaying;
    }

    public void setWasPlaying(Boolean wasPlaying) {
        this.wasPlaying = wasPlaying;

        this.hasBeenModified = true;
    }

    public String getDirectories() {
        return directories;
    }

    public void setDirectories(String directories) {
        this.directories = directories;

        this.hasBeenModified = true;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;

        this.hasBeenModified = true;
    }

    /**
     * Set by almost every setter so that callers can tell the config has unsaved changes. It is
     * cleared only through setHasBeenModified.
     */
    public Boolean getHasBeenModified() {
        return hasBeenModified;
    }

    public void setHasBeenModified(Boolean hasBeenModified) {
        this.hasBeenModified = hasBeenModified;
    }

    public Integer getSmallBitmapSize() {
        return smallBitmapSize;
    }

    public void setSmallBitmapSize(Integer smallBitmapSize) {
        this.smallBitmapSize = smallBitmapSize;

        this.hasBeenModified = true;
    }

    public Integer getLargeBitmapSize() {
        return largeBitmapSize;
    }

    public void setLargeBitmapSize(Integer largeBitmapSize) {
        this.largeBitmapSize = largeBitmapSize;

        this.hasBeenModified = true;
    }

    public String getCurrentSongPathname() {
        return currentSongPathname;
    }

    public void setCurrentSongPathname(String currentSongPathname) {
        this.currentSongPathname = currentSongPathname;

        this.hasBeenModified = true;
    }

    public Integer getSongOrder() {
        return songOrder;
    }

    public void setSongOrder(Integer songOrder) {
        this.songOrder = songOrder;

        this.hasBeenModified = true;
    }

    public Integer getSongPosition() {
        return songPosition;
    }

    public void setSongPosition(Integer songPosition) {
        this.songPosition = songPosition;

        this.hasBeenModified = true;
    }

    public Integer getSongDuration() {
        return songDuration;
    }

    public void setSongDuration(Integer songDuration) {
        this.songDuration = songDuration;

        this.hasBeenModified = true;
    }

    @Override
    public Integer getSongIndex() {
        return super.getSongIndex();
    }

    /**
     * Marks the config as modified but leaves the current pathname unchanged.
     */
    public void setSongIndexOnly(Integer songIndex) {
        super.setSongIndex(songIndex);

        this.hasBeenModified = true;
    }

    /**
     * The stored pathname changes only when the list returns a song with a non-null pathname.
     * Otherwise the previous pathname is kept while the index still moves.
     */
    public void setSongIndexAndPathname(Integer songIndex) {
        this.setSongIndexOnly(songIndex);
        
        MediaSong song = MediaSongsList.getInstance().get(songIndex);
        if (song != null) {
            if (song.getPathname() != null) {
                this.currentSongPathname = song.getPathname();
            }
        }

        this.hasBeenModified = true;
    }

    /**
     * Finds the song by pathname equality and selects the first matching index. The given song
     * must have a non-null pathname, and every listed song is compared through its own pathname.
     */
    public void setSongIndexFromObject(MediaSong song) {
        if (song == null) {
            Logger.warn(TAG, "MediaSong is null");
            return;
        }

        MediaSong listedSong = null;
        for (int ic = 0; ic < MediaSongsList.getInstance().size(); ++ic) {
            listedSong = MediaSongsList.getInstance().get(ic);

            if (song.getPathname().equals(listedSong.getPathname())) {
                this.setSongIndexAndPathname(ic);

                this.hasBeenModified = true;
                return;
            }
        }

        Logger.warn(TAG, "MediaSong not found");
    }

    /**
     * Wraps forward to the start of the list. With 5 songs, index 4 becomes (4 + 1) % 5 = 0. An
     * empty list forces index 0. The playback position is reset for the new song.
     */
    public int incrementSongIndex() {
        if (MediaSongsList.getInstance().size() > 0) {
            this.setSongIndexAndPathname(((this.getSongIndex() + 1) % MediaSongsList.getInstance().size()));
        } else {
            this.setSongIndexAndPathname(0);
        }

        this.songPosition = 0;

        this.hasBeenModified = true;

        return this.getSongIndex();
    }

    /**
     * Steps back one song, wrapping from 0 to the last index. With 5 songs, index 0 becomes 4. An
     * empty list leaves index 0. The playback position is reset.
     */
    public int decrementSongIndex() {
        if (this.getSongIndex() > 0) {
            this.setSongIndexAndPathname((this.getSongIndex() - 1));
        } else {
            if (MediaSongsList.getInstance().size() > 0) {
                this.setSongIndexAndPathname((MediaSongsList.getInstance().size() - 1));
            } else {
                this.setSongIndexAndPathname(0);
            }
        }

        this.songPosition = 0;

        this.hasBeenModified = true;

        return this.getSongIndex();
    }

    /**
     * Seeded from the current time in milliseconds, so calls in the same millisecond pick the same
     * index. Unlike the step methods, this leaves the song position as it is and does nothing on
     * an empty list.
     */
    public int shuffleSongIndex() {
        Random randomGenerator = new Random((new Date()).getTime());

        if (MediaSongsList.getInstance().size() > 0) {
            this.setSongIndexAndPathname((randomGenerator.nextInt(MediaSongsList.getInstance().size())));
        }

        return this.getSongIndex();
    }

    /**
     * Scans backward from the current song and selects the nearest earlier song whose artist or
     * album differs. If none differs, it selects index 0. Returns false only when no song exists
     * at the current index. Artist and album must be non-null.
     */
    public boolean previousAlbum() {
        // Changes are applied to the shared instance rather than to this object.
        Config configInst = Config.getInstance();

        MediaSong currentSong = MediaSongsList.getInstance().get(this.getSongIndex());
        if (currentSong != null) {
            for (int ic = this.getSongIndex(); ic >= 0; --ic) {
                MediaSong song = MediaSongsList.getInstance().get(ic);
                if (song != null) {
                    if (!song.getArtist().equals(currentSong.getArtist())) {
                        configInst.setSongIndexAndPathname(ic);
                        configInst.setSongPosition(0);
                        configInst.setHasBeenModified(true);
                        return true;
                    } else if (!song.getAlbum().equals(currentSong.getAlbum())) {
                        configInst.setSongIndexAndPathname(ic);
                        configInst.setSongPosition(0);
                        configInst.setHasBeenModified(true);
                        return true;
                    }
                }
            }

            configInst.setSongIndexAndPathname(0);
            configInst.setSongPosition(0);
            configInst.setHasBeenModified(true);

            return true;
        }

        return false;
    }

    /**
     * Scans forward from the current song and selects the nearest later song whose artist or album
     * differs. If none differs, it selects the last index. Returns false when no song exists at
     * the current index.
     */
    public boolean nextAlbum() {
        Config configInst = Config.getInstance();

        MediaSong currentSong = MediaSongsList.getInstance().get(this.getSongIndex());
        if (currentSong != null) {
            for (int ic = this.getSongIndex(); ic < MediaSongsList.getInstance().size(); ++ic) {
                MediaSong song = MediaSongsList.getInstance().get(ic);
                if (song != null) {
                    if (!song.getArtist().equals(currentSong.getArtist())) {
                        configInst.setSongIndexAndPathname(ic);
                        configInst.setSongPosition(0);
                        configInst.setHasBeenModified(true);
                        return true;
                    } else if (!song.getAlbum().equals(currentSong.getAlbum())) {
                        configInst.setSongIndexAndPathname(ic);
                        configInst.setSongPosition(0);
                        configInst.setHasBeenModified(true);
                        return true;
                    }
                }
            }

            if (MediaSongsList.getInstance().size() >= 1) {
                configInst.setSongIndexAndPathname((MediaSongsList.getInstance().size() - 1));
                configInst.setSongPosition(0);
                configInst.setHasBeenModified(true);
                return true;
            }
        }

        return false;
    }

    public Integer getSongNumber() {
        return songNumber;
    }

    /**
     * Unlike most setters, this one does not mark the config as modified.
     */
    public void setSongNumber(Integer songNumber) {
        this.songNumber = songNumber;
    }

    public Integer getCacheSize() {
        return cacheSize;
    }

    /**
     * This setter also leaves the modified flag untouched.
     */
    public void setCacheSize(Integer cacheSize) {
        this.cacheSize = cacheSize;
    }
}
