// Stand-in for the card library (not served by any registry), written from its caller.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Vertical list of row views; a click on a row calls that row's listener. */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void addRow(View view, int position, CardWithList.ListObject row) {
        if (row instanceof CardWithList.DefaultListObject) {
            CardWithList.OnItemClickListener listener = ((CardWithList.DefaultListObject) row).getOnItemClickListener();
            if (listener != null) {
                view.setOnClickListener(v -> listener.onItemClick(this, v, position, row));
            }
        }
        addView(view);
    }
}
