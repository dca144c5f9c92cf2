/*
 * Keeps one shared, ordered list of songs together with a map from each pathname to its index in
 * that list, so a scan can add files without making duplicates. addOneItem appends new pathnames
 * and, for a pathname already mapped, marks the existing entry valid instead; startBrowsing
 * empties the map before a fresh scan. sort reorders the list by title, artist or album and then
 * calls reMap, because the stored indexes would otherwise point at the wrong songs. Index lookups,
 * keyword searches and the current-song lookup all read the same list, and get records on each
 * song it returns that song's index.
 */
package org.syrovan.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

public class MediaSongsList {

    private static final String TAG = MediaSongsList.class.getSimpleName();
    /**
     * Lock object used by getInstance while it lazily creates the single instance.
     */
    private static String MediaSongsListSync = "MediaSongsListSync";
    private static MediaSongsList instance;

    private List<MediaSong> mediaSongList;
    /**
     * Maps pathname to list index. addOneItem relies on each stored index holding the song with
     * that same pathname, and sort keeps this true by calling reMap.
     */
    private Map<String,Integer> mediaPathnameMap;

    private MediaSongsList() {
        mediaSongList = new ArrayList<MediaSong>();
        mediaPathnameMap = new HashMap<String,Integer>();
    }
    
    public static MediaSongsList getInstance(){
    	synchronized (MediaSongsListSync) {
    		// Created once under the lock, so concurrent first calls all receive the same
    		// instance.
    		if(instance==null) instance = new MediaSongsList();
            return instance;
		}
    }

    /**
     * Start a new browsing, reset the pathname map
     */
    public void startBrowsing(){
        // Only the map is replaced. Songs already in the list stay there, but their pathnames are
        // no longer known to addOneItem, which will append them as new entries if they are added
        // again.
        mediaPathnameMap = new HashMap<String,Integer>();
    }

    public List<MediaSong> getMediaSongList() {
        return mediaSongList;
    }

    /**
     * Replaces the list without rebuilding the map; call reMap afterwards if addOneItem will be
     * used, otherwise the stored indexes refer to the old list.
     */
    public void setMediaSongList(List<MediaSong> mediaSongList) {
        this.mediaSongList = mediaSongList;
    }

    /**
     * Add one item in the list, at the end of the list, with the given parameters
     *
     * @param pathname          Full pathname of the file
     */
    public void addOneItem(String pathname){
    	MediaSong mediaSong = new MediaSong(pathname);
        // A mapped pathname means the file is already in the list, so the existing entry is kept
        // and flagged valid rather than adding a second copy.
        Integer position = mediaPathnameMap.get(pathname);
        if (position != null){
            Logger.debug(TAG, "Song :" +pathname +" already exists - Key : " +position);
            MediaSong updateMediaSong = mediaSongList.get(position);
            // Guards the map/list invariant: if the stored index now holds a different song, the
            // map is stale, and the call fails with a RuntimeException instead of flagging the
            // wrong entry.
            if (!updateMediaSong.getPathname().equals(pathname)) {
				throw new RuntimeException("Error on pathname");
			}
            updateMediaSong.setValidFile(true);
            mediaSongList.set(position, updateMediaSong);
        } else {
        	// The new song's index is the list size before appending, e.g. 0 for the first song,
        	// then 1, and so on.
        	Integer index = mediaSongList.size();
            Logger.debug(TAG, "Song :" +pathname +" added :" +index);
            mediaSongList.add(mediaSong);
            mediaPathnameMap.put(pathname, index);
        }        
    }
    /**
     * Add one item in the list, at the end of the list, with the given parameters
     *
     * @param mediaSong
     */
    public void addOneItem(MediaSong mediaSong){
        // Works like the pathname variant, but stores the caller's MediaSong object when the
        // pathname is new; for a duplicate pathname the caller's object is not stored.
        Integer position = mediaPathnameMap.get(mediaSong.getPathname());
        if (position != null){
            Logger.debug(TAG, "Song :" +mediaSong.getPathname() +" already exists - Key : " +position);
            String pathname = mediaSong.getPathname();
            MediaSong updateMediaSong = mediaSongList.get(position);
            if (!updateMediaSong.getPathname().equals(pathname)) {
				throw new RuntimeException("Error on pathname");
			}
            updateMediaSong.setValidFile(true);
            mediaSongList.set(position, updateMediaSong);
        } else {
        	Integer index = mediaSongList.size();
            Logger.debug(TAG, "Song :" +mediaSong.getPathname() +" added :" +index);
            mediaSongList.add(mediaSong);
            mediaPathnameMap.put(mediaSong.getPathname(), index);
        }
    }

