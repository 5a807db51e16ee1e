/*
 * Supplies a three-field form (recipients, subject, message) and sends it as a new conversation of
 * the current module. send receives the typed values in the same order as the hints, so values[0]
 * is the recipients text.
 */
package com.appyet.activity.forum;

import com.foooot.en.direct.R;

import api.ApiResponse.ActionResult;

/** Sends a new conversation to the recipients named (separated by commas). */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.recipients, R.string.subject, R.string.message};
    }

    @Override
    protected int getRequiredFields() {
        return 2;
    }

    @Override
    protected int getButtonText() {
        return R.string.send;
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        // Splits on commas with any spaces around them, so "bob, carol" gives bob and carol. A
        // trailing comma adds no empty name, but spaces at the very start or end of the text are
        // kept.
        String[] recipients = values[0].split("\\s*,\\s*");
        return appContext.forumService.newConversation(moduleId, recipients, values[1], values[2]);
    }
}
