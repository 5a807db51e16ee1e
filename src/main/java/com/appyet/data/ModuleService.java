/*
 * Builds one Module when constructed and hands out that same instance, so a change to its url
 * reaches every caller.
 */
package com.appyet.data;

import android.content.Context;

import com.foooot.en.direct.R;

/** The app's one module (id 1), read from the settings resource. */
public class ModuleService {
    private final Module module = new Module();

    public ModuleService(Context context) {
        module.id = 1;
        module.url = context.getString(R.string.forum_url);
    }

    public Module getModule(long moduleId) {
        // Any other id, including 0, gives null.
        return moduleId == module.id ? module : null;
    }
}
