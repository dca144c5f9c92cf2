/*
 * Callback for a tap or long press on a list item, given its position.
 */
package org.syrovan.mediaplayer;

import android.view.View;

public interface MediaClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
