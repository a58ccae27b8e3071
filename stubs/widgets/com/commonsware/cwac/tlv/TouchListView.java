/*
 * Stand-in for the CWAC TouchListView library's TouchListView, which cannot be had in
 * the form this app calls: a ListView that, once dragging is turned on, reports a touch
 * going down on one row and coming up on another row as drop(from, to). No floating
 * drag image is drawn; with dragging off it is a plain ListView.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private boolean dragEnabled;
    private int from = INVALID_POSITION;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener told about drops. */
    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** Turns dragging on. */
    public void a() {
        dragEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean dropped = dragEnabled && handleDrag(ev);
        boolean intercept = super.onInterceptTouchEvent(ev);
        return dropped || intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragEnabled && handleDrag(ev)) {
            // Cancel the list's own press handling so no click fires after a drop.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Tracks the row under a touch; returns true when the event completed a drop. */
    private boolean handleDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                from = pointToPosition((int) ev.getX(), (int) ev.getY());
                return false;
            case MotionEvent.ACTION_UP:
                int start = from;
                from = INVALID_POSITION;
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (start == INVALID_POSITION || to == INVALID_POSITION || start == to) {
                    return false;
                }
                if (dropListener != null) {
                    dropListener.drop(start, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                from = INVALID_POSITION;
                return false;
            default:
                return false;
        }
    }
}
