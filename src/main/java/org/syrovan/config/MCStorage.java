/*
 * Saves and restores the player's settings and its song list as two XML files,
 * MCMP3Player.Config.xml and MCMP3Player.Songs.xml, in an application folder under the shared
 * Documents directory. The writers pull values from the Config and MediaSongsList singletons and
 * emit them under a root config element. The readers walk the same files with a pull parser and
 * push each value back through those singletons' setters. Each public load and save method holds
 * one static lock, so none of them overlap, and the Once variants consult static flags that the
 * readers set. Loading the song list sorts it by the song order Config holds at that moment, so
 * the configuration should be loaded first for a saved order to take effect.
 */
package org.syrovan.config;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.syrovan.constantes.Constantes;
import org.syrovan.mediaplayer.BuildConfig;
import org.syrovan.mediaplayer.MediaSong;
import org.syrovan.mediaplayer.MediaSongsList;
import org.syrovan.mediaplayer.R;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.ToastUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MCStorage {

 /**
  * Log tag for every message this class writes.
  */
 private static final String TAG = "MCStorage";

//------------------------------------------------------------------------------

    private static final String XML_CONFIG    = "config";
    /**
     * The element names below form the on-disk format, and each one is shared by a serializer and
     * the matching branch of a reader. Renaming a value makes files written earlier silently lose
     * that field on the next load, with no error.
     */
    private static final String XML_GENERAL   = "general";
    private static final String XML_SONG      = "song";
    /**
     * Wrapper element around all song elements. deSerializeSongsList enters song parsing only on a
     * start tag with exactly this name, and deSerializeSong stops at its end tag.
     */
    private static final String XML_SONGS_LIST = "songdList";

    /**
     * Children of the general element, written in serializeGeneral and read back in
     * deSerializeGeneral. The reader matches them by name, so their order in the file does not
     * matter and unknown elements are ignored.
     */
    private static final String XML_GENERAL_VERSION          = "version";
    private static final String XML_GENERAL_DATE_VERSION     = "dateVersion";
    private static final String XML_GENERAL_SONG_INDEX       = "songIndex";
    private static final String XML_GENERAL_SONG_ORDER       = "songOrder";
    private static final String XML_GENERAL_SONG_DURATION    = "songDuration";
    private static final String XML_GENERAL_SONG_NUMBER      = "songNumber";
    private static final String XML_GENERAL_PAGE_NUMBER      = "pageNumber";
    private static final String XML_GENERAL_SONG_POS         = "songPosition";
    private static final String XML_GENERAL_CACHE_SIZE       = "cacheSize";
    private static final String XML_GENERAL_BITMAP_SMALL_SIZE = "bitMapSmallSize";
    private static final String XML_GENERAL_BITMAP_LARGE_SIZE = "bitMapLargeSize";
    private static final String XML_GENERAL_PLAYING          = "playing";
    private static final String XML_GENERAL_DIRECTORIES      = "directories";
    private static final String XML_GENERAL_CURRENT_PATHNAME = "currentSongPathname";
    private static final String XML_GENERAL_REPEAT_ALL       = "repeatAll";
    private static final String XML_GENERAL_REPEAT_ONE       = "repeatOne";
    private static final String XML_GENERAL_SHUFFLE          = "shuffle";

    /**
     * Children of each song element. A song element that lacks any of them is loaded with an empty
     * string for that field.
     */
    private static final String XML_SONG_PATH_NAME      = "songPathName";
    private static final String XML_SONG_ALBUM          = "songAlbum";
    private static final String XML_SONG_ARTIST         = "songArtist";
    private static final String XML_SONG_AUTHOR         = "songAuthor";
    private static final String XML_SONG_DATE           = "songDate";
    private static final String XML_SONG_GENRE          = "songGenre";
    private static final String XML_SONG_TITLE          = "songTitle";
    private static final String XML_SONG_CD_TRACK_NUMBER = "songCdTrackNumber";
    private static final String XML_SONG_YEAR           = "songYear";

//------------------------------------------------------------------------------

    private static final String DATE_FORMAT = "yyyy.MM.dd HH.mm.ss";
    /**
     * Set true by a song-list read that found its file and false when the file is missing.
     * deSerializeSongsListOnce reads only while this is false, so a missing file is retried on
     * every Once call. Being static, it is shared by all MCStorage instances.
     */
    private static Boolean      songListLoaded   = false;
    /**
     * Same role for the configuration file, consulted by deSerializeConfigurationOnce.
     */
    private static Boolean      configurationLoaded   = false;

//------------------------------------------------------------------------------

    public MCStorage() {
        super();
        Logger.debug(TAG, "Constructor");
    }

//------------------------------------------------------------------------------

    public static File getDocumentDirectory( String strDirectory )
    {
        // Resolves the folder strDirectory inside the public Documents directory. The File is
        // returned whether or not the folder could be created, so callers learn of a failure only
        // when opening a file in it.
        File aFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), strDirectory);

        // An existing writable folder is kept as it is; anything else, including a missing path,
        // goes to mkdirs.
        if (aFile.exists() && aFile.canWrite() && aFile.isDirectory())
        {
            Logger.info(TAG,"Directory is OK :"+aFile.getAbsolutePath());

            // Passing ownerOnly false grants read and write to all users, not just the app, and
            // the boolean results of both calls are ignored.
            aFile.setReadable(true, false);
            aFile.setWritable(true, false);
        }
        else
        {
            // mkdirs returns false both on failure and when the path already exists. A folder that
            // exists but is not writable, or a plain file at that path, therefore lands here and
            // is logged as not created.
            if ( ! aFile.mkdirs())
                Logger.error(TAG, "Directory not created :"+aFile.getAbsolutePath());
            else
            {
                aFile.setReadable(true, false);
                aFile.setWritable(true, false);
            }
        }

        return aFile;
    }

