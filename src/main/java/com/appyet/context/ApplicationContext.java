/*
 * Builds the app-wide services once, when the process starts, and keeps them in public fields.
 * Activities, fragments and tests reach them by casting the application context. The test base,
 * for example, fetches the module through moduleService and repoints its url before any screen
 * starts.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.data.ModuleService;
import com.appyet.helper.AnalyticsTracker;
import com.appyet.helper.AuthHelper;
import com.appyet.helper.NavigationHelper;
import com.appyet.helper.ThemeHelper;
import com.appyet.view.BottomBar;
import com.facebook.drawee.backends.pipeline.Fresco;

import api.ForumApi;

public class ApplicationContext extends Application {
    public ModuleService moduleService;
    public ForumApi forumService;
    public ThemeHelper themeHelper;
    public AuthHelper authHelper;
    public NavigationHelper navigationHelper;
    public Selection selection;
    public AnalyticsTracker analyticsTracker;
    /** Set by MainActivity when it shows its bottom bar. */
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialized before any drawee view is inflated, so this call comes first.
        Fresco.initialize(this);
        moduleService = new ModuleService(this);
        themeHelper = new ThemeHelper(this);
        authHelper = new AuthHelper(this);
        navigationHelper = new NavigationHelper(this);
        selection = new Selection();
        analyticsTracker = new AnalyticsTracker();
        forumService = new ForumApi(this);
    }

    /** Android requires a new task for activities started from an application context. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