    /**
     * Returns null for an out-of-range index. Otherwise it records the index on the song, so songs
     * returned by the searches below also carry their position.
     */
    public MediaSong get(int index) {
        if (index < 0 || index >= mediaSongList.size()) return null;
        MediaSong mediaSong = mediaSongList.get(index);
        if (mediaSong != null) {
			mediaSong.setPosition(index);
		}
        return mediaSong;
    }

    public String getPathname(int index) {
        if (index < 0 || index >= mediaSongList.size()) return null;
        return mediaSongList.get(index).getPathname();
    }
    
    public String getTitle(int index) {
        if (index < 0 || index >= mediaSongList.size()) return null;
        return mediaSongList.get(index).getTitle();
    }
    
    @Deprecated
    public Bitmap getMediaBitmap(Context context, int index) {
    	if (index < 0 || index >= mediaSongList.size()) return null;
        return mediaSongList.get(index).getMediaBitmap(context);   
    }

    public int size() {
        return mediaSongList.size();
    }
    
    private int compareTwoTrack(String a, String b){
    	// Left-pads the shorter track string with zeros so numbers compare by value as text: "9"
    	// and "10" become "09" and "10", giving a negative result, where a plain comparison would
    	// put "10" first.
    	while(a.length()<b.length()){
    		a = "0" + a;
    	}
    	while(a.length()>b.length()){
    		b = "0" + b;
    	}
    	return a.compareTo(b);
    }
    
    public void sort(final int sortOrder){
    	// The chosen order is saved to Config before sorting.
    	Config.getInstance().setSongOrder(sortOrder);
    	Collections.sort(mediaSongList, new Comparator<MediaSong>() {
            @Override
            public int compare(MediaSong o1, MediaSong o2) {
            	// Null songs sort before any non-null song.
            	if(o1==null&&o2==null) {
            		return 0;
            	}
            	if(o1==null) {
            		return -1;
            	}
            	if(o2==null){
            		return +1;
            	}
            	int result;
                // Order 1 sorts by title, 2 by artist, and any other value by album. Each order
                // then falls through the remaining fields and ends on pathname, so songs with
                // distinct pathnames never compare equal.
                switch (sortOrder) {
                case 1: // by title
                	result=o1.getTitle().compareTo(o2.getTitle());
                	if(result==0){
                		result=o1.getArtist().compareTo(o2.getArtist());
                		if(result==0){
                			result=o1.getAlbum().compareTo(o2.getAlbum());
                    		if(result==0){
                    			result=compareTwoTrack(o1.getCdTrackNumber(),o2.getCdTrackNumber());
                        		if(result==0){
                        			result=o1.getPathname().compareTo(o2.getPathname());
                            	}
                    		}
                    	}
                	}
                    break;
                case 2: // by artist
                	result=o1.getArtist().compareTo(o2.getArtist());
                	if(result==0){
                		result=o1.getAlbum().compareTo(o2.getAlbum());
                    	if(result==0){
                    		result=compareTwoTrack(o1.getCdTrackNumber(),o2.getCdTrackNumber());
                    		if(result==0){
                    			result=o1.getPathname().compareTo(o2.getPathname());
                        	}
                    	}
                	}
                    break;
                default:
                	result=o1.getAlbum().compareTo(o2.getAlbum());
                	if(result==0){
                		result=o1.getArtist().compareTo(o2.getArtist());
                		if(result==0){
                			result=compareTwoTrack(o1.getCdTrackNumber(),o2.getCdTrackNumber());
                    		if(result==0){
                    			result=o1.getPathname().compareTo(o2.getPathname());
                        	}
                    	}
                	}
                }
                return result;
            }
        });
    	// Sorting moves songs, so each pathname's index is rewritten to its new position.
    	reMap();
    }
    
