package org.syrovan.mediaplayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

/**
 * Holds one audio file's tag fields and technical info. Getters never return null: text fields
 * fall back to "", and album, artist and title fall back to names derived from the pathname.
 */
public class MediaSong implements Cloneable {
    private static final String TAG = "MediaSong";
    // Taille des bitmaps des pochettes d'albums
    private static final int MAX_WIDTH = 1080;
    private String pathname;
    private String album;
    private String artist;
    private String author;
    private String date;
    private String genre;
    private String title;
    private String cdTrackNumber;
    private String year;
    private String bitRate;
    private String duration;
    private int position;
    private Boolean validMetadata;
    private Boolean validFile;
    private Boolean validBitmap;
    private String sampleRate;
    private String vbr;
    private long durationInSeconds;
    private int bitRateKbps;
    private int sampleRateHz;

    /**
     * Initialise l'objet
     */
    private void init() {
        // Every text field starts as "" so getters have no null to handle until retrieveInfos or a
        // setter stores one.
        pathname = "";
        album = "";
        artist = "";
        author = "";
        date = "";
        genre = "";
        title = "";
        cdTrackNumber = "";
        year = "";
        bitRate = "";
        duration = "";
        validMetadata = false;
        validFile = false;
        validBitmap = false;
        position = 0;
        sampleRate = "";
        vbr = "";
        durationInSeconds = 0;
    }

    /**
     * @param pathname The absolute path name
     */
    public MediaSong(String pathname) {
        init();
        this.pathname = pathname;
        // validFile is set true without checking the file exists. Only the path is recorded here.
        validFile = true;
    }
    /**
     * @param pathname The absolute path name
     * @param album    The album name
     */
    public MediaSong(String pathname, String album, String artist, String author, String date, String genre, String title, String cdTrackNumber, String year) {
        init();
        this.pathname = pathname;
        this.album = album;
        this.artist = artist;
        this.author = author;
        this.date = date;
        this.genre = genre;
        this.title = title;
        this.cdTrackNumber = cdTrackNumber;
        this.year = year;
        validFile = true;
    }

