/*
 * Reuses every Topic field, adds forum fields, and type says which of the two sets applies.
 */
package model;

/** One row of a topic list: a forum (forum fields) or a topic (topic fields). */
public class ForumItem extends Topic {

    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