//------------------------------------------------------------------------------

    private void serializeSong( XmlSerializer serializer, MediaSong mediaSong) throws IOException
    {
        // Writes the nine fields as flat sibling elements; the caller adds the surrounding song
        // element. The reader depends only on element names, so the order here can change freely.
        serializer.startTag(null, XML_SONG_PATH_NAME);
        serializer.text(mediaSong.getPathname());
        serializer.endTag(null, XML_SONG_PATH_NAME);

        serializer.startTag(null, XML_SONG_ALBUM);
        Logger.trace(TAG, "Description :'"+mediaSong.getAlbum()+"'");
        serializer.text(mediaSong.getAlbum());
        serializer.endTag(null, XML_SONG_ALBUM);

        serializer.startTag(null, XML_SONG_ARTIST);
        serializer.text(mediaSong.getArtist());
        serializer.endTag(null, XML_SONG_ARTIST);

        serializer.startTag(null, XML_SONG_AUTHOR);
        serializer.text(mediaSong.getAuthor());
        serializer.endTag(null, XML_SONG_AUTHOR);

        serializer.startTag(null, XML_SONG_DATE);
        serializer.text(mediaSong.getDate());
        serializer.endTag(null, XML_SONG_DATE);

        serializer.startTag(null, XML_SONG_GENRE);
        serializer.text(mediaSong.getGenre());
        serializer.endTag(null, XML_SONG_GENRE);

        serializer.startTag(null, XML_SONG_TITLE);
        serializer.text(mediaSong.getTitle());
        serializer.endTag(null, XML_SONG_TITLE);

        serializer.startTag(null, XML_SONG_CD_TRACK_NUMBER);
        serializer.text(mediaSong.getCdTrackNumber());
        serializer.endTag(null, XML_SONG_CD_TRACK_NUMBER);

        serializer.startTag(null, XML_SONG_YEAR);
        serializer.text(mediaSong.getYear());
        serializer.endTag(null, XML_SONG_YEAR);
    }

//------------------------------------------------------------------------------

    private void serializeSong( XmlSerializer serializer ) throws IOException
    {
        // Writes the songdList element with one song element for each valid entry of the shared
        // song list. A null list still yields an empty songdList, which the reader enters and
        // leaves at once.
        List<MediaSong> songList = MediaSongsList.getInstance().getMediaSongList();

        serializer.startTag(null, XML_SONGS_LIST);

        if ( songList != null )
        {
            for (MediaSong mediaSong : songList )
            {
                // Entries dropped here are absent from the file, so the next load will not contain
                // them at all.
                if (mediaSong.getValidFile())               // Only correct files are saved
                {
                    serializer.startTag(null, XML_SONG);
                    this.serializeSong(serializer, mediaSong);
                    serializer.endTag(null, XML_SONG);
                }
            }
        }

        serializer.endTag(null, XML_SONGS_LIST);
    }

