/*
 * Watches touches as they pass to the list and reports them to one callbacks object. The down
 * position is kept between events so the lift can be classified.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that tells its callbacks when a touch starts and which way the finger went. */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    private float downY;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Screen y grows downward, so a negative difference means the finger went up.
                    // Down at 500 and up at 320 gives -180 and UP; equal positions give STOP.
                    float dy = ev.getY() - downY;
                    callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        // The event always reaches the list as well, so observing never blocks scrolling.
        return super.dispatchTouchEvent(ev);
    }
}
