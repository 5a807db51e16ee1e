/*
 * Shows a search result screen: it titles itself with the query and hosts a topic-list fragment in
 * search mode, passing on the module id and query from its own intent. Topics opened in that
 * fragment come back through onForumOpened and are handed to MainActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.conversation.ForumTopicFragment;
import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.ForumDisplayMode;
import com.foooot.en.direct.R;

/** Lists the topics whose titles match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Only on first creation. After recreation the fragment manager restores the fragment, and
        // replacing it again would build and load a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing module id becomes 0, which ModuleService.getModule answers with null.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public void onForumOpened(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