//------------------------------------------------------------------------------

    private void serializeGeneral( XmlSerializer serializer ) throws IOException {

        // Every child holds plain text taken from Config. Boolean settings go out as "1" or "0",
        // and integer settings through toString so that Integer.parseInt in deSerializeGeneral can
        // read them back.
        serializer.startTag(null, XML_GENERAL);
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern must stay identical to the one deSerializeGeneral parses with, or the stored
        // date fails to parse and the failure is only logged.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        // The version written is always XML_CONFIG_VERSION_NUM; the reader only stores it and does
        // not branch on it.
        Logger.debug(TAG, "Writing Version Number :"+ Config.XML_CONFIG_VERSION_NUM);
        serializer.startTag(null, XML_GENERAL_VERSION);
        serializer.text(Config.XML_CONFIG_VERSION_NUM);
        serializer.endTag(null, XML_GENERAL_VERSION);

        serializer.startTag(null, XML_GENERAL_DATE_VERSION);
        // Writes the stamp that serializeConfiguration set to the current time just before calling
        // here, so the saved date is the time of this save.
        serializer.text(sdf.format(Config.getInstanceXmlDateVersion()));
        serializer.endTag(null, XML_GENERAL_DATE_VERSION);

        serializer.startTag(null, XML_GENERAL_SONG_INDEX);
        // Integers are written in decimal: a song index of 12 becomes the text 12, which parseInt
        // turns back into 12.
        serializer.text(Config.getInstance().getSongIndex().toString());
        serializer.endTag(null, XML_GENERAL_SONG_INDEX);

        serializer.startTag(null, XML_GENERAL_SONG_ORDER);
        serializer.text(Config.getInstance().getSongOrder().toString());
        serializer.endTag(null, XML_GENERAL_SONG_ORDER);

        serializer.startTag(null, XML_GENERAL_SONG_POS);
        serializer.text(Config.getInstance().getSongPosition().toString());
        serializer.endTag(null, XML_GENERAL_SONG_POS);

        serializer.startTag(null, XML_GENERAL_SONG_DURATION);
        serializer.text(Config.getInstance().getSongDuration().toString());
        serializer.endTag(null, XML_GENERAL_SONG_DURATION);

        serializer.startTag(null, XML_GENERAL_PAGE_NUMBER);
        serializer.text(Config.getInstance().getPageNumber().toString());
        serializer.endTag(null, XML_GENERAL_PAGE_NUMBER);

        serializer.startTag(null, XML_GENERAL_SONG_NUMBER);
        serializer.text(Config.getInstance().getSongNumber().toString());
        serializer.endTag(null, XML_GENERAL_SONG_NUMBER);

        serializer.startTag(null, XML_GENERAL_CACHE_SIZE);
        serializer.text(Config.getInstance().getCacheSize().toString());
        serializer.endTag(null, XML_GENERAL_CACHE_SIZE);

        serializer.startTag(null, XML_GENERAL_BITMAP_SMALL_SIZE);
        serializer.text(Config.getInstance().getSmallBitmapSize().toString());
        serializer.endTag(null, XML_GENERAL_BITMAP_SMALL_SIZE);

        serializer.startTag(null, XML_GENERAL_BITMAP_LARGE_SIZE);
        serializer.text(Config.getInstance().getLargeBitmapSize().toString());
        serializer.endTag(null, XML_GENERAL_BITMAP_LARGE_SIZE);

        // The reader maps 0 to false and any other integer to true, so "1" round-trips to true and
        // "0" to false.
        serializer.startTag(null, XML_GENERAL_PLAYING);
        if (Config.getInstance().getWasPlaying())
        {
            serializer.text("1");
            Logger.info(TAG, "Was Playing");
        }
        else
        {
            serializer.text("0");
            Logger.info(TAG, "Was NOT Playing");
        }
        serializer.endTag(null, XML_GENERAL_PLAYING);

        serializer.startTag(null, XML_GENERAL_DIRECTORIES);
        // Free text. If it is empty, the element carries no text, so the reader sees no TEXT event
        // for it and leaves the in-memory value unchanged instead of clearing it.
        serializer.text(Config.getInstance().getDirectories());
        serializer.endTag(null, XML_GENERAL_DIRECTORIES);

        serializer.startTag(null, XML_GENERAL_CURRENT_PATHNAME);
        serializer.text(Config.getInstance().getCurrentSongPathname());
        serializer.endTag(null, XML_GENERAL_CURRENT_PATHNAME);

        // Uses the same "1"/"0" encoding as playing. The three playback modes are stored
        // independently, and nothing here keeps them mutually exclusive.
        serializer.startTag(null, XML_GENERAL_REPEAT_ALL);
        if (Config.getInstance().getRepeatAll())
            serializer.text("1");
        else
            serializer.text("0");
        serializer.endTag(null, XML_GENERAL_REPEAT_ALL);

        serializer.startTag(null, XML_GENERAL_REPEAT_ONE);
        if (Config.getInstance().getRepeatOne())
            serializer.text("1");
        else
            serializer.text("0");
        serializer.endTag(null, XML_GENERAL_REPEAT_ONE);

        serializer.startTag(null, XML_GENERAL_SHUFFLE);
        if (Config.getInstance().getShuffle())
            serializer.text("1");
        else
            serializer.text("0");
        serializer.endTag(null, XML_GENERAL_SHUFFLE);

        serializer.endTag(null, XML_GENERAL);
    }

