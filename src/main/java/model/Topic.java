/*
 * Holds one topic's text, counts, times and flags; every flag starts false and every count zero,
 * except approved.
 */
package model;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String postAuthorName;
    public String lastReplyAuthorName;
    public String shortContent;
    public String iconUrl;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date postTime;
    public Date lastReplyTime;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean newPost;
    public boolean subscribed;
    public boolean canSubscribe;
    public boolean canDelete;
    public boolean canClose;
    public boolean canApprove;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    /**
     * Starts true, so a topic counts as approved unless something clears the flag.
     */
    public boolean approved = true;
}
