/*
 * Tests the Messages list fragment against the forum server started by the base class: listing,
 * paging on scroll, the signed-out state, opening a conversation, the new-conversation form and
 * refresh. Each test signs in first when it needs a user. open then reaches the fragment and waits
 * until the list holds the expected rows, because loads finish on background threads. The fields
 * main, box and list are set by open and read by the assertions and helpers.
 */
package app.forum.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The Messages section. */
public class ConversationBoxTest extends ForumTestBase {
    MainActivity main;
    ForumConversationBoxFragment box;
    ListView list;

    /**
     * Section 7 is the Messages section. The wait is needed twice: once for the fragment to show
     * and once for its first page.
     */
    private void open(int rows) {
        main = startMain();
        main.showSection(7);
        waitFor(() -> (box = find(main.getSupportFragmentManager(), ForumConversationBoxFragment.class)) != null);
        list = box.getView().findViewById(R.id.list);
        waitFor(() -> rows(list).size() == rows);
    }

    private List<String> row(int i) {
        return rows(list).get(i);
    }

    @Test
    public void listsConversationsAndPagesOnScroll() throws Exception {
        signIn("alice");
        open(20);
        // Row texts come in the order name, date, subject, and the newest conversation is first.
        assertEquals(Arrays.asList("carol", "12/14/26", "Thank you!"), row(0));
        assertEquals(Arrays.asList("Bob Baker", "12/10/26", "Boxes for the move"), row(1));
        assertEquals("Alice Archer", row(2).get(0));
        // Only a participant with an icon url gets an image request, so row 2 has a controller and
        // row 1 has none.
        assertNotNull(((SimpleDraweeView) list.getAdapter().getView(2, null, list).findViewById(R.id.usericon)).getController());
        assertNull(((SimpleDraweeView) list.getAdapter().getView(1, null, list).findViewById(R.id.usericon)).getController());
        // A footer is shown while more pages may follow.
        assertEquals(1, list.getFooterViewsCount());

        // Scrolling to the end loads the next page. It brings two more rows, fewer than a full
        // page of 20, so paging stops and the footer goes away.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list).size() == 22);
        assertEquals("Lunch today?", row(21).get(2));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void signedOutShowsServerMessageAndNewOpensSignIn() {
        main = startMain();
        main.showSection(7);
        // When signed out, the server's error text arrives as a toast and the empty view replaces
        // the list.
        waitFor(() -> "You must sign in".equals(ShadowToast.getTextOfLatestToast()));
        box = find(main.getSupportFragmentManager(), ForumConversationBoxFragment.class);
        assertTrue(box.getView().findViewById(R.id.empty).isShown());
        assertFalse(box.getView().findViewById(R.id.list).isShown());

        // Without a sign-in, the new-conversation item opens the sign-in form instead.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tappingOpensConversationOnSite() throws Exception {
        signIn("alice");
        open(20);
        // The row at position 2 is stored in the shared selection and opened in a browser at the
        // forum's conversation page.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals("Boxes for the move", app.selection.selectedConversation.title);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.getUrl() + "conversation/21", view.getDataString());
    }

    /**
     * Fills only recipients and subject, leaving the message empty. It then waits for the expected
     * error text or, when expected is null, for the form to finish.
     */
    private void send(ForumNewConversationActivity form, String to, String subject, String expected) {
        ((TextView) form.findViewById(R.id.form_field_1)).setText(to);
        ((TextView) form.findViewById(R.id.form_field_2)).setText(subject);
        form.findViewById(R.id.form_button).performClick();
        TextView message = form.findViewById(R.id.form_message);
        waitFor(() -> expected == null ? form.isFinishing() : expected.contentEquals(message.getText()));
    }

    @Test
    public void newConversationIsSentAndListReloads() throws Exception {
        signIn("alice");
        open(20);
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The box starts the form for a result with request code 8.
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        // Empty recipients and a blank subject fail the local check. An unknown name passes that
        // check but the server rejects it. A valid pair finishes the form with result 1.
        send(form, "", "Hi", "Please fill in the required fields.");
        send(form, "bob", " ", "Please fill in the required fields.");
        send(form, "bob, zed", "Hi", "Unknown recipient: zed");
        send(form, "bob, carol", "Team dinner", null);
        assertEquals(1, shadowOf(form).getResultCode());

        // Handing the result back reloads from the first page. The list stays at 20 rows, with the
        // new conversation on top, shown by its time rather than a date.
        shadowOf(main).receiveResult(request.intent, 1, null);
        waitFor(() -> rows(list).size() == 20 && row(0).get(2).equals("Team dinner"));
        assertTrue(row(0).get(1).matches("\\d+:\\d\\d.*"));
        assertEquals("Thank you!", row(1).get(2));
    }

    @Test
    public void refreshReloadsFromFirstPageAndPagesAgain() throws Exception {
        signIn("alice");
        open(20);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list).size() == 22); // the short page ended paging
        // Added straight through the client, so only the refresh can reveal it.
        app.forumService.newConversation(1, new String[]{"bob"}, "Moved desks", "");
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> rows(list).size() == 20 && row(0).get(2).equals("Moved desks"));
        assertEquals("Thank you!", row(1).get(2));
        assertEquals(1, list.getFooterViewsCount());
        list.setSelection(list.getCount() - 1);
        // The server now holds 23 conversations, so the second page brings three rows.
        waitFor(() -> rows(list).size() == 23);
    }
}