//------------------------------------------------------------------------------

    private void serializeConfiguration(Context context, File aDir){

        // Stamps Config with the time of this save before serializeGeneral writes it out.
        Config.setInstanceXmlDateVersion(new Date());

        FileOutputStream fileOutput = null;
        // Uses the same name that deSerializeConfiguration reads. FileOutputStream truncates any
        // existing file, so the previous contents are gone once writing starts.
        File mainFile   = new File(aDir, "MCMP3Player.Config.xml");

        XmlSerializer serializer = Xml.newSerializer();
        // Indented output puts each element on its own line. The readers cope with the added
        // whitespace because it arrives while tag names a parent element or is empty, and no
        // branch matches either case.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        mainFile.setReadable(true, false);
        mainFile.setWritable(true, false);

        Logger.info(TAG, "Serialize to :"+mainFile.getAbsolutePath());

        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;

        try
        {
            // Each wrapper is assigned as soon as it is built, so the finally block closes exactly
            // the parts that were opened; ones still null are passed to CloseUtils as they are.
            fileOutput = new FileOutputStream(mainFile);
            outputStreamWriter = new OutputStreamWriter(fileOutput);
            bufferedWriter = new BufferedWriter(outputStreamWriter);

            serializer.setOutput(bufferedWriter);
            serializer.startDocument("UTF-8", true);

            // Both files use config as the root element; in this file it holds only the general
            // element.
            serializer.startTag(null, XML_CONFIG);

            this.serializeGeneral(serializer);

            serializer.endTag(null, XML_CONFIG);

            serializer.endDocument();
        }
        catch (FileNotFoundException fe)
        {
            // Errors are logged and not rethrown, so public callers carry on normally after a
            // failed save.
            Logger.error(TAG, "FileNotFoundException : ", fe);
        }
        catch (IOException ioe)
        {
            Logger.error(TAG, "IOException : ", ioe);
        }
        finally
        {
            // The BufferedWriter holds text until it is flushed or closed, so it is released
            // before the writer and stream beneath it.
            CloseUtils.close(bufferedWriter);
            CloseUtils.close(outputStreamWriter);
            CloseUtils.close(fileOutput);
        }

    }

//------------------------------------------------------------------------------

    private  void serializeSongsList(Context context, File aDir){

        // Updates the shared date stamp even though this file does not store it; the next
        // configuration save overwrites it with that save's own time.
        Config.setInstanceXmlDateVersion(new Date());

        FileOutputStream fileOutput = null;
        // File name read back by deSerializeSongsList.
        File mainFile   = new File(aDir, "MCMP3Player.Songs.xml");

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        mainFile.setReadable(true, false);
        mainFile.setWritable(true, false);

        Logger.info(TAG, "Serialize to :"+mainFile.getAbsolutePath());

        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;

        try
        {
            fileOutput = new FileOutputStream(mainFile);
            outputStreamWriter = new OutputStreamWriter(fileOutput);
            bufferedWriter = new BufferedWriter(outputStreamWriter);

            serializer.setOutput(bufferedWriter);
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, XML_CONFIG);

            // Only the song list goes under the root here, keeping settings and songs in separate
            // files that are saved independently.
            this.serializeSong(serializer);

            serializer.endTag(null, XML_CONFIG);

            serializer.endDocument();
        }
        catch (FileNotFoundException fe)
        {
            Logger.error(TAG, "FileNotFoundException : ", fe);
        }
        catch (IOException ioe)
        {
            Logger.error(TAG, "IOException : ", ioe);
        }
        finally
        {
            CloseUtils.close(bufferedWriter);
            CloseUtils.close(outputStreamWriter);
            CloseUtils.close(fileOutput);
        }

        // Logs the size of the whole in-memory list, which includes songs skipped above as
        // invalid, so the count can exceed the number written.
        Logger.debug(TAG, "serializeSongsList :"+MediaSongsList.getInstance().size());

    }

