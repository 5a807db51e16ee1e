/*
 * Drives topic lists through the main activity. It covers browsing forums into a topic list and
 * back, the Browse list's announcement and pinned rows, paging by scroll and failed pages, and the
 * loading row. It also covers the Subscribed, Unread, Timeline, Participated, Started and Replied
 * sections, refresh, opening a topic, and hiding bars on scroll. A list counts as loaded when its
 * loadTask reports FINISHED. The helpers tap and scroll the ListView directly so the fragment's
 * listeners run, and between steps the tests read paging state from the fragment: page, loading,
 * the footer row and the adapter count.
 */
package app.forum.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.ForumDisplayMode;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.forum.ForumServer;
import util.BackgroundTask;

/** Forums, topic lists in every mode, paging, refresh, opening a topic, bars on scroll. */
public class TopicListTest extends ForumTestBase {
    /**
     * The activity under test. It is set by news() or by the test itself before section() is used.
     */
    private MainActivity activity;

    /**
     * Waits until a fragment of the type is attached, then returns it.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        waitFor(() -> find(activity.getSupportFragmentManager(), type) != null);
        return find(activity.getSupportFragmentManager(), type);
    }

    private static boolean loaded(ForumTopicFragment t) {
        // A null fragment, or one with no task yet, counts as not loaded, so waits keep polling
        // until the first load finishes.
        return t != null && t.loadTask != null && t.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (List<String> row : rows(list))
            titles.add(row.get(0));
        return titles;
    }

    /**
     * Waits for the row to exist, builds its view from the adapter and clicks it with the position
     * as the id, which runs the list's item click listener. In topic lists position 0 is the
     * header, so position 3 is the third row.
     */
    private static void tap(ListView list, int position) {
        waitFor(() -> list.getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void scrollToEnd(ListView list) {
        // Reports first 0 and a visible count equal to the total, so the listener sees the end of
        // the list in view, which is the case it pages on.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
    }

    private ForumTopicFragment section(int i) {
        // Shows the section by index and waits for its topic list's load to finish.
        activity.showSection(i);
        waitFor(() -> loaded(find(activity.getSupportFragmentManager(), ForumTopicFragment.class)));
        return find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
    }

    /** Forums > General > News, as a user taps it. */
    private ForumTopicFragment news() {
        activity = startMain();
        // Position 0 of the top list is General. Waiting for ForumId "1" makes sure the second tap
        // hits General's sub-forum list and not the old top list.
        tap((ListView) shown(ForumBrowseFragment.class).getView().findViewById(R.id.list), 0);
        waitFor(() -> "1".equals(shown(ForumBrowseFragment.class).getArguments().getString("ForumId")));
        // Position 0 of General's list is News.
        tap((ListView) shown(ForumBrowseFragment.class).getView().findViewById(R.id.list), 0);
        waitFor(() -> loaded(find(activity.getSupportFragmentManager(), ForumTopicFragment.class)));
        return find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
    }

    private static ListView forums(Fragment f) {
        return f.getView().findViewById(R.id.list);
    }

    private static boolean icon(ForumTopicFragment t, int row, int id) {
        // Builds a fresh row view from the adapter, so the icon state comes from the adapter's
        // data and not from a recycled on-screen row.
        return t.adapter.getView(row, null, t.listView).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void swipe(ListView list, float fromY, float toY) {
        // Sends a down and an up 20 ms apart at x 50, so the list sees a move from fromY to toY.
        // Equal values make a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void forumsOpenSubForumsOrTopicListAndBackPopsOneAtATime() {
        activity = startMain();
        tap(forums(shown(ForumBrowseFragment.class)), 0);
        // Tapping General replaces the top list with its sub-forums, News and Help.
        waitFor(() -> titles(forums(shown(ForumBrowseFragment.class))).equals(List.of("News", "Help")));
        tap(forums(shown(ForumBrowseFragment.class)), 0);
        ForumTopicFragment news = shown(ForumTopicFragment.class);
        // News is a leaf, so it opens a topic list in Browse mode with forum id "2".
        assertEquals(ForumDisplayMode.Browse, news.displayMode);
        assertEquals("2", news.forumId);

        // Each back press removes one level, first the topic list and then General's sub-forums,
        // without finishing the activity.
        activity.onBackPressed();
        waitFor(() -> find(activity.getSupportFragmentManager(), ForumTopicFragment.class) == null);
        assertEquals(List.of("News", "Help"), titles(forums(shown(ForumBrowseFragment.class))));
        activity.onBackPressed();
        waitFor(() -> titles(forums(shown(ForumBrowseFragment.class))).equals(List.of("General", "Off-topic", "Archive")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void browsePutsAnnouncementsAndPinnedFirstAndPagesOnScroll() throws Exception {
        signIn("alice");
        ForumTopicFragment t = news();
        List<List<String>> rows = rows(t.listView);
        // Page 0 has one announcement, one pinned topic and 20 topics, 22 rows in all.
        assertEquals(22, rows.size());
        // 28 (announcement) above 26 (pinned); pinned 27 is deleted and skipped
        assertEquals(List.of("Maintenance window this weekend", "The forum is read-only on Saturday morning.", "bob",
                "150", "2", "11/27/26"), rows.get(0));
        assertEquals("Forum rules - please read", rows.get(1).get(0));
        assertEquals("Office move dates announced", rows.get(2).get(0));
        // counts of 0 are hidden
        assertEquals(List.of("Network outage report", "The outage on Tuesday was caused by a failed switch.", "bob",
                "11/14/26"), rows.get(14));
        // Row 0 carries only the announcement icon, and row 1 only the pinned icon.
        assertTrue(icon(t, 0, R.id.topic_ann) && !icon(t, 0, R.id.topic_sticky));
        assertTrue(icon(t, 1, R.id.topic_sticky) && !icon(t, 1, R.id.topic_ann));
        // Row 21 is subscribed for alice and row 20 is not.
        assertTrue(icon(t, 21, R.id.subscribe_icon) && !icon(t, 20, R.id.subscribe_icon));
        // The one footer is the loading row, shown while more pages may follow.
        assertEquals(1, t.listView.getFooterViewsCount());

        scrollToEnd(t.listView);
        // The next page adds five rows, filling rows 22 to 26.
        waitFor(() -> loaded(t));
        assertEquals(List.of("New coffee machine in the kitchen", "Parking lot closed next week", "Team lunch on Friday",
                "Quarterly results are out", "Welcome to the new season"), titles(t.listView).subList(22, 27));
        // Row 23 shows the closed icon and row 22 does not.
        assertTrue(icon(t, 23, R.id.close) && !icon(t, 22, R.id.close));
        // the short page ended paging: no footer, and scrolling loads nothing more
        assertEquals(0, t.listView.getFooterViewsCount());
        Object last = t.loadTask;
        scrollToEnd(t.listView);
        // The task object is the same one, so this scroll started no load.
        assertSame(last, t.loadTask);

        // a pull to refresh starts paging again
        t.onRefresh();
        // Refresh goes back to page 0, so the count drops to 22 and the footer returns.
        waitFor(() -> loaded(t) && t.adapter.getCount() == 22);
        assertEquals(1, t.listView.getFooterViewsCount());
        scrollToEnd(t.listView);
        // Scrolling then loads the second page again, reaching 27 rows.
        waitFor(() -> loaded(t) && t.adapter.getCount() == 27);
    }

    @Test
    public void failedPageLoadToastsKeepsLoadedRowsAndNextScrollRetries() throws Exception {
        // There is no sign-in here, so the list loads as a guest.
        ForumTopicFragment t = news();
        // Stopping the server makes the next page request fail.
        server.stop();
        scrollToEnd(t.listView);
        waitFor(() -> loaded(t));
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        // the rows stay shown and page stays 0, so the failed page is the next one asked
        assertEquals(22, t.adapter.getCount());
        assertEquals(View.VISIBLE, t.listView.getVisibility());
        assertEquals(0, t.page);

        server = ForumServer.start(0);
        // Pointing the module's url at a new server lets the retry load the next page, taking 22
        // rows to 27.
        app.forumService.getForumModule(1).url = server.getUrl();
        scrollToEnd(t.listView);
        waitFor(() -> loaded(t) && t.adapter.getCount() == 27);
    }

    @Test
    public void tapOnLoadingRowDoesNothing() {
        ForumTopicFragment t = news();
        t.loading = true; // a page is being fetched: the loading row stays at the end
        // Selecting the last position scrolls the footer into view.
        t.listView.setSelection(t.listView.getCount() - 1);
        waitFor(() -> t.listView.getLastVisiblePosition() == t.listView.getCount() - 1);
        View footer = t.listView.getChildAt(t.listView.getChildCount() - 1);
        // The last child drawn is the fragment's footer view, the loading row.
        assertSame(t.footerView, footer);
        float y = footer.getTop() + footer.getHeight() / 2f;
        // A touch that starts and ends at the footer's centre is a tap on it.
        swipe(t.listView, y, y);
        // Idling for a second lets any delayed click handling run before the test checks that
        // nothing was opened or loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(22, t.adapter.getCount());
    }

    @Test
    public void subscribedListsForumsAboveTopicsAndOpensTappedForum() throws Exception {
        signIn("alice");
        activity = startMain();
        // Subscribed lists the subscribed forum Help above the subscribed topics.
        ForumTopicFragment subs = section(1);
        assertEquals(List.of("Help", "Cannot log in to the VPN", "Photo contest winners", "New printer on the second floor"),
                titles(subs.listView));
        // Both frames belong to the parent fragment, so forums opened from this list appear in its
        // child frames.
        FragmentManager frames = subs.getParentFragment().getChildFragmentManager();

        // Position 1 is Help, the row just after the header.
        tap(subs.listView, 1);
        waitFor(() -> loaded((ForumTopicFragment) frames.findFragmentById(R.id.forum_topic_root_frame)));
        ForumTopicFragment help = (ForumTopicFragment) frames.findFragmentById(R.id.forum_topic_root_frame);
        // Help is a leaf forum, so it opens as a Browse topic list in the topic frame.
        assertEquals(ForumDisplayMode.Browse, help.displayMode);
        assertEquals(List.of("How do I reset my password?", "Cannot log in to the VPN", "Printer shows paper jam"),
                titles(help.listView));

        // the seed subscribes only Help (a leaf); the tap path runs openForum(id, "-1"), here for General
        subs.openForum(1L, "1", "-1");
        // General has sub-forums, so it opens a browse fragment in the browse frame.
        waitFor(() -> frames.findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        waitFor(() -> titles(forums(frames.findFragmentById(R.id.forum_browse_root_frame))).equals(List.of("News", "Help")));
    }

    @Test
    public void unreadTimelineAndParticipatedListTheUsersTopics() throws Exception {
        signIn("alice");
        activity = startMain();
        // Section 2, Unread, lists 18 topics for alice.
        List<String> unread = titles(section(2).listView);
        assertEquals(18, unread.size());
        assertEquals(List.of("How do I reset my password?", "Cannot log in to the VPN"), unread.subList(0, 2));
        assertEquals("Last year's party photos", unread.get(17));
        // Section 3, Timeline, and section 4, Participated, each list 20 topics here.
        List<String> timeline = titles(section(3).listView);
        assertEquals(20, timeline.size());
        assertEquals(List.of("Office move dates announced", "Weekend recipe swap"), timeline.subList(0, 2));
        List<String> participated = titles(section(4).listView);
        assertEquals(20, participated.size());
        assertEquals(List.of("Office move dates announced", "How do I reset my password?", "Printer shows paper jam"),
                participated.subList(0, 3));
    }

    @Test
    public void startedAndRepliedByLoadAllInOneCallAndRefusalIsToasted() throws Exception {
        activity = startMain();
        // As a guest, section 5 is refused with a toast, the list is hidden and the empty view is
        // shown.
        ForumTopicFragment refused = section(5);
        assertEquals("No user given", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, refused.emptyView.getVisibility());
        assertEquals(View.GONE, refused.listView.getVisibility());

        signIn("alice");
        // Signed in, Started loads 12 topics, and no paging footer is added.
        ForumTopicFragment started = section(5);
        assertEquals(12, started.adapter.getCount());
        assertEquals("Forum rules - please read", titles(started.listView).get(10));
        assertEquals(0, started.listView.getFooterViewsCount());
        // Section 6, Replied by me, also loads 12 topics with no footer.
        ForumTopicFragment replied = section(6);
        assertEquals(List.of("Office move dates announced", "Printer shows paper jam"), titles(replied.listView).subList(0, 2));
        assertEquals(12, replied.adapter.getCount());
        assertEquals(0, replied.listView.getFooterViewsCount());
    }

    @Test
    public void menuAndPullToRefreshReloadFromPageZero() throws Exception {
        signIn("alice");
        activity = startMain();
        ForumTopicFragment t = section(1);
        // Subscribing topic 1 through the service and then using the refresh menu item adds
        // "Welcome to the new season" at the end.
        app.forumService.subscribeTopic(1, "1");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> loaded(t));
        assertEquals(List.of("Help", "Cannot log in to the VPN", "Photo contest winners", "New printer on the second floor",
                "Welcome to the new season"), titles(t.listView));
        // Unsubscribing topic 7 and pulling to refresh removes "New printer on the second floor".
        app.forumService.unsubscribeTopic(1, "7");
        t.onRefresh();
        waitFor(() -> loaded(t));
        assertEquals(List.of("Help", "Cannot log in to the VPN", "Photo contest winners", "Welcome to the new season"),
                titles(t.listView));
    }

    @Test
    public void tappingTopicStoresSelectionAndOpensItsPage() {
        ForumTopicFragment t = news();
        // Position 3 is the third row, "Office move dates announced", which is topic 2.
        tap(t.listView, 3);
        // The tapped topic is stored in app.selection before its page opens.
        assertEquals("Office move dates announced", app.selection.item.title);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The page opens as a VIEW intent on the topic's address under the server url.
        assertEquals(server.getUrl() + "forum/2/topic/2", open.getDataString());
        tap(t.listView, 1);
        // Position 1 is the announcement, which opens an announcement address instead of a topic
        // one.
        assertEquals(server.getUrl() + "announcement/28", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void scrollingUpHidesBarsAndScrollingDownShowsThem() {
        ForumTopicFragment t = news();
        // The toolbar, the bottom bar and the floating button all start shown.
        assertTrue(activity.isToolbarShown() && app.bottomBar.isShown() && !t.floatButton.isHidden());
        // Moving the finger up from 300 to 100 hides all three together.
        swipe(t.listView, 300, 100);
        assertFalse(activity.isToolbarShown() || app.bottomBar.isShown() || !t.floatButton.isHidden());
        // Moving the finger back down shows all three again.
        swipe(t.listView, 100, 300);
        assertTrue(activity.isToolbarShown() && app.bottomBar.isShown() && !t.floatButton.isHidden());
    }
}
