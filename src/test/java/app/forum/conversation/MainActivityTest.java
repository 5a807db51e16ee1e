/*
 * Checks the main screen after start-up: the forum list, the section labels in the bottom bar and
 * the toolbar. With the dark theme on, it also checks that every visible text in three sections
 * sits on the dark background colour and is light. Sections are opened by index through
 * showSection. Helpers wait until the wanted fragment exists and its list has enough rows before
 * any view is read.
 */
package app.forum.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.foooot.en.direct.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The start screen and its sections. */
public class MainActivityTest extends ForumTestBase {

    /**
     * Collects the first cell of each row that rows() reads from the fragment's list, which holds
     * the forum name.
     */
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
        // A second wait is needed because the fragment can exist before its list has loaded any
        // row.
        waitFor(() -> !forumNames(forums).isEmpty());

        assertEquals(Arrays.asList("General", "Off-topic", "Archive"), forumNames(forums));
        // The labels appear in the order that showSection indexes sections: 0 is Forums, 1
        // Subscribed, 7 Messages and 8 Statistics.
        assertEquals(Arrays.asList("Forums", "Subscribed", "Unread", "Timeline", "Participated", "Started by me",
                "Replied by me", "Messages", "Statistics"), texts(activity.findViewById(R.id.bottom_bar)));
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
    }

    /** The colour drawn behind the view: the nearest colour background at or above it. */
    private static int behind(View view) {
        // Walks up the parent chain until it finds a view whose background is a plain colour.
        // Views with no background, or a background of another drawable kind, are passed over.
        while (!(view.getBackground() instanceof ColorDrawable))
            view = (View) view.getParent();
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Counts the shown texts under the view, each checked to be light on the dark background. */
    private int lightOnDark(View view) {
        // Hidden views and everything under them are skipped, so texts in gone parts neither count
        // nor fail.
        if (!view.isShown())
            return 0;
        int count = 0;
        // Only non-empty TextViews are checked. A luminance above 0.25 counts as light: white
        // (1.0) passes and black (0.0) fails.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            assertEquals(app.getResources().getColor(R.color.main_background_dark), behind(view));
            assertTrue(((TextView) view).getText() + " is dark",
                    Color.luminance(((TextView) view).getCurrentTextColor()) > 0.25f);
            count++;
        }
        // Recurses into every child and adds their counts, so texts at any depth are included.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            count += lightOnDark(((ViewGroup) view).getChildAt(i));
        return count;
    }

    /**
     * Switches to the section, then waits until a fragment of the given type exists and its list
     * has more than rows children. It returns that fragment's root view, so rows sets how much
     * content must be drawn before checking.
     */
    private <T extends Fragment> View shown(MainActivity activity, int section, Class<T> type, int rows) {
        activity.showSection(section);
        waitFor(() -> find(activity.getSupportFragmentManager(), type) != null
                && ((ListView) find(activity.getSupportFragmentManager(), type).getView().findViewById(R.id.list)).getChildCount() > rows);
        return find(activity.getSupportFragmentManager(), type).getView();
    }

    @Test
    public void darkThemeShowsEverySectionsTextsLightOnDark() throws Exception {
        app.themeHelper.darkTheme = true;
        signIn("alice");
        MainActivity activity = startMain();
        // Requiring at least three texts per section keeps the check from passing on an almost
        // empty screen.
        assertTrue(lightOnDark(shown(activity, 0, ForumBrowseFragment.class, 2)) >= 3);
        // forum rows above topic rows
        assertTrue(lightOnDark(shown(activity, 1, ForumTopicFragment.class, 3)) >= 3);
        assertTrue(lightOnDark(shown(activity, 7, ForumConversationBoxFragment.class, 3)) >= 3);
    }
}