//------------------------------------------------------------------------------

    private void deSerializeSong( XmlPullParser parser, String superTag) throws IOException, XmlPullParserException
    {

        // Called with the parser on the start tag of superTag; the initial value of eventType is
        // replaced at once by next().
        int     eventType = XmlPullParser.START_TAG;
        String  tag       = "";

        Logger.debug(TAG, "deSerializeSong");

        // Buffers for the fields of the song being read. They start empty and are reset at each
        // song start tag, so a field missing from one song never inherits the previous song's
        // value.
        String           aTitle          = "";
        String           anAuthor        = "";
        String           anAlbum         = "";
        String           anArtist        = "";
        String           aDate           = "";
        String           aGenre          = "";
        String           aPathName       = "";
        String           aCdTrackNumber  = "";
        String           aYear           = "";

        eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT ) {

                String name = parser.getName();
                // tag remembers the most recent start tag until an end tag clears it, and each
                // TEXT event is credited to that tag. For example, the sequence song start,
                // songTitle start, text X, songTitle end, song end gives a song titled X whose
                // other eight fields stay empty.
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = name;

                        if (XML_SONG.equals(tag) )
                        {
                            aTitle          = "";
                            anAuthor        = "";
                            anAlbum         = "";
                            anArtist        = "";
                            aDate           = "";
                            aGenre          = "";
                            aPathName       = "";
                            aCdTrackNumber  = "";
                            aYear           = "";
                        }

                    break;
                    // Only one branch can match, since tag holds a single name. Text directly
                    // inside song, or between elements, arrives with tag set to song or empty and
                    // is dropped.
                    case XmlPullParser.TEXT:
                        if (XML_SONG_PATH_NAME.equals(tag) )
                        {
                            aPathName = parser.getText();
                        }
                        if (XML_SONG_ALBUM.equals(tag) )
                        {
                            anAlbum = parser.getText();
                        }
                        if (XML_SONG_ARTIST.equals(tag) )
                        {
                            anArtist = parser.getText();
                        }
                        if (XML_SONG_AUTHOR.equals(tag) )
                        {
                            anAuthor = parser.getText();
                        }
                        if (XML_SONG_DATE.equals(tag) )
                        {
                            aDate = parser.getText();
                        }
                        if (XML_SONG_GENRE.equals(tag) )
                        {
                            aGenre = parser.getText();
                        }
                        if (XML_SONG_TITLE.equals(tag))
                        {
                            aTitle = parser.getText();
                        }
                        if (XML_SONG_CD_TRACK_NUMBER.equals(tag) )
                        {
                            aCdTrackNumber = parser.getText();
                        }
                        if (XML_SONG_YEAR.equals(tag) )
                        {
                            aYear = parser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Returns on superTag's end tag, leaving the parser on it; the caller's
                        // loop then calls next() and continues after the list. Reaching
                        // END_DOCUMENT first just ends the loop without an error.
                        if (superTag.equals(name))
                            return;

                        // A song is added only at its end tag, after all of its fields have been
                        // seen.
                        if( XML_SONG.equals(name))
                        {
                            // The argument order is pathname, album, artist, author, date, genre,
                            // title, track number, year. It must match MediaSong's constructor,
                            // because all of them are strings and a swap would still compile.
                            MediaSong mediaSong = new MediaSong( aPathName, anAlbum, anArtist, anAuthor, aDate, aGenre, aTitle, aCdTrackNumber, aYear );
                            // Adds to the shared list. This method clears nothing first, so
                            // entries already present stay.
                            MediaSongsList.getInstance().addOneItem( mediaSong );
                        }

                        // Cleared so that whitespace after a closing tag cannot be assigned to the
                        // field that just ended.
                        tag = "";
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
        }
    }

