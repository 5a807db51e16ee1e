/*
 * Supplies a subject-and-message form and posts it as a new topic; the forum id comes from the
 * starting intent, not from the form.
 */
package com.appyet.activity.forum;

import com.foooot.en.direct.R;

import api.ApiResponse.ActionResult;

/** Posts a new topic to the forum ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.subject, R.string.message};
    }

    @Override
    protected int getRequiredFields() {
        return 1;
    }

    @Override
    protected int getButtonText() {
        return R.string.post;
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        // Read when sending; an intent without ARG_FORUM_ID gives null here.
        String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        return appContext.forumService.newTopic(moduleId, forumId, values[0], values[1]);
    }
}
