/*
 * Exercises the topic context menu and search, and provides helpers that other tests in this
 * package use to reach the News topic list and read its titles. Long-pressing a row opens an
 * AlertDialog whose items depend on sign-in: a signed-in user gets the subscribe toggle at index
 * 0, while a guest gets Share alone. A toggle flips the row's icon at once, reaches the server
 * later, and reports failures as toasts. Search starts from the app bar's search view and opens a
 * separate search activity.
 */
package app.forum.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stub.forum.ForumServer;

/** The topic context menu (subscribe, share) and search. */
public class TopicActionsTest extends ForumTestBase {

    /**
     * Finds the topic list fragment in any fragment activity, whether the main one or the search
     * one.
     */
    static ForumTopicFragment topics(Activity a) {
        return find(((FragmentActivity) a).getSupportFragmentManager(), ForumTopicFragment.class);
    }

    private static ListView forums(MainActivity a) {
        ForumBrowseFragment f = find(a.getSupportFragmentManager(), ForumBrowseFragment.class);
        // Returns null while no browse fragment is attached, so callers' waits can keep polling.
        return f == null ? null : f.getView().findViewById(R.id.list);
    }

    /** Taps General, then News, and waits for News' topic list. */
    static ForumTopicFragment news(MainActivity a) {
        // Taps position 0 twice: the first tap opens General's sub-forums and the second opens
        // News. Each tap waits for a non-empty list first.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> forums(a) != null && forums(a).getCount() > 0);
            forums(a).performItemClick(null, 0, 0);
        }
        return loaded(a);
    }

    /** Waits for the shown topic list's first load. */
    static ForumTopicFragment loaded(Activity a) {
        // The adapter is set by the first load, so a non-null adapter means rows have arrived.
        waitFor(() -> topics(a) != null && topics(a).adapter != null);
        return topics(a);
    }

    static List<String> titles(ForumTopicFragment f) {
        // The first cell of each row is the title.
        return rows(f.listView).stream().map(row -> row.get(0)).toList();
    }

    /** Long-presses the row and picks the context menu's item at index (shown items only). */
    private static AlertDialog longPress(View row, int index) {
        // The index counts only the items shown, so index 0 is the toggle for a user and Share for
        // a guest.
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(index);
        return menu;
    }

    @Test
    public void toggleFlipsIconAndServerSubscription() throws Exception {
        signIn("alice");
        ForumTopicFragment list = news(startMain());
        View row = list.listView.getChildAt(3); // after the header, announcement and sticky: topic 2
        View icon = row.findViewById(R.id.subscribe_icon);
        // The dialog's title is the pressed topic's title, which identifies the row.
        assertEquals("Office move dates announced", shadowOf(longPress(row, 0)).getTitle());
        // The icon turns visible before the server confirms, so the server state is waited for
        // separately.
        assertEquals(View.VISIBLE, icon.getVisibility());
        waitFor(() -> server.data().isSubscribed("alice", "2"));

        longPress(row, 0);
        assertEquals(View.GONE, icon.getVisibility());
        waitFor(() -> !server.data().isSubscribed("alice", "2"));
        // A toggle that succeeds shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedToggleIsToasted() throws Exception {
        signIn("alice");
        ForumTopicFragment list = news(startMain());
        View row = list.listView.getChildAt(3);
        server.stop();
        longPress(row, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());

        server = ForumServer.start(0); // a new server does not know the token
        // Pointing the module's url at the new server makes the next toggle reach it with the old
        // token, which that server refuses.
        app.forumService.getForumModule(1).url = server.getUrl();
        longPress(row, 0);
        // A count of 2 means the refusal toast came after the earlier error toast.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("You must sign in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestSharesTitleAndAddress() {
        MainActivity main = startMain();
        ForumTopicFragment list = news(main);
        AlertDialog menu = longPress(list.listView.getChildAt(3), 0); // guests get Share only
        // A guest's menu has one item, Share.
        assertEquals(1, menu.getListView().getCount());
        // Share starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Office move dates announced", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, a blank line, and then the topic's address under the server url.
        assertEquals("Office move dates announced\n\n" + server.getUrl() + "forum/2/topic/2",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guestSearchOpensMatchingTopics() {
        // With searchPlacement set to 2, the test expects the app-bar search view to be visible.
        app.navigationHelper.searchPlacement = 2;
        MainActivity main = startMain();
        news(main);
        View bar = main.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        assertTrue(item.isVisible() && item.isActionViewExpanded());
        ((SearchView) item.getActionView()).setQuery("printer", true);
        // Submitting the query collapses the action view and starts the search screen.
        assertFalse(item.isActionViewExpanded());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        Activity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The two topics whose titles mention printer are listed, in the order the search returns
        // them.
        assertEquals(Arrays.asList("Printer shows paper jam", "New printer on the second floor"), titles(loaded(search)));

        Activity none = Robolectric.buildActivity(ForumSearchActivity.class,
                intent.putExtra("ARG_SEARCH_QUERY", "zzz")).setup().get();
        waitFor(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // With no match, the empty view shows and the list is hidden.
        assertEquals(View.GONE, none.findViewById(R.id.list).getVisibility());
    }
}
