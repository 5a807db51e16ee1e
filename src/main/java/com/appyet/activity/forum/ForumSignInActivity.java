/*
 * Supplies a two-field sign-in form and passes the name and password to the forum client's signIn
 * for the current module; getRequiredFields returns 2, the number of its fields.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.foooot.en.direct.R;

import api.ApiResponse.ActionResult;

/** Signs in with a name and password; the forum client keeps the server's token. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 1 matches the password hint, so the typed password is masked.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    @Override
    protected int getRequiredFields() {
        return 2;
    }

    @Override
    protected int getButtonText() {
        return R.string.sign_in;
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        return appContext.forumService.signIn(moduleId, values[0], values[1]);
    }
}
