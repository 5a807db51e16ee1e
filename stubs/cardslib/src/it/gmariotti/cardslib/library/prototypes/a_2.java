// Stand-in for the card library (not served by any registry), written from its caller.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import card.Card;
import card.CardHeader;

import java.util.List;

/** A card with a header and a list of rows. */
public abstract class a_2 extends Card {
    private CardHeader header;
    private List<d_2> rows;

    public a_2(Context context) {
        super(context);
    }

    /** Builds the header. */
    public abstract CardHeader N();

    /** Layout resource id of one row. */
    public abstract int E();

    /** Binds a row to its inflated view. */
    public abstract View V(int position, d_2 row, View view, ViewGroup parent);

    /** Builds the rows. */
    public abstract List<d_2> O();

    /** Extra setup after header and rows are built. */
    public abstract void M();

    /** Builds the header and the rows. */
    public void L() {
        header = N();
        rows = O();
        M();
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<d_2> getRows() {
        return rows;
    }

    /** One row of the list. */
    public interface d_2 {
    }

    /** A row with an optional click listener. */
    public static class b_2 implements d_2 {
        private e_2 listener;

        /** A row of the parent card. */
        public b_2(Card parent) {
        }

        public void b(e_2 listener) {
            this.listener = listener;
        }

        public e_2 getOnItemClickListener() {
            return listener;
        }
    }

    /** Called when a row is clicked. */
    public interface e_2 {
        void a(LinearListView list, View view, int position, d_2 row);
    }
}
