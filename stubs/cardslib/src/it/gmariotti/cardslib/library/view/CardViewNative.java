// Stand-in for the card library (not served by any registry), written from its caller.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/** Shows a card: its header, then its rows. */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(Card card) {
        this.card = card;
        draw();
    }

    public Card getCard() {
        return card;
    }

    /** Replaces the card and redraws. */
    public void replaceCard(Card card) {
        setCard(card);
    }

    private void draw() {
        removeAllViews();
        // Any card that is not a CardWithList is drawn as an empty view in this stub, while
        // cardslib draws every card with its header and content.
        if (!(card instanceof CardWithList)) {
            return;
        }
        CardWithList listCard = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = listCard.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            header.setupInnerViews(this, headerView);
            addView(headerView);
        }
        List<CardWithList.ListObject> rows = listCard.getRows();
        if (rows == null) {
            return;
        }
        LinearListView listView = new LinearListView(getContext());
        for (int i = 0; i < rows.size(); i++) {
            View rowView = inflater.inflate(listCard.getChildLayoutId(), listView, false);
            listView.addRow(listCard.setupChildView(i, rows.get(i), rowView, listView), i, rows.get(i));
        }
        addView(listView);
    }
}
