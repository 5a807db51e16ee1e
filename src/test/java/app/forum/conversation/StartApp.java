/*
 * Starts the main activity and waits until the forum list shows rows or its empty view. It then
 * prints the title, each forum row, the fragment's texts and the bottom bar labels. It reuses
 * ForumTestBase's static helpers without extending that class.
 */
package app.forum.conversation;

import android.view.View;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.foooot.en.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Starts MainActivity in Robolectric against the forum
 * server at the forum_url setting and prints the texts its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Either condition ends the wait, so a failed or empty load is still printed.
        ForumTestBase.waitFor(() -> {
            ForumBrowseFragment forums = ForumTestBase.find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
            return forums != null && (((ListView) forums.getView().findViewById(R.id.list)).getCount() > 0
                    || forums.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        });
        ForumBrowseFragment forums = ForumTestBase.find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        System.out.println("Title: " + activity.getTitle());
        // Each row prints as its list of cell texts.
        for (Object row : ForumTestBase.rows((ListView) forums.getView().findViewById(R.id.list)))
            System.out.println("Forum: " + row);
        System.out.println("Shown: " + ForumTestBase.texts(forums.getView()));
        System.out.println("Bottom bar: " + ForumTestBase.texts(activity.findViewById(R.id.bottom_bar)));
    }
}
