// Stand-in for the card library (not served by any registry), written from its caller.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card with a header and a list of rows. */
public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the header. */
    public abstract CardHeader initCardHeader();

    /** Layout resource id of one row. */
    public abstract int getChildLayoutId();

    /** Binds a row to its inflated view. */
    public abstract View setupChildView(int position, ListObject row, View view, ViewGroup parent);

    /** Builds the rows. */
    public abstract List<ListObject> initChildren();

    /** Extra setup after header and rows are built. */
    public abstract void initCard();

    /** Builds the header and the rows. */
    public void init() {
        header = initCardHeader();
        rows = initChildren();
        initCard();
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<ListObject> getRows() {
        return rows;
    }

    /** One row of the list. */
    public interface ListObject {
    }

    /** A row with an optional click listener. */
    public static class DefaultListObject implements ListObject {
        /**
         * Rows keep only their click listener in this stub, and the parent card passed to the
         * constructor is dropped; in cardslib the row keeps that card and returns it from
         * getParentCard.
         */
        private OnItemClickListener listener;

        /** A row of the parent card. */
        public DefaultListObject(Card parent) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    /** Called when a row is clicked. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView list, View view, int position, ListObject row);
    }
}
