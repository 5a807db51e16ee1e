/*
 * Stores a token and secret per module in the private preferences file auth, under keys built from
 * the module id, such as key_1 and secret_1.
 */
package com.appyet.helper;

import android.content.Context;
import android.content.SharedPreferences;

import model.ForumModule;

/** Keeps each module's sign-in token and secret. */
public class AuthHelper {
    private final SharedPreferences preferences;

    public AuthHelper(Context context) {
        preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public String getUserKey(ForumModule forum) {
        // Null when nothing has been saved for this module.
        return preferences.getString("key_" + forum.moduleId, null);
    }

    public String getUserSecret(ForumModule forum) {
        return preferences.getString("secret_" + forum.moduleId, null);
    }

    public void saveUser(ForumModule forum, String key, String secret) {
        // apply writes to disk in the background; a null value removes that entry.
        preferences.edit().putString("key_" + forum.moduleId, key)
                .putString("secret_" + forum.moduleId, secret).apply();
    }
}