    /**
     * May be needed after a sort
     */    
    public void reMap(){
    	// Overwrites the entry for every pathname in the list; keys for pathnames that are no
    	// longer in the list are left as they are.
    	for(int i=0; i<mediaSongList.size(); i++){
    		MediaSong mediaSong = mediaSongList.get(i);
    		mediaPathnameMap.put(mediaSong.getPathname(), i);
    	}
    }
    
    /**
     * Return the current song of this list
     * @param context
     * @return Current song, or null if none
     */
    public MediaSong getCurrentMediaSong(Context context){
        //Get the song displayed, or the one from the saved pathname
        MediaSong mediaSong = get(Config.getInstance().getSongIndex());
        // If the saved index is out of range, a new MediaSong is built from the saved pathname
        // instead. It is not added to the list, and its details are loaded only when a context is
        // given.
        if(mediaSong==null && Utils.isNotEmpty(Config.getInstance().getCurrentSongPathname())) {
        	mediaSong = new MediaSong(Config.getInstance().getCurrentSongPathname());
        	if(context!=null) mediaSong.retrieveInfos(context);
        }
        return mediaSong;
    }
    
    /**
     * Check if field from a media file match the keyword of the search.
     * @param mediaSong
     * @param keyword
     * @return true if matching
     */
    public boolean match(final MediaSong mediaSong, final String keyword){
    	if(mediaSong==null) return false;
        if(keyword==null) return false;
        // Case-insensitive substring match on artist, then album, then title; the first field that
        // matches decides.
        if(mediaSong.getArtist().toLowerCase().contains(keyword.toLowerCase())) return true;
        if(mediaSong.getAlbum().toLowerCase().contains(keyword.toLowerCase())) return true;
        if(mediaSong.getTitle().toLowerCase().contains(keyword.toLowerCase())) return true;
        return false;
    }

    /**
     * Search the catalog with the given keyword.
     * @param keyword
     * @param from
     * @return occurrence found.
     */
    public int searchMediaSong(final String keyword, final int from){
    	// A null or empty keyword finds nothing. Otherwise the first match at or after from is
    	// returned, or -1 once the end of the list is passed.
    	if(keyword==null || keyword.equals("")) return -1;
        MediaSong mediaSong;
        for(int position = from; position<mediaSongList.size(); position++){
            mediaSong = get(position);
            if(match(mediaSong, keyword)) {
            	return position;
            }
        }
        return -1;
    }
    
    /**
     * Search the catalog with the given keyword.
     * @param keyword
     * @param occurence
     * @return Song found.
     */
    public MediaSong get(final String keyword, final int occurence){
    	// occurence counts from zero among matches in list order. E.g. with matches at positions
    	// 2, 5 and 9, occurence 1 returns the song at 5 and occurence 3 returns null.
    	int count=0;
    	MediaSong mediaSong;
    	for(int position = 0; position<mediaSongList.size(); position++){
    		mediaSong = get(position);
    		if(match(mediaSong, keyword)){
    			if(occurence==count){
    				mediaSong.setPosition(position);
    				return mediaSong;
    			}
           		count++;
            }
    	}
    	return null;
    }

    /**
     * Search the catalog with the given keyword.
     * @param keyword
     * @return Number of songs found.
     */
    public int count(String keyword){
    	// Counts songs that satisfy match; a null keyword gives 0.
    	int count=0;
    	MediaSong mediaSong;
    	for(int position = 0; position<mediaSongList.size(); position++){
    		mediaSong = get(position);
    		if(match(mediaSong, keyword)){
           		count++;
            }
    	}
    	return count;
    }
 
}