    /**
     * Recupere les informations depuis le fichier media
     *
     * @param context Objet contextuel
     */
    @SneakyThrows
    public void retrieveInfos(Context context) {
        // Metadata is read through MediaMetadataRetriever. extractMetadata returns null for a
        // missing key, so any of these fields can become null, and the getters cover that.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(pathname);
            album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            author = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            date = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            genre = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            cdTrackNumber = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            year = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            bitRate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Only reached when no step threw. Any failure leaves the fields read so far in place,
            // with validMetadata false.
            validMetadata = true;
        } catch (Exception e) {
            Logger.error(TAG, "retrieveInfos Error on file :" + pathname, e);
            validMetadata = false;
        }
        // The release call sits outside the catch, so it also runs after a failed setDataSource.
        metaRetriever.release();
    }

    /**
     * Recupere le chemin absolu du fichier
     *
     * @return Le chemin absolu du fichier
     */
    public String getPathname() {
        return pathname != null ? pathname : "";
    }

    /**
     * Fixe le chemin absolu du fichier
     *
     * @param pathname Le chemin absolu du fichier
     */
    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    /**
     * Recupere le nom de l'album
     *
     * @return Le nom de l'album
     */
    public String getAlbum() {
        // A null or empty album falls back to the file name from Utils.getFilenameOnly, so the
        // list never shows a blank album.
        return album != null && !"".equals(album) ? album : Utils.getFilenameOnly(pathname);
    }

    /**
     * Fixe Le nom de l'album
     *
     * @param album Le nom de l'album
     */
    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Recupere le nom de l'artiste
     *
     * @return Le nom de l'artiste
     */
    public String getArtist() {
        // Artist uses the same file-name fallback as album, so an untagged file shows its file
        // name in both places.
        return artist != null && !"".equals(artist) ? artist : Utils.getFilenameOnly(pathname);
    }

    /**
     * Fixe le nom de l'artiste
     *
     * @param artist Le nom de l'artiste
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Recupere le nom de l'auteur
     *
     * @return Le nom de l'auteur
     */
    public String getAuthor() {
        return author != null ? author : "";
    }

    /**
     * Fixe le nom de l'auteur
     *
     * @param author Le nom de l'auteur
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Recupere la date du media
     *
     * @return La date du media
     */
    public String getDate() {
        return date != null ? date : "";
    }

    /**
     * Fixe la date du media
     *
     * @param date La date du media
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Recupere le genre
     *
     * @return Le genre
     */
    public String getGenre() {
        return genre != null ? genre : "";
    }

    /**
     * Fixe le genre
     *
     * @param genre Le genre
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Recupere le titre
     *
     * @return Le titre
     */
    public String getTitle() {
        // An empty or null title falls back to Utils.getPathnameCorrected(pathname), not to
        // getFilenameOnly as album and artist do.
        return title != null && !"".equals(title) ? title : Utils.getPathnameCorrected(pathname);
    }

    /**
     * Fixe le titre
     *
     * @param title Le titre
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Recupere le track number
     *
     * @return Le track number
     */
    public String getCdTrackNumber() {
        // A null track number reads as "01", but an empty string is returned as it is.
        return cdTrackNumber != null ? cdTrackNumber : "01";
    }

    /**
     * Fixe le track number
     *
     * @param cdTrackNumber Le track number
     */
    public void setCdTrackNumber(String cdTrackNumber) {
        this.cdTrackNumber = cdTrackNumber;
    }

    /**
     * Recupere l'annee
     *
     * @return L'annee
     */
    public String getYear() {
        return year != null ? year : "";
    }

    /**
     * Fixe l'annee
     *
     * @param year L'annee
     */
    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Recupere l'Uri d'une image a partir d'un fichier media
     *
     * @param context Objet contextuel
     * @param file    Fichier media
     * @return L'Uri d'une image
     */
    public Uri getArtUriFromMusicFile(Context context, File file) {
        // Uri.EMPTY is returned when the cursor is null or the query finds no matching row.
        Uri uri = Uri.EMPTY;
        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        // Matches one MediaStore music row by its absolute DATA path, bound as a query argument.
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATA + " = ?";
        String[] whereArgs = {file.getAbsolutePath()};
        String[] projection = {MediaStore.Audio.Media.ALBUM_ID};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, where, whereArgs, null);
        if (cursor != null) {
            Logger.debug(TAG, "Cursor count:" + cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                // The cover URI is the albumart base URI with the album id appended, for example
                // album id 42 gives .../audio/albumart/42.
                uri = ContentUris.withAppendedId(artworkUri, albumId);
            }
            // The cursor is closed on both the empty and the found paths.
            cursor.close();
        }
        return uri;
    }

    /**
     * Recupere un objet Bitmap du fichier media
     *
     * @param context Objet contextuel
     * @return L'objet Bitmap de l'image
     */
    @Deprecated
    @SneakyThrows
    public Bitmap getMediaBitmap(Context context) {
        MediaMetadataRetriever metaRetriever;
        Bitmap picture = null;
        byte[] art;

        metaRetriever = new MediaMetadataRetriever();
        try {
            // Errors are logged at debug level and give a null bitmap. The finally block releases
            // the retriever on every path.
            metaRetriever.setDataSource(context, Uri.fromFile(new File(pathname)));
            art = metaRetriever.getEmbeddedPicture();
            if (art != null) {
                picture = BitmapFactory.decodeByteArray(art, 0, art.length);
            } else {
                Logger.debug(TAG, "getBitmap getEmbeddedPicture is null");
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getBitmap Exception " + e);
        } finally {
            metaRetriever.release();
        }
        return picture;
    }

    /**
     * Recupere les metadonnees du fichier mp3
     */
    public void retrieveMp3Tags() {
        // Parses the file with mp3agic and fills the technical fields. Any of the three mp3agic
        // errors is only logged, so fields set before the failure keep their new values.
        try {
            Mp3File mp3File = new Mp3File(pathname);
            durationInSeconds = mp3File.getLengthInSeconds();
            // The duration string from retrieveInfos is replaced with one formatted by
            // Utils.secondToTime.
            duration = Utils.secondToTime(durationInSeconds);
            bitRateKbps = mp3File.getBitrate();
            if (mp3File.isVbr()) {
                vbr = "VBR";
            } else {
                vbr = "CBR";
            }
            // Formats the bitrate with its mode, for example 320 and CBR give "320 Kbps (CBR)".
            bitRate = String.valueOf(bitRateKbps) + " Kbps (" + vbr + ")";
            sampleRateHz = mp3File.getSampleRate();
            sampleRate = String.valueOf(sampleRateHz) + " Hz";
        } catch (IOException e) {
            Logger.debug(TAG, "retrieveMp3Tags IOException :" + pathname, e);
        } catch (UnsupportedTagException e) {
            Logger.debug(TAG, "retrieveMp3Tags UnsupportedTagException :" + pathname, e);
        } catch (InvalidDataException e) {
            Logger.debug(TAG, "retrieveMp3Tags InvalidDataException :" + pathname, e);
        }
    }

    /**
     * Recupere un objet Bitmap depuis la pochette d'album
     *
     * @return Un objet Bitmap avec la pochette de l'album
     */
    private Bitmap getBitmap() {
        // Reads cover art from the ID3v2 album image only. Other tag types give null.
        Bitmap bitmap = null;
        try {
            Mp3File mp3File = new Mp3File(pathname);
            byte[] imageData;
            if (mp3File.hasId3v2Tag()) {
                ID3v2 id3v2Tag = mp3File.getId3v2Tag();
                imageData = id3v2Tag.getAlbumImage();
                if (imageData != null) {
                    Logger.debug(TAG, "Image Data Length :" + imageData.length);
                    bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (bitmap != null) {
                        Logger.debug(TAG, "Bitmap Dimension :" + bitmap.getWidth() + "/" + bitmap.getHeight());
                    }
                }
            }
            // validBitmap is true whenever parsing succeeds, even when no image or no decodable
            // image was found. It is false only when an exception was caught.
            validBitmap = true;
            return bitmap;
        } catch (IOException e) {
            Logger.debug(TAG, "getBitmap IOException :" + pathname, e);
        } catch (UnsupportedTagException e) {
            Logger.debug(TAG, "getBitmap UnsupportedTagException :" + pathname, e);
        } catch (InvalidDataException e) {
            Logger.debug(TAG, "getBitmap InvalidDataException :" + pathname, e);
        } catch (Exception e) {
            Logger.debug(TAG, "getBitmap Exception :" + pathname, e);
        }
        validBitmap = false;
        return null;
    }

    /**
     * Retourne un objet bitmap dont la largeur ne depasse pas MAX_WIDTH
     *
     * @return Un objet bitmap
     */
    public Bitmap getNormalBitmap() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && bitmap.getWidth() > MAX_WIDTH) {
            // The aspect ratio is kept. For example, 1200x800 becomes 1080x720. Images 1080
            // wide or narrower are returned as they are.
            bitmap = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth(), false);
        }
        return bitmap;
    }

    /**
     * Creation d'un objet bitmap a la demension donnee
     *
     * @param width  La largeur
     * @param height La longueur
     * @return L'objet bitmap d'une certaine dimension
     */
    public Bitmap getSizeBitmap(int width, int height) {
        // Each call parses the file again, because no bitmap is cached.
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            // Scales to exactly width x height without keeping the aspect ratio.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        return bitmap;
    }

    /**
     * Creation d'un objet bitmap a la demension donnee
     *
     * @param size La taille
     * @return L'objet bitmap d'une certaine dimension
     */
    public Bitmap getSizeBitmap(int size) {
        return getSizeBitmap(size, size);
    }

    /**
     * Creation d'un objet bitmap Grand format (la plus grande dimension)
     *
     * @return L'objet bitmap d'une certaine dimension
     */
    public Bitmap getLargeBitmap() {
        // Square size comes from Config, so both sides use the same value.
        int size = Config.getInstance().getLargeBitmapSize();
        return getSizeBitmap(size, size);
    }

    /**
     * Creation d'un objet bitmap Petit format (la plus petite dimension)
     *
     * @return L'objet bitmap d'une certaine dimension
     */
    public Bitmap getSmallBitmap() {
        int size = Config.getInstance().getSmallBitmapSize();
        return getSizeBitmap(size, size);
    }

    /**
     * Recuperation de l'etat des metadonnees du fichier mp3
     *
     * @return L'etat des metadonnees du fichier mp3
     */
    public Boolean getValidMetadata() {
        return validMetadata;
    }

    /**
     * Fixation de l'etat des metadonnees du fichier mp3
     *
     * @param validMetadata L'etat des metadonnees du fichier mp3
     */
    public void setValidMetadata(Boolean validMetadata) {
        this.validMetadata = validMetadata;
    }

    /**
     * Cloning de l'objet this
     */
    @Override
    public Object clone() {
        MediaSong clone = null;
        try {
            // super.clone already copies every field. The setter calls below re-assign the same
            // String references, and numeric fields and flags come only from super.clone.
            clone = (MediaSong) super.clone();
            clone.setAlbum(album);
            clone.setArtist(artist);
            clone.setAuthor(author);
            clone.setCdTrackNumber(cdTrackNumber);
            clone.setDate(date);
            clone.setGenre(genre);
            clone.setPathname(pathname);
            clone.setTitle(title);
            clone.setYear(year);
            clone.setBitRate(bitRate);
            clone.setDuration(duration);
        } catch (CloneNotSupportedException e) {
            Logger.debug(TAG, "clone CloneNotSupportedException " + e);
        }
        // Returns null only if CloneNotSupportedException is caught, which cannot happen while the
        // class implements Cloneable.
        return clone;
    }

    public String getBitRate() {
        // The remaining getters map a null string to "". Numeric getters return 0 until
        // retrieveMp3Tags fills them.
        return bitRate != null ? bitRate : "";
    }

    public void setBitRate(String bitRate) {
        this.bitRate = bitRate;
    }

    public String getDuration() {
        return duration != null ? duration : "";
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Boolean getValidFile() {
        return validFile;
    }

    public void setValidFile(Boolean validFile) {
        this.validFile = validFile;
    }

    public Boolean getValidBitmap() {
        return validBitmap;
    }

    public void setValidBitmap(Boolean validPicture) {
        this.validBitmap = validPicture;
    }

    public String getSampleRate() {
        return sampleRate != null ? sampleRate : "";
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getVbr() {
        return vbr != null ? vbr : "";
    }

    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    public long getDurationInSeconds() {
        return durationInSeconds;
    }

    public void setDurationInSeconds(long durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public int getBitRateKbps() {
        return bitRateKbps;
    }

    public void setBitRateKbps(int bitRateKbps) {
        this.bitRateKbps = bitRateKbps;
    }

    public int getSampleRateHz() {
        return sampleRateHz;
    }

    public void setSampleRateHz(int sampleRateHz) {
        this.sampleRateHz = sampleRateHz;
    }
}
