package app.forum.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.foooot.en.direct.R;

import java.util.ArrayList;
import java.util.List;

import model.Forum;
import model.ForumModule;
import util.BackgroundTask;
import util.ErrorLogger;

/**
 * Lists the forums under one forum ("ForumId", the top level when absent). A forum with sub-forums
 * opens another of these, a leaf forum its topic list; both go on the parent's back stack.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private String parentId;
    private ListView listView;
    private TextView emptyView;
    private List<Forum> forums;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        parentId = getArguments().getString("ForumId", "-1");
        listView = (ListView) getView().findViewById(R.id.list);
        emptyView = (TextView) getView().findViewById(R.id.empty);
        boolean dark = appContext.themeHelper.isDarkTheme();
        getView().setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        emptyView.setTextColor(getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum(forums.get(position));
            }
        });
        if (forums != null)
            showForums();
        else
            new LoadForumsTask().execute();
    }

    private void showForums() {
        listView.setAdapter(new ArrayAdapter<Forum>(appContext, 0, forums) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    boolean dark = appContext.themeHelper.isDarkTheme();
                    row = LayoutInflater.from(appContext).inflate(dark
                            ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
                    ((TextView) row.findViewById(R.id.title)).setTextColor(
                            appContext.getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                }
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
                return row;
            }
        });
        emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openForum(Forum forum) {
        boolean hasChildren = false;
        for (Forum f : appContext.forumService.getForumModule(moduleId).forums)
            hasChildren |= forum.forumId.equals(f.parentId);

        Fragment fragment;
        Bundle args = new Bundle();
        int frame;
        if (forum.subOnly || hasChildren) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.forumId);
            frame = R.id.forum_browse_root_frame;
        } else {
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
            frame = R.id.forum_topic_root_frame;
        }
        fragment.setArguments(args);
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private class LoadForumsTask extends BackgroundTask<Void, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                ForumModule forum = appContext.forumService.getForumModule(moduleId);
                if (forum.forumInfo == null)
                    appContext.forumService.loadForumInfo(moduleId);
                // The tree is fetched once; nested lists reuse it, as loadSubscriptions does.
                List<Forum> tree = forum.forums.isEmpty() ? appContext.forumService.loadForums(moduleId) : forum.forums;
                List<Forum> children = new ArrayList<Forum>();
                for (Forum f : tree) {
                    if (parentId.equals(f.parentId))
                        children.add(f);
                }
                return children;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> result) {
            if (!isAdded())
                return;
            if (result == null) {
                emptyView.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            forums = result;
            showForums();
        }
    }
}