//------------------------------------------------------------------------------

    private void deSerializeGeneral( XmlPullParser parser, String superTag) throws IOException, XmlPullParserException
    {
        // Mirrors deSerializeSong for the general element: tag tracks the open element, TEXT
        // events are dispatched by name, and the method returns on superTag's end tag.
        int     eventType = XmlPullParser.START_TAG;
        String  tag       = "";

        eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT ) {

            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = name;
                    break;
                case XmlPullParser.TEXT:

                    if (XML_GENERAL_VERSION.equals(tag)) {
                        String configVersion = parser.getText();
                        Logger.debug(TAG, "configVersion : " + configVersion);

                        Config.setInstanceXmlConfigVersion( configVersion );
                    }
                    // Parsed with the same pattern used for writing. Text that does not match
                    // raises ParseException, which is logged, and the previous date stays in
                    // Config.
                    if (XML_GENERAL_DATE_VERSION.equals(tag))
                    {
                        try
                        {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
                            Config.setInstanceXmlDateVersion( simpleDateFormat.parse(parser.getText()));
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_DATE_VERSION + " : " + parser.getText());
                        }
                    }
                    // Each numeric field gets its own try. A bad value such as "12a" raises
                    // NumberFormatException, which is logged and skipped, and later fields still
                    // load. The Config value for the bad field stays as it was.
                    if (XML_GENERAL_SONG_INDEX.equals(tag))
                    {
                        try
                        {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setSongIndexOnly( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_SONG_INDEX + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_SONG_POS.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setSongPosition( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_SONG_POS + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_SONG_DURATION.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setSongDuration( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_SONG_DURATION + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_PAGE_NUMBER.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setPageNumber( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_PAGE_NUMBER + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_SONG_NUMBER.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setSongNumber( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_SONG_NUMBER + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_CACHE_SIZE.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setCacheSize( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_CACHE_SIZE + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_BITMAP_SMALL_SIZE.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setSmallBitmapSize( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_BITMAP_SMALL_SIZE + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_BITMAP_LARGE_SIZE.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setLargeBitmapSize( value );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_BITMAP_LARGE_SIZE + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_SONG_ORDER.equals(tag))
                    {
                        try {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setSongOrder( value );
                        }
                        catch (Exception e) {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_SONG_ORDER + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_PLAYING.equals(tag))
                    {
                        try
                        {
                            Integer value = Integer.parseInt(parser.getText());
                            // Any nonzero integer counts as playing, so "1" and "-1" both give
                            // true. Text such as "yes" fails parseInt and leaves the flag
                            // unchanged.
                            Config.getInstance().setWasPlaying( value == 0 ? false : true );

                            if (value != 0)
                                Logger.info(TAG, "Was Playing");
                            else
                                Logger.info(TAG, "Was NOT Playing");
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_PLAYING + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_DIRECTORIES.equals(tag))
                    {
                        // Taken verbatim with no checks. An element with no text produces no TEXT
                        // event, so the previous value is kept.
                        Config.getInstance().setDirectories( parser.getText() );
                    }
                    if (XML_GENERAL_CURRENT_PATHNAME.equals(tag))
                    {
                        // Same handling for the path of the current song.
                        Config.getInstance().setCurrentSongPathname( parser.getText() );
                    }
                    if (XML_GENERAL_REPEAT_ALL.equals(tag))
                    {
                        try
                        {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setRepeatAll( value == 0 ? false : true );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_REPEAT_ALL + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_REPEAT_ONE.equals(tag))
                    {
                        try
                        {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setRepeatOne( value == 0 ? false : true );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_REPEAT_ONE + " : " + parser.getText());
                        }
                    }
                    if (XML_GENERAL_SHUFFLE.equals(tag))
                    {
                        try
                        {
                            Integer value = Integer.parseInt(parser.getText());
                            Config.getInstance().setShuffle( value == 0 ? false : true );
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "invalid value for " + XML_GENERAL_SHUFFLE + " : " + parser.getText());
                        }
                    }
                        break;

                    // The end tag of superTag ends the method with the parser still on it; the
                    // caller advances past it.
                    case XmlPullParser.END_TAG:
                        if (superTag.equals(name))
                            return;
                        tag = "";
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
    }

//------------------------------------------------------------------------------
    private boolean deSerializeConfiguration(Context context, File aDir ){

        // Same file name that serializeConfiguration writes.
        File mainFile   = new File(aDir, "MCMP3Player.Config.xml");
        File flavorFile = new File(aDir, "MCMP3Player.Config.normal.xml");

        Logger.debug(TAG, "Normal File :"+mainFile.getAbsolutePath());
        Logger.debug(TAG, "Flavor File :"+flavorFile.getAbsolutePath());
        Logger.debug(TAG, "Flavor is   :"+BuildConfig.FLAVOR);

        // Real XML parser. Do not require an "intelligent" layout of file
        XmlPullParser xmlPullParser = Xml.newPullParser();

        mainFile.setReadable(true, false);
        mainFile.setWritable(true, false);

        Logger.info(TAG, "DeSerialize from :"+mainFile.getAbsolutePath());

        // A missing file is the first-run case: nothing in Config changes, the loaded flag is
        // cleared and false is returned.
        if (!mainFile.exists() )
        {
            Logger.info(TAG,"File not Exist :"+mainFile.getAbsolutePath());
            configurationLoaded = false;
            return false;
        }

        InputStreamReader   inputStreamReader   = null;
        FileInputStream     fileInput           = null;
        BufferedReader      bufferedReader      = null;

        try
        {
            fileInput = new FileInputStream( mainFile );
            inputStreamReader = new InputStreamReader(fileInput);
            bufferedReader = new BufferedReader(inputStreamReader);

            xmlPullParser.setInput(bufferedReader);

            // A new parser starts on START_DOCUMENT, whose name is null; the switch ignores that
            // event.
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = xmlPullParser.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // The root is stepped over directly, so its children are visited at the
                        // top level of this loop.
                        if (XML_CONFIG.equals(name))
                        {
                            eventType = xmlPullParser.next();
                            continue;
                        }
                        // deSerializeGeneral consumes everything up to general's end tag, and this
                        // loop then goes on to see any later elements. Song elements in this file
                        // are ignored.
                        if (XML_GENERAL.equals( name ))
                            this.deSerializeGeneral( xmlPullParser , XML_GENERAL);
                        break;
                    case XmlPullParser.END_TAG:
                        if (XML_CONFIG.equals(name))
                            break;
                        break;
                    default:
                        break;
                }

                eventType = xmlPullParser.next();
            }

        }
        catch (FileNotFoundException e)
        {
            // Parse and I/O errors are only logged; values set before the error stay in Config.
            Logger.error(TAG,"FileNotFoundException : ", e);
        }
        catch (IOException ioe)
        {
            Logger.error(TAG,"IOException : ", ioe);
        }
        catch (XmlPullParserException xe)
        {
            Logger.error(TAG,"XmlPullParserException : ", xe);
        }
        finally
        {
            CloseUtils.close(bufferedReader);
            CloseUtils.close(inputStreamReader);
            CloseUtils.close(fileInput);
        }

    // Also reached after any of the caught errors, so true means the file existed and a read was
    // attempted, not that every field loaded.
    configurationLoaded = true;
    return true;
    }

//------------------------------------------------------------------------------

    private boolean deSerializeSongsList(Context context, File aDir ){

        // Name shared with serializeSongsList.
        File mainFile   = new File(aDir, "MCMP3Player.Songs.xml");
        File flavorFile = new File(aDir, "MCMP3Player.Songs.normal.xml");

        Logger.debug(TAG, "Normal File :"+mainFile.getAbsolutePath());
        Logger.debug(TAG, "Flavor File :"+flavorFile.getAbsolutePath());
        Logger.debug(TAG, "Flavor is   :"+BuildConfig.FLAVOR);

        // Real XML parser. Do not require an "intelligent" layout of file
        XmlPullParser xmlPullParser = Xml.newPullParser();

        mainFile.setReadable(true, false);
        mainFile.setWritable(true, false);

        Logger.info(TAG, "DeSerialize from :"+mainFile.getAbsolutePath());

        // As with the configuration, a missing file leaves the song list untouched and returns
        // false.
        if (!mainFile.exists() )
        {
            Logger.info(TAG,"File not Exist :"+mainFile.getAbsolutePath());
            songListLoaded = false;
            return false;
        }

        InputStreamReader   inputStreamReader   = null;
        FileInputStream     fileInput           = null;
        BufferedReader      bufferedReader     = null;

        try
        {
            fileInput = new FileInputStream( mainFile );

            inputStreamReader = new InputStreamReader(fileInput);
            bufferedReader = new BufferedReader(inputStreamReader);

            xmlPullParser.setInput(bufferedReader);

            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = xmlPullParser.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        if (XML_CONFIG.equals(name))
                        {
                            eventType = xmlPullParser.next();
                            continue;
                        }
                        // deSerializeSong returns on songdList's end tag, and the loop goes on; a
                        // file with several such lists would add songs from each of them.
                        if (XML_SONGS_LIST.equals( name ))
                            this.deSerializeSong( xmlPullParser , XML_SONGS_LIST);
                        break;
                    case XmlPullParser.END_TAG:
                        if (XML_CONFIG.equals(name))
                            break;
                        break;
                    default:
                        break;
                }

                eventType = xmlPullParser.next();
            }

        }
        catch (FileNotFoundException e)
        {
            Logger.error(TAG, "FileNotFoundException : ", e);
        }
        catch (IOException ioe)
        {
            Logger.error(TAG, "IOException : ", ioe);
        }
        catch (XmlPullParserException xe)
        {
            Logger.error(TAG, "XmlPullParserException : ", xe);
        }
        finally
        {
            CloseUtils.close( bufferedReader);
            CloseUtils.close( inputStreamReader);
            CloseUtils.close( fileInput);
        }

        Logger.debug(TAG, "deSerializeSongsList :"+MediaSongsList.getInstance().size());

        // Sorting uses whatever song order Config holds now. That is the saved order only if the
        // configuration was loaded before this call.
        Integer aSongOrder   = Config.getInstance().getSongOrder();

        MediaSongsList.getInstance().sort( aSongOrder );

        // Set even when a parse error was logged above, so the Once variant will not read the file
        // again.
        songListLoaded = true;
        return true;
    }

//------------------------------------------------------------------------------

    static private String configurationInputOutput = "configurationInputOutput";

//------------------------------------------------------------------------------

    private void serializeConfigurationPrivate(Activity activity, boolean toast){

        // Resolves the folder on each call, creating it if needed, then saves.
        // R.string.configsaved is shown afterwards whether or not the write logged an error.
        File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);

        serializeConfiguration(activity.getBaseContext(), aDir);

        if ( toast )
            ToastUtils.showShortA(activity, R.string.configsaved);
    }

//------------------------------------------------------------------------------

    private  void serializeSongsListPrivate(Activity activity, boolean toast){

        // Same steps for the song list, reusing the configsaved message.
        File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);

        serializeSongsList(activity.getBaseContext(), aDir);

        if ( toast )
            ToastUtils.showShortA(activity, R.string.configsaved);
    }

//------------------------------------------------------------------------------

    public void serializeConfigurationC(Context context){

        // Context variant with no toast, for callers without an Activity. The modified flag is
        // cleared after the save returns, since serializeConfiguration reports failures only
        // through the log.
        synchronized ( MCStorage.configurationInputOutput )
        {
            File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);
            serializeConfiguration(context, aDir);

            Config.getInstance().setHasBeenModified( false );
        }
    }

//------------------------------------------------------------------------------

    public void serializeConfigurationA(Activity activity){

        // Always shows the confirmation toast, and it does so while the lock is still held.
        synchronized ( MCStorage.configurationInputOutput )
        {
            serializeConfigurationPrivate(activity, true);
            Config.getInstance().setHasBeenModified( false );
        }
    }

//------------------------------------------------------------------------------

    public  void serializeSongsListC(Context context){

        // The song list has no modified flag, so nothing is reset after saving it.
        synchronized ( MCStorage.configurationInputOutput )
        {
            File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);
            serializeSongsList(context, aDir);
        }
    }

