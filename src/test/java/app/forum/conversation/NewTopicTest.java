/*
 * Covers starting a new topic from the menu item and from the list's floating button, what happens
 * when signed out, the form's own checks, and a refusal from the server. A posted topic is checked
 * in the server's data and again in the topic list after the main activity receives the result
 * that the posting activity set.
 */
package app.forum.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** New topic from the menu and the floating button. */
public class NewTopicTest extends ForumTestBase {

    /**
     * Returns the class name of the activity an intent targets, for comparison with the expected
     * screen.
     */
    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void postedTopicIsListedAfterReload() throws Exception {
        signIn("alice");
        MainActivity main = startMain();
        ForumTopicFragment list = TopicActionsTest.news(main);
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        // The menu item starts the new-topic screen with a plain start. The floating button below
        // starts it for a result and passes the shown forum id "2", which is News.
        assertEquals(ForumNewTopicActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
        list.floatButton.performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("2", request.intent.getStringExtra("ARG_FORUM_ID"));

        // The posting screen is built from the same intent the button produced, so it gets the
        // same forum id.
        Activity post = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        SignInTest.submit(post, "Snow day", "Stay home");
        waitFor(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());
        assertEquals("Snow day", server.data().topicTitles("2").get(0));

        // Passing result code 1 back to the main activity makes the list reload. The wait ends
        // once rows are back in the adapter.
        shadowOf(main).receiveResult(request.intent, 1, null);
        waitFor(() -> list.adapter.getCount() > 0);
        assertEquals(22, list.adapter.getCount()); // page 0 again: announcement, sticky, 20 topics
        // Index 2 is the first ordinary topic, so the new topic sorts to the top of them.
        assertEquals("Snow day", TopicActionsTest.titles(list).get(2));
    }

    @Test
    public void signedOutOpensSignInAndButtonOnlyInBrowse() {
        MainActivity main = startMain();
        ForumTopicFragment list = TopicActionsTest.news(main);
        assertEquals(View.VISIBLE, list.floatButton.getVisibility());
        list.floatButton.performClick();
        // The sign-in screen is read from the application's shadow, not from the activity's.
        assertEquals(ForumSignInActivity.class.getName(), started(shadowOf(app).getNextStartedActivity()));
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), started(shadowOf(app).getNextStartedActivity()));

        main.showSection(3);
        // Section 3, Timeline, does not show the floating button; the Browse list does.
        assertNotEquals(View.VISIBLE, TopicActionsTest.loaded(main).floatButton.getVisibility());
    }

    @Test
    public void refusesEmptySubjectAndShowsServerRefusal() throws Exception {
        signIn("alice");
        Activity a = Robolectric.buildActivity(ForumNewTopicActivity.class, SignInTest.intent("5")).setup().get();
        TextView message = SignInTest.submit(a, "", "Body");
        // An empty subject produces the form's own empty-field message.
        assertEquals(a.getString(R.string.form_field_empty), message.getText().toString());

        SignInTest.submit(a, "Old news", ""); // the body may be empty; Archive takes no topics
        // The button comes back on when the call ends, so waiting for it waits for the server's
        // answer. The activity stays open after a refusal.
        waitFor(() -> a.findViewById(R.id.form_button).isEnabled());
        assertEquals("This forum takes no topics", message.getText().toString());
        assertFalse(a.isFinishing());
    }
}
