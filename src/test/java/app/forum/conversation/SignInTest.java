/*
 * Drives the sign-in form and checks the outcome. On success the activity finishes with code 1,
 * the module holds the user's profile, and the server marks the user online. A new ForumApi over
 * the same app then acts as a restart: it must still be signed in and load the user's
 * subscriptions. A blank field or a wrong password must leave the form open and the user signed
 * out.
 */
package app.forum.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import api.ForumApi;

/** Signing in, kept across a restart; wrong password and empty field. */
public class SignInTest extends ForumTestBase {

    /** Fills the form's fields, presses its button and answers its message view. */
    static TextView submit(Activity a, String... values) {
        // Values fill the fields by position, so at most two can be given, and a single value
        // fills only the first field.
        int[] ids = {R.id.form_field_1, R.id.form_field_2};
        for (int i = 0; i < values.length; i++)
            ((EditText) a.findViewById(ids[i])).setText(values[i]);
        a.findViewById(R.id.form_button).performClick();
        return a.findViewById(R.id.form_message);
    }

    static Intent intent(String forumId) {
        // Module 1 is the forum module the tests read through getForumModule(1). The sign-in
        // screen is given a null forum id here.
        return new Intent().putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_FORUM_ID", forumId);
    }

    @Test
    public void signsInAndStaysSignedInAfterRestart() {
        Activity a = Robolectric.buildActivity(ForumSignInActivity.class, intent(null)).setup().get();
        submit(a, "alice", "alice-pw");
        waitFor(a::isFinishing);
        // The form sets result code 1 on success, which the new-topic test expects too.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("Alice Archer", app.forumService.getForumModule(1).userProfile.get("display_name"));
        assertTrue(server.data().isOnline("alice"));

        // A restart: a new client reads the kept token, and the topic list's load path authorizes it.
        app.forumService = new ForumApi(app);
        assertTrue(app.forumService.getForumModule(1).isSignedIn());
        MainActivity main = startMain();
        // Section 1 is Subscribed, where the subscribed forum Help is listed above the topics.
        main.showSection(1);
        assertEquals(Arrays.asList("Help", "Cannot log in to the VPN", "Photo contest winners",
                "New printer on the second floor"), TopicActionsTest.titles(TopicActionsTest.loaded(main)));
    }

    @Test
    public void refusesEmptyFieldAndShowsWrongPassword() {
        Activity a = Robolectric.buildActivity(ForumSignInActivity.class, intent(null)).setup().get();
        TextView message = submit(a, "alice", "");
        assertEquals(a.getString(R.string.form_field_empty), message.getText().toString());
        assertTrue(a.findViewById(R.id.form_button).isEnabled()); // no call started

        submit(a, "alice", "wrong");
        // The button is disabled while a call runs, so its coming back on marks the server's
        // answer.
        waitFor(() -> a.findViewById(R.id.form_button).isEnabled());
        assertEquals("Wrong user name or password", message.getText().toString());
        assertFalse(a.isFinishing());
        assertFalse(app.forumService.getForumModule(1).isSignedIn());
    }
}
