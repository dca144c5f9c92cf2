/*
 * Lists search results for a query in a RecyclerView backed by MediaSongAdapterSearch. The query
 * and root size come from setSearchQueryInfos or from saved state. onCreateView builds the adapter
 * from them. Row clicks arrive through RecyclerTouchListener. The song found by
 * MediaSongsList.get(query, position) has its getPosition value sent to the host activity, which
 * must implement OnSearchResultListener.
 */
package org.syrovan.mediaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;

public class FragmentSearchRecycler extends FragmentSearchAbstract implements MediaClickListener {
    private static final String TAG = FragmentSearchRecycler.class.getSimpleName();

    private RecyclerView recyclerView;
    private MediaSongAdapterSearch mediaSongAdapter;
    /**
     * Null until set; saved and restored with the root size across recreation.
     */
    private String query = null;
    private int rootWidth = 0;
    private int rootHeight = 0;

    private OnSearchResultListener searchResultListener;

    @Override
    public void setSearchQueryInfos(String query, int rootWidth, int rootHeight) {
        Logger.debug(TAG,"setSearchQueryInfos :" + query + " / " + rootWidth);
        this.query = query;
        this.rootWidth = rootWidth;
        this.rootHeight = rootHeight;
        // The adapter exists only after onCreateView; values set earlier are just stored and used
        // when the adapter is built.
        if (mediaSongAdapter != null) {
            mediaSongAdapter.setQuery(query);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        if (savedInstanceState != null) {
            // A saved query and root size replace those set earlier by setSearchQueryInfos.
            query = savedInstanceState.getString(QUERY_STRING);
            rootWidth = savedInstanceState.getInt("ROOT_WIDTH");
            rootHeight = savedInstanceState.getInt("ROOT_HEIGHT");
            Logger.debug(TAG, "onCreate : " + query);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString(QUERY_STRING, query);
        outState.putInt("ROOT_WIDTH", rootWidth);
        outState.putInt("ROOT_HEIGHT", rootHeight);
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug(TAG, "onAttach Activity");
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast makes attaching fail immediately if the host does not implement the
            // listener.
            searchResultListener = (OnSearchResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSearchResultListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");

        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_search_recycler, container, false);

        // Built from the fields current at this moment; later changes reach it only through
        // setSearchQueryInfos.
        mediaSongAdapter = new MediaSongAdapterSearch(query, rootWidth, rootHeight);

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST));
        // Routes taps and long presses to this fragment's onClick and onLongClick.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, this));
        recyclerView.setAdapter(mediaSongAdapter);
        // View cache size comes from Config.
        recyclerView.setItemViewCacheSize(Config.getInstance().getCacheSize());

        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the query is reapplied here, after the adapter was already built in
            // onCreateView.
            query = savedInstanceState.getString(QUERY_STRING);
            Logger.debug(TAG, "onActivityCreated : " + query);
        }
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.debug(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View view, int position) {
        Logger.debug(TAG, "onClick :" + position);

        MediaSongsList songsList = MediaSongsList.getInstance();
        // Looks up by the current query and row index; if no song is found, nothing is reported to
        // the host.
        MediaSong song = songsList.get(query, position);
        if (song != null) {
            Logger.debug(TAG, "Title :" + song.getTitle());

            searchResultListener.onQueryResult(view, song.getPosition());
        }
    }

    @Override
    public void onLongClick(View view, int position) {
        Logger.debug(TAG, "onLongClick :" + position);
        MediaSongsList songsList = MediaSongsList.getInstance();
        // A long press reports the same result as a click.
        MediaSong song = songsList.get(query, position);
        if (song != null) {
            searchResultListener.onQueryResult(view, song.getPosition());
        }
    }
}
