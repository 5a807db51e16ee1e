/*
 * Gives each test a fresh forum server, points module 1 at it and stops it afterwards. It also
 * provides helpers that drive the main looper and read visible text out of lists. Forum calls run
 * on worker threads and post back to the main looper, so tests poll with waitFor, which idles that
 * looper between checks, rather than asserting at once.
 */
package app.forum.conversation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.forum.ForumServer;

/** Starts the stand-in forum server for each test and points module 1 at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = ForumServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The module object is shared, so changing its url here sends every later forum call to
        // this server.
        app.moduleService.getModule(1).url = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background calls finish on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows fifteen seconds before failing. Each pass idles the main looper so posted results
        // are delivered, then sleeps 10 ms to let the workers run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void signIn(String user) throws Exception {
        // Every user's password is the name with -pw appended, such as alice-pw; this signs in
        // directly, with no screen.
        app.forumService.signIn(1, user, user + "-pw");
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The shown fragment of the given class, searched through nested fragments; null if none. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isVisible())
                return (T) f;
            // Child managers are searched only for added fragments, since an unattached fragment
            // cannot give its child manager.
            T nested = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (nested != null)
                return nested;
        }
        return null;
    }

    /** Texts of the shown text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden view ends the walk for its whole subtree, and empty texts are left out, so rows
        // list only what is visible.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The bound row views' texts of a list's adapter, headers and footers left out. */
    protected static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        ListAdapter adapter = list.getAdapter();
        // With headers or footers, the adapter counts them too, so the loop runs from after the
        // headers to before the footers. Fresh views are built each time, since no convert view is
        // passed.
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++)
            rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }
}
