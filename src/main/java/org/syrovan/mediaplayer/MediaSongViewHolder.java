package org.syrovan.mediaplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Caches the views of R.layout.list_item so binding needs no lookups. Both song adapters use this
 * holder.
 */
public class MediaSongViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "MediaSongViewHolder";
    private TextView titleView;
    private TextView albumView;
    private TextView artistView;
    private TextView yearView;
    private ImageView coverView;

    /**
     * Constructeur
     * @param view La vue
     */
    public MediaSongViewHolder(View view) {
        // The ids must exist in the inflated layout, or the getters return null and binding fails.
        super(view);
        titleView = view.findViewById(R.id.titleView);
        albumView = view.findViewById(R.id.albumView);
        artistView = view.findViewById(R.id.artistView);
        yearView = view.findViewById(R.id.yearView);
        coverView = view.findViewById(R.id.coverView);
    }

    /**
     * Recupere la vue du titre
     * @return La vue du titre
     */
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Fixe la vue du titre
     * @param titleView La vue du titre
     */
    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * Recupere la vue de la pochette
     * @return La vue de la pochette
     */
    public ImageView getCoverView() {
        return coverView;
    }

    /**
     * Fixe la vue de la pochette
     * @param coverView La vue de la pochette
     */
    public void setCoverView(ImageView coverView) {
        this.coverView = coverView;
    }

    /**
     * Recupere la vue de l'album
     * @return La vue de l'album
     */
    public TextView getAlbumView() {
        return albumView;
    }

    /**
     * Fixe la vue de l'album
     * @param albumView La vue de l'album
     */
    public void setAlbumView(TextView albumView) {
        this.albumView = albumView;
    }

    /**
     * Recupere la vue de l'artiste
     * @return La vue de l'artiste
     */
    public TextView getArtistView() {
        return artistView;
    }

    /**
     * Fixe la vue de l'artiste
     * @param artistView La vue de l'artiste
     */
    public void setArtistView(TextView artistView) {
        this.artistView = artistView;
    }

    /**
     * Recupere la vue de l'annee
     * @return La vue de l'annee
     */
    public TextView getYearView() {
        return yearView;
    }

    /**
     * Fixe la vue de l'annee
     * @param yearView La vue de l'annee
     */
    public void setYearView(TextView yearView) {
        this.yearView = yearView;
    }
}
