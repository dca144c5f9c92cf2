/*
 * Feeds a RecyclerView with one row per song of the MediaSongsList singleton, inflating list_item
 * rows into MediaSongViewHolder. getItemCount and onBindViewHolder both read that shared
 * singleton, so a change in its size must be followed by an adapter notification. Each bind sizes
 * the cover to a square a third of the constructor width, fills the text views and falls back to a
 * vinyl drawable when there is no song or no cover.
 */
package org.syrovan.mediaplayer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.syrovan.config.Config;

public class MediaSongAdapter extends RecyclerView.Adapter<MediaSongViewHolder> {
    private static final String TAG = "MediaSongAdapter";
    private int width;
    private int height;

    public MediaSongAdapter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @NonNull
    @Override
    public MediaSongViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item, parent, false);
        return new MediaSongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MediaSongViewHolder mediaSongViewHolder, final int i) {
        MediaSong mediaSong = MediaSongsList.getInstance().get(i);
        // Integer division: a width of 1080 gives a 360 pixel cover, and a width under 3 gives 0.
        // The locals height and width shadow the fields, so below both mean the cover side.
        int cover = width / 3;
        int height = cover;
        int width = cover;
        mediaSongViewHolder.getCoverView().getLayoutParams().width = width;
        mediaSongViewHolder.getCoverView().getLayoutParams().height = height;
        if (mediaSong != null) {
            // getSizeBitmap decodes the file's ID3v2 picture again on every bind and scales it to
            // cover by cover; it returns null when there is no tag, no picture or a read error,
            // which selects the drawable below.
            Bitmap coverBitmap = mediaSong.getSizeBitmap(cover);
            String title = mediaSong.getTitle();
            String album = mediaSong.getAlbum();
            String artist = mediaSong.getArtist();
            String year = mediaSong.getYear();
            // getYear never returns null, while title, album and artist fall back to values
            // derived from the path when their tag is empty.
            if (title != null) {
                mediaSongViewHolder.getTitleView().setText(title);
            } else {
                mediaSongViewHolder.getTitleView().setText("");
            }
            if (album != null) {
                mediaSongViewHolder.getAlbumView().setText(album);
            } else {
                mediaSongViewHolder.getAlbumView().setText("");
            }
            if (artist != null) {
                mediaSongViewHolder.getArtistView().setText(artist);
            } else {
                mediaSongViewHolder.getArtistView().setText("");
            }
            if (year != null) {
                mediaSongViewHolder.getYearView().setText(year);
            } else {
                mediaSongViewHolder.getYearView().setText("");
            }
            if (coverBitmap != null) {
                mediaSongViewHolder.getCoverView().setImageBitmap(coverBitmap);
            } else {
                // Holders are recycled, so every branch must set the image; otherwise a row could
                // keep the previous song's cover.
                mediaSongViewHolder.getCoverView().setImageResource(R.drawable.ic_vinyl_disk_red_96);
            }
            // Records the current song in Config, so the list opens on it next time.
            Config.getInstance().setSongNumber(Config.getInstance().getSongIndex());
        } else {
            // A null song still clears every view, for the same recycling reason.
            mediaSongViewHolder.getTitleView().setText("");
            mediaSongViewHolder.getAlbumView().setText("");
            mediaSongViewHolder.getArtistView().setText("");
            mediaSongViewHolder.getYearView().setText("");
            mediaSongViewHolder.getCoverView().setImageResource(R.drawable.ic_vinyl_disk_red_96);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the same singleton as get(i), so only positions 0 to size minus 1
        // are bound.
        return MediaSongsList.getInstance().size();
    }
}
