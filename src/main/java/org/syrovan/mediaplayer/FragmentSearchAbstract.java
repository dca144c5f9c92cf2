/*
 * Base for search fragments: subclasses take a query and root size, and report clicked results to
 * the host through OnSearchResultListener.
 */
package org.syrovan.mediaplayer;

import android.app.Fragment;
import android.view.View;

public abstract class FragmentSearchAbstract extends Fragment {
    private static final String TAG = FragmentSearchAbstract.class.getSimpleName();
    public static final  String QUERY_STRING = "QUERY_STRING";

    public abstract void setSearchQueryInfos(String query, int rootWidth, int rootHeight);

    public interface OnSearchResultListener {
        void onQueryResult(View view, Integer position);
    }
}
