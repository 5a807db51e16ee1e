/*
 * Holds shared enums; ForumDisplayMode travels as a serializable fragment argument, as
 * ForumSearchActivity does when it passes Search.
 */
package com.appyet.context;

public final class Constants {

    /** What a topic list shows. */
    public enum ForumDisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** Screens reported to the analytics tracker. */
    public enum ScreenName {
        FeedArticleView
    }
}
