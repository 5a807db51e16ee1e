/*
 * Decides whether a downward pull starts a refresh by asking the views registered through
 * setSwipeableChildren whether they can still scroll toward the top.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose swipeable children are given by id, wherever they sit inside it. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty until set, so every pull refreshes.
     */
    private View[] swipeableChildren = new View[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call this after the children are inflated. Ids that are not found yet are stored as null and
     * then ignored.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            swipeableChildren[i] = findViewById(ids[i]);
    }

    /** A pull refreshes unless a shown swipeable child can still scroll up. */
    @Override
    public boolean canChildScrollUp() {
        for (View child : swipeableChildren) {
            if (child != null && child.isShown() && child.canScrollVertically(-1))
                return true;
        }
        return false;
    }
}