//------------------------------------------------------------------------------

    public void serializeConfigurationA(Activity activity, boolean toast){

        // Like the one-argument overload, but the toast is optional.
        synchronized ( MCStorage.configurationInputOutput )
        {
            serializeConfigurationPrivate(activity, toast);
            Config.getInstance().setHasBeenModified( false );
        }
    }

//------------------------------------------------------------------------------

    public  void serializeSongsListA(Activity activity){

        // Saves the song list and always shows the toast.
        synchronized ( MCStorage.configurationInputOutput )
        {
            serializeSongsListPrivate(activity, true);
        }
    }

//------------------------------------------------------------------------------

    private  void deSerializeConfiguration(Activity activity, boolean toast){

        // Loads the configuration and optionally shows configloaded. The load's boolean result is
        // dropped, so the toast also appears when no file was found.
        File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);

        deSerializeConfiguration(activity.getBaseContext(), aDir);

        if ( toast )
            ToastUtils.showShortA(activity, R.string.configloaded);
    }

//------------------------------------------------------------------------------

    private  void deSerializeSongsList(Activity activity, boolean toast){

        // Same steps for the song list, with the same toast message.
        File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);

        deSerializeSongsList(activity.getBaseContext(), aDir);

        if ( toast )
            ToastUtils.showShortA(activity, R.string.configloaded);
    }

