/*
 * The sign-in check and both feature checks rest only on the fields set here. forums starts empty,
 * while subscribedForums stays null until assigned.
 */
package model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the app knows of one forum module: its address, the signed-in user and the forum tree. */
public class ForumModule {
    public long moduleId;
    public String url;
    public String accessToken;
    public Map<String, Object> userProfile;
    public Map<String, Object> forumInfo;
    public List<Forum> forums = new ArrayList<Forum>();
    public List<Forum> subscribedForums;

    public boolean isSignedIn() {
        return accessToken != null;
    }

    public boolean isReadStatusSupported() {
        // Only a Boolean true counts. A string or number such as 1 under read_status gives false,
        // and so does a missing forumInfo.
        return forumInfo != null && Boolean.TRUE.equals(forumInfo.get("read_status"));
    }

    public boolean isGuestSearchAllowed() {
        return forumInfo != null && Boolean.TRUE.equals(forumInfo.get("guest_search"));
    }
}
