/*
 * Feeds a RecyclerView with the songs of the MediaSongsList singleton that match a query, reusing
 * the list_item layout and MediaSongViewHolder. getItemCount asks the singleton for count(query)
 * and each bind asks for get(query, i), so row i shows the i-th match for the current query.
 * Binding follows the same steps as MediaSongAdapter: a square cover a third of the width, text
 * fields, then the vinyl drawable as fallback, but it writes nothing to Config.
 */
package org.syrovan.mediaplayer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MediaSongAdapterSearch extends RecyclerView.Adapter<MediaSongViewHolder> {
    /**
     * The tag is built from MediaSongAdapter, so log lines from both adapters carry the same tag.
     */
    private static final String TAG = MediaSongAdapter.class.getSimpleName();
    private String query;
    private int width;
    private int height;

    /**
     *
     * @param query  La requete
     * @param width  La largeur
     * @param height La hauteur
     */
    public MediaSongAdapterSearch(String query, int width, int height) {
        this.query = query;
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
        // Position i indexes the matches for query, not the full list, so one song can sit at
        // different positions here and in MediaSongAdapter.
        MediaSong mediaSong = MediaSongsList.getInstance().get(query, i);
        // For a width of 900 the cover side is 300; the locals height and width shadow the fields
        // from here on.
        int cover = width / 3;
        int height = cover;
        int width = cover;
        mediaSongViewHolder.getCoverView().getLayoutParams().width = width;
        mediaSongViewHolder.getCoverView().getLayoutParams().height = height;
        if (mediaSong != null) {
            // The embedded picture is read and decoded from the file on each bind; null means no
            // picture or a read error.
            Bitmap coverBitmap = mediaSong.getSizeBitmap(cover);
            String title = mediaSong.getTitle();
            String album = mediaSong.getAlbum();
            String artist = mediaSong.getArtist();
            String year = mediaSong.getYear();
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
            // Recycled holders keep their old image, so both branches set one.
            if (coverBitmap != null) {
                mediaSongViewHolder.getCoverView().setImageBitmap(coverBitmap);
            } else {
                mediaSongViewHolder.getCoverView().setImageResource(R.drawable.ic_vinyl_disk_red_96);
            }
        } else {
            // If get(query, i) yields null for a counted position, the row shows empty texts and
            // the vinyl drawable instead of failing.
            mediaSongViewHolder.getTitleView().setText("");
            mediaSongViewHolder.getAlbumView().setText("");
            mediaSongViewHolder.getArtistView().setText("");
            mediaSongViewHolder.getYearView().setText("");
            mediaSongViewHolder.getCoverView().setImageResource(R.drawable.ic_vinyl_disk_red_96);
        }
    }

    @Override
    public int getItemCount() {

        // The count is recomputed from the singleton on each call, so it follows both the current
        // query and the current list contents.
        return MediaSongsList.getInstance().count(query);
    }


    /**
     * Change la valeur de la requete
     * @param query La requete
     */
    public void setQuery(String query) {
        // A new query changes the row count and the song at every position, but this setter only
        // stores it; the caller has to notify the adapter, for example with notifyDataSetChanged,
        // for the list to refresh.
        this.query = query;
    }
}
