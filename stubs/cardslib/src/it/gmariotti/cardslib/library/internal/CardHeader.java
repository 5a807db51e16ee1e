// Stand-in for the card library (not served by any registry), written from its caller.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    private final Context context;
    private final int innerLayout;
    protected String title;

    public CardHeader(Context context, int innerLayoutResId) {
        this.context = context;
        this.innerLayout = innerLayoutResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    /** Fills the views inflated from the inner layout; does nothing by default. */
    public void setupInnerViews(ViewGroup parent, View view) {
    }

    public Context getContext() {
        return context;
    }
}
