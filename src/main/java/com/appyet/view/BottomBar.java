/*
 * Lays out a scrollable row of text buttons, one per addSection call. A section's index is its
 * position in that call order, and select uses the index to highlight it.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foooot.en.direct.R;

/** The bar of section buttons at the bottom of MainActivity. */
public class BottomBar extends HorizontalScrollView {
    private final LinearLayout row;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A HorizontalScrollView may hold only one direct child, so the buttons go into this row.
        row = new LinearLayout(context);
        addView(row);
    }

    public void addSection(CharSequence title, View.OnClickListener listener) {
        TextView button = (TextView) View.inflate(getContext(), R.layout.bottom_bar_item, null);
        button.setText(title);
        button.setOnClickListener(listener);
        row.addView(button);
    }

    /** Marks the section at index as the one shown. */
    public void select(int index) {
        // An index outside the range, such as -1, deselects every button.
        for (int i = 0; i < row.getChildCount(); i++)
            row.getChildAt(i).setSelected(i == index);
    }

    public void hide() {
        // GONE, so the bar takes no layout space while hidden.
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
