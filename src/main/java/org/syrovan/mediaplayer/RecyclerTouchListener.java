/*
 * Sends taps and long presses on a RecyclerView's rows to a MediaClickListener, with the row's
 * adapter position. Each touch event reaches onInterceptTouchEvent first, which passes it to a
 * GestureDetector and reports a click when the detector returns true. Long presses come from the
 * detector's own callback.
 */
package org.syrovan.mediaplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into MediaClickListener calls with the
 * row's adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private static final String TAG = RecyclerTouchListener.class.getSimpleName();

    private final GestureDetector gestureDetector;
    private final MediaClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final MediaClickListener clickListener) {
        this.clickListener = clickListener;
        // Because onSingleTapUp returns true, gestureDetector.onTouchEvent returns true for the
        // finger-up event that ends a tap, and onInterceptTouchEvent reads that as the click.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long-press callback receives no row, so the row is looked up again at the
                // press point; a press between rows finds none and reports nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // The detector only sees events that land over a row, because of the short-circuit.
        // getChildAdapterPosition can give RecyclerView.NO_POSITION (-1).
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false never claims the gesture, so scrolling and the rows' own handling go on
        // and the empty onTouchEvent is never reached.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