//------------------------------------------------------------------------------

    private void deSerializeConfiguration(Context context){

        // Context-only load with no toast, shared by deSerializeConfigurationC and
        // deSerializeConfigurationOnce.
        File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);

        deSerializeConfiguration(context, aDir);

    }
//------------------------------------------------------------------------------

    private  void deSerializeSongsList(Context context){

        // Context-only song-list load, used by the C and Once variants.
        File aDir = getDocumentDirectory(Constantes.APPLICATION_NAME);

        deSerializeSongsList(context, aDir);
    }

//------------------------------------------------------------------------------

    public  void deSerializeConfigurationA(Activity activity){

        // After loading, the modified flag is cleared so the state just read starts out as not
        // modified.
        synchronized ( MCStorage.configurationInputOutput )
        {
            deSerializeConfiguration(activity, true);
            Config.getInstance().setHasBeenModified( false );
        }
    }
//------------------------------------------------------------------------------

    public  void deSerializeConfigurationC(Context context){

        // Same as the Activity variant, without a toast.
        synchronized ( MCStorage.configurationInputOutput )
        {
            deSerializeConfiguration(context);
            Config.getInstance().setHasBeenModified( false );
        }
    }
//------------------------------------------------------------------------------

    public  void deSerializeSongsListA(Activity activity){

        // Loads the song list with a toast; no modified flag exists for it.
        synchronized ( MCStorage.configurationInputOutput )
        {
            deSerializeSongsList(activity, true);
        }
    }

//------------------------------------------------------------------------------

    public  void deSerializeSongsListC(Context context){

        // Song-list load with no toast.
        synchronized ( MCStorage.configurationInputOutput )
        {
            deSerializeSongsList(context);
        }
    }

//------------------------------------------------------------------------------

    public  void deSerializeConfigurationOnce(Context context){

        // Loads only while configurationLoaded is false. The first call reads the file, and later
        // calls do nothing unless the previous attempt found no file, in which case each call
        // tries again. Checking the flag inside the lock keeps two threads from both loading.
        synchronized ( MCStorage.configurationInputOutput )
        {
            if ( ! configurationLoaded)
            {
                deSerializeConfiguration(context);
                Config.getInstance().setHasBeenModified( false );
            }
        }
    }

//------------------------------------------------------------------------------

    public  void deSerializeSongsListOnce(Context context){

        // Same rule for the song list. The load adds to the list without clearing it, so this flag
        // is what keeps repeated calls from reading the saved songs in a second time.
        synchronized ( MCStorage.configurationInputOutput )
        {
            if ( ! songListLoaded)
            {
                deSerializeSongsList(context);
            }
        }
    }

//------------------------------------------------------------------------------

}
