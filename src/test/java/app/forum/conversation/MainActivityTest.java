package app.forum.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.foooot.en.direct.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** J1, J20: the start screen. */
public class MainActivityTest extends ForumTestBase {

    private static List<String> forumNames(ForumBrowseFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.list);
        List<String> names = new java.util.ArrayList<String>();
        for (List<String> row : rows(list))
            names.add(row.get(0));
        return names;
    }

    @Test
    public void startsOnForumsWithBottomBarOfSections() {
        MainActivity activity = startMain();
        waitFor(() -> find(activity.getSupportFragmentManager(), ForumBrowseFragment.class) != null);
        ForumBrowseFragment forums = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        waitFor(() -> !forumNames(forums).isEmpty());

        assertEquals(Arrays.asList("General", "Off-topic", "Archive"), forumNames(forums));
        assertEquals(Arrays.asList("Forums", "Subscribed", "Unread", "Timeline", "Participated", "Started by me",
                "Replied by me", "Messages", "Statistics"), texts(activity.findViewById(R.id.bottom_bar)));
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
    }
}
