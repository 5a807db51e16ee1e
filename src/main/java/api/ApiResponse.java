package api;

import model.ForumModule;

/** What the forum's calls answer. */
public final class ApiResponse {

    /** A call's outcome. */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /** A call's outcome with its data. */
    public static class ApiResult<T> extends ActionResult {
        public T data;
    }

    /** The topic's address on the forum's web site. */
    public static String buildShareText(ForumModule forum, String topicId, String title, String forumId,
                                        boolean announcement) {
        if (announcement)
            return forum.url + "announcement/" + topicId;
        return forum.url + "forum/" + forumId + "/topic/" + topicId;
    }
}
