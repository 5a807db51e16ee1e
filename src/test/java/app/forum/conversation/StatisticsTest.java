/*
 * Opens the Statistics section, index 8, and reads its card as a flat list of texts: the heading,
 * then alternating labels and values. The tests cover the order of the card, German number
 * grouping, a stopped server, and reloads after a sign-in result and after the refresh item. A tap
 * on a row toasts that row's value.
 */
package app.forum.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.appyet.activity.MainActivity;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The Statistics section. */
public class StatisticsTest extends ForumTestBase {
    MainActivity main;

    private List<String> card() {
        return texts(main.findViewById(R.id.card_statistics_stats));
    }

    /**
     * Starts the main activity, switches to Statistics and waits until the card shows the given
     * text, which marks the load as done. Despite the parameter's name, any card text can be used.
     */
    private void open(String online) {
        main = startMain();
        main.showSection(8);
        waitFor(() -> card().contains(online));
    }

    @Test
    public void showsStatisticsCardInOrder() {
        open("4");
        assertEquals(Arrays.asList("Statistics", "Topics", "33", "Posts", "66", "Members", "4", "Active members", "3",
                "Online", "4", "Guests online", "3"), card());
        assertFalse(main.findViewById(R.id.empty).isShown());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void numbersUseTheLocalesGrouping() {
        // Each new topic adds one topic and one post. Topics become 33 + 967 = 1000 and posts 66 +
        // 967 = 1033, which the German locale writes as "1.000" and "1.033".
        for (int i = 0; i < 967; i++)
            server.data().newTopic("alice", "4", "t" + i, "");
        open("1.033");
        assertEquals(Arrays.asList("Topics", "1.000", "Posts", "1.033"), card().subList(1, 5));
    }

    @Test
    public void failureShowsEmptyViewAndMessage() {
        main = startMain();
        // Waiting for the forum info lets the start-up load finish before the server stops, so
        // only the section's own load fails.
        waitFor(() -> app.forumService.getForumModule(1).forumInfo != null);
        server.stop();
        main.showSection(8);
        waitFor(() -> main.findViewById(R.id.empty).isShown());
        assertTrue(card().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void reloadsOnSignInResultAndRefreshAndToastsTappedValue() throws Exception {
        open("4");
        signIn("alice");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_in));
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(111, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Index 10 is the Online value: it comes after the heading, four label-value pairs and the
        // "Online" label. It rises from 4 to 5 once alice is signed in.
        waitFor(() -> card().get(10).equals("5"));

        signIn("carol");
        StatisticsFragment fragment = find(main.getSupportFragmentManager(), StatisticsFragment.class);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // The card shows carol's sign-in, a count of 6, only after the refresh item reloads it.
        waitFor(() -> card().get(10).equals("6"));

        // The card's second child holds the rows. Its second child is the Posts row, and tapping
        // it toasts that row's value, 66.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.card_statistics_stats)).getChildAt(1);
        rows.getChildAt(1).performClick();
        assertEquals("66", ShadowToast.getTextOfLatestToast());
    }
}
