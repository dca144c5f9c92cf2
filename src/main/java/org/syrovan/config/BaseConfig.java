package org.syrovan.config;

/**
 * Holds the current song index, which starts at zero for every new instance.
 */
public class BaseConfig {
    private Integer songIndex;

    private static final String TAG = "BaseConfig";

    public BaseConfig() {
        songIndex = 0;
    }

    protected Integer getSongIndex() {
        return songIndex;
    }

    protected void setSongIndex(Integer songIndex) {
        this.songIndex = songIndex;
    }
}
